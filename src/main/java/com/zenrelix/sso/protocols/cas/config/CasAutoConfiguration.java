/*
 * Registers CAS protocol beans when oauth.sso.cas.enabled is "true". It provides a
 * ProxyGrantingTicketStorage and a CasTokenGranter named "cas" that receives that storage along
 * with SsoProperties. Each bean is skipped when the context already defines one of that type, so a
 * custom storage or granter replaces these defaults.
 */
package com.zenrelix.sso.protocols.cas.config;

import com.zenrelix.sso.protocols.cas.granter.CasTokenGranter;
import com.zenrelix.sso.protocols.core.config.SsoProperties;

import lombok.extern.slf4j.Slf4j;

import org.apereo.cas.client.proxy.ProxyGrantingTicketStorage;
import org.apereo.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@ConditionalOnProperty(prefix = "oauth.sso", name = "cas.enabled", havingValue = "true")
public class CasAutoConfiguration {
    public CasAutoConfiguration() { log.info("启用单点登录CAS协议");}
    @Bean
    @ConditionalOnMissingBean(ProxyGrantingTicketStorage.class)
    public ProxyGrantingTicketStorage proxyGrantingTicketStorage() {
        // Uses the CAS client library's default storage implementation.
        return new ProxyGrantingTicketStorageImpl();
    }

    @Bean("cas")
    @ConditionalOnMissingBean(CasTokenGranter.class)
    public CasTokenGranter getCasGranter(SsoProperties ssoProperties, ProxyGrantingTicketStorage proxyGrantingTicketStorage) {
        // The granter builds its validators and callback URL in its constructor, so the CAS
        // settings in SsoProperties must be bound by the time this bean is created.
        return new CasTokenGranter(ssoProperties, proxyGrantingTicketStorage);
    }

}
