/*
 * Names the action types that RocketMQUserInfoTopicReceiver.process compares, ignoring case,
 * against a message's actionType.
 */
package com.zenrelix.sso.connector.util;

public class MqProvisionAction {
    /**
     * 创建用户动作
     */
    public static String CREATE_ACTION = "CREATE_ACTION";
    /**
     * 删除用户动作
     */
    public static String DELETE_ACTION = "DELETE_ACTION";
    /**
     * 更新用户动作
     */
    public static String UPDATE_ACTION = "UPDATE_ACTION";
    /**
     * 更改密码动作
     */
    public static String PASSWORD_ACTION = "PASSWORD_ACTION";
}
