/*
 * Turns on Spring scheduling and supplies the primary task scheduler bean, sized from the
 * maxThreads property in config.properties when it is set, else from the processor count.
 */
package tech.ixriria.framework.config;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
@PropertySource(value = {
        "classpath:config.properties"
}, ignoreResourceNotFound = true)
public class SpringTaskConfig {

    @Autowired
    private Environment cfg;

    // Primary over the SockJS scheduler that WebSocket support adds.
    @Bean
    @Primary
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        ThreadPoolTaskScheduler threadPool = new ThreadPoolTaskScheduler();
        int poolSize = Runtime.getRuntime().availableProcessors();
        if (StringUtils.isNotBlank(cfg.getProperty("maxThreads"))) {
            // A value that is not a whole number throws NumberFormatException and the bean fails
            // to build.
            poolSize = Integer.valueOf(cfg.getProperty("maxThreads"));
        } else {
            // With no maxThreads, two processors are held back when there are more than two: 8
            // processors give 6 threads and 3 give 1, while 2 or fewer keep their own count.
            poolSize = poolSize > 2 ? (poolSize - 2) : poolSize;
        }
        threadPool.setPoolSize(poolSize);
        return threadPool;
    }
}
