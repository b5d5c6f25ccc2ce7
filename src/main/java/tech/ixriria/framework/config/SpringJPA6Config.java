/*
 * Enables JPA repositories for data source 6, scanning db6.jpa.mapper and binding them to
 * entityManagerFactory6 and transactionManager6.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Without db6.jpa.mapper the scan falls back to "none"; a missing config.properties is skipped.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db6.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory6", transactionManagerRef = "transactionManager6")
class SpringJPA6Config { }
