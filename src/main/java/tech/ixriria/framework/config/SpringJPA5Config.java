/*
 * Enables JPA repositories for data source 5 from the db5.jpa.mapper package, with
 * entityManagerFactory5 and transactionManager5 as their beans.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The package "none" is scanned when db5.jpa.mapper is missing; config.properties is loaded only
 * if present.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db5.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory5", transactionManagerRef = "transactionManager5")
class SpringJPA5Config { }
