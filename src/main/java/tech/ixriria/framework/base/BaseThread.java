package tech.ixriria.framework.base;

/**
 * A pool thread: ThreadPoolListener hands each @SpringThreadPool bean of this type to the scheduler.
 */
public abstract class BaseThread implements Runnable {
}
