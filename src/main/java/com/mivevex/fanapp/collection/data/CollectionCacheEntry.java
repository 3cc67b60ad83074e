/*
 * Holds a cached collection item whose identity is a string key, falling back to the prefix
 * character followed by the ID when no key is set. Equality and hashing both use that same key. An
 * entry also equals a CollectionItemKey with a matching key.
 */
package com.mivevex.fanapp.collection.data;

public class CollectionCacheEntry {
    private long id;
    private Long timestamp;
    private static long expirySeconds = 259200L; // 72 hours
    private String key;
    private char prefix;

    private CollectionCacheEntry() {}

    public Long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public int hashCode() {
        String key = this.key;
        if (key == null) {
            // For example, prefix 't' and id 42 give "t42".
            key = Character.toString(this.prefix) + String.valueOf(this.id);
        }
        return key.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof CollectionCacheEntry) {
            return ((CollectionCacheEntry) other).effectiveKey().equals(effectiveKey());
        }
        return other instanceof CollectionItemKey && ((CollectionItemKey)other).getKey().equals(effectiveKey());
    }

    private String effectiveKey() {
        return this.key != null ? this.key : Character.toString(this.prefix) + String.valueOf(this.id);
    }
}
