/*
 * Keeps an HTTP status code and an optional parsed error response. The detailed message names the
 * request URL, method and code, while getLocalizedMessage gives only the code and error message.
 */
package com.mivevex.shared.network.exception;

import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.ErrorResponse;

/**
 * Network exception for a specific HTTP response code. Provides the code and any parsed error
 * response.
 */
public class ResponseCodeException extends HttpRequestException {
  private final int code;
  private final ErrorResponse response;

  public ResponseCodeException(HttpRequest req, int code, ErrorResponse resp) {
    // For example, code 404 with error "not_found" and message "Gone" ends the message with "404
    // not_found - Gone"; with a null response only "404 " follows.
    super("Network error for " +
          req.getUrl() + " (" + req.getMethod() + "): " +
          code + " " + (resp == null ? "" : (resp.getError() + " - " +
              resp.getErrorMessage())));
    this.code = code;
    this.response = resp;
  }

  public int getCode() {
    return code;
  }

  public ErrorResponse getResponse() {
    return response;
  }

  @Override
  public String getLocalizedMessage() {
    return "Network error " + code + (response == null ? "" : (" " + response.getErrorMessage()));
  }
}
