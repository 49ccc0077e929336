/*
 * Checked exception that carries only a message, thrown when a login fails.
 */
package com.zenrelix.common.exception;

/**
 * 登录异常
 */
public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
