/*
 * Turns numbered dbN.* properties into Spring bean definitions for several databases at once.
 * register walks the indexes and, for each one, adds a Hikari pool named dataSourceN. It also adds
 * beans that refer to that pool by name: a JdbcTemplate and a DataSourceTransactionManager in
 * every case, a JPA EntityManagerFactory and JpaTransactionManager when a dialect is set, and a
 * MyBatis SqlSessionFactory and mapper scanner when mapper settings exist. The builders only
 * produce definitions, and the container resolves the references by bean name when it creates the
 * beans. The name given in dataSource must therefore match the "dataSource" + i used by every
 * other builder.
 */
package tech.ixriria.framework.config;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

@NoRepositoryBean
@EnableJpaRepositories
public class SpringJPAConfig {

    /**
     * Handles dbN.url properties one index at a time from db0. Numbering must have no gaps: if
     * db1.url is blank, db2 and later are never read. At most db0 to db9 are registered.
     */
    public void register(Environment cfg, BeanDefinitionRegistry registry) throws BeansException {
        // With no environment there are no properties to read, so nothing is registered.
        if (cfg == null)
            return;

        int i = 0;
        // Example: with db0.url and db1.url set and db2.url blank, the loop body runs for i = 0
        // and i = 1 and then stops.
        boolean exist = cfg != null && StringUtils.isNotBlank(cfg.getProperty("db" + i + ".url"));

        while (i < 10 && exist) {
            // Every bean name carries the index, such as dataSource0 or jdbcTemplate0, so each
            // database's beans get their own names.
            registry.registerBeanDefinition("dataSource" + i, dataSource(i, cfg));

            // An EntityManagerFactory is built only when a dialect is set for this index.
            // So is its JpaTransactionManager, which refers to that factory.
            if (StringUtils.isNotBlank(cfg.getProperty("db" + i + ".jpa.dialect"))) {
                registry.registerBeanDefinition("entityManagerFactory" + i, entityManagerFactory(i, cfg));
                registry.registerBeanDefinition("transactionManager" + i, transactionManager(i, cfg));
            }

            // The mapper scanner below looks up sqlSessionFactoryN by name, so both use the same
            // condition: whenever one is registered, the other is too.
            if (
                    StringUtils.isNotBlank(cfg.getProperty("db" + i + ".mybatis.mapper"))
                            || StringUtils.isNotBlank(cfg.getProperty("db" + i + ".mybatis.mapperxml"))
            ) {
                registry.registerBeanDefinition("sqlSessionFactory" + i, sqlSessionFactory(i, cfg));
            }

            if (
                    StringUtils.isNotBlank(cfg.getProperty("db" + i + ".mybatis.mapper"))
                            || StringUtils.isNotBlank(cfg.getProperty("db" + i + ".mybatis.mapperxml"))
            ) {
                registry.registerBeanDefinition("mapperScanner" + i, mapperScanner(i, cfg));
            }

            // The JdbcTemplate and the DataSource transaction manager are registered for every
            // index, whatever the JPA or MyBatis settings.
            registry.registerBeanDefinition("jdbcTemplate" + i, jdbcTemplate(i, cfg));

            registry.registerBeanDefinition("dsTransactionManager" + i, dsTransactionManager(i, cfg));

            // The next index is tested only after the current one is fully registered, and the i <
            // 10 guard stops the loop at ten.
            i++;

            exist = cfg != null && StringUtils.isNotBlank(cfg.getProperty("db" + i + ".url"));

        }
    }

    /**
     * Builds the HikariConfig now from dbN.driver, url, user and pass and passes it as the
     * constructor argument. Properties that are not set reach the config as null. The destroy
     * method makes the container close the pool on shutdown.
     */
    private BeanDefinition dataSource(int i, Environment cfg) {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(cfg.getProperty("db" + i + ".driver"));
        config.setJdbcUrl(cfg.getProperty("db" + i + ".url"));
        config.setUsername(cfg.getProperty("db" + i + ".user"));
        config.setPassword(cfg.getProperty("db" + i + ".pass"));

        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(HikariDataSource.class)
                .addConstructorArgValue(config)
                .setScope("singleton")
                .setDestroyMethodName("close");

        return builder.getBeanDefinition();
    }

    /**
     * Returns the property, or def when it is null or empty. For example, an unset key with def
     * "none" gives "none". Because isEmpty is used, a value of only spaces is returned as it is.
     */
    private String cfg(Environment cfg, String name, String def) {
        return StringUtils.isEmpty(cfg.getProperty(name)) ? def : cfg.getProperty(name);
    }


    /**
     * Reads show_sql and ddl with defaults of false and "none". Boolean.valueOf is true only for
     * "true" in any letter case, so db0.jpa.show_sql=yes gives false.
     */
    private BeanDefinition entityManagerFactory(int i, Environment cfg) {
        String jdbcUrl = cfg.getProperty("db" + i + ".url");

        Properties jpaProperties = new Properties();
        jpaProperties.put("hibernate.dialect", cfg.getProperty("db" + i + ".jpa.dialect"));
        jpaProperties.put("hibernate.show_sql", StringUtils.isBlank(cfg.getProperty("db" + i + ".jpa.show_sql")) ? false : Boolean.valueOf(cfg.getProperty("db" + i + ".jpa.show_sql")));
        jpaProperties.put("hibernate.hbm2ddl.auto", StringUtils.isBlank(cfg.getProperty("db" + i + ".jpa.ddl")) ? "none" : cfg.getProperty("db" + i + ".jpa.ddl"));

        // When the URL contains "jdbc:dm", quoted identifiers are switched on whatever
        // dbN.jpa.quoted says. Otherwise that property decides, and a blank value means false.
        if (jdbcUrl.indexOf("jdbc:dm") != -1 || jdbcUrl.indexOf("jdbc\\:dm\\") != -1) {
            jpaProperties.put("hibernate.globally_quoted_identifiers", true);
        } else {
            jpaProperties.put("hibernate.globally_quoted_identifiers", StringUtils.isBlank(cfg.getProperty("db" + i + ".jpa.quoted")) ? false : Boolean.valueOf(cfg.getProperty("db" + i + ".jpa.quoted")));
        }


        // Entity packages come from dbN.jpa.model. The dataSource is a reference to dataSourceN,
        // so JPA runs on the same pool as that index's JdbcTemplate.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(LocalContainerEntityManagerFactoryBean.class)
                .setScope("singleton")
                .addPropertyValue("packagesToScan", cfg.getProperty("db" + i + ".jpa.model"))
                .addPropertyReference("dataSource", "dataSource" + i)
                .addPropertyValue("jpaVendorAdapter", new HibernateJpaVendorAdapter())
                .addPropertyValue("jpaProperties", jpaProperties);

        return builder.getBeanDefinition();

    }

    private BeanDefinition sqlSessionFactory(int i, Environment cfg) {

        Configuration configuration = new Configuration();
        // Maps a column such as user_name to a property userName.
        configuration.setMapUnderscoreToCamelCase(true);

        String mapperXml = StringUtils.isNotBlank(cfg.getProperty("db" + i + ".mybatis.mapperxml")) ? "classpath:" + cfg.getProperty("db" + i + ".mybatis.mapperxml") + "/*.xml" : null;

        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(SqlSessionFactoryBean.class)
                .setScope("singleton")
                .addPropertyReference("dataSource", "dataSource" + i)
                .addPropertyValue("configuration", configuration)
                .addPropertyValue("mapperLocations", mapperXml);

        return builder.getBeanDefinition();

    }

    private BeanDefinition mapperScanner(int i, Environment cfg) {

        // Scans the package in dbN.mybatis.mapper for mapper interfaces. It binds them to this
        // index's factory through sqlSessionFactoryBeanName, a bean name rather than a reference.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(MapperScannerConfigurer.class)
                .setScope("singleton")
                .addPropertyValue("basePackage", cfg.getProperty("db" + i + ".mybatis.mapper"))
                .addPropertyValue("sqlSessionFactoryBeanName", "sqlSessionFactory" + i);

        return builder.getBeanDefinition();

    }

    private BeanDefinition jdbcTemplate(int i, Environment cfg) {

        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(JdbcTemplate.class)
                .setScope("singleton")
                .addPropertyReference("dataSource", "dataSource" + i);

        return builder.getBeanDefinition();
    }

    /**
     * Refers to entityManagerFactoryN, which exists only when a dialect is set, so register calls
     * this only in that branch. An index with JPA then has two transaction managers,
     * transactionManagerN and dsTransactionManagerN, and callers pick one by name.
     */
    public BeanDefinition transactionManager(int i, Environment cfg) {

        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(JpaTransactionManager.class)
                .setScope("singleton")
                .addPropertyReference("entityManagerFactory", "entityManagerFactory" + i);
        return builder.getBeanDefinition();
    }

    /**
     * Runs JDBC transactions on dataSourceN, which covers the JdbcTemplate and the MyBatis session
     * factory built on that same pool.
     */
    public BeanDefinition dsTransactionManager(int i, Environment cfg) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(DataSourceTransactionManager.class)
                .setScope("singleton")
                .addPropertyReference("dataSource", "dataSource" + i);
        return builder.getBeanDefinition();
    }
}
