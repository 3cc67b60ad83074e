/*
 * Malformed-response error with no request, constructible only by subclasses or same-package code.
 */
package com.mivevex.shared.network.exception;

public class JsonErrorResponseException extends MalformedResponseException {
  protected JsonErrorResponseException() {
    super(null);
  }
}
