/*
 * Converts between Date and text using Hutool's normal date-time pattern; blank text or a null
 * date gives null instead of a parse or format call.
 */
package com.zenrelix.common.util;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.util.StrUtil;

import java.util.Date;

/**
 * 日期工具，格式为 yyyy-MM-dd HH:mm:ss
 */
public class DateUtil {
    /**
     * 文本转日期，空值返回null
     */
    public static Date stringToDate(String date) {
        return StrUtil.isBlank(date) ? null : cn.hutool.core.date.DateUtil.parse(date, DatePattern.NORM_DATETIME_PATTERN);
    }

    /**
     * 日期转文本，空值返回null
     */
    public static String dateFormat(Date date) {
        return date == null ? null : cn.hutool.core.date.DateUtil.format(date, DatePattern.NORM_DATETIME_PATTERN);
    }
}
