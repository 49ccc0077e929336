/*
 * Groups OAuth2 request parameter names and user-attribute keys as static strings, nested by role.
 */
package com.zenrelix.sso.protocols.oauth.consts;

/**
 * OAuth2协议常量
 */
public class AuthConsts {
    /**
     * 授权模式
     */
    public static final class GrantType {
        public static String authorization_code = "authorization_code";
    }

    /**
     * 应答类型
     */
    public static final class ResponseType {
        public static String code = "code";
    }

    /**
     * 参数
     */
    public static final class Param {
        public static String response_type = "response_type";
        public static String grant_type = "grant_type";
        public static String client_id = "client_id";
        public static String client_secret = "client_secret";
        public static String redirect_uri = "redirect_uri";
        public static String scope = "scope";
        public static String code = "code";
        public static String access_token = "access_token";
        public static String token = "token";
        public static String theme = "theme";
    }

    /**
     * 用户信息
     */
    public static final class User {
        /**
         * The field is named inst_id, but its value is institution.
         */
        public static String inst_id = "institution";
        public static String username = "username";
        /**
         * Concatenation runs when the class initializes, so the value is accounts.username, built
         * from username as it stands then.
         */
        public static String account_username = "accounts" + "." + username;
        public static String online_ticket = "online_ticket";
    }
}
