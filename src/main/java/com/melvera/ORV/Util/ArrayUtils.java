package com.melvera.ORV.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Copies, reversals and differences of arrays and lists.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> List<T> createACopy(List<T> source) {
        return new ArrayList<T>(source);
    }

    /**
     * Element by element: [a, b, c] gives [c, b, a].
     */
    public static String[] reverseStringArray(String[] array) {
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[array.length - 1 - i];
        }
        return result;
    }

    public static int[] reverseIntArray(int[] array) {
        int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[array.length - 1 - i];
        }
        return result;
    }

    public static double[] reverseDoubleArray(double[] array) {
        double[] result = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[array.length - 1 - i];
        }
        return result;
    }

    /**
     * Empties difference, then fills it with the elements of from that the comparator finds equal
     * to none in other, in the order of from.
     */
    public static <T> void getDifferentElements(List<T> from, List<T> other,
            List<T> difference, Comparator<? super T> comparator) {
        difference.clear();
        for (T item : from) {
            boolean found = false;
            for (T candidate : other) {
                if (comparator.compare(item, candidate) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                difference.add(item);
            }
        }
    }
}
