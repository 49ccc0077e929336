package com.zenrelix.sso.connector.util;

import lombok.Data;

/**
 * 身份服务的同步消息
 */
@Data
public class MqMessage {
    /**
     * 动作，见 MqProvisionAction
     */
    private String actionType;
    /**
     * 消息内容，用户信息
     */
    private Object content;
}
