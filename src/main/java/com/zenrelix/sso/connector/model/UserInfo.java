/*
 * User object inside an identity-server sync message. Unlike the pull-side user, it has
 * displayName, a string gender and a primitive int status, which reads 0 when the message omits
 * it.
 */
package com.zenrelix.sso.connector.model;

import lombok.Data;

/**
 * 身份服务同步消息中的用户
 */
@Data
public class UserInfo {
    private String id;
    private String username;
    private String password;
    private String mobile;
    private String email;
    private String gender;
    private String createdBy;
    private String createdDate;
    private String modifiedBy;
    private String modifiedDate;
    private String displayName;
    private Integer loginCount;
    private Integer badPasswordCount;
    private String lastLoginIp;
    private String lastLoginTime;
    private int status;
    private String employeeNumber;
    private String instId;
}
