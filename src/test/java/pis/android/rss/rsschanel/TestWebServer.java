/*
 * Runs a JDK HttpServer on a free loopback port that answers each path with the body and content
 * type registered through serve, and answers any other path with 404 and no body, while keeping
 * the headers of the latest request to each path. A test serves its bodies, points the app at the
 * returned URL, then calls waitFor to pump the Robolectric main looper until the app's background
 * work has shown its result. The handler runs on the server's own threads, so the shared maps are
 * concurrent; stop frees the port.
 */
package pis.android.rss.rsschanel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves fixed bodies from localhost for the tests, and remembers each request's headers.
 */
public class TestWebServer {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    public final Map<String, com.sun.net.httpserver.Headers> requestHeaders = new ConcurrentHashMap<>();

    public TestWebServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Headers are stored before the lookup, so requests to unserved paths are recorded
                // too; a later request to the same path replaces the earlier one's headers.
                requestHeaders.put(path, exchange.getRequestHeaders());
                byte[] body = bodies.get(path);
                if (body == null) {
                    // A length of -1 sends the status with no response body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", types.get(path));
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * Serving a path again replaces its body and type; the returned URL is the one the app should
     * request.
     */
    public String serve(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return url(path);
    }

    public String serve(String path, String type, String body) {
        return serve(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Runs the main looper until the condition holds, letting background threads finish; fails
     * after ten seconds. A condition that throws (a view not there yet) counts as not met.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            RuntimeException failure = null;
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // A RuntimeException is kept only to be rethrown at the deadline, so a timeout
                // reports the last real failure rather than the bare assertion; checked exceptions
                // from the condition end the wait at once. With 20 ms sleeps the loop polls
                // roughly 500 times before giving up.
                failure = e;
            }
            if (System.currentTimeMillis() > end) {
                if (failure != null) {
                    throw failure;
                }
                throw new AssertionError("condition not met in time");

            }

            Thread.sleep(20);
        }
    }
}
