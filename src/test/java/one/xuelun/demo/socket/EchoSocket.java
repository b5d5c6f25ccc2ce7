/*
 * Text WebSocket handler served at /ws/echo. It answers each text message on the same session.
 */
package one.xuelun.demo.socket;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import tech.kydf.framework.annontation.SpringWebSocket;

@Component
@SpringWebSocket(value = "/ws/echo")
public class EchoSocket extends TextWebSocketHandler {
    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        // The payload is sent back after an "echo:" prefix, so "hi" comes back as "echo:hi".
        session.sendMessage(new TextMessage("echo:" + message.getPayload()));
    }
}
