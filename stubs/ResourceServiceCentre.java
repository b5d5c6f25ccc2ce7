/*
 * Stand-in for the resource service centre, an outside server that cannot be had here. It takes the
 * log records that ResourceServiceUtil.Logger posts to {rsc.address}/log, keeps and prints each one,
 * and answers with the number it holds; GET /log lists them, one JSON record a line.
 * Run: java stubs/ResourceServiceCentre.java [port]   (default 8090)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ResourceServiceCentre {
    private static final List<String> records = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8090");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/log", ResourceServiceCentre::log);
        server.start();
        System.out.println("resource service centre stand-in on port " + port);
    }

    private static synchronized void log(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if ("POST".equals(exchange.getRequestMethod())) {
            if (!body.startsWith("{") || !body.endsWith("}")) {
                answer(exchange, 400, "{\"code\":1,\"msg\":\"not a JSON record\"}");
                return;
            }
            records.add(body.replace("\n", " "));
            System.out.println("record " + records.size() + ": " + body);
            answer(exchange, 200, "{\"code\":0,\"count\":" + records.size() + "}");
        } else {
            answer(exchange, 200, String.join("\n", records));
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
