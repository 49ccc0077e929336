/*
 * Runs real HTTP round trips against the running program on port 30000 and the identity server on
 * port 30001. Each test builds fresh cookie-keeping clients that act as separate browsers. Helpers
 * chain a login: open the program's login path, follow its redirect to the sign-in page, post the
 * form there, and follow the callback back into the program. Outcomes are checked by asking
 * Sa-Token, in this same JVM, which login id the token from the final redirect maps to. Tests that
 * change shared beans restore them in finally.
 */
package com.zenrelix;

import cn.dev33.satoken.stp.StpUtil;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.sso.protocols.core.config.SsoProperties;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CAS and OAuth2 login and single logout through the login controller and the identity-server
 * stand-in (stubs/IdentityServer.java on port 30001).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class SsoLoginTest {
    /**
     * Base of the controller paths; helpers append Login/cas, Login/auth2, getTicket or
     * getTicketStatus.
     */
    static final String PROGRAM = "http://127.0.0.1:30000/api/oauth/";

    @Autowired
    ConfigValueUtil configValueUtil;
    @Autowired
    SsoProperties ssoProperties;

    /**
     * A fresh CookieManager keeps each client's session apart, which the single-logout test needs.
     * The default redirect policy does not follow redirects, so each Location can be read step by
     * step.
     */
    static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    static HttpResponse<String> send(HttpClient browser, String url, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // A form turns the request into a POST; without one it stays a GET.
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String location(HttpResponse<String> response) {
        // A missing Location fails with the status and body, which shows the page the server sent
        // instead of a redirect.
        return response.headers().firstValue("Location").orElseThrow(() -> new AssertionError(response.statusCode() + " " + response.body()));
    }

    /** Opens the program's login, signs in at the stand-in and returns the callback to the program. */
    static String callback(HttpClient browser, String path, String form) throws Exception {
        // Each step fails at once if it answers without a redirect; the form goes to the sign-in
        // address, not to the program.
        return location(send(browser, location(send(browser, PROGRAM + path, null)), form));
    }

    static HttpResponse<String> login(HttpClient browser, String path, String username, String callbackQuery) throws Exception {
        // callbackQuery is appended as it stands, so extra parameters begin with &; institution t1
        // is always posted.
        return send(browser, callback(browser, path, "username=" + username + "&institution=t1") + callbackQuery, null);
    }

    static String data(HttpResponse<String> response) {
        // Reads the data field of an ActionResult body, such as a ticket or a token.
        return JSONObject.parseObject(response.body()).getString("data");
    }

    static String token(HttpResponse<String> response) {
        // Expects the redirect to the front end on port 3000 with token as the first parameter,
        // followed by theme; group 1 is the token.
        Matcher matcher = Pattern.compile("^http://127.0.0.1:3000/login\\?token=([^&]+)&theme").matcher(location(response));
        assertTrue(matcher.find(), location(response));
        return matcher.group(1);
    }

    @Test
    void casLoginRedirectsWithToken() throws Exception {
        // The first hop goes to the CAS sign-in page, with this login path as the service.
        String signIn = location(send(browser(), PROGRAM + "Login/cas", null));
        assertTrue(signIn.startsWith("http://127.0.0.1:30001/cas/login?service=http://127.0.0.1:30000/api/oauth/Login/cas"), signIn);

        // With multi-tenancy off, the login id is the bare account.
        assertEquals("alice", StpUtil.getLoginIdByToken(token(login(browser(), "Login/cas", "alice", ""))));
        // With multi-tenancy on, the test expects the posted institution t1 to become the t1@
        // prefix of the login id; finally restores the shared flag.
        configValueUtil.setMultiTenancy(true);
        try {
            assertEquals("t1@alice", StpUtil.getLoginIdByToken(token(login(browser(), "Login/cas", "alice", "&cas_version=cas3"))));
        } finally {
            configValueUtil.setMultiTenancy(false);
        }
    }

    @Test
    void casSingleLogoutEndsOnlyThatLogin() throws Exception {
        // Two clients with separate cookies log in two accounts, so logging out one can be checked
        // against the other.
        HttpClient first = browser();
        HttpClient second = browser();
        String firstToken = token(login(first, "Login/cas", "bob", ""));
        String secondToken = token(login(second, "Login/cas", "carol", ""));

        // Logging out at the identity server with the first client's cookies is expected to make
        // that server call the program's Logout/cas and report the answer in its page.
        HttpResponse<String> logout = send(first, "http://127.0.0.1:30001/logout", null);

        assertTrue(logout.body().contains("Logout/cas answered 200"), logout.body());
        // Only the first client's token is gone; the second login survives.
        assertNull(StpUtil.getLoginIdByToken(firstToken));
        assertEquals("carol", StpUtil.getLoginIdByToken(secondToken));
    }

    @Test
    void casErrorsAreWrittenOut() throws Exception {
        HttpClient browser = browser();
        // No institution is posted here.
        String callback = callback(browser, "Login/cas", "username=dave");
        // The first use of the callback completes the login.
        token(send(browser, callback, null));
        // Replaying the same callback fails, and the error text is written as a raw body, not as
        // JSON.
        assertEquals("CAS: 获取远程用户信息失败", send(browser, callback, null).body());
        // An unknown login ticket is refused before any redirect to the sign-in page.
        assertEquals("登录票据已失效", send(browser, PROGRAM + "Login/cas?jsbos_ticket=unknown", null).body());
    }

    @Test
    void auth2LoginWithLoginTicket() throws Exception {
        // A separate client requests the ticket, which shows the ticket is not bound to a cookie
        // session.
        String ticket = data(send(browser(), PROGRAM + "getTicket", null));
        HttpClient browser = browser();
        String signIn = location(send(browser, PROGRAM + "Login/auth2?jsbos_ticket=" + ticket, null));
        // The ticket rides inside redirect_uri, so the callback gets it back.
        assertTrue(signIn.startsWith("http://127.0.0.1:30001/oauth2/authorize?response_type=code&client_id=security&scope=read"
                + "&redirect_uri=http://127.0.0.1:30000/api/oauth/Login/auth2?jsbos_ticket=" + ticket), signIn);
        String callback = location(send(browser, signIn, "username=erin&institution=t1"));
        // With a ticket, the callback answers with a plain success message instead of redirecting
        // with the token.
        assertEquals("登录成功", send(browser, callback, null).body());

        // The first poll returns the token stored in the ticket; the second finds the ticket
        // deleted, and the ticket can no longer start a login.
        assertEquals("erin", StpUtil.getLoginIdByToken(data(send(browser, PROGRAM + "getTicketStatus?ticket=" + ticket, null))));
        assertTrue(send(browser, PROGRAM + "getTicketStatus?ticket=" + ticket, null).body().contains("登录票据已失效"));
        assertEquals("登录票据已失效", send(browser, PROGRAM + "Login/auth2?jsbos_ticket=" + ticket, null).body());
    }

    @Test
    void auth2LogoutKicksOutTheLogin() throws Exception {
        HttpClient browser = browser();
        String token = token(login(browser, "Login/auth2", "frank", ""));
        assertEquals("frank", StpUtil.getLoginIdByToken(token));

        // For OAuth2 the server's logout page links Logout/auth2 with a ticket parameter; after
        // it, the test expects the login to be gone.
        assertTrue(send(browser, "http://127.0.0.1:30001/logout", null).body().contains("Logout/auth2?ticket="));
        assertNull(StpUtil.getLoginIdByToken(token));
    }

    @Test
    void auth2LoginWhenTheProviderGivesNoOnlineTicket() throws Exception {
        // A throwaway server on a free port answers /token with an access token and every other
        // path with a user that has no online ticket.
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/", exchange -> {
            byte[] reply = (exchange.getRequestURI().getPath().equals("/token") ? "{\"access_token\":\"a1\"}" : "{\"username\":\"ivan\"}").getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        provider.start();
        // The auth2 properties bean is shared, so its two URLs are swapped here and restored in
        // finally.
        SsoProperties.OAuth auth2 = ssoProperties.getAuth2();
        String tokenUrl = auth2.getAccessTokenUrl();
        String userInfoUrl = auth2.getUserInfoUrl();
        auth2.setAccessTokenUrl("http://127.0.0.1:" + provider.getAddress().getPort() + "/token");
        auth2.setUserInfoUrl("http://127.0.0.1:" + provider.getAddress().getPort() + "/userinfo");
        try {
            // Calling the callback directly with a code skips the sign-in page entirely.
            assertEquals("ivan", StpUtil.getLoginIdByToken(token(send(browser(), PROGRAM + "Login/auth2?code=c1", null))));
        } finally {
            auth2.setAccessTokenUrl(tokenUrl);
            auth2.setUserInfoUrl(userInfoUrl);
            provider.stop(0);
        }
    }

    @Test
    void auth2ErrorsAreWrittenOutAndKeptForTheLoginTicket() throws Exception {
        HttpClient browser = browser();
        String callback = callback(browser, "Login/auth2", "username=grace");
        token(send(browser, callback, null));
        // Replaying a code that was already used makes the token exchange fail.
        assertEquals("Auth2: 获取access_token失败", send(browser, callback, null).body());

        String ticket = data(send(browser, PROGRAM + "getTicket", null));
        // An empty username makes the user-info lookup fail. With a ticket, the error is both
        // written out and stored in the ticket, where the next poll reads it.
        assertEquals("Auth2: 获取远程用户信息失败", login(browser, "Login/auth2?jsbos_ticket=" + ticket, "", "").body());
        assertTrue(send(browser, PROGRAM + "getTicketStatus?ticket=" + ticket, null).body().contains("\"msg\":\"Auth2: 获取远程用户信息失败\""));
    }
}
