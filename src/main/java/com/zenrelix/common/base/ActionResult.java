/*
 * Bundles a code, a message and data as one response object. success always sets code 200 and
 * message Success, and fail sets 400 with null data.
 */
package com.zenrelix.common.base;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口返回结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionResult {
    /**
     * 状态码：200 成功，400 失败
     */
    private Integer code;
    /**
     * 提示信息
     */
    private String msg;
    /**
     * 返回数据
     */
    private Object data;

    public static ActionResult success(Object data) {
        return new ActionResult(200, "Success", data);
    }

    public static ActionResult fail(String msg) {
        return new ActionResult(400, msg, null);
    }
}
