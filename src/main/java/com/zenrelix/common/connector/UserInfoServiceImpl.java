/*
 * Keeps users in memory, split per tenant, with each tenant's map keyed by the incoming map's id
 * entry. The tenant comes from TenantDataSourceUtil on the calling thread, so callers switch
 * tenant first. A user stored under one tenant is not found under another.
 */
package com.zenrelix.common.connector;

import com.zenrelix.common.database.util.TenantDataSourceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * 平台的用户库，按租户分开保存，以id为键；更新只合并非空的字段
 */
@Service
public class UserInfoServiceImpl implements UserInfoService {
    private final Map<String, Map<Object, Map<String, Object>>> tenantUsers = new ConcurrentHashMap<>();

    private Map<Object, Map<String, Object>> users() {
        String tenantId = TenantDataSourceUtil.getTenantId();
        // ConcurrentHashMap rejects null keys, so every thread without a tenant shares one bucket
        // under an empty key.
        return tenantUsers.computeIfAbsent(tenantId == null ? "" : tenantId, key -> new ConcurrentHashMap<>());
    }

    @Override
    public boolean create(Map<String, Object> map) {
        // The stored copy does not follow later changes to the caller's map; an existing id is
        // left untouched and gives false.
        return users().putIfAbsent(map.get("id"), new HashMap<>(map)) == null;
    }

    @Override
    public boolean update(Map<String, Object> map) {
        // Null values are skipped, so update cannot clear a field; an unknown id makes
        // computeIfPresent return null, giving false.
        return users().computeIfPresent(map.get("id"), (id, user) -> {
            map.forEach((key, value) -> {
                if (value != null) {
                    user.put(key, value);
                }
            });
            return user;
        }) != null;
    }

    @Override
    public boolean delete(Map<String, Object> map) {
        return users().remove(map.get("id")) != null;
    }
}
