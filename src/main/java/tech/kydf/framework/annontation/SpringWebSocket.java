package tech.kydf.framework.annontation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Serves a WebSocketHandler bean at the given paths, with SockJS when withSockjs is true.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpringWebSocket {
    String[] value();

    boolean withSockjs() default false;
}
