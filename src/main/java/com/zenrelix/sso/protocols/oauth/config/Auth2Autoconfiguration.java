/*
 * Registers the OAuth2 granter bean named "auth2" only when oauth.sso.auth2.enabled is "true". The
 * bean is skipped if another Auth2TokenGranter bean already exists, and it is built from the
 * SsoProperties bean.
 */
package com.zenrelix.sso.protocols.oauth.config;

import com.zenrelix.sso.protocols.core.config.SsoProperties;
import com.zenrelix.sso.protocols.oauth.granter.Auth2TokenGranter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "oauth.sso", name = "auth2.enabled", havingValue = "true")
@Slf4j
public class Auth2Autoconfiguration {
    public Auth2Autoconfiguration() {
        log.info("启用单点登录OAuth2.0协议");
    }

    @Bean("auth2")
    @ConditionalOnMissingBean(Auth2TokenGranter.class)
    public Auth2TokenGranter getAuth2Granter(SsoProperties ssoProperties) {
        return new Auth2TokenGranter(ssoProperties);
    }
}
