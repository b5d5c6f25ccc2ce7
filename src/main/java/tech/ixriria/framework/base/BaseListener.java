package tech.ixriria.framework.base;

import org.springframework.context.ApplicationContext;

/**
 * A listener that SpringListenerConfig starts once the context is refreshed.
 */
public abstract class BaseListener {

    public abstract void start(ApplicationContext context);
}
