/*
 * Wraps each intercepted call in one read-write lock held by the instance. Methods whose names
 * start with "find" take the shared read lock, so they can run together, while every other method
 * takes the exclusive write lock. One instance guards one data source's mapper calls, as
 * SingleThreadDBGlobalLockConfig creates one instance per data source.
 */
package tech.ixriria.framework.config;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public class SingleThreadDBLock implements MethodInterceptor {

    /**
     * One lock for all calls through this interceptor instance.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Applies the same name rule to an AspectJ join point and proceeds with the call's original
     * arguments.
     */
    private Object lockAndProcess(ReadWriteLock rwLock,ProceedingJoinPoint pjp) throws Throwable {
        //根据方法签名进行分类处理
        Lock lock;
        if (pjp.getSignature().getName().startsWith("find")) {
            //获取读锁
            lock = rwLock.readLock();
        }else {
            //获取写锁
            lock = rwLock.writeLock();
        }
        //可中断的阻塞加锁
        lock.lockInterruptibly();
        try {
            //执行代码逻辑
            return pjp.proceed(pjp.getArgs());
        } finally {
            //释放锁,只可释放一次
            lock.unlock();
        }
    }

    private Object lockAndProcess(ReadWriteLock rwLock,MethodInvocation pjp) throws Throwable {
        //根据方法签名进行分类处理
        Lock lock;
        // For example findById takes the read lock, while save or deleteAll take the write lock.
        if (pjp.getMethod().getName().startsWith("find")) {
            //获取读锁
            lock = rwLock.readLock();
        }else {
            //获取写锁
            lock = rwLock.writeLock();
        }
        //可中断的阻塞加锁
        lock.lockInterruptibly();
        // The lock is taken before try, so unlock runs only after a successful acquire; a thread
        // interrupted while waiting gets InterruptedException and never reaches the method.
        try {
            //执行代码逻辑
            return pjp.proceed();
        } finally {
            //释放锁,只可释放一次
            lock.unlock();
        }
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Every intercepted call is routed through the instance's single lock.
        return lockAndProcess(this.lock,invocation);
    }
}
