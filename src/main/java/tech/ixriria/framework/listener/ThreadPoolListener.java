/*
 * On start, hands each SpringThreadPool-annotated bean that is a BaseThread to the scheduler,
 * which runs it once on a pool thread; beans of other types are found but left alone.
 */
package tech.ixriria.framework.listener;

import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import tech.ixriria.framework.annontation.SpringThreadPool;
import tech.ixriria.framework.base.BaseListener;
import tech.ixriria.framework.base.BaseThread;

public class ThreadPoolListener extends BaseListener {

    @Autowired
    private ThreadPoolTaskScheduler es;

    private Object[] beanObj = null;

    private void init(ApplicationContext context) {
        Map<String, Object> beans = context.getBeansWithAnnotation(SpringThreadPool.class);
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
    public void start(ApplicationContext context) {
        init(context);
        if (beanObj != null && beanObj.length > 0) {
            for (int i = 0; i < beanObj.length; i++) {
                if (beanObj[i] instanceof BaseThread) {
                    // A task that loops holds its pool thread for as long as it runs, leaving
                    // fewer threads for scheduled work.
                    es.execute((Runnable) beanObj[i]);
                }
            }
        }
        ServletContext application = context.getBean(ServletContext.class);

    }
}
