// Stand-in for the app's backend, which can't be had here: serves the remote config and takes delivery receipts.
// Run: java stubs/Backend.java PORT CONFIG_FILE
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Backend {
    public static void main(String[] args) throws Exception {
        Path config = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // GET: the config file as it is now
        server.createContext("/api/mobile/exampleapp/config", exchange -> {
            byte[] body = Files.readAllBytes(config);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // POST: one receipt a line on standard output
        server.createContext("/api/mobile/exampleapp/delivery", exchange -> {
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Backend listening on http://127.0.0.1:" + args[0] + "/");
    }
}
