/*
 * Implements CAS single sign-on on top of AbstractSsoTokenGranter for paths under /Login/cas. A
 * request without a ticket is redirected to the CAS server login URL, with this granter's callback
 * as the service. When CAS returns with a ticket, it is checked by the validator for the requested
 * or configured protocol version, the principal's attributes become a UserInfo, and the base
 * loginAccount logs the user in. loginSuccess passes the CAS online ticket and the new Sa-Token
 * token to addSsoTicketToken, and getSsoLogoutTicket extracts the SessionIndex from a CAS
 * logoutRequest. Validators and the callback URL are built once in the constructor.
 */
package com.zenrelix.sso.protocols.cas.granter;

import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaRequest;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaFoxUtil;
import cn.hutool.core.net.url.UrlBuilder;

import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.sso.protocols.cas.consts.CasConsts;
import com.zenrelix.sso.protocols.core.config.SsoProperties;
import com.zenrelix.sso.protocols.core.granter.AbstractSsoTokenGranter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apereo.cas.client.proxy.ProxyGrantingTicketStorage;
import org.apereo.cas.client.ssl.HttpURLConnectionFactory;
import org.apereo.cas.client.ssl.HttpsURLConnectionFactory;
import org.apereo.cas.client.util.CommonUtils;
import org.apereo.cas.client.util.XmlUtils;
import org.apereo.cas.client.validation.Assertion;
import org.apereo.cas.client.validation.Cas10TicketValidator;
import org.apereo.cas.client.validation.Cas20ServiceTicketValidator;
import org.apereo.cas.client.validation.Cas30ServiceTicketValidator;
import org.apereo.cas.client.validation.TicketValidator;

@Slf4j
public class CasTokenGranter extends AbstractSsoTokenGranter {
    /**
     * SSO协议配置
     */
    private SsoProperties ssoProperties;
    /**
     * 登录的模式
     */
    public static final String GRANT_TYPE = "cas";
    /**
     * 模块的顺序
     */
    public static final Integer ORDER = 3;
    /**
     * 配置的登录地址
     */
    private static final String URL_LOGIN = "/Login" + "/" + GRANT_TYPE + "/**";
    /**
     * 单点登出代理用的对象
     */
    private ProxyGrantingTicketStorage proxyGrantingTicketStorage;
    /**
     * 安全参数列表
     */
    private List<String> safeParamList = new ArrayList<>();
    /**
     * 票据验证器
     */
    private Map<String, TicketValidator> ticketValidator = new HashMap<>();
    /**
     * 回调地址
     */
    private String authCallbackUrl = "";

    /**
     * ssoProperties must be assigned before buildCurrentRedirectUrl reads it.
     * proxyGrantingTicketStorage must be assigned before initTicketValidator, which attaches it to
     * the cas2 and cas3 validators; in the other order those validators would receive null.
     */
    public CasTokenGranter(SsoProperties ssoProperties, ProxyGrantingTicketStorage proxyGrantingTicketStorage) {
        super(URL_LOGIN);
        this.ssoProperties = ssoProperties;
        this.authCallbackUrl = buildCurrentRedirectUrl();
        this.proxyGrantingTicketStorage = proxyGrantingTicketStorage;
        initTicketValidator(ssoProperties.getCas().getServerValidateUrl());
    }

    /**
     * 获取登录类型
     * @return 获取登录类型
     */
    protected String getGrantType() {
        return GRANT_TYPE;
    }

    /**
     * 转换TOKEN数据
     * @param map 数据
     * @return token
     */
    public ActionResult granter(Map<String, String> map) throws LoginException {
        // Each path returns null; the response is produced through a redirect or through
        // outMessage instead.
        SaRequest req = SaHolder.getRequest();
        String ticket = req.getParam(CasConsts.Param.ticket);
        // Runs before both the ticket login and the redirect, so a request with a rejected JSBOS
        // ticket never reaches the CAS server.
        if (!isValidJsbosTicket()) {
            outError("登录票据已失效");
            return null;
        }
        if (SaFoxUtil.isNotEmpty(ticket)) {
            try {
                loginByTicket(ticket);
            } catch (Exception e) {
                // Any failure during validation or login is reported through outError and not
                // rethrown.
                outError(e.getMessage());
            }
            return null;
        }
        // 发起登录
        redirectLogin();
        return null;
    }

    /**
     * 退出登录
     *
     * @return 退出结果
     */
    @Override
    public ActionResult logout() {
        // The CAS-specific cleanup runs first; the base class logout result is then returned
        // unchanged.
        logoutSsoTicketToken();
        return super.logout();
    }

    /**
     * 获取退出的TICKET票据
     * @return 票据
     */
    @Override
    protected String getSsoLogoutTicket() {
        SaRequest request = SaHolder.getRequest();
        // Because logoutRequest is in safeParamList, a logout message sent in a POST body is read
        // as well as one in the query string.
        String logoutMessage = safeGetParameter((HttpServletRequest) request.getSource(), CasConsts.Param.logout_parameter, safeParamList);
        // 判断消息是否为空，空则退出
        if (CommonUtils.isBlank(logoutMessage)) {
            return null;
        }
        // 判断消息是否合规
        if (!logoutMessage.contains("SessionIndex")) {
            log.error("Cas SingleOut Error: {}", logoutMessage);
            return null;
        }
        // 取出Token值
        String token = XmlUtils.getTextForElement(logoutMessage, "SessionIndex");
        if (!CommonUtils.isBlank(token)) {
            log.debug("Cas SingleOut: {}", token);
        }
        return token;
    }

    /**
     * 获取模块顺序
     *
     * @return 顺序
     */
    public int getOrder() {
        return ORDER;
    }

    /**
     * TICKET票据的登录
     * @param ticket 票据
     */
    protected void loginByTicket(String ticket) throws LoginException {
        log.debug("Cas Ticket: {}", ticket);
        // 获取远程用户信息
        Map<String, Object> remoteUserInfo = getRemoteInfo(ticket);
        // Prefers the "accounts.username" attribute and falls back to "username". If both are
        // absent, toString throws, and granter reports the exception through outError.
        String userId = remoteUserInfo.getOrDefault(CasConsts.User.account_username, remoteUserInfo.get(CasConsts.User.username)).toString();
        UserInfo userInfo = new UserInfo();
        // In multi-tenant mode the account becomes institution@user, for example "t1" and "alice"
        // give "t1@alice"; the institution attribute must then be present.
        if (configValueUtil.isMultiTenancy()) {
            String instId = remoteUserInfo.get(CasConsts.User.inst_id).toString();
            userInfo.setUserAccount(instId + "@" + userId);
        }else{
            userInfo.setUserAccount(userId);
        }
        // An absent online_ticket gives null rather than the text "null".
        userInfo.setOnlineTicket(Objects.toString(remoteUserInfo.get(CasConsts.User.online_ticket), null));
        switchTenant(userInfo);
        BaseSystemInfo baseSystemInfo = getSysconfig(userInfo);
        super.loginAccount(userInfo, baseSystemInfo);

    }

    /**
     * A cas_version request parameter overrides the configured version; for example
     * cas_version=cas3 selects the CAS 3.0 validator. An unknown version finds no validator, and
     * the resulting exception is turned into a LoginException below.
     */
    protected Map<String, Object> getRemoteInfo(String ticket) throws LoginException {
        SaRequest req = SaHolder.getRequest();
        String version = req.getParam(CasConsts.Param.cas_version);
        if(SaFoxUtil.isEmpty(version)) {
            version = ssoProperties.getCas().getVersion();
        }
        try {
            // The CAS protocol requires the service passed at validation to match the one sent to
            // the login page, which is why both use authCallbackUrl.
            Assertion assertion = ticketValidator.get(version).validate(ticket, authCallbackUrl);
            log.debug("CAS User: {}", assertion.getPrincipal().getAttributes());
            return assertion.getPrincipal().getAttributes();
        } catch (Exception e) {
            log.error("CAS: 获取远程用户信息失败" + e.getMessage(), e);
            throw new LoginException("CAS: 获取远程用户信息失败");
        }
    }

    /**
     * 初始化票据验证器
     */
    private void initTicketValidator(String serviceUrl) {
        // One HTTPS connection factory is shared by all three validators.
        HttpURLConnectionFactory urlConnectionFactory = new HttpsURLConnectionFactory();
        ticketValidator.clear();
        // The cas1 validator gets only the connection factory, without proxy storage or charset.
        Cas10TicketValidator validator = new Cas10TicketValidator(serviceUrl);
        validator.setURLConnectionFactory(urlConnectionFactory);
        ticketValidator.put(CasConsts.Versions.version1, validator);
        Cas20ServiceTicketValidator proxyTicketValidator = new Cas20ServiceTicketValidator(serviceUrl);
        // 单点代理
        proxyTicketValidator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
        proxyTicketValidator.setEncoding(ssoProperties.getCas().getCharset());
        proxyTicketValidator.setURLConnectionFactory(urlConnectionFactory);
        ticketValidator.put(CasConsts.Versions.version2, proxyTicketValidator);
        // Cas30ServiceTicketValidator extends the CAS 2.0 validator, so the variable is reused and
        // cas3 gets the same proxy storage, charset and factory.
        proxyTicketValidator = new Cas30ServiceTicketValidator(serviceUrl);
        // 单点代理
        proxyTicketValidator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
        proxyTicketValidator.setEncoding(ssoProperties.getCas().getCharset());
        proxyTicketValidator.setURLConnectionFactory(urlConnectionFactory);
        ticketValidator.put(CasConsts.Versions.version3, proxyTicketValidator);
        // 安全外的参数，主要是单点退出 特处理
        safeParamList.add(CasConsts.Param.logout_parameter);
    }

    /**
     * 登录成功后处理，CAS单独处理
     *
     * @param userInfo       用户信息
     * @param baseSystemInfo 系统信息
     */
    @Override
    protected void loginSuccess(UserInfo userInfo, BaseSystemInfo baseSystemInfo){
        // The base success handling runs first; the token value is read after it and linked to the
        // CAS online ticket.
        super.loginSuccess(userInfo, baseSystemInfo);
        addSsoTicketToken(userInfo.getOnlineTicket(), StpUtil.getTokenValue());
        // Requests carrying the JSBOS ticket parameter get a ticket status update and a message;
        // all others are redirected to the front end.
        if (SaHolder.getRequest().hasParam(JSBOS_TICKET)) {
            updateTicketSuccess(userInfo);
            outMessage("登录成功");
        } else {
            redirectSuccess(userInfo);
        }

    }

    /**
     * 登录失败后处理，CAS单独处理
     *
     * @param userInfo       用户信息
     * @param baseSystemInfo 系统信息
     */
    @Override
    protected void loginFailure(UserInfo userInfo, BaseSystemInfo baseSystemInfo, Exception e) {
        super.loginFailure(userInfo, baseSystemInfo, e);
    }

    /**
     * CAS的登录成功，特殊用法
     *
     * @param userInfo       用户信息
     */
    protected void redirectSuccess(UserInfo userInfo)  {
        // The configured front-end URL F becomes F?token=<token>&theme=<theme>.
        String redirectUrl = ssoProperties.getSucessFrontUrl();
        String token = StpUtil.getTokenValueNotCut();
        redirectUrl = UrlBuilder.of(redirectUrl).addQuery(CasConsts.Param.token, token).addQuery(CasConsts.Param.theme, userInfo.getTheme()).build();
        // 浏览器重定向
        SaHolder.getResponse().redirect(redirectUrl);
    }

    /**
     * 登录的重定向
     */
    protected void redirectLogin() {
        // The service parameter tells CAS where to return with the ticket, and the JSBOS ticket is
        // carried along on the login URL.
        String loginUrl = ssoProperties.getCas().getServerLoginUrl();
        loginUrl = UrlBuilder.of(loginUrl).addQuery(CasConsts.Param.serviceParameter, authCallbackUrl).addQuery(JSBOS_TICKET, getJsbosTicket()).build();
        // Cas的重定向
        SaHolder.getResponse().redirect(loginUrl);
    }

    /**
     * 创建当前地址回调
     */
    protected String buildCurrentRedirectUrl() {
        // For example, domain D and login path "/Login" give "D/Login/cas". The constructor calls
        // this once and stores the result.
        return ssoProperties.getJsbosDomain() + ssoProperties.getLoginPath()+ "/" + getGrantType();
    }

    /**
     * 显示错误
     * @param message 错误信息
     */
    protected void outError(String message) {
        // The error is recorded against the JSBOS ticket before the message is shown.
        updateTicketError(message);
        outMessage(message);
    }

    /**
     * 显示信息
     * @param message 信息
     */
    protected void outMessage(String message) {
        // When ticketOutMessage is off, nothing is written to the response.
        if(ssoProperties.isTicketOutMessage()) {
            outHtml(message);
        }
    }

    /**
     * 获取请求的参数
     * @param request 请求
     * @param parameter 参数
     * @param parameters 存在的参数列表
     * @return 参数
     */
    protected String safeGetParameter(HttpServletRequest request, String parameter, Collection<String> parameters) {
        // For a POST, a listed parameter is read from the whole request, body included. Any other
        // parameter is returned only when its name appears in the query string, and is otherwise
        // null; for example, an unlisted parameter sent only in a POST body gives null.
        if ("POST".equals(request.getMethod()) && parameters.contains(parameter)) {
            log.debug("safeGetParameter called on a POST HttpServletRequest for Restricted Parameters.  Cannot complete check safely.  Reverting to standard behavior for this Parameter");
            return request.getParameter(parameter);
        } else {
            return request.getQueryString() != null && request.getQueryString().contains(parameter) ? request.getParameter(parameter) : null;
        }
    }
}
