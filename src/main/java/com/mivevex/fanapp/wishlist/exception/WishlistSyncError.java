/*
 * A checked exception with no message or cause, whose only constructor takes no arguments.
 */
package com.mivevex.fanapp.wishlist.exception;

public class WishlistSyncError extends Exception
{
    public WishlistSyncError() {}
}
