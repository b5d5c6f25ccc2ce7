/*
 * Text handler with no behaviour of its own, served at /ws/sock through SockJS.
 */
package one.xuelun.demo.socket;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import tech.kydf.framework.annontation.SpringWebSocket;

@Component
@SpringWebSocket(value = "/ws/sock", withSockjs = true)
public class SockJsSocket extends TextWebSocketHandler {
}
