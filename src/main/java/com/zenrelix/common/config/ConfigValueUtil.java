package com.zenrelix.common.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 平台配置
 */
@Data
@Component
public class ConfigValueUtil {
    /**
     * 是否启用多租户
     */
    @Value("${config.MultiTenancy:false}")
    private boolean multiTenancy;
}
