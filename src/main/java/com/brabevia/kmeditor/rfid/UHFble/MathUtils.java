/*
 * Rounds a double to scale decimal places, halves away from zero.
 */
package com.brabevia.kmeditor.rfid.UHFble;

import java.math.BigDecimal;

public class MathUtils {
    public static double round(int scale, double value) {
        return (new BigDecimal(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
