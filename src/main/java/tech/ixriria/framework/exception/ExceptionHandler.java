/*
 * Holds a thread and a throwable, printing the throwable's stack trace as soon as it is
 * constructed.
 */
package tech.ixriria.framework.exception;

public class ExceptionHandler {

    private Thread t;
    private Throwable e;

    public ExceptionHandler(Thread t, Throwable e) {
        this.t = t;
        this.e = e;
        this.e.printStackTrace();
    }
}
