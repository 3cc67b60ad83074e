/*
 * Declares an unchecked exception with no message, fields or custom constructors.
 */
package com.mivevex.fanapp.home.exception;

public class FeedDataMissingException extends RuntimeException {
}
