/*
 * Before any beans are created, reads db0 to db9 from the Environment. For each data source
 * flagged single_thread=true, it registers an AspectJ advisor singleton whose pointcut covers
 * every method under that source's JPA and MyBatis mapper packages. The advice of each advisor is
 * a new SingleThreadDBLock, so calls into one data source are serialized against each other but
 * not against other data sources.
 */
package tech.ixriria.framework.config;

import java.util.Arrays;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.aspectj.AspectJExpressionPointcutAdvisor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

@Configurable
public class SingleThreadDBGlobalLockConfig implements BeanFactoryPostProcessor {

    /**
     * Turns each non-blank package into an execution pointcut and joins them with ||, e.g. "a.jpa"
     * and "a.mb" give "execution(* a.jpa..*.*(..)) || execution(* a.mb..*.*(..))"; distinct
     * removes a package listed twice.
     */
    private static AspectJExpressionPointcutAdvisor definitionLockAspect(String... packages) {
        StringJoiner stringJoiner = new StringJoiner(" || ");

        Arrays.stream(packages)
            .filter(StringUtils::isNotBlank)
            .map(f -> String.format("execution(* %s..*.*(..))", f))
            .distinct()
            .forEach(stringJoiner::add);
        // A fresh interceptor per advisor gives each data source its own read-write lock.
        SingleThreadDBLock singleThreadDBLock = new SingleThreadDBLock();
        AspectJExpressionPointcutAdvisor aspectJExpressionPointcutAdvisor = new AspectJExpressionPointcutAdvisor();
        aspectJExpressionPointcutAdvisor.setExpression(stringJoiner.toString());
        aspectJExpressionPointcutAdvisor.setAdvice(singleThreadDBLock);
        return aspectJExpressionPointcutAdvisor;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

        Environment cfg = beanFactory.getBean(Environment.class);
        // Checks indexes 0 to 9 in order and stops at the first one without a url. Indexes after a
        // gap are never read.
        for (int i = 0;i<10;i++){
            if (StringUtils.isNotBlank(cfg.getProperty("db" + i + ".url"))) {
                String property = cfg.getProperty("db" + i + ".single_thread");
                // Only the exact lowercase string "true" enables the lock; "TRUE" or "yes" leave
                // the data source unlocked.
                if (StringUtils.isNotBlank(property) && property.equals("true")) {
                    String jpaMapper = cfg.getProperty("db" + i + ".jpa.mapper");
                    String mybatisMapper = cfg.getProperty("db" + i + ".mybatis.mapper");
                    // The index keeps bean names unique per data source, e.g. singleThreadDBLock3
                    // for db3.
                    String beanName = "singleThreadDBLock" + i;
                    // registerSingleton adds the ready-made advisor directly, bypassing bean
                    // definitions, which this post-processing phase allows.
                    beanFactory.registerSingleton(beanName, definitionLockAspect(jpaMapper, mybatisMapper));
                }
            } else {
                break;
            }
        }
    }
}
