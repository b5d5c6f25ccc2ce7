/*
 * Builds a Jedis connection factory and a RedisTemplate from redis.url and redis.pass, read from
 * the optional config.properties. A comma in redis.url selects cluster mode, with one node for
 * each comma-separated entry; otherwise a single host is used. When redis.url is unset, both bean
 * methods return null, so no Redis connection is set up. The template stores keys, values and hash
 * entries as strings.
 */
package tech.ixriria.framework.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

@Configuration
@PropertySource(value = { "classpath:config.properties" }, ignoreResourceNotFound = true)
public class SpringRedisConfig {

    // A missing property injects the literal text "null", and both bean methods treat that text
    // the same as unset.
    @Value("${redis.url:null}")
    private String redisUrl = null;

    @Value("${redis.pass:null}")
    private String redisPass = null;

    @Bean
    public JedisConnectionFactory connectionFactory() {
        JedisConnectionFactory redis = null;
        if (StringUtils.isNotEmpty(redisUrl) && !"null".equals(redisUrl)) {
            // Only the cluster branch passes this pool config to its factory; the standalone
            // factory is built without it.
            JedisPoolConfig pool = new JedisPoolConfig();
            pool.setMaxIdle(65534);
            pool.setMaxWaitMillis(144000000);
            pool.setTestOnBorrow(true);

            if (redisUrl.indexOf(",") != -1) {//集群
                List<RedisNode> nodes = new ArrayList<RedisNode>();
                String[] redis_url = redisUrl.split(",");
                for (int i = 0; i < redis_url.length; i++) {
                    // Example: host1:7000 gives host host1 and port 7000, while a bare host1 gets
                    // Protocol.DEFAULT_PORT, which is 6379. A port that is not a number throws
                    // NumberFormatException when the bean is created.
                    String hostname = redis_url[i].indexOf(":") != -1 ? redis_url[i].split(":")[0] : redis_url[i];
                    Integer port = redis_url[i].indexOf(":") != -1 ? Integer.parseInt(redis_url[i].split(":")[1]) : Protocol.DEFAULT_PORT;
                    nodes.add(new RedisNode(hostname, port));
                }
                RedisClusterConfiguration configuration = new RedisClusterConfiguration();
                configuration.setMaxRedirects(100);
                configuration.setClusterNodes(nodes);
                // RedisPassword.of(null) gives no password, which is how "null" in redis.pass
                // turns into no authentication.
                configuration.setPassword(RedisPassword.of("null".equals(redisPass) ? null : redisPass));
                redis = new JedisConnectionFactory(configuration, pool);
            } else {
                String hostname = redisUrl.indexOf(":") != -1 ? redisUrl.split(":")[0] : redisUrl;
                Integer port = redisUrl.indexOf(":") != -1 ? Integer.parseInt(redisUrl.split(":")[1]) : Protocol.DEFAULT_PORT;
                RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration();
                configuration.setHostName(hostname);
                configuration.setPort(port);
                configuration.setPassword(RedisPassword.of("null".equals(redisPass) ? null : redisPass));
                redis = new JedisConnectionFactory(configuration);
            }
        }
        return redis;
    }

    @Bean("redisTemplate")
    public RedisTemplate<String, Object> getRedisTemplate() {
        if (StringUtils.isNotEmpty(redisUrl) && !"null".equals(redisUrl)) {
            RedisTemplate<String, Object> redis = new RedisTemplate<String, Object>();
            // Under @Configuration this call returns the container's connectionFactory bean, not a
            // second factory.
            redis.setConnectionFactory(connectionFactory());
            // All four serializers are StringRedisSerializer, so the values written through this
            // template are expected to be Strings.
            RedisSerializer stringSerializer = new StringRedisSerializer();

            redis.setKeySerializer(stringSerializer);
            redis.setValueSerializer(stringSerializer);
            redis.setHashKeySerializer(stringSerializer);
            redis.setHashValueSerializer(stringSerializer);
            return redis;
        } else {
            // With no Redis configured, the redisTemplate bean is null.
            return null;
        }
    }


}
