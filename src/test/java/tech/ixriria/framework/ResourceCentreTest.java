package tech.ixriria.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import one.xuelun.demo.WebApp;
import tech.kydf.framework.util.ResourceServiceUtil;

/** The resource service centre log against the stand-in centre of stubs/. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResourceCentreTest {
    static final HttpClient client = HttpClient.newHttpClient();

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The records that the stand-in centre holds, or null while it is down.
    static String records(HttpRequest list) {
        try {
            return client.send(list, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void recordsReachTheCentreOrWaitInTheCacheFile() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path settings = Files.createTempDirectory("rsc"), cache = settings.resolve("cache/log.txt");
        Files.writeString(settings.resolve("rsc.properties"), "rsc.address=http://127.0.0.1:" + port
                + "\nrsc.log.enable=true\nrsc.log.system.id=module-7\nrsc.log.connectionerror.cache.filepath=" + cache
                + "\nrsc.log.connectionerror.cache.filesize=150\n");
        Files.createDirectories(cache.getParent());
        StringBuilder old = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            old.append("{\"msg\":\"old-").append(i).append("\"}\n");
        }
        Files.writeString(cache, old);

        // The centre is down: the cache file is trimmed from its oldest lines, and a new record joins it.
        WebApp app = new WebApp("src/test/webapp", settings.toString());
        waitFor(() -> cache.toFile().length() <= 150);
        ResourceServiceUtil.Logger(Map.of("msg", "down"));
        app.server.stop();
        List<String> lines = Files.readAllLines(cache);
        assertFalse(lines.contains("{\"msg\":\"old-0\"}"));
        assertEquals("{\"msg\":\"old-9\"}", lines.get(lines.size() - 2));
        assertTrue(lines.get(lines.size() - 1).contains("down"));

        Process centre = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ResourceServiceCentre.java", String.valueOf(port)).inheritIO().start();
        try {
            HttpRequest list = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/log")).build();
            waitFor(() -> records(list) != null);
            // The centre is up: the cached records are re-sent at start and the file is emptied.
            app = new WebApp("src/test/webapp", settings.toString());
            waitFor(() -> records(list).contains("\"msg\":\"down\""));
            assertEquals("", read(cache));
            ResourceServiceUtil.Logger(Map.of("msg", "live"));
            String all = records(list);
            assertTrue(all.contains("\"msg\":\"old-9\""), all);
            assertTrue(all.contains("\"msg\":\"live\",\"moudleId\":\"module-7\""), all);
            app.server.stop();
        } finally {
            centre.destroy();
        }
    }

    // First, while no cache file of an earlier start is open in this JVM.
    @Test
    @Order(1)
    void theCachePathSetting() throws Exception {
        Path settings = Files.createTempDirectory("rsc"), properties = settings.resolve("rsc.properties");
        Files.writeString(properties, "rsc.log.enable=true\n");
        Exception e = assertThrows(Exception.class, () -> new WebApp("src/test/webapp", settings.toString()));
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause.getMessage().contains("{rsc.log.connectionerror.cache.filepath}"), cause.getMessage());

        // With logging off the path is set but no file is open: a record that can't be sent is dropped.
        Path bare = Path.of("rsc-test-cache.txt");
        Files.writeString(properties, "rsc.log.connectionerror.cache.filepath=" + bare + "\n");
        new WebApp("src/test/webapp", settings.toString()).server.stop();
        ResourceServiceUtil.Logger(Map.of("msg", "off"));
        assertFalse(Files.exists(bare));

        // A bare file name is made in the working folder.
        Files.writeString(properties, "rsc.log.enable=true\nrsc.log.connectionerror.cache.filepath=" + bare + "\n");
        try {
            new WebApp("src/test/webapp", settings.toString()).server.stop();
            assertTrue(Files.exists(bare));
        } finally {
            Files.deleteIfExists(bare);
        }
    }
}
