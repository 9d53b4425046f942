/*
 * Converts progress ratios to ints scaled by 100000 for message args and back; toScaled rounds, so
 * 0.123456 becomes 12346.
 */
package com.torlatra.atorrent.ClientService;

public class RateScale {
    private static int SCALE = 100000;

    public static float toRatio(int scale) {
        return (float)scale / (float)SCALE;
    }

    public static int toScaled(float ratio) {
        return Math.round(ratio * SCALE);
    }

    public static int getScale() {
        return SCALE;
    }

    public static boolean isDefaultScale(int scale) {
        return scale == SCALE;
    }
}
