/*
 * A SpringListener-marked BaseListener whose start callback is empty, so it does nothing when
 * started.
 */
package tech.ixriria.framework.listener;

import java.util.logging.Logger;

import org.springframework.context.ApplicationContext;

import tech.kydf.framework.annontation.SpringListener;
import tech.ixriria.framework.base.BaseListener;

@SpringListener
public class CheckDependsListener extends BaseListener {

    private Logger log = Logger.getLogger(this.getClass().getName());

    @Override
    public void start(ApplicationContext context) {
    }
}
