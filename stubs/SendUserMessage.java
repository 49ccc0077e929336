// Stand-in for the identity server's side of the user sync, not the identity server itself: sends
// one MqMessage (actionType and the user as content) to the sync topic through the real broker,
// with the user property type = MXK_IDENTITY_USERINFO_TOPIC.
// java -cp 'broker/lib/*' stubs/SendUserMessage.java <actionType> '<user JSON>' [name server]

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;

public class SendUserMessage {
    public static void main(String[] args) throws Exception {
        DefaultMQProducer producer = new DefaultMQProducer("identity-server");
        producer.setNamesrvAddr(args.length > 2 ? args[2] : "127.0.0.1:9876");
        producer.start();
        String body = "{\"actionType\":\"" + args[0] + "\",\"content\":" + args[1] + "}";
        Message message = new Message("MXK_IDENTITY_USERINFO_TOPIC", body.getBytes(StandardCharsets.UTF_8));
        message.putUserProperty("type", "MXK_IDENTITY_USERINFO_TOPIC");
        System.out.println(producer.send(message).getSendStatus() + ": " + body);
        producer.shutdown();
    }
}
