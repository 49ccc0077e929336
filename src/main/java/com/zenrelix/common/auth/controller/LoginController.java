/*
 * Serves login, logout and login-ticket endpoints under /api/oauth. Spring fills the granter map
 * with each AbstractTokenGranter bean, keyed by bean name, and the grantType path segment picks
 * one. An unknown name gives a 400 fail result instead of an exception. Ticket creation and ticket
 * lookup call the static ticket store in AbstractTokenGranter directly, so they work without any
 * granter.
 */
package com.zenrelix.common.auth.controller;

import com.zenrelix.common.auth.granter.AbstractTokenGranter;
import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.exception.LoginException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 平台的登录接口，按登录方式的Bean名称调用其登录器
 */
@RestController
@RequestMapping("/api/oauth")
public class LoginController {
    /**
     * With required = false, startup still succeeds when no granter bean exists; the map then
     * stays the empty HashMap, and every login and logout is refused as unsupported.
     */
    @Autowired(required = false)
    private Map<String, AbstractTokenGranter> granters = new HashMap<>();

    @RequestMapping("/Login/{grantType}")
    public ActionResult login(@PathVariable String grantType, @RequestParam Map<String, String> parameters) throws LoginException {
        AbstractTokenGranter granter = granters.get(grantType);
        return granter == null ? ActionResult.fail("不支持的登录方式：" + grantType) : granter.granter(parameters);
    }

    @RequestMapping("/Logout/{grantType}")
    public ActionResult logout(@PathVariable String grantType) {
        AbstractTokenGranter granter = granters.get(grantType);
        return granter == null ? ActionResult.fail("不支持的登录方式：" + grantType) : granter.logout();
    }

    /**
     * 新建登录票据，客户端以 jsbos_ticket 参数打开单点登录
     */
    @GetMapping("/getTicket")
    public ActionResult createTicket() {
        // The data field carries the bare ticket string, which the caller later passes to
        // getTicketStatus.
        return ActionResult.success(AbstractTokenGranter.createJsbosTicket());
    }

    /**
     * 读取登录票据的结果
     */
    @GetMapping("/getTicketStatus")
    public ActionResult getTicketStatus(@RequestParam String ticket) {
        return AbstractTokenGranter.getJsbosTicketResult(ticket);
    }
}
