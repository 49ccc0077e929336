/*
 * Gives login methods the steps they share. switchTenant sets the thread's tenant from the account
 * prefix, getSysconfig reads that tenant into a BaseSystemInfo, and loginAccount logs the account
 * into Sa-Token and reports through overridable success and failure hooks, so switchTenant has to
 * run before getSysconfig. The static part keeps login tickets in the Sa-Token DAO.
 * createJsbosTicket stores a waiting result, updateTicket replaces it only while it is waiting,
 * and getJsbosTicketResult returns a finished result once and then deletes it.
 */
package com.zenrelix.common.auth.granter;

import cn.dev33.satoken.SaManager;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaFoxUtil;

import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 平台的登录基类，各登录方式以其GrantType为Bean名称
 */
@Slf4j
public abstract class AbstractTokenGranter {
    /**
     * 登录票据的请求参数
     */
    public static final String JSBOS_TICKET = "jsbos_ticket";
    /**
     * Key prefix in the DAO; ticket abc is stored under jsbos_ticket:abc.
     */
    private static final String JSBOS_TICKET_KEY = "jsbos_ticket:";
    /**
     * Ticket lifetime in seconds given to the DAO: 60 * 10 = 600, ten minutes.
     */
    private static final long JSBOS_TICKET_TIMEOUT = 60 * 10L;
    /**
     * Marks a ticket that has no result yet. It differs from the 200 and 400 that
     * ActionResult.success and fail set, which is how isWaiting tells the states apart.
     */
    private static final int JSBOS_TICKET_WAITING = 202;

    @Autowired
    protected ConfigValueUtil configValueUtil;
    /**
     * 认证地址
     */
    protected String authenticationUrl;

    public AbstractTokenGranter(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    protected abstract String getGrantType();

    /**
     * 登录，返回空时已写出应答
     */
    public abstract ActionResult granter(Map<String, String> map) throws LoginException;

    public abstract int getOrder();

    /**
     * 退出当前登录
     */
    public ActionResult logout() {
        // Ends the Sa-Token login tied to the current request's token.
        StpUtil.logout();
        return ActionResult.success("注销成功");
    }

    /**
     * 多租户时切换到账号 租户@账号 的租户
     */
    protected void switchTenant(UserInfo userInfo) {
        String account = userInfo.getUserAccount();
        // Only an account containing @ is split, at its first @: t1@user switches to tenant t1,
        // and a@b@c to tenant a. An account without @ leaves the thread's tenant as it was.
        if (configValueUtil.isMultiTenancy() && account.contains("@")) {
            TenantDataSourceUtil.switchTenant(account.substring(0, account.indexOf('@')));
        }
    }

    protected BaseSystemInfo getSysconfig(UserInfo userInfo) {
        BaseSystemInfo baseSystemInfo = new BaseSystemInfo();
        // Reads the tenant that switchTenant set on this thread; with multi-tenancy off, tenantId
        // stays null.
        if (configValueUtil.isMultiTenancy()) {
            baseSystemInfo.setTenantId(TenantDataSourceUtil.getTenantId());
        }
        return baseSystemInfo;
    }

    /**
     * 以Sa-Token登录账号，成功调用loginSuccess，失败调用loginFailure并抛出LoginException
     */
    protected void loginAccount(UserInfo userInfo, BaseSystemInfo baseSystemInfo) throws LoginException {
        try {
            // The login id is the whole account string, so in multi-tenant mode it keeps the
            // tenant@ prefix.
            StpUtil.login(userInfo.getUserAccount());
        } catch (Exception e) {
            // The hook runs before the throw, so its log keeps the full cause; the LoginException
            // carries only the message.
            loginFailure(userInfo, baseSystemInfo, e);
            throw new LoginException("登录失败：" + e.getMessage());
        }
        // Reached only when StpUtil.login returned normally.
        loginSuccess(userInfo, baseSystemInfo);
    }

    protected void loginSuccess(UserInfo userInfo, BaseSystemInfo baseSystemInfo) {
        log.info("登录成功：{}，租户：{}", userInfo.getUserAccount(), baseSystemInfo.getTenantId());
    }

    protected void loginFailure(UserInfo userInfo, BaseSystemInfo baseSystemInfo, Exception e) {
        log.error("登录失败：{}", userInfo.getUserAccount(), e);
    }

    /**
     * 新建等待登录的登录票据
     */
    public static String createJsbosTicket() {
        // Sa-Token makes 32 random characters; this string is the caller's only handle to the
        // stored result.
        String ticket = SaFoxUtil.getRandomString(32);
        SaManager.getSaTokenDao().setObject(JSBOS_TICKET_KEY + ticket, new ActionResult(JSBOS_TICKET_WAITING, "等待登录", null), JSBOS_TICKET_TIMEOUT);
        return ticket;
    }

    /**
     * 读取登录票据的结果：成功为Token，失败为信息；已有结果的票据读取后失效
     */
    public static ActionResult getJsbosTicketResult(String ticket) {
        Object result = SaManager.getSaTokenDao().getObject(JSBOS_TICKET_KEY + ticket);
        // Unknown, expired and already read tickets all get the same fail result.
        if (result == null) {
            return ActionResult.fail("登录票据已失效");
        }
        // A waiting ticket stays so it can be polled again. A finished one is deleted, so its
        // token or message is delivered once.
        if (!isWaiting(result)) {
            SaManager.getSaTokenDao().deleteObject(JSBOS_TICKET_KEY + ticket);
        }
        // Under this prefix the shown code stores only ActionResult objects, from
        // createJsbosTicket and updateTicket.
        return (ActionResult) result;
    }

    private static boolean isWaiting(Object result) {
        // A missing entry fails instanceof, and Integer.equals copes with a null code without
        // unboxing, so neither counts as waiting.
        return result instanceof ActionResult && Integer.valueOf(JSBOS_TICKET_WAITING).equals(((ActionResult) result).getCode());
    }

    /**
     * 本次请求的登录票据，没有时为空字符串
     */
    protected String getJsbosTicket() {
        String ticket = SaHolder.getRequest().getParam(JSBOS_TICKET);
        // Null becomes empty so callers can test isEmpty without a null check.
        return ticket == null ? "" : ticket;
    }

    /**
     * 没有登录票据，或票据还在等待登录
     */
    protected boolean isValidJsbosTicket() {
        String ticket = getJsbosTicket();
        // A request without a ticket passes. A ticket that is unknown, expired or already finished
        // fails, because isWaiting is false for null and for 200 or 400 results.
        return ticket.isEmpty() || isWaiting(SaManager.getSaTokenDao().getObject(JSBOS_TICKET_KEY + ticket));
    }

    protected void updateTicketSuccess(UserInfo userInfo) {
        // Stores the token of the current Sa-Token login, so this must follow a successful
        // loginAccount in the same request.
        updateTicket(ActionResult.success(StpUtil.getTokenValue()));
    }

    protected void updateTicketError(String message) {
        updateTicket(ActionResult.fail(message));
    }

    private void updateTicket(ActionResult result) {
        String key = JSBOS_TICKET_KEY + getJsbosTicket();
        // Only a waiting entry is overwritten, so the first result sticks and an expired or
        // unknown ticket is not recreated.
        if (isWaiting(SaManager.getSaTokenDao().getObject(key))) {
            SaManager.getSaTokenDao().updateObject(key, result);
        }
    }
}
