/*
 * Builds unstarted threads that pass any uncaught exception, with its thread, to a new
 * ExceptionHandler.
 */
package tech.ixriria.framework.util;

import tech.ixriria.framework.exception.ExceptionHandler;

public class ThreadUtil extends Thread {

    public static Thread createThread(Runnable runnable){
        Thread thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler((t, e) -> new ExceptionHandler(t, e));
        return thread;
    }
}
