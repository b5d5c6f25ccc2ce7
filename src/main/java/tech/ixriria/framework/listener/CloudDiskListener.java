/*
 * Extends BaseListener with a start method that takes the context and does nothing.
 */
package tech.ixriria.framework.listener;

import org.springframework.context.ApplicationContext;

import tech.ixriria.framework.base.BaseListener;

public class CloudDiskListener extends BaseListener {

    @Override
    public void start(ApplicationContext context) {
    }
}
