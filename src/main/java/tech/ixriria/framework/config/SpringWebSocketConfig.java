/*
 * Registers every bean carrying the SpringWebSocket annotation as a WebSocket endpoint on the
 * paths listed in its value, optionally with SockJS fallback. When Spring asks for handlers, init
 * pulls the annotated beans through SpringContextHolder. Each bean is cast to WebSocketHandler and
 * bound with a Jetty handshake handler whose policy raises the message size limits. The component
 * scan also picks up classes whose names match the socket pattern in the three listed packages.
 */
package tech.ixriria.framework.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.jetty.JettyRequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

import tech.kydf.framework.annontation.SpringWebSocket;

@Configuration
@EnableWebSocket
@ComponentScan(basePackages = {"tech.kydf", "tech.ixriria", "one.xuelun"}, includeFilters = {@ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.socket.*")})
public class SpringWebSocketConfig implements WebSocketConfigurer {
    // Annotated beans gathered by init, read only by registerWebSocketHandlers.
    private List<Object> objectList = new ArrayList<>();

    private void init() {
        Map<String, Object> beans = SpringContextHolder.getBeanWithAnnontation(SpringWebSocket.class);
        if (beans != null) {
            for (Object obj : beans.values()) {
                objectList.add(obj);
            }
        }
    }


    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        init();
        if (objectList != null) {
            objectList.forEach((Object obj) -> {
                try {
                    // getDeclaredAnnotation sees only annotations on the bean's own class, so a
                    // bean whose annotation sits on a superclass, or one seen through a subclass
                    // proxy, is skipped.
                    SpringWebSocket annotation = obj.getClass().getDeclaredAnnotation(SpringWebSocket.class);
                    if (annotation != null) {
                        String[] values = annotation.value();
                        boolean withSockJs = annotation.withSockjs();
                        if (values != null && values.length > 0) {
                            // A bean that is not a WebSocketHandler throws ClassCastException
                            // here, which is rethrown as IllegalStateException and stops
                            // registration; an empty path list skips the bean quietly.
                            registerHandler(registry, (WebSocketHandler) obj, values, withSockJs);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new IllegalStateException(ex);
                }
            });
        }
    }

    @Bean
    public DefaultHandshakeHandler handshakeHandler() {
        WebSocketPolicy policy = WebSocketPolicy.newServerPolicy();
        // 104857600 is 100 × 1024 × 1024, so text and binary messages of up to 100 MiB are
        // accepted.
        policy.setMaxTextMessageSize(104857600);
        policy.setMaxBinaryMessageBufferSize(104857600);
        policy.setMaxBinaryMessageSize(104857600);
        return new DefaultHandshakeHandler(new JettyRequestUpgradeStrategy(policy));
    }

    private void registerHandler(WebSocketHandlerRegistry registry, WebSocketHandler obj, String[] values, boolean withSockJs) {
        if (withSockJs) {
            // Inside a @Configuration class a call to the @Bean method returns the container's
            // singleton, so every path shares one handshake handler.
            registry.addHandler(obj, values).setHandshakeHandler(handshakeHandler()).withSockJS().setWebSocketEnabled(true);
        } else {
            registry.addHandler(obj, values).setHandshakeHandler(handshakeHandler());
        }
    }
}
