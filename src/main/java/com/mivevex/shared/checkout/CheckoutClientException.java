/*
 * A checked exception with no message or cause, whose only constructor takes no arguments.
 */
package com.mivevex.shared.checkout;

public class CheckoutClientException extends Exception
{
    public CheckoutClientException() {}
}
