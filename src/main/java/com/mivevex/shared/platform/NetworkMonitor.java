/*
 * Lets callers poll connectivity or register java.util.Observer listeners. Each NetworkState
 * carries a short string from getValue, e.g. Mobile gives "wwan", which toString shows as
 * <Network.NetworkState value=wwan>.
 */
package com.mivevex.shared.platform;

import java.util.Observer;

public interface NetworkMonitor {

  public enum NetworkState {
    Offline("offline"), Wifi("wifi"), Mobile("wwan"), Unknown("unknown");

    private final String value;

    NetworkState(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override public String toString() {
      return "<Network.NetworkState value=" + value + ">";
    }
  }

  void addListener(Observer observer);

  NetworkState getNetworkState();

  boolean isConnected();

}
