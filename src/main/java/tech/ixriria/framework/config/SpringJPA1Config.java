/*
 * Enables JPA repositories for data source 1 from the db1.jpa.mapper package, bound to
 * entityManagerFactory1 and transactionManager1.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * When db1.jpa.mapper is unset, the scanned package falls back to "none"; a missing
 * config.properties is ignored rather than failing startup.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db1.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory1", transactionManagerRef = "transactionManager1")
class SpringJPA1Config { }
