/*
 * Kicks out the Sa-Token login behind each given token value, one call per token, in array order.
 */
package com.zenrelix.common.auth.util;

import cn.dev33.satoken.stp.StpUtil;

/**
 * 登录用户工具
 */
public class UserProvider {
    /**
     * 踢出各个Token的登录
     * @param tokens Token列表
     */
    public static void kickoutByToken(String[] tokens) {
        for (String token : tokens) {
            StpUtil.kickoutByTokenValue(token);
        }
    }
}
