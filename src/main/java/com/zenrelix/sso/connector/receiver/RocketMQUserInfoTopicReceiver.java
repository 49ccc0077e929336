/*
 * Receives user-provisioning messages from a message stream and applies them to the local user
 * store. The ssoEventReceiver bean filters messages by their "type" header and passes matching
 * payloads to receive. receive parses the JSON into an MqMessage, turns its content into a
 * UserInfo, maps that into a field map, and hands the map to process, which dispatches on the
 * action type to userInfoService. When multi-tenancy is on, process switches the tenant data
 * source before any service call. An exception anywhere in that chain is rethrown, while a plain
 * false result is only logged with passwords masked.
 */
package com.zenrelix.sso.connector.receiver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.common.connector.UserInfoService;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.common.util.DateUtil;
import com.zenrelix.sso.connector.model.UserInfo;
import com.zenrelix.sso.connector.util.MqMessage;
import com.zenrelix.sso.connector.util.MqProvisionAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "com.zenrelix.sso.connector.enabled", havingValue = "true", matchIfMissing = false)
public class RocketMQUserInfoTopicReceiver {
    private static final Logger _logger = LoggerFactory.getLogger(RocketMQUserInfoTopicReceiver.class);

    /**
     * Value compared against the "type" header; a missing header gives null, fails the equals
     * check, and the message is dropped without logging.
     */
    private static final String MXK_IDENTITY_USERINFO_TOPIC = "MXK_IDENTITY_USERINFO_TOPIC";

    @Autowired
    private UserInfoService userInfoService;
    @Autowired
    private ConfigValueUtil configValueUtil;
    public RocketMQUserInfoTopicReceiver() { _logger.info("启用单点登录用户同步器");}

    @Bean
    public Consumer<Message<String>> ssoEventReceiver() {
        return mqMessage -> {
            String type = (String) mqMessage.getHeaders().get("type");
            if (MXK_IDENTITY_USERINFO_TOPIC.equals(type)) {
                receive(mqMessage.getPayload());
            }
        };
    }
    /**
     * Tracks two failure kinds separately: a false result from process, and an exception from any
     * step.
     */
    public  void receive(String message) {
        // The same map instance is filled by parser and then logged on success, so the debug
        // output shows exactly what was sent to the service.
        Map<String, Object> map = new HashMap<>(16);
        boolean isSuccess;
        Exception failure = null;
        try {
            // transform returns null for a null payload; the following parser call then throws,
            // and the catch block treats that like any other failure.
            MqMessage mqMessage = transform(message);
            UserInfo userInfo = parser(mqMessage, UserInfo.class);
            map = parser(userInfo, map);
            // The tenant id comes from the user record inside the message content, not from the
            // envelope.
            isSuccess = process(map, mqMessage.getActionType(), userInfo.getInstId());
        } catch (Exception e) {
            // Only the message text is logged at error level; the full stack trace is added when
            // debug logging is on.
            _logger.error(e.getMessage());
            if (_logger.isDebugEnabled()) {
                _logger.error("同步用户失败",e);
            }
            isSuccess = false;
            failure = e;
        }

        // A false result ends here with a log line and the message counts as consumed; only a
        // caught exception leads to the rethrow below.
        if (!isSuccess) {
            // String.valueOf turns a null payload into "null" so hidePassword never receives null.
            _logger.info("消息消费失败：" + hidePassword(String.valueOf(message)));
            if (failure != null) {
                // 异常时不确认消息，由RocketMQ重新投递
                throw new IllegalStateException("同步用户失败", failure);
            }
        } else {
            if (_logger.isDebugEnabled()) {
                _logger.debug("同步用户信息, {}", hidePassword(JSONObject.toJSONString(map)));
            }
        }
    }

    /**
     * 日志中不显示密码
     */
    private static String hidePassword(String json) {
        // Matches a "password" key, optional spaces around the colon, and a quoted value that may
        // contain escaped characters, then keeps the key and replaces the value. For example
        // {"password" : "a\"b"} becomes {"password" : "******"}. Unquoted values such as null or
        // numbers are left unchanged.
        return json.replaceAll("(\"password\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"", "$1\"******\"");
    }

    /**
     * Renames connector fields to the keys userInfoService expects, for example username to
     * account and displayName to realName; the map passed in is filled and returned.
     */
    private Map<String, Object> parser(UserInfo userInfo, Map<String, Object> map) {
        map.put("id", userInfo.getId());
        map.put("account", userInfo.getUsername());
        map.put("password", userInfo.getPassword());
        map.put("mobilePhone", userInfo.getMobile());
        map.put("email", userInfo.getEmail());
        // Gender "1" becomes 2; any other value, including null, becomes 1.
        map.put("gender", Objects.equals("1", userInfo.getGender()) ? 2 : 1);
        map.put("creatorTime", DateUtil.stringToDate(userInfo.getCreatedDate()));
        map.put("creatorUserId", userInfo.getCreatedBy());
        map.put("lastModifyUserId", userInfo.getModifiedBy());
        map.put("lastModifyTime", DateUtil.stringToDate(userInfo.getModifiedDate()));
        map.put("realName", userInfo.getDisplayName());
        map.put("logSuccessCount", userInfo.getLoginCount());
        map.put("logErrorCount", userInfo.getBadPasswordCount());
        map.put("lastLogIp", userInfo.getLastLoginIp());
        map.put("lastLogTime", DateUtil.stringToDate(userInfo.getLastLoginTime()));
        // Status 1 gives enabledMark 1; every other status gives 0.
        map.put("enabledMark", userInfo.getStatus() == 1 ? 1 : 0);
        map.put("employeeNumber", userInfo.getEmployeeNumber());
        return map;
    }

    /**
     * Returns the service result for the four known actions and true for everything else, so
     * unknown actions are treated as consumed.
     */
    public boolean process(Map<String,Object> map, String actionType, String instId) throws Exception {
        if (configValueUtil.isMultiTenancy()) {
            // Must come before the service calls so that they run against the tenant named in the
            // message.
            TenantDataSourceUtil.switchTenant(instId);
        }
        // Comparisons ignore case, so "create_action" also selects the create branch.
        if (MqProvisionAction.CREATE_ACTION.equalsIgnoreCase(actionType)) {
            return userInfoService.create(map);
        } else if (MqProvisionAction.UPDATE_ACTION.equalsIgnoreCase(actionType)) {
            // Drops the password so that a profile update never passes one to update; only
            // PASSWORD_ACTION sends the map with the password.
            map.remove("password");
            return userInfoService.update(map);
        } else if (MqProvisionAction.DELETE_ACTION.equalsIgnoreCase(actionType)) {
            return userInfoService.delete(map);
        } else if (MqProvisionAction.PASSWORD_ACTION.equalsIgnoreCase(actionType)) {
            return userInfoService.update(map);
        } else {
            // A null or unrecognised action type reaches this branch and falls through to return
            // true.
            _logger.info("Other Action , will sikp it ...");
        }
        return true;
    }

    /**
     * Returns null for a null message; otherwise logs the masked payload at debug level and parses
     * it with fastjson.
     */
    public MqMessage transform(String message) {
        if (message != null) {
            _logger.debug("Kafka message = " + hidePassword(message));
            return JSON.parseObject(message, MqMessage.class);
        }
        return null;
    }

    /**
     * Serialises the content back to JSON and parses it into the target class, so content held in
     * any JSON-compatible form becomes a typed object. A null message throws here.
     */
    public   <T> T parser(MqMessage message, Class<T> classType) {
        String jsonStr = JSONObject.toJSONString(message.getContent());
        return JSON.parseObject(jsonStr, classType);
    }


}
