/*
 * Declares a checked exception for collection sync failures, carrying no message.
 */
package com.mivevex.fanapp.collection.exception;

public class CollectionSyncError extends Exception {

    public CollectionSyncError() {
    }

}
