/*
 * Null-tolerant emptiness test: null and the empty string both count as empty.
 */
package com.meltelin.artifact.analysis.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
