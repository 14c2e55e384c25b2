// Stand-in for the app's two servers, which cannot be reached here: the IP lookup
// (GET http://api.feedcast.example/ip/) and the crawler (POST http://feedcast.example/api/crawl.php).
// It runs as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>) and routes on the host.
package server;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class StandInServer {
    private static final Pattern URL_FIELD = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    // One pass in document order: a <video> block (with its <source>s), an <a> link, or a lone <source>
    private static final Pattern TAGS = Pattern.compile("<video\\b([^>]*)>(?:(.*?)</video>)?"
            + "|<a\\b([^>]*)>(.*?)</a>|<source\\b([^>]*)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SOURCE = Pattern.compile("<source\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG = Pattern.compile("<img\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> TYPES = Map.of("mp4", "video/mp4", "m3u8", "application/x-mpegurl",
            "webm", "video/webm", "m4v", "video/x-m4v", "mov", "video/quicktime");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (RuntimeException e) {
                    send(ex, 500, "text/plain", "Stand-in error: " + e);
                }
            }
        });
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Stand-in server (IP lookup + crawler) listening on 127.0.0.1:" + s.getPort()
                + "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }

    private static void route(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        // Proxy requests carry an absolute URI; otherwise use the Host header minus its port
        String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        host = host.toLowerCase();
        if (host.equals("api.feedcast.example") && uri.getPath().matches("/ip/?")) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            send(ex, 200, "application/json; charset=utf-8", "{\"ip\":" + json(ip) + "}");
        } else if (host.equals("feedcast.example") && uri.getPath().equals("/api/crawl.php")) {
            Matcher m = URL_FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!ex.getRequestMethod().equals("POST") || !m.find()) {
                send(ex, 400, "text/plain", "Expected a POST with JSON body {\"url\": \"...\"}");
            } else {
                crawl(ex, m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
            }
        } else {
            // Unknown path on a stand-in host, or a host this proxy cannot reach
            boolean ours = host.endsWith("feedcast.example");
            send(ex, ours ? 404 : 502, "text/plain", ours ? "Not Found" : "Bad Gateway");
        }
    }

    private static void crawl(HttpExchange ex, String pageUrl) throws IOException {
        String html;
        URI base;
        try {
            // Fetch directly, never through a proxy (not even this one)
            HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() >= 400) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            base = c.getURL().toURI();
        } catch (Exception e) {
            send(ex, 502, "text/plain", "Could not fetch " + pageUrl + ": " + e);
            return;
        }
        Map<String, String> files = new LinkedHashMap<>();
        Matcher t = TAGS.matcher(html);
        while (t.find()) {
            if (t.group(1) != null) {
                String poster = resolve(base, attr(t.group(1), "poster"));
                String title = attr(t.group(1), "title");
                add(files, base, attr(t.group(1), "src"), attr(t.group(1), "type"), title, poster);
                Matcher s = SOURCE.matcher(t.group(2) == null ? "" : t.group(2));
                while (s.find()) {
                    add(files, base, attr(s.group(1), "src"), attr(s.group(1), "type"), title, poster);
                }
            } else if (t.group(3) != null) {
                String text = decode(t.group(4).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                Matcher img = IMG.matcher(t.group(4));
                String thumb = img.find() ? resolve(base, attr(img.group(1), "src")) : "";
                add(files, base, attr(t.group(3), "href"), null,
                        text.isEmpty() ? attr(t.group(3), "title") : text, thumb);
            } else {
                add(files, base, attr(t.group(5), "src"), attr(t.group(5), "type"), "", "");
            }
        }
        send(ex, 200, "application/json; charset=utf-8", "{\"files\":[" + String.join(",", files.values()) + "]}");
    }

    // Adds an http(s) media link once; a null type (plain link) needs a known media extension
    private static void add(Map<String, String> files, URI base, String link, String type,
                            String name, String thumb) {
        String url = resolve(base, link);
        String file = url.replaceFirst("[?#].*$", "").replaceFirst("^.*/", "");
        String ext = file.replaceFirst("^[^.]*$", "").replaceFirst("^.*\\.", "").toLowerCase();
        type = type == null || type.isEmpty() ? TYPES.getOrDefault(ext, "") : type.toLowerCase();
        if (!url.startsWith("http") || files.containsKey(url) || type.isEmpty()) {
            return;
        }
        name = name.isEmpty() ? URLDecoder.decode(file.replace("+", "%2B"), StandardCharsets.UTF_8) : name;
        files.put(url, "{\"name\":" + json(name) + ",\"url\":" + json(url) + ",\"type\":" + json(type)
                + ",\"thumbnail\":" + json(thumb) + ",\"desc\":\"\"}");
    }

    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                Pattern.CASE_INSENSITIVE).matcher(attrs);
        return !m.find() ? "" : decode((m.group(1) != null ? m.group(1)
                : m.group(2) != null ? m.group(2) : m.group(3)).trim());
    }

    private static String resolve(URI base, String link) {
        try {
            return link.isEmpty() ? "" : base.resolve(link.replace(" ", "%20")).toString();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // Decodes the few HTML entities that show up in links and titles
    private static String decode(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : "" + ch);
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
