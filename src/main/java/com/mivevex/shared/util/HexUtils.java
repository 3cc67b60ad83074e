/*
 * Reads the last hex digit of a string and shifts character codes.
 */
package com.mivevex.shared.util;

public class HexUtils {
    public static int hexCharAtLastDigit(String s) {
        if (s == null) {
            return -1;
        }
        // The last digit's value becomes an index into s: "c0b1" ends in 1, so charAt(1) = '0' is
        // parsed, giving 0.
        return Integer.parseInt("" + s.charAt(parseLastHexDigit(s)), 16);
    }

    public static int parseLastHexDigit(String s) {
        if (s == null) {
            return -1;
        }
        return Integer.parseInt(s.substring(s.length() - 1), 16);
    }

    public static char[] shiftChars(char[] array, int shiftBy) {
        int len = array.length;

        for (int i = 0; i < len; i++){
            // Each char is narrowed to a signed byte before shiftBy is added; the array is changed
            // in place and returned.
            array[i] = (char) ((byte) array[i] + shiftBy);
        }

        return array;
    }

    public static String shiftString(String nonShiftedValue, int shiftBy) {
        return new String(shiftChars(nonShiftedValue.toCharArray(), shiftBy));
    }

}
