/*
 * Service whose @Async method completes with the name of the thread that ran it, so that tests can
 * compare threads.
 */
package one.xuelun.demo.service;

import java.util.concurrent.CompletableFuture;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class DemoService {
    @Async
    public CompletableFuture<String> threadName() {
        return CompletableFuture.completedFuture(Thread.currentThread().getName());
    }
}
