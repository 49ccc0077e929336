/*
 * Checks that HttpRequestUserInfoService turns a platform user map into the identity server's user
 * fields and pushes create, replace and delete. Each result is read back through the server's user
 * lookup on port 30001. Random account names keep runs from hitting users left by earlier runs.
 * The second test turns pull mode off in the shared properties bean, restores it in finally, and
 * expects nothing to reach the server.
 */
package com.zenrelix;

import com.alibaba.fastjson.JSONObject;
import com.zenrelix.common.connector.HttpRequestUserInfoService;
import com.zenrelix.sso.pull.PullConfigureProperties;
import com.zenrelix.sso.pull.rest.util.RequestMethodConstant;

import java.net.http.HttpClient;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Push of local user changes to the REST endpoints of the identity-server stand-in, which refuses
 * a wrong method, appId or Authorization header.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class UserPushTest {
    @Autowired
    HttpRequestUserInfoService httpRequestUserInfoService;
    @Autowired
    PullConfigureProperties pullConfigureProperties;

    static JSONObject pushedUser(String username) throws Exception {
        // The lookup is expected to return an empty JSON object for an unknown user, which the
        // size checks rely on.
        return JSONObject.parseObject(SsoLoginTest.send(HttpClient.newHttpClient(), "http://127.0.0.1:30001/api/users?username=" + username, null).body());
    }

    @Test
    void userChangesArePushed() throws Exception {
        String account = "ivan-" + UUID.randomUUID();
        // A mutable copy, so realName and enabledMark can be changed before the replace push.
        Map<String, Object> user = new HashMap<>(Map.of("account", account, "password", "secret", "gender", "1",
                "realName", "Ivan", "enabledMark", 1, "creatorTime", 1796119200000L));

        // A null tenant is expected to arrive as instId 1.
        httpRequestUserInfoService.syncUserInfo(user, RequestMethodConstant.CREATE, null);
        JSONObject pushed = pushedUser(account);
        assertEquals("secret", pushed.get("password"));
        // The push is expected to turn platform gender 1 into 2, realName into displayName and
        // enabledMark 1 into status 1.
        assertEquals(2, pushed.get("gender"));
        assertEquals("Ivan", pushed.get("displayName"));
        assertEquals(1, pushed.get("status"));
        // The epoch-millisecond creation time is expected in yyyy-MM-dd HH:mm:ss, formatted in the
        // JVM's local zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1796119200000L)), pushed.get("createdDate"));
        assertEquals("1", pushed.get("instId"));

        user.put("realName", "Ivan II");
        user.put("enabledMark", 0);
        httpRequestUserInfoService.syncUserInfo(user, RequestMethodConstant.REPLACE, "t2");
        pushed = pushedUser(account);
        assertEquals("Ivan II", pushed.get("displayName"));
        // enabledMark 0 is expected to become status 4, and the given tenant t2 to become instId.
        assertEquals(4, pushed.get("status"));
        assertEquals("t2", pushed.get("instId"));

        httpRequestUserInfoService.syncUserInfo(user, RequestMethodConstant.DELETE, "t2");
        // After the delete, the lookup gives an empty object.
        assertEquals(0, pushedUser(account).size());
    }

    @Test
    void nothingIsPushedWhenPullModeIsOff() throws Exception {
        String account = "judy-" + UUID.randomUUID();
        pullConfigureProperties.setEnabled(false);
        try {
            httpRequestUserInfoService.syncUserInfo(new HashMap<>(Map.of("account", account, "gender", "0")), RequestMethodConstant.CREATE, "t1");
        } finally {
            pullConfigureProperties.setEnabled(true);
        }
        // The check runs after pull mode is restored, so only the disabled push could have created
        // the user.
        assertEquals(0, pushedUser(account).size());
    }
}
