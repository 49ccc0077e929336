/*
 * Registers SsoProperties as a configuration bean, so other components can inject the bound
 * settings.
 */
package com.zenrelix.sso.protocols.core.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(SsoProperties.class)
public class SsoAutoConfiguration {
}
