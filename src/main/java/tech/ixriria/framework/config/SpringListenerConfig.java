/*
 * On every context refresh, starts three listener beans in a fixed order: CloudDiskListener, then
 * SchemaListener, then ThreadPoolListener. It then starts every bean annotated with
 * @SpringListener by calling its start(ApplicationContext) through reflection. The component scan
 * adds classes whose names match the listener and thread patterns. The beans are looked up through
 * SpringContextHolder rather than injected.
 */
package tech.ixriria.framework.config;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.event.ContextRefreshedEvent;

import tech.ixriria.framework.listener.CloudDiskListener;
import tech.ixriria.framework.listener.SchemaListener;
import tech.ixriria.framework.listener.ThreadPoolListener;
import tech.kydf.framework.annontation.SpringListener;

@ComponentScan(basePackages = { "tech.kydf", "tech.ixriria", "one.xuelun" }, includeFilters = {
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.listener.*"),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.thread.*")
})
public class SpringListenerConfig implements ApplicationListener<ContextRefreshedEvent> {

    // Rebuilt by each init call; it stays null when the annotation lookup returns null.
    Object[] beanObj = null;

    private void init() {
        Map<String, Object> beans = SpringContextHolder.getBeanWithAnnontation(SpringListener.class);
        if (beans != null) {
            beanObj = new Object[beans.size()];
            int i = 0;
            for (Object obj : beans.values()) {
                beanObj[i] = obj;
                i++;
            }
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // These three start before any annotated bean. They are not inside the try block, so an
        // exception from any of them ends the event handling and the later starts do not run.
        SpringContextHolder.getBean(CloudDiskListener.class).start(event.getApplicationContext());
        SchemaListener schema = SpringContextHolder.getBean(SchemaListener.class);
        schema.start(event.getApplicationContext());

        ThreadPoolListener thread = SpringContextHolder.getBean(ThreadPoolListener.class);
        thread.start(event.getApplicationContext());

        // The annotated beans are collected again on every refresh event, not cached from the
        // first one.
        init();
        if (beanObj != null) {
            for (Object obj : beanObj) {
                try {
                    // getMethod finds only a public start(ApplicationContext). A bean without one
                    // throws NoSuchMethodException, which is printed, and the loop goes on to the
                    // next bean.
                    Method method = obj.getClass().getMethod("start", ApplicationContext.class);
                    method.invoke(obj, event.getApplicationContext());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
