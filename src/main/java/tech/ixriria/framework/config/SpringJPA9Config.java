/*
 * Enables JPA repositories for data source 9, the last index, scanning db9.jpa.mapper with
 * entityManagerFactory9 and transactionManager9.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The package "none" stands in when db9.jpa.mapper is unset, and a missing config.properties is
 * ignored.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db9.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory9", transactionManagerRef = "transactionManager9")
class SpringJPA9Config { }
