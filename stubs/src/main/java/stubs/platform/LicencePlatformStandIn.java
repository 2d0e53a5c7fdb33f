/*
 * Binds an HttpServer to the loopback address on the given port, where port 0 takes a free port
 * that getPort reports, and routes the path to refuse. refuse drains each request and replies with
 * HTTP 200, so the refusal shows only in the JSON body's code field.
 */
package stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform that hands out the engine licence. It is not the platform: it serves
 * "/addressInfo/getAddress" on 127.0.0.1 and always refuses, answering every request with a JSON
 * body whose "data" holds no key. The engine then logs the refused licence and exits with 1.
 * Start: java -cp target/classes stubs.platform.LicencePlatformStandIn PORT, then run the engine
 * with -url http://127.0.0.1:PORT
 */
public class LicencePlatformStandIn {
    public static final String PATH = "/addressInfo/getAddress";
    static final String REFUSAL = "{\"code\":403,\"msg\":\"licence refused\",\"data\":null}";

    private final HttpServer server;

    public LicencePlatformStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, LicencePlatformStandIn::refuse);
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        // The request body (the seeds and the token) is read and ignored: no key is ever made.
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() != -1) {
                // drain
            }
        }
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        LicencePlatformStandIn platform = new LicencePlatformStandIn(Integer.parseInt(args[0]));
        platform.start();
        System.out.println("licence platform stand-in (always refuses) on http://127.0.0.1:" + platform.getPort());
    }
}
