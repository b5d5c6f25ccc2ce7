package tech.ixriria.framework.config;

import java.lang.annotation.Annotation;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the ApplicationContext for code that is not a bean itself.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> clz) {
        return context.getBean(clz);
    }

    // The beans that carry the annotation, by bean name.
    public static Map<String, Object> getBeanWithAnnontation(Class<? extends Annotation> annotation) {
        return context.getBeansWithAnnotation(annotation);
    }
}
