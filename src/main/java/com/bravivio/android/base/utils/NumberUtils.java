/*
 * Converts any object to a number through one BigDecimal path: toDecimal maps null or unparsable
 * text to zero, and each public formatter narrows that decimal to double, int or long.
 */
package com.bravivio.android.base.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字转换：null、空白或无法解析的值一律按 0 处理
 */
public class NumberUtils {

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            // Numbers are parsed from their own text, so a Double 0.1 becomes exactly 0.1 and not
            // its binary expansion.
            return new BigDecimal(value.toString());
        }
        try {
            // Trimming lets padded text such as " 12 " parse instead of falling back to zero.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static double formatToDouble(Object value) {
        return toDecimal(value).doubleValue();
    }

    /**
     * Rounded half up to scale decimals: ("12.345", 2) gives 12.35.
     */
    public static double formatToDouble(Object value, int scale) {
        return toDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Decimals are cut off: "3.9" gives 3.
     */
    public static int formatToInt(Object value) {
        return toDecimal(value).intValue();
    }

    public static long formatToLong(Object value) {
        return toDecimal(value).longValue();
    }
}
