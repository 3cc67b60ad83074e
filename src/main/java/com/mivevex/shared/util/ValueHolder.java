/*
 * Holds one typed value, initially null, returned by getValue.
 */
package com.mivevex.shared.util;

public class ValueHolder<ValueType> {
    private ValueType value;

    public ValueType getValue() {
        return value;
    }
}
