// Stand-in for the Raspberry Pi, which can't be had here: a plain LED server bound to
// 127.0.0.1 only. GET /led flips its LED and answers the new state as text, "on" or "off",
// starting off; any other path gets 404. Run: java stubs/LedServer.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LedServer {

    private static boolean on = false;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One handler thread: the requests are served one at a time.
        server.createContext("/", exchange -> {
            int status = 404;
            String body = "not found";
            if ("GET".equals(exchange.getRequestMethod()) && "/led".equals(exchange.getRequestURI().getPath())) {
                on = !on;
                status = 200;
                body = on ? "on" : "off";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("LED server on 127.0.0.1:" + port + ", LED off");
    }
}
