/*
 * Declares platform key-value storage with paired getters and putters for strings, longs and
 * booleans, the long and boolean getters taking a nullValue argument, plus separate secure and
 * cached string pairs.
 */
package com.mivevex.shared.platform;

/**
 * Platform-provided key-value storage.
 */
public interface KeyValueStore {
  String getString(String key);

  long getLong(String key, long nullValue);

  boolean getBoolean(String key, boolean nullValue);

  /**
   * A null value removes the key.
   */
  void putString(String key, String value);

  void putLong(String key, long value);

  void putBoolean(String key, boolean value);

  String getSecureString(String key);

  void putSecureString(String key, String value);

  void putCachedString(String key, String data);

  String getCachedString(String key);
}
