// Stand-in for the IDE platform's com.intellij.util.ArrayUtil, which no registry here serves:
// only the member that this library calls.
package com.intellij.util;

import java.util.Collection;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    public static String[] toStringArray(Collection<String> collection) {
        return ArrayUtilRt.toStringArray(collection);
    }
}
