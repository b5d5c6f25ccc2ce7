/*
 * Enables JPA repositories for data source 4 in the package given by db4.jpa.mapper, tied to
 * entityManagerFactory4 and transactionManager4.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * db4.jpa.mapper falls back to the package "none" when unset, and config.properties may be absent.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db4.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory4", transactionManagerRef = "transactionManager4")
class SpringJPA4Config { }
