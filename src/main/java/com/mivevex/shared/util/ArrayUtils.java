/*
 * Joins several arrays end to end into one new array.
 */
package com.mivevex.shared.util;

import java.util.Arrays;

public class ArrayUtils {
    @SafeVarargs
    public static <T> T[] concat(T[] firstArray, T[]... arrays) {
        int length = firstArray.length;
        for (T[] array : arrays) length += array.length;
        // copyOf keeps firstArray's runtime type and leaves room for the rest; e.g. lengths 2 and
        // 3 give 5, and the second array is copied in from offset 2.
        T[] result = Arrays.copyOf(firstArray, length);
        int offset = firstArray.length;
        for (T[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
