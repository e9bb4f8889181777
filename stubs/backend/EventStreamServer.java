// Stand-in for the app's streaming backend, which can't be had: a server on 127.0.0.1 that answers
// every request with a text/event-stream of events computed from that request (its method and
// path with query, each header it got, its body), then closes the stream.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class EventStreamServer {
    private EventStreamServer() {
    }

    /** Starts the server on a port chosen now; its address is getAddress(), stop(0) ends it. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", EventStreamServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder stream = new StringBuilder();
        int id = 0;
        event(stream, ++id, "request", exchange.getRequestMethod() + " " + exchange.getRequestURI());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            event(stream, ++id, "header", header.getKey() + ": " + String.join(", ", header.getValue()));
        }
        event(stream, ++id, "body", body);
        byte[] bytes = stream.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void event(StringBuilder stream, int id, String type, String data) {
        stream.append("id: ").append(id).append("\nevent: ").append(type)
                .append("\ndata: ").append(data.replace("\n", "\ndata: ")).append("\n\n");
    }
}
