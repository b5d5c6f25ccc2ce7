package tech.ixriria.framework.util;

import tech.ixriria.framework.exception.ExceptionHandler;

public class ThreadUtil extends Thread {

    /**
     * Returns an unstarted thread; each uncaught exception goes to a new ExceptionHandler.
     */
    public static Thread createThread(Runnable runnable){
        Thread thread = new Thread(runnable);
        Thread.UncaughtExceptionHandler unException = (t, e) -> new ExceptionHandler(t, e);
        thread.setUncaughtExceptionHandler(unException);
        return thread;
    }
}
