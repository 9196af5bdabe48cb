package com.bravivio.android.base.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class SelfStrUtils {

    /**
     * A null, empty or blank value gives defaultValue.
     */
    public static String defaultValue(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * Left-pads with zeros to width digits: (5, 2) gives "05"; longer numbers are kept whole.
     */
    public static String formatNumber(int number, int width) {
        return StringUtils.leftPad(String.valueOf(number), width, '0');
    }
}
