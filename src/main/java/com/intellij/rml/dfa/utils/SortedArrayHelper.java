/*
 * Holds static array helpers; the private constructor prevents instances.
 */
package com.intellij.rml.dfa.utils;

public final class SortedArrayHelper {
    private SortedArrayHelper() {
    }

    /**
     * The identity permutation 0, 1, ..., n-1.
     */
    public static int[] getIDPerm(int n) {
        int[] perm = new int[n];
        for (int i = 0; i < n; i++) perm[i] = i;
        return perm;
    }
}
