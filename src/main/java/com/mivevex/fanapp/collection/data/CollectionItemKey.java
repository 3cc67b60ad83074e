package com.mivevex.fanapp.collection.data;

/**
 * Key of one collection item, as CollectionCacheEntry.equals compares it.
 */
public interface CollectionItemKey {
    String getKey();
}
