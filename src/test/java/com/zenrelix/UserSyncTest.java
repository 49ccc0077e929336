/*
 * Tests the user-sync receiver in two ways: messages go through a RocketMQ broker whose name
 * server is on port 9876, or straight to the ssoEventReceiver consumer bean with a type header.
 * Outcomes are read from captured console output, either a success line with the mapped user or a
 * failure line with the raw message. The in-memory store keeps users across tests, so each test
 * uses a fresh UUID as the user id. Changes to multi-tenancy, the thread's tenant or the
 * receiver's store are undone in finally.
 */
package com.zenrelix;

import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.common.connector.UserInfoService;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.sso.connector.receiver.RocketMQUserInfoTopicReceiver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * User sync from the identity server: through the RocketMQ broker (broker/start.sh) and by handing
 * the program's ssoEventReceiver bean its messages.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ExtendWith(OutputCaptureExtension.class)
class UserSyncTest {
    /**
     * Messages count only when their type header equals this topic name.
     */
    static final String TOPIC = "MXK_IDENTITY_USERINFO_TOPIC";

    @Autowired
    Consumer<Message<String>> ssoEventReceiver;
    @Autowired
    ConfigValueUtil configValueUtil;
    @Autowired
    RocketMQUserInfoTopicReceiver receiver;

    /**
     * Builds message JSON with a fixed username plus the given action, id and institution; the
     * values are inserted without escaping, so they must contain no quotes.
     */
    static String body(String actionType, String id, String instId) {
        return "{\"actionType\":\"" + actionType + "\",\"content\":{\"id\":\"" + id + "\",\"username\":\"henry\",\"instId\":\"" + instId + "\"}}";
    }

    void receive(String type, String body) {
        ssoEventReceiver.accept(MessageBuilder.withPayload(body).setHeader("type", type).build());
    }

    static void sendThroughTheBroker(String body) throws Exception {
        // Each send starts its own producer and shuts it down, so no client threads outlive the
        // call.
        DefaultMQProducer producer = new DefaultMQProducer("identity-server-test");
        producer.setNamesrvAddr("127.0.0.1:9876");
        producer.start();
        try {
            org.apache.rocketmq.common.message.Message message = new org.apache.rocketmq.common.message.Message(TOPIC,
                    body.getBytes(StandardCharsets.UTF_8));
            // The type property mirrors the header that direct calls set.
            message.putUserProperty("type", TOPIC);
            producer.send(message);
        } finally {
            producer.shutdown();
        }
    }

    static void awaitSuccessLine(CapturedOutput output, String id) throws InterruptedException {
        // Polls up to 120 times, 500 ms apart, about 60 seconds, for the exact success line with
        // the mapped user.
        for (int i = 0; i < 120 && !output.getOut().contains("同步用户信息, {\"gender\":1,\"enabledMark\":0,\"id\":\"" + id + "\",\"account\":\"henry\"}"); i++) {
            Thread.sleep(500);
        }
        // After the wait, only the id and account part must appear, so the final check is looser
        // than the loop's.
        assertTrue(output.getOut().contains("\"id\":\"" + id + "\",\"account\":\"henry\"}"), "no success line for " + id);
    }

    @Test
    void messageThroughTheBrokerCreatesTheUser(CapturedOutput output) throws Exception {
        String id = UUID.randomUUID().toString();
        sendThroughTheBroker(body("CREATE_ACTION", id, "t1"));
        awaitSuccessLine(output, id);
        receive(TOPIC, body("CREATE_ACTION", id, "t1"));
        // Handing the same create message over directly must then fail, which proves the broker
        // delivery stored the user.
        assertTrue(output.getOut().contains("消息消费失败：" + body("CREATE_ACTION", id, "t1")), "the user was not stored");
    }

    @Test
    void messageIsDeliveredAgainWhenTheUserStoreFails(CapturedOutput output) throws Exception {
        // The receiver's private store is replaced through reflection with a spy whose first
        // create throws and whose later creates behave normally.
        UserInfoService store = (UserInfoService) ReflectionTestUtils.getField(receiver, "userInfoService");
        UserInfoService failingOnce = Mockito.spy(store);
        Mockito.doThrow(new IllegalStateException("database down")).doCallRealMethod().when(failingOnce).create(Mockito.anyMap());
        ReflectionTestUtils.setField(receiver, "userInfoService", failingOnce);
        try {
            String id = UUID.randomUUID().toString();
            sendThroughTheBroker(body("CREATE_ACTION", id, "t1"));
            // Seeing the success line means the broker delivered the message again after the
            // failed first attempt.
            awaitSuccessLine(output, id);
        } finally {
            ReflectionTestUtils.setField(receiver, "userInfoService", store);
        }
    }

    @Test
    void receiverRules(CapturedOutput output) {
        String id = UUID.randomUUID().toString();
        // A message with another type header is ignored and logs nothing.
        receive("OTHER_TOPIC", body("UPDATE_ACTION", id, "t1"));
        assertFalse(output.getOut().contains(id), "a message of another type was handled");

        receive(TOPIC, body("UPDATE_ACTION", id, "t1"));
        // An update for an id that was never created fails and is logged with its raw body.
        assertTrue(output.getOut().contains("消息消费失败：" + body("UPDATE_ACTION", id, "t1")));
        // Unparsable JSON logs the failure and then throws IllegalStateException to the caller.
        assertThrows(IllegalStateException.class, () -> receive(TOPIC, "not json"));
        assertTrue(output.getOut().contains("消息消费失败：not json"));
        String withPassword = "{\"actionType\":\"PASSWORD_ACTION\",\"content\":{\"id\":\"" + id + "\",\"password\":\"Secret-1\"}}";
        receive(TOPIC, withPassword);
        // In the failure log the password value is replaced by six asterisks, and the clear text
        // never appears.
        assertTrue(output.getOut().contains("消息消费失败：" + withPassword.replace("Secret-1", "******")));
        assertFalse(output.getOut().contains("Secret-1"), "the password was logged");

        // With multi-tenancy on, each message's instId selects the tenant. A user created in t1 is
        // not found by a message for t2, but a message for t1 deletes it.
        configValueUtil.setMultiTenancy(true);
        try {
            receive(TOPIC, body("CREATE_ACTION", id, "t1"));
            receive(TOPIC, body("PASSWORD_ACTION", id, "t2"));
            assertTrue(output.getOut().contains("消息消费失败：" + body("PASSWORD_ACTION", id, "t2")), "updated in another tenant");
            receive(TOPIC, body("DELETE_ACTION", id, "t1"));
            assertFalse(output.getOut().contains("消息消费失败：" + body("DELETE_ACTION", id, "t1")));
        } finally {
            configValueUtil.setMultiTenancy(false);
            // The receiver switched this thread's tenant, so it is reset to null, keeping later
            // work on this thread out of the tenant the last message chose.
            TenantDataSourceUtil.switchTenant(null);
        }
    }
}
