/*
 * Scheduled bean that records the name of the thread running its first tick.
 */
package one.xuelun.demo.task;

import java.util.concurrent.CompletableFuture;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DemoTask {
    public static final CompletableFuture<String> ran = new CompletableFuture<>();

    @Scheduled(fixedDelay = 100)
    public void tick() {
        // complete keeps only the first value, so later ticks, each 100 ms after the last one
        // ends, change nothing.
        ran.complete(Thread.currentThread().getName());
    }
}
