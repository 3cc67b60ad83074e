package com.mivevex.shared.network.exception;

/**
 * A request failed for a reason other than I/O: a refused, unauthorized or unreadable answer.
 * Checked, and deliberately not an IOException, so callers can catch the two apart.
 */
public class HttpRequestException extends Exception {
  public HttpRequestException(String message) {
    super(message);
  }

  public HttpRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
