/*
 * Runs Runnables on cron schedules through the Spring context's ThreadPoolTaskScheduler, storing
 * each returned future under a generated id that stopTask later uses to cancel and forget it.
 */
package tech.ixriria.framework.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

import tech.ixriria.framework.config.SpringContextHolder;

public class TaskUtil {

    private static Map<String, ScheduledFuture<?>> map = new HashMap<>();

    private static ThreadPoolTaskScheduler scheduler = null;

    /**
     * Looks up the scheduler bean lazily on first use; both public methods call it first.
     */
    private static void initial(){
        if (scheduler == null) {
            scheduler = SpringContextHolder.getBean(ThreadPoolTaskScheduler.class);
        }
    }

    public static String createTask(Runnable run, String cron) {
        TaskUtil.initial();
        String uuid = UUIDUtil.getUUID();
        ScheduledFuture<?> future = scheduler.schedule(run, new CronTrigger(cron));
        map.put(uuid, future);
        return uuid;
    }

    public static void stopTask(String uuid) {
        TaskUtil.initial();
        ScheduledFuture<?> future = map.get(uuid);
        // Unknown or already stopped ids do nothing; cancel(true) interrupts a running execution.
        if (future != null) {
            future.cancel(true);
            map.remove(uuid);
        }
    }
}
