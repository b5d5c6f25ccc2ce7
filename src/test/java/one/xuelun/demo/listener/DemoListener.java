/*
 * Listener bean that records each context it is started with. The web test expects exactly one
 * start.
 */
package one.xuelun.demo.listener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import tech.kydf.framework.annontation.SpringListener;

@Component
@SpringListener
public class DemoListener {
    /**
     * A plain list with no locking, written only from start.
     */
    public static final List<ApplicationContext> started = new ArrayList<>();

    public void start(ApplicationContext context) {
        started.add(context);
    }
}
