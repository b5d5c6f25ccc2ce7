/*
 * Hooks SpringJPAConfig into startup. A static BeanDefinitionRegistryPostProcessor calls register
 * on the registry before ordinary beans are created, so the numbered database beans exist as
 * definitions in time to be injected. The factory method is static, so the post-processor can be
 * built without first creating this configuration class. The Environment parameter supplies the
 * dbN.* properties.
 */
package tech.ixriria.framework.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;

@Configuration
@PropertySource(value = { "classpath:config.properties" }, ignoreResourceNotFound = true)
public class SpringRegistryConfig {
    @Bean
    @Scope("singleton")
    public static BeanDefinitionRegistryPostProcessor beanDefinitionRegistryPostProcessor(final Environment cfg) {
        return new BeanDefinitionRegistryPostProcessor() {
            @Override
            public void postProcessBeanDefinitionRegistry(final BeanDefinitionRegistry registry) throws BeansException {
                // A plain instance is created here rather than a bean, since it only writes
                // definitions into the registry.
                SpringJPAConfig dbContext = new SpringJPAConfig();
                dbContext.register(cfg, registry);
            }

            @Override
            public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) throws BeansException {
            }
        };
    }
}
