/*
 * Pool-thread bean whose run records the name of the thread it ran on; any later run leaves that
 * first name in place.
 */
package one.xuelun.demo.thread;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

import tech.ixriria.framework.annontation.SpringThreadPool;
import tech.ixriria.framework.base.BaseThread;

@Component
@SpringThreadPool
public class DemoThread extends BaseThread {
    public static final CompletableFuture<String> ran = new CompletableFuture<>();

    @Override
    public void run() {
        ran.complete(Thread.currentThread().getName());
    }
}
