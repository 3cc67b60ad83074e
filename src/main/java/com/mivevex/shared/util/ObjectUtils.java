/*
 * Null-safe hash combining and equality checks over arbitrary objects.
 */
package com.mivevex.shared.util;

public class ObjectUtils {
    public static int hashCodeOf(Class c, Object... values) {
        // The seed is 1 without a class, so no class and no values hash to 1.
        int hc = (c != null ? 31 + c.hashCode() : 1);
        for (Object o : values) {
            hc = 31 * hc + (o == null ? 0 : o.hashCode());
        }
        return hc;
    }

    public static boolean areEqual(Object o1, Object o2) {
        return o1 == o2 || o1 != null && o1.equals(o2);
    }
}
