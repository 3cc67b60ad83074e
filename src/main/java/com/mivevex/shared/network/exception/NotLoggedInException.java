package com.mivevex.shared.network.exception;

/**
 * A request that needs a login was made while no access token was available.
 */
public class NotLoggedInException extends HttpRequestException {
  public NotLoggedInException() {
    super("Not logged in");
  }
}
