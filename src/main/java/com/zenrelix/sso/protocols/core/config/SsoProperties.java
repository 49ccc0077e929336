/*
 * Holds the single sign-on settings bound from properties under the oauth.sso prefix, with nested
 * OAuth and Cas groups for the two login styles. The domain and login path also carry @Value
 * placeholders with their own fallback defaults. The login path's initializer matches its
 * placeholder default, so it is the same whichever applies. Lombok generates the accessors for the
 * outer and nested classes.
 */
package com.zenrelix.sso.protocols.core.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 配置文件
 */
@Data
@ConfigurationProperties(prefix = SsoProperties.PREFIX)
public class SsoProperties {

    /**
     * Binding prefix; nested keys hang under it, for example oauth.sso.cas.version.
     */
    public static final String PREFIX = "oauth.sso";

    /**
     * 当前工程域名
     */
    @Value("${config.Domain:http://127.0.0.1:30000}")
    private String jsbosDomain;

    /**
     * 系统登录地址
     */
    @Value("${oauth.loginPath:/api/oauth/Login}")
    private String loginPath = "/api/oauth/Login";

    /**
     * 系统登出地址
     */
    private String logoutPath = "/api/oauth/Logout";

    private String sucessFrontUrl;
    /**
     * 第三方OAuth2提供的统一登录
     */
    private OAuth auth2 = new OAuth();

    /**
     * CAS统一登录
     */
    private Cas cas = new Cas();

    /**
     * Off unless configuration sets it.
     */
    private boolean ticketOutMessage = false;

    @Data
    public static class OAuth {

        /**
         * 启用OAuth2
         */
        private Boolean enabled;
        /**
         * oAuth2模式判断下的参数
         */
        private String clientId;
        private String clientSecret;
        private String baseUrl;
        private String authorizeUrl;
        private String accessTokenUrl;
        private String userInfoUrl;
        /**
         * Defaults to false, while both enabled flags have no default and stay null when unset.
         */
        private Boolean encode = false;

    }

    @Data
    public static class Cas {
        /**
         * 启用CAS2
         */
        private Boolean enabled;
        /**
         * 远程cas服务
         */
        private String serverUrlPrefix = "service";
        private String baseUrl;
        private String serverLoginUrl;
        private String serverValidateUrl;
        private String version = "cas2"; //默认cas2
        private String charset = "UTF-8";
    }

}
