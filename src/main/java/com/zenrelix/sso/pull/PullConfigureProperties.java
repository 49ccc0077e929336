/*
 * Binds the jsbos.sso.pull settings that switch on pushing user changes and supply the remote
 * service's endpoint addresses and login.
 */
package com.zenrelix.sso.pull;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Lombok generates the getters and setters that Spring uses to fill these fields, and that callers
 * use to read and rewrite them.
 */
@Data
@ConfigurationProperties(prefix = PullConfigureProperties.PREFIX)
@Component
public class PullConfigureProperties {
    /**
     * Property key prefix; e.g. jsbos.sso.pull.enabled=true sets enabled.
     */
    public static final String PREFIX = "jsbos.sso.pull";

    /**
     * 是否开启Pull模式
     */
    private Boolean enabled = false;

    /**
     * 创建用户同步地址
     */
    private String createRestAddress;

    /**
     * 修改用户密码同步地址
     */
    private String changePasswordRestAddress;

    /**
     * 更新用户同步地址
     */
    private String replaceRestAddress;

    /**
     * 删除用户同步地址
     */
    private String deleteRestAddress;

    /**
     * 用户信息获取地址
     */
    private String getRestAddress;

    /**
     * 鉴权方式
     */
    private String credentialType;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 密码
     */
    private String password;

}
