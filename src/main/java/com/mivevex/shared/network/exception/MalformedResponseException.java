/*
 * Carries the request whose response was structurally invalid and reports it in toString, with
 * "Malformed response" as the default message.
 */
package com.mivevex.shared.network.exception;

import com.mivevex.shared.network.HttpRequest;

/**
 * Thrown when a structurally-invalid response or response field is received.
 */
public class MalformedResponseException extends HttpRequestException {

  private final HttpRequest request;

  public MalformedResponseException(HttpRequest request) {
    this(request, "Malformed response");
  }

  public MalformedResponseException(HttpRequest request, String msg) {
    super(msg);
    this.request = request;
  }

  public MalformedResponseException(HttpRequest request, Throwable cause) {
    super("Malformed response", cause);
    this.request = request;
  }

  @Override
  public String toString() {
    // A null request, as JsonErrorResponseException passes, prints as "request: null".
    return getClass().getName() + ": " + getMessage() + "; request: " + request;
  }
}
