package com.zenrelix.sso.pull.rest.util;

/**
 * 请求类型常量
 *
 */
public class RequestMethodConstant {
    /**
     * 新增 create
     */
    public final static String CREATE = "create";
    /**
     * 更新 update
     */
    public final static String REPLACE = "update";
    /**
     * 删除 delete
     */
    public final static String DELETE = "delete";

    /**
     * 修改密码 modifyPassword
     */
    public final static String CHANGE = "modifyPassword";
    /**
     * 对象获取 getInfo
     */
    public final static String GET = "getInfo";
}
