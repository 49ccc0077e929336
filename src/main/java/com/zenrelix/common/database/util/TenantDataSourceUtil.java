/*
 * Holds one tenant id per thread. A value set on one thread is invisible to others and stays until
 * it is switched again, including switched to null.
 */
package com.zenrelix.common.database.util;

/**
 * 当前线程使用的租户
 */
public class TenantDataSourceUtil {
    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

    /**
     * 切换当前线程的租户
     * @param tenantId 租户编号
     */
    public static void switchTenant(String tenantId) {
        TENANT.set(tenantId);
    }

    /**
     * 当前线程的租户，未切换时为空
     */
    public static String getTenantId() {
        return TENANT.get();
    }
}
