package com.zenrelix.common.model.login;

import lombok.Data;

/**
 * 登录时的系统配置
 */
@Data
public class BaseSystemInfo {
    /**
     * 登录用户所在的租户，未启用多租户时为空
     */
    private String tenantId;
}
