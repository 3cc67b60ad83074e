/*
 * Wraps a parsed ErrorResponse as a malformed-response exception whose message is the response's
 * error message. getError and getErrorMessage read the wrapped response on each call, so it must
 * not be null.
 */
package com.mivevex.shared.network.exception;

import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.ErrorResponse;

public class GsonErrorResponseException extends MalformedResponseException {
  private final ErrorResponse response;

  public GsonErrorResponseException(HttpRequest request, ErrorResponse response) {
    super(request, response.getErrorMessage());
    this.response = response;
  }

  public String getError() {
    return response.getError();
  }

  public String getErrorMessage() {
    return response.getErrorMessage();
  }
}
