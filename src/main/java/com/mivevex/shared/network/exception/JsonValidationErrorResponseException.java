/*
 * Final subtype marking a JSON validation error; it adds nothing beyond its type.
 */
package com.mivevex.shared.network.exception;

public final class JsonValidationErrorResponseException extends JsonErrorResponseException {
}
