/*
 * Implements OAuth2 authorization-code login and ticket-based logout against an external SSO
 * server. A first request without a code is redirected to the server's authorize URL. The request
 * that returns with a code exchanges it for an access token, then fetches the remote user and logs
 * that user in locally. On success, the new token is recorded under the user's online ticket, and
 * the response is either a redirect to the front end or an HTML message for ticket callers. The
 * callback URL is computed once at construction, and the same URL, with the optional jsbos ticket,
 * is sent in both the authorize and token requests.
 */
package com.zenrelix.sso.protocols.oauth.granter;

import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaRequest;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaFoxUtil;
import cn.hutool.core.net.url.UrlBuilder;
import cn.hutool.http.HtmlUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;
import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.sso.protocols.core.config.SsoProperties;
import com.zenrelix.sso.protocols.core.granter.AbstractSsoTokenGranter;
import com.zenrelix.sso.protocols.oauth.consts.AuthConsts;
import com.zenrelix.sso.protocols.oauth.consts.AuthConsts.GrantType;
import com.zenrelix.sso.protocols.oauth.consts.AuthConsts.Param;
import com.zenrelix.sso.protocols.oauth.consts.AuthConsts.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Auth2TokenGranter extends AbstractSsoTokenGranter {
    private SsoProperties ssoProperties;
    public final static String GRANT_TYPE = "auth2";
    public final static Integer ORDER = 2;
    private final static String URL_LOGIN = "/Login/auth2/**";

    private String authCallbackUrl = "";

    public Auth2TokenGranter(SsoProperties ssoProperties) {
        super(URL_LOGIN);
        this.ssoProperties = ssoProperties;
        // Computed once from jsbosDomain + loginPath + "/" + "auth2", e.g. "http://host" and
        // "/api/Login" give "http://host/api/Login/auth2". The token request sends it as redirect_uri.
        this.authCallbackUrl = buildCurrentRedirectUrl();
    }

    @Override
    protected String getGrantType() {
        return GRANT_TYPE;
    }

    @Override
    public ActionResult granter(Map<String, String> map) throws LoginException {
        SaRequest req = SaHolder.getRequest();
        String code = req.getParam(AuthConsts.ResponseType.code);

        //返回票据错误
        if(!isValidJsbosTicket()) {
            outError("登录票据已失效");
            return null;
        }
        if (SaFoxUtil.isNotEmpty(code)) {
            //返回地址带code参数，通过code登录
            try {
                loginByCode(code);
            } catch (Exception ex) {
                outError(ex.getMessage());
            }
            return null;
        }
        //跳转到单点登录应用
        redirectLogin();
        return null;
    }

    @Override
    public ActionResult logout() {
        logoutSsoTicketToken();
        return super.logout();
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    /**
     * Calls run in sequence: code to access token, token to remote user, then local login. A
     * missing access_token or username ends the chain with a LoginException.
     */
    protected void loginByCode(String code) throws LoginException {
        log.debug("Auth2 Code: {}", code);
        String token = getAccessToken(code);
        JSONObject remoteUserInfo = getRemoteInfo(token);
        // account_username is preferred, and username is the fallback, which getRemoteInfo
        // guarantees is present.
        String userId = remoteUserInfo.getOrDefault(User.account_username, remoteUserInfo.get(User.username)).toString();
        //组装用户信息
        UserInfo userInfo = new UserInfo();
        // In multi-tenant mode, the account is prefixed with the remote inst_id. For example,
        // inst_id "t1" and user "u1" give "t1@u1".
        if (configValueUtil.isMultiTenancy()) {
            String instId = remoteUserInfo.get(User.inst_id).toString();
            userInfo.setUserAccount(instId + "@" + userId);
        } else {
            userInfo.setUserAccount(userId);
        }
        // A missing online_ticket becomes null, and addSsoTicketToken later skips a null ticket,
        // so such logins are not grouped for SSO logout.
        userInfo.setOnlineTicket(Objects.toString(remoteUserInfo.get(User.online_ticket), null));
        this.switchTenant(userInfo);
        BaseSystemInfo baseSystemInfo = this.getSysconfig(userInfo);
        super.loginAccount(userInfo, baseSystemInfo);
    }

    protected String getAccessToken(String code) throws LoginException {
        // redirect_uri must be the one of the authorize request, jsbos_ticket included
        String redirectUri = authCallbackUrl;
        // The ticket is appended only when present, which mirrors redirectLogin so that both
        // requests carry the same redirect_uri.
        if (!getJsbosTicket().isEmpty()) {
            redirectUri = UrlBuilder.of(redirectUri).addQuery(JSBOS_TICKET, getJsbosTicket()).build();
        }
        // Hutool sends these form values as query parameters because the request is a GET.
        String response = HttpUtil.createGet(ssoProperties.getAuth2().getAccessTokenUrl())
                .form(Param.grant_type, GrantType.authorization_code)
                .form(Param.client_id, ssoProperties.getAuth2().getClientId())
                .form(Param.client_secret, ssoProperties.getAuth2().getClientSecret())
                .form(Param.redirect_uri, redirectUri)
                .form(Param.code, code)
                .execute()
                .body();
        JSONObject result = null;
        try {
            result = JSONObject.parseObject(response);
        } catch (Exception e) {
            log.error("解析Auth2 access_token失败", e);
        }
        // A body that fails to parse leaves result null. That case, and a reply without
        // access_token, both log the raw body and fail the login.
        if (result == null || !result.containsKey(Param.access_token)) {
            log.error(response);
            throw new LoginException("Auth2: 获取access_token失败");
        }
        String access_token = result.getString(Param.access_token);
        log.debug("Auth2 Token obtained");
        return access_token;
    }

    protected JSONObject getRemoteInfo(String access_token) throws LoginException {
        String response = HttpUtil.createGet(ssoProperties.getAuth2().getUserInfoUrl())
                .form(Param.access_token, access_token)
                .execute()
                .body();
        JSONObject result = null;
        try {
            log.debug("Auth2 User: {}", response);
            result = JSONObject.parseObject(response);
        } catch (Exception e) {
            log.error("解析Auth2 用户信息失败", e);
        }
        // A user reply is accepted only if it contains username, because loginByCode falls back to
        // that field.
        if (result == null || !result.containsKey(User.username)) {
            log.error(response);
            throw new LoginException("Auth2: 获取远程用户信息失败");
        }
        return result;
    }

    @Override
    protected void loginSuccess(UserInfo userInfo, BaseSystemInfo baseSystemInfo) {
        super.loginSuccess(userInfo, baseSystemInfo);
        SaRequest req = SaHolder.getRequest();
        log.debug("Auth2 LoginSuccess");
        addSsoTicketToken(userInfo.getOnlineTicket(), StpUtil.getTokenValue());
        //返回票据成功
        if(req.hasParam(JSBOS_TICKET)) {
            this.updateTicketSuccess(userInfo);
            outMessage("登录成功");
        } else {
            redirectSuccess(userInfo);
        }
    }
    @Override
    protected void loginFailure(UserInfo userInfo, BaseSystemInfo baseSystemInfo, Exception e) {
        super.loginFailure(userInfo, baseSystemInfo, e);
    }

    protected void redirectSuccess(UserInfo userInfo) {
        String redirectUrl = ssoProperties.getSucessFrontUrl();
        // The full token value is sent with the theme, so the front end can use the session
        // directly.
        String token = StpUtil.getTokenValueNotCut();
        redirectUrl = UrlBuilder.of(redirectUrl)
                .addQuery(Param.token, token)
                .addQuery(Param.theme, userInfo.getTheme())
                .build();
        SaHolder.getResponse().redirect(redirectUrl);
    }

    /**
     * Builds the authorize URL with response_type=code, the client id, a fixed "read" scope and
     * the callback as redirect_uri, then redirects the browser to it.
     */
    protected void redirectLogin() {
        String loginUrl = ssoProperties.getAuth2().getAuthorizeUrl();
        String tmpAuthCallbackUrl = authCallbackUrl;
        //返回票据读取jsbosTicket
        String jsbosTicket = getJsbosTicket();
        if(!jsbosTicket.isEmpty()) {
            tmpAuthCallbackUrl= UrlBuilder.of(tmpAuthCallbackUrl).addQuery(JSBOS_TICKET, jsbosTicket).build();
        }
        if (ssoProperties.getAuth2().getEncode()) {
            try {
                tmpAuthCallbackUrl = URLEncoder.encode(tmpAuthCallbackUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        loginUrl = UrlBuilder.of(loginUrl)
                .addQuery(Param.response_type, Param.code)
                .addQuery(Param.client_id, ssoProperties.getAuth2().getClientId())
                .addQuery(Param.scope, "read")
                .addQuery(Param.redirect_uri, tmpAuthCallbackUrl)
                .build();
        SaHolder.getResponse().redirect(loginUrl);
    }

    protected String buildCurrentRedirectUrl() {
        return ssoProperties.getJsbosDomain() + ssoProperties.getLoginPath() + "/" + getGrantType();
    }

    /**
     * The error is recorded against the ticket before any message is shown.
     */
    protected void outError(String message) {
        updateTicketError(message);
        outMessage(message);
    }
    protected void outMessage(String message) {
        // Output is optional and controlled by ticketOutMessage. The message is HTML-escaped, so
        // its characters are shown as text rather than read as markup.
        if (ssoProperties.isTicketOutMessage()) {
            outHtml(HtmlUtil.escape(message));
        }
    }

}
