package com.melvera.ORV.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class ArrayUtilsTest {

    /** Alerts compared by their type only, as AlarmsThread's comparator does. */
    private static final Comparator<String> BY_FIRST_CHAR = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return a.charAt(0) - b.charAt(0);
        }
    };

    @Test
    public void differenceKeepsOnlyElementsMissingFromTheOtherListAndDropsTheOldResult() {
        List<String> now = Arrays.asList("a1", "b1", "c1");
        List<String> before = Arrays.asList("b2", "d2");
        List<String> diff = new ArrayList<String>(Arrays.asList("stale"));

        ArrayUtils.getDifferentElements(now, before, diff, BY_FIRST_CHAR);
        assertEquals(Arrays.asList("a1", "c1"), diff);

        ArrayUtils.getDifferentElements(before, now, diff, BY_FIRST_CHAR);
        assertEquals(Arrays.asList("d2"), diff);
    }

    @Test
    public void reversalIsElementWiseSoCoordinatePairsSwapInside() {
        // OdTrackSegment reads a reversed lat,lon array as lon,lat pairs
        assertArrayEquals(new double[] { 4, 3, 2, 1 }, ArrayUtils.reverseDoubleArray(new double[] { 1, 2, 3, 4 }), 0);
        assertArrayEquals(new int[] { 7, 5 }, ArrayUtils.reverseIntArray(new int[] { 5, 7 }));
        assertArrayEquals(new String[] { "c", "b", "a" }, ArrayUtils.reverseStringArray("a;b;c".split(";")));
    }
}
