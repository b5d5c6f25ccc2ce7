/*
 * Enables JPA repositories for data source 2, scanning db2.jpa.mapper and wiring them to
 * entityManagerFactory2 and transactionManager2.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The "none" fallback is the scanned package when db2.jpa.mapper is absent; config.properties is
 * optional here.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db2.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory2", transactionManagerRef = "transactionManager2")
class SpringJPA2Config { }
