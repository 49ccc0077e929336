/*
 * Groups the string constants of the CAS login flow: protocol version keys that select a ticket
 * validator, request parameter names, and attribute names read from the CAS principal.
 */
package com.zenrelix.sso.protocols.cas.consts;

/**
 * CAS协议常量
 */
public class CasConsts {
    /**
     * 版本
     */
    public static final class Versions {
        /**
         * Keys of CasTokenGranter's validator map; a cas_version value other than these three
         * finds no validator.
         */
        public static String version1 = "cas1";
        public static String version2 = "cas2";
        public static String version3 = "cas3";
    }

    /**
     * 参数
     */
    public static final class Param {
        /**
         * Name of the parameter carrying the callback URL sent to the CAS login page.
         */
        public static String serviceParameter = "service";
        public static String ticket = "ticket";
        public static String cas_version = "cas_version";
        public static String token = "token";
        public static String theme = "theme";
        public static String login_ticket_session = "cas_ticket_";
        public static String login_ticket_key = "ticket";
        // 单点登出的请求参数
        public static String logout_parameter = "logoutRequest";
    }

    /**
     * 用户信息
     */
    public static final class User {
        public static String inst_id = "institution";
        public static String username = "username";
        /**
         * Resolves to "accounts.username", the attribute CasTokenGranter tries before plain
         * "username".
         */
        public static String account_username = "accounts" + "." + username;
        public static String online_ticket = "online_ticket";
    }
}
