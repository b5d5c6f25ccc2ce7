/*
 * Runs one web app with no settings folder for all of its tests and drives it over HTTP and
 * WebSocket through WebApp's client. The tests cover JSON and form binding with dates, UTF-8 text,
 * date parameters, JSP views, static files, uploads, the interceptor, async and scheduled work,
 * WebSocket handlers, the pageoffice script, and the task and thread helpers. Several tests read
 * static fields of the demo beans, which works because the app loads classes from the test's own
 * loader first.
 */
package tech.ixriria.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import one.xuelun.demo.WebApp;
import one.xuelun.demo.action.DemoAction;
import one.xuelun.demo.interceptor.DemoInterceptor;
import one.xuelun.demo.listener.DemoListener;
import one.xuelun.demo.task.DemoTask;
import one.xuelun.demo.thread.DemoThread;
import tech.ixriria.framework.util.TaskUtil;
import tech.ixriria.framework.util.ThreadUtil;

/** The web app with no settings files, as Jetty starts it. */
class WebAppTest {
    /**
     * Shared by every test, started once before them and stopped after them.
     */
    static WebApp app;

    @BeforeAll
    static void start() throws Exception {
        app = new WebApp("src/test/webapp", null);
    }

    @AfterAll
    static void stop() throws Exception {
        app.server.stop();
    }

    static HttpResponse<String> post(String path, String type, String body) throws Exception {
        return app.send(HttpRequest.newBuilder(URI.create(app.url(path))).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void jsonDatesUnknownPropertiesAndFormBodies() throws Exception {
        // 'other' is not a field of Item, so this body shows that unknown properties are ignored.
        String json = "{\"name\":\"名\",\"day\":\"2026-12-17\",\"at\":\"2026-12-17 08:30:00\",\"when\":\"2026-12-17 08:30:00\",\"other\":1}";
        HttpResponse<String> res = post("/echo", "application/json", json);
        assertEquals(200, res.statusCode());
        assertTrue(res.headers().firstValue("Content-Type").get().toLowerCase().contains("utf-8"));
        String body = res.body();
        // The spaces around each colon show that the output is pretty-printed.
        assertTrue(body.contains("\"name\" : \"名\""), body);
        assertTrue(body.contains("\"day\" : \"2026-12-17\""), body);
        assertTrue(body.contains("\"at\" : \"2026-12-17 08:30:00\""), body);
        assertTrue(body.contains("\"when\" : \"2026-12-17 08:30:00\""), body);
        // The same text sent with a form content type gives the same answer, so the body is still
        // read as JSON.
        assertEquals(body, post("/echo", "application/x-www-form-urlencoded", json).body());
        // A day that does not fit yyyy-MM-dd fails to parse, and the request gets 400.
        assertEquals(400, post("/echo", "application/json", "{\"day\":\"17.12.2026\"}").statusCode());
    }

    @Test
    void stringsAreUtf8Text() throws Exception {
        HttpResponse<String> res = app.get("/text");
        assertEquals("你好", res.body());
        assertTrue(res.headers().firstValue("Content-Type").get().startsWith("text/plain"));
    }

    @Test
    void requestParametersBindToDates() throws Exception {
        // Epoch milliseconds of that local time in the default zone, the same conversion
        // CustomParamParserConfig applies for a Date.
        long epoch = java.time.LocalDateTime.of(2026, 12, 17, 8, 30).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The day moves forward by one, 'at' gives minute 30, and %20 encodes the space inside the
        // time.
        assertEquals("2026-12-18|30|" + epoch, app.get("/param?day=2026-12-17&at=2026-12-17%2008:30:00").body());
        // 'tomorrow' cannot be parsed as a LocalDate, so binding fails with 400.
        assertEquals(400, app.get("/param?day=tomorrow&at=2026-12-17%2008:30:00").statusCode());
    }

    @Test
    void jspViewsStaticFilesAndUploads() throws Exception {
        // The home view prints each of the model's two items in brackets.
        assertEquals("[a][b]", app.get("/home").body().trim());
        assertEquals("static file", app.get("/static.txt").body().trim());
        // 300000 zero bytes, wrapped in a multipart body whose boundary is 'b'.
        byte[] data = new byte[300_000];
        String head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(app.url("/upload")))
                .header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head.getBytes(), data, "\r\n--b--\r\n".getBytes())));
        // The handler answers with the number of bytes it received.
        assertEquals("300000", app.send(req).body());
    }

    @Test
    void interceptorsSeeAndStopRequests() throws Exception {
        DemoInterceptor.seen.clear();
        app.get("/text");
        // The body is written before postHandle and afterCompletion run.
        for (int i = 0; i < 50 && DemoInterceptor.seen.size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("pre", "post", "after"), DemoInterceptor.seen);
        // The count before the stopped request, which must not change.
        int calls = DemoAction.calls;
        HttpResponse<String> res = app.send(HttpRequest.newBuilder(URI.create(app.url("/echo"))).header("X-Stop", "1")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")));
        assertEquals(403, res.statusCode());
        // An unchanged count shows that echo never ran.
        assertEquals(calls, DemoAction.calls);
    }

    @Test
    void asyncMethodsRunOnAnotherThread() throws Exception {
        String body = app.get("/async").body();
        Map<?, ?> names = new com.fasterxml.jackson.databind.ObjectMapper().readValue(body, Map.class);
        // The async method ran on a different thread from the request.
        assertNotEquals(names.get("request"), names.get("async"));
    }

    @Test
    void webSocketHandlersAnswer() throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // Replacing the http scheme with ws gives the WebSocket address of the same path.
        URI echo = URI.create(app.url("/ws/echo").replace("http", "ws"));
        // The Origin header is the app's own address, so the handshake is accepted.
        WebSocket ws = app.client.newWebSocketBuilder().header("Origin", app.url("")).buildAsync(echo,
                new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket w, CharSequence text, boolean last) {
                        reply.complete(text.toString());
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        ws.sendText("hi", true);
        assertEquals("echo:hi", reply.get(5, TimeUnit.SECONDS));
        // A page of another site may not open one.
        assertThrows(ExecutionException.class, () -> app.client.newWebSocketBuilder().header("Origin", "http://elsewhere.example")
                .buildAsync(echo, new WebSocket.Listener() {}).get(5, TimeUnit.SECONDS));
        HttpResponse<String> info = app.get("/ws/sock/info");
        assertEquals(200, info.statusCode());
        // The SockJS info answer must say that WebSocket transport is on.
        assertTrue(info.body().contains("\"websocket\":true"), info.body());
    }

    @Test
    void pageOfficeServesItsScript() throws Exception {
        HttpResponse<String> res = app.get("/pageoffice.js");
        assertEquals(200, res.statusCode());
        // Only checks that a script is served and that it looks like JavaScript.
        assertTrue(res.body().contains("function"), res.body());
    }

    @Test
    void listenersPoolThreadsAndScheduledMethodsRun() throws Exception {
        // A single recorded start shows the listener ran exactly once.
        assertEquals(1, DemoListener.started.size());
        // Both names start with threadPoolTaskScheduler, so the pool thread and the scheduled
        // method both ran on the scheduler.
        assertTrue(DemoThread.ran.get(5, TimeUnit.SECONDS).startsWith("threadPoolTaskScheduler"));
        assertTrue(DemoTask.ran.get(5, TimeUnit.SECONDS).startsWith("threadPoolTaskScheduler"));
    }

    @Test
    void tasksRunOnTheirCronUntilStopped() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // A six-field cron with seconds; all stars runs the task every second.
        String id = TaskUtil.createTask(runs::incrementAndGet, "* * * * * *");
        // 2.5 seconds leaves room for about two runs before the task is stopped.
        Thread.sleep(2500);
        TaskUtil.stopTask(id);
        int seen = runs.get();
        assertTrue(seen >= 1, "runs " + seen);
        // At least one more second boundary passes in 1.5 seconds, so an unchanged count shows the
        // task no longer runs.
        Thread.sleep(1500);
        assertEquals(seen, runs.get());
        // Text that is not a cron expression is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TaskUtil.createTask(runs::incrementAndGet, "every second"));
    }

    @Test
    void uncaughtExceptionsArePrinted() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is swapped to capture what the thread prints; autoflush pushes each println
        // into the buffer.
        System.setErr(new PrintStream(out, true));
        try {
            Thread t = ThreadUtil.createThread(() -> { throw new IllegalStateException("boom"); });
            t.start();
            // join waits until the thread, and the handling of its uncaught exception, has
            // finished, before System.err is restored.
            t.join();
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("IllegalStateException: boom"));
    }
}
