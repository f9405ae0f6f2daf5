/*
 * Returns a copy of the array one slot longer with the new item last; for example, three elements
 * become four, with the item at index 3.
 */
package com.zenmebex.android.util;

import java.util.Arrays;

public class ArrayUtils {
    public static <T> T[] append(T[] array, T objectToAdd) {
        int lengthToCopy = array.length;
        Object[] objectsToClone = Arrays.copyOf(array, lengthToCopy + 1);
        objectsToClone[array.length] = objectToAdd;

        //noinspection unchecked
        return (T[])objectsToClone;
    }
}
