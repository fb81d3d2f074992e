// Stand-in for the app's licence server, which can't be had here: it always refuses.
// Every search answers not found and every insert not saved. Run: java stubs/licenseserver/LicenseServer.java [port]
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/license/", exchange -> {
            String refusal = exchange.getRequestURI().getPath().endsWith("/insert") ? "not saved" : "not found";
            byte[] body = ("{\"result\": false, \"message\": \"" + refusal + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }
}
