/*
 * Starts the Spring Boot application, whose component scan covers the com.zenrelix package and the
 * packages below it.
 */
package com.zenrelix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 单点登录服务的启动类
 */
@SpringBootApplication
public class SecurityApplication {
    public static void main(String[] args) {
        SpringApplication.run(SecurityApplication.class, args);
    }
}
