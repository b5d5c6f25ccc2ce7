/*
 * Enables JPA repositories for data source 8 from the package named by db8.jpa.mapper, using
 * entityManagerFactory8 and transactionManager8.
 */
package tech.ixriria.framework.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * If db8.jpa.mapper is not set, the package "none" is scanned; config.properties need not exist.
 */
@Configuration
@PropertySource(value = {"classpath:config.properties"}, ignoreResourceNotFound = true)
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"${db8.jpa.mapper:none}"}, entityManagerFactoryRef = "entityManagerFactory8", transactionManagerRef = "transactionManager8")
class SpringJPA8Config { }
