/*
 * User as the identity service returns it for pulling. gender is a primitive int, so a missing
 * value reads 0, and it carries managerId and departmentId, which the sync-message user lacks.
 */
package com.zenrelix.sso.pull.model;

import lombok.Data;

/**
 * 身份服务的用户
 */
@Data
public class UserInfo {
    private String id;
    private String username;
    private String password;
    private String mobile;
    private String email;
    private int gender;
    private String createdBy;
    private String createdDate;
    private String modifiedBy;
    private String modifiedDate;
    private String nickName;
    private String instId;
    private String managerId;
    private String departmentId;
    private Integer loginCount;
    private Integer badPasswordCount;
    private String lastLoginIp;
    private String lastLoginTime;
}
