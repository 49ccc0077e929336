package com.zenrelix.common.base;

import lombok.Data;

/**
 * 登录用户信息
 */
@Data
public class UserInfo {
    /**
     * 登录账号，多租户时为 租户@账号
     */
    private String userAccount;
    /**
     * 单点登录的在线票据
     */
    private String onlineTicket;
    /**
     * 主题
     */
    private String theme;
}
