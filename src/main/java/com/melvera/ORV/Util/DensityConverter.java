/*
 * Scales value by to/from, with 320 as the default source density; for example, 10 converted to
 * 480 gives 15.
 */
package com.melvera.ORV.Util;

public class DensityConverter {

    public static float convert(float value, int density) {
        return convert(value, 320, density);
    }

    public static float convert(float value, int from, int to) {
        return value * to / from;
    }

}
