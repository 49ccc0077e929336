package com.zenrelix.common.connector;

import java.util.Map;

/**
 * 平台用户的同步接口
 */
public interface UserInfoService {
    /**
     * 新建用户，用户已存在时返回false
     */
    boolean create(Map<String, Object> map);

    /**
     * 更新用户的给定字段，用户不存在时返回false
     */
    boolean update(Map<String, Object> map);

    /**
     * 删除用户，用户不存在时返回false
     */
    boolean delete(Map<String, Object> map);
}
