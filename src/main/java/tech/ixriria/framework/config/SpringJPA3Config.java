/*
 * Enables JPA repositories for data source 3 in the package from db3.jpa.mapper, using
 * entityManagerFactory3 and transactionManager3.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * If db3.jpa.mapper is absent, the package "none" is scanned; a missing config.properties does not
 * stop startup.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db3.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory3", transactionManagerRef = "transactionManager3")
class SpringJPA3Config { }
