/*
 * Serializes any object to a JSON string with fastjson's default settings.
 */
package com.zenrelix.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON工具
 */
public class JsonUtil {
    /**
     * 对象转JSON文本
     */
    public static String getObjectToString(Object object) {
        return JSON.toJSONString(object);
    }
}
