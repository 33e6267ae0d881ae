package com.rendalia.base.util;

/**
 * @Description Tool-methods that deal with Number-related operation
 */
public class NumberUtils {
    /**
     * Returns 0 for null or unparsable input.
     */
    public static int parseInt(String string) {
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
