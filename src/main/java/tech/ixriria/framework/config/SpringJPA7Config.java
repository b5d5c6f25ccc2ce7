/*
 * Enables JPA repositories for data source 7 in the db7.jpa.mapper package, through
 * entityManagerFactory7 and transactionManager7.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * An unset db7.jpa.mapper gives the package "none" to scan; config.properties is optional.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db7.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory7", transactionManagerRef = "transactionManager7")
class SpringJPA7Config { }
