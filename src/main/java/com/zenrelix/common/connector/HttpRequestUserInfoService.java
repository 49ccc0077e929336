package com.zenrelix.common.connector;

import java.util.Map;

/**
 * 向身份服务推送本地用户变更
 */
public interface HttpRequestUserInfoService {
    /**
     * 同步用户
     * @param userEntity 平台的用户字段
     * @param method create、update、delete 或 modifyPassword
     * @param tenantId 租户编号，空时为"1"
     */
    void syncUserInfo(Map<String, Object> userEntity, String method, String tenantId);
}
