/*
 * Enables Spring Data JPA repositories for data source 0, scanning the package named by
 * db0.jpa.mapper with the entityManagerFactory0 and transactionManager0 beans.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * An unset db0.jpa.mapper makes the scan target the package "none"; config.properties may be
 * missing.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db0.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory0", transactionManagerRef = "transactionManager0")
class SpringJPA0Config { }
