/*
 * Handles shared single sign-on bookkeeping for token granters, reading request parameters and
 * writing responses through the Sa-Token request context. Login tokens are grouped under an SSO
 * ticket in a custom Sa-Token session keyed "online_ticket:" plus the ticket. A later logout
 * carrying that ticket kicks out every grouped token and then drops the session. Subclasses call
 * addSsoTicketToken after a successful login and logoutSsoTicketToken during logout, and can write
 * HTML straight to the servlet response with outHtml.
 */
package com.zenrelix.sso.protocols.core.granter;

import cn.dev33.satoken.SaManager;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaRequest;
import cn.dev33.satoken.context.model.SaResponse;
import cn.dev33.satoken.session.SaSession;
import cn.dev33.satoken.session.SaSessionCustomUtil;

import com.zenrelix.common.auth.granter.AbstractTokenGranter;
import com.zenrelix.common.auth.util.UserProvider;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.ObjectUtils;

@Slf4j
public abstract class AbstractSsoTokenGranter extends AbstractTokenGranter {
    public AbstractSsoTokenGranter(String authenticationUrl) {
        super(authenticationUrl);
    }

    /**
     * Reads the ticket from the current request's "ticket" parameter, so it only works inside a
     * request that Sa-Token has bound to SaHolder.
     */
    protected String getSsoLogoutTicket() {
        SaRequest req = SaHolder.getRequest();
        return req.getParam("ticket");
    }

    /**
     * The key format must be the same for storing and removing tokens, or logout would look up a
     * session that was never written.
     */
    private String getSsoTicketCacheKey(String ticket) {
        if (ObjectUtils.isEmpty(ticket)) {
            SaRequest req = SaHolder.getRequest();
            ticket = req.getParam(ticket);
        }
        return "online_ticket:" + ticket;
    }

    /**
     * Null or empty tickets are ignored, so logins without an SSO ticket are never grouped.
     * Otherwise the token is appended to the ticket's list, creating the list on first use.
     */
    protected void addSsoTicketToken(String ticket, String token) {
        if (ticket == null || ticket.isEmpty()) {
            return;
        }
        String ticketKey = getSsoTicketCacheKey(ticket);
        SaSession saSession = SaSessionCustomUtil.getSessionById(ticketKey);
        List<String> tokens = (List<String>)saSession.get("online_token");
        if (tokens == null) {
            tokens = new ArrayList<>();
            saSession.set("online_token", tokens);
        }
        tokens.add(token);
        // The session is saved again after the list is changed. The timeout is 60 * 60 * 72 =
        // 259200 seconds, which is 72 hours.
        SaManager.getSaTokenDao().setSession(saSession, 60 * 60 * 72L);
    }

    protected void logoutSsoTicketToken() {
        String ticket = getSsoLogoutTicket();
        if (ticket == null || ticket.isEmpty()) {
            return;
        }
        String ticketKey = getSsoTicketCacheKey(ticket);
        // Passing false looks the session up without creating one, so a ticket with no recorded
        // logins does nothing.
        SaSession saSession = SaSessionCustomUtil.getSessionById(ticketKey, false);
        if (saSession != null) {
            List<String> tokens = (List<String>) saSession.get("online_token", new ArrayList<String>());
            tokens.forEach(token -> {
                // Each kickout has its own try block, so one failing token is logged and the rest
                // are still kicked out before the session is deleted.
                try {
                    UserProvider.kickoutByToken(new String[]{token});
                } catch (Exception e) {
                    log.error("单点注销用户失败", e);
                }
            });
            SaSessionCustomUtil.deleteSessionById(ticketKey);
        }
    }

    protected String getUserDetailKey() {
        return "USERDETAIL_UserAccount";
    }

    /**
     * Writes the HTML body directly to the raw servlet response as UTF-8. A checked IOException is
     * rethrown unchecked, so callers need no throws clause.
     */
    protected void outHtml(String html) {
        SaResponse rep = SaHolder.getResponse();
        HttpServletResponse response = (HttpServletResponse)rep.getSource();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        response.setHeader("content-type", "text/html;charset=UTF-8");
        try {
            response.getWriter().print(html);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
