/*
 * Sends one JSON request through Hutool and parses the reply body into a fastjson object; the
 * reply is logged at debug level first.
 */
package com.zenrelix.common.util.wxutil;

import cn.hutool.http.ContentType;
import cn.hutool.http.Header;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

/**
 * HTTP请求工具
 */
@Slf4j
public class HttpUtil {
    /**
     * 发送JSON请求
     * @param url 地址
     * @param method 请求方式，如 POST、PUT、DELETE
     * @param body JSON请求体
     * @param headers 请求头，第一个为 Authorization，空值跳过
     * @return JSON应答
     */
    public static JSONObject httpRequest(String url, String method, String body, String[] headers) {
        // Method.valueOf needs the exact upper-case enum name, so post throws
        // IllegalArgumentException before any request is sent.
        HttpRequest request = HttpRequest.of(url).method(Method.valueOf(method)).body(body, ContentType.JSON.getValue());
        // Only the first entry is used, and only as Authorization; any later entries are ignored.
        if (headers != null && headers.length > 0 && headers[0] != null) {
            request.header(Header.AUTHORIZATION, headers[0]);
        }
        String response = request.execute().body();
        log.debug("{} {}: {}", method, url, response);
        return JSONObject.parseObject(response);
    }
}
