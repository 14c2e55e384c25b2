// Stand-in for the app's two servers, which cannot be reached here: the IP lookup
// (GET http://api.feedcast.example/ip/) and the crawler (POST http://feedcast.example/api/crawl.php).
// It runs as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>) and routes on the host.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern URL_FIELD = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    // One pass in document order: a <video> block (with its <source>s), an <a> link, or a lone <source>.
    private static final Pattern TAGS = Pattern.compile(
            "<video\\b([^>]*)>(?:(.*?)</video>)?|<a\\b([^>]*)>(.*?)</a>|<source\\b([^>]*)>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SOURCE = Pattern.compile("<source\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG = Pattern.compile("<img\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w.-]+)", Pattern.CASE_INSENSITIVE);

    private final HttpServer http;
    private final ExecutorService pool;

    private StandInServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }
        });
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
        return new StandInServer(http, pool);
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
        System.out.println("Stand-in server listening on 127.0.0.1:" + s.getPort()
                + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }

    private static void route(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            // Origin-form request: fall back to the Host header, minus any port
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        }
        host = host.toLowerCase();
        String path = uri.getPath();
        if (host.equals("api.feedcast.example")) {
            if (path.equals("/ip/") || path.equals("/ip")) {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                send(ex, 200, "application/json; charset=utf-8", "{\"ip\":" + json(ip) + "}");
            } else {
                send(ex, 404, "text/plain", "Not Found");
            }
        } else if (host.equals("feedcast.example") && path.equals("/api/crawl.php")) {
            if (ex.getRequestMethod().equals("POST")) {
                crawl(ex);
            } else {
                send(ex, 405, "text/plain", "Use POST");
            }
        } else {
            // A proxy that cannot reach anything else
            send(ex, 502, "text/plain", "Bad Gateway");
        }
    }

    private static void crawl(HttpExchange ex) throws IOException {
        Matcher m = URL_FIELD.matcher(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        if (!m.find()) {
            send(ex, 400, "text/plain", "Missing \"url\" in JSON body");
            return;
        }
        String pageUrl = m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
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
            Matcher cs = CHARSET.matcher(String.valueOf(c.getContentType()));
            html = new String(readAll(c.getInputStream()),
                    cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
            base = c.getURL().toURI();
        } catch (Exception e) {
            send(ex, 502, "text/plain", "Could not fetch " + pageUrl + ": " + e.getMessage());
            return;
        }
        Map<String, String> files = new LinkedHashMap<>();
        Matcher t = TAGS.matcher(html);
        while (t.find()) {
            if (t.group(1) != null) {
                String poster = resolve(base, attr(t.group(1), "poster"));
                String title = attr(t.group(1), "title");
                add(files, base, attr(t.group(1), "src"), attr(t.group(1), "type"), title, poster, true);
                Matcher s = SOURCE.matcher(t.group(2) == null ? "" : t.group(2));
                while (s.find()) {
                    add(files, base, attr(s.group(1), "src"), attr(s.group(1), "type"), title, poster, true);
                }
            } else if (t.group(3) != null) {
                String text = decode(t.group(4).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                Matcher img = IMG.matcher(t.group(4));
                String thumb = img.find() ? resolve(base, attr(img.group(1), "src")) : "";
                add(files, base, attr(t.group(3), "href"), "",
                        text.isEmpty() ? attr(t.group(3), "title") : text, thumb, false);
            } else {
                add(files, base, attr(t.group(5), "src"), attr(t.group(5), "type"), "", "", true);
            }
        }
        StringBuilder out = new StringBuilder("{\"files\":[");
        out.append(String.join(",", files.values())).append("]}");
        send(ex, 200, "application/json; charset=utf-8", out.toString());
    }

    // Adds one entry if the link is http(s) and looks like media (or is an explicit video source).
    private static void add(Map<String, String> files, URI base, String link, String type,
                            String name, String thumb, boolean isVideo) {
        String url = resolve(base, link);
        if (!url.startsWith("http") || files.containsKey(url)) {
            return;
        }
        String p = url.replaceFirst("[?#].*$", "").toLowerCase();
        String guess = p.endsWith(".m3u8") ? "application/x-mpegurl" : p.endsWith(".mp4") ? "video/mp4"
                : p.endsWith(".m4v") ? "video/x-m4v" : p.endsWith(".webm") ? "video/webm"
                : p.endsWith(".mov") ? "video/quicktime" : p.endsWith(".mp3") ? "audio/mpeg" : "";
        if (guess.isEmpty() && !(isVideo && !type.isEmpty())) {
            return;
        }
        if (name.isEmpty()) {
            name = URLDecoder.decode(p.substring(p.lastIndexOf('/') + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        files.put(url, "{\"name\":" + json(name) + ",\"url\":" + json(url) + ",\"type\":"
                + json(type.isEmpty() ? guess : type.toLowerCase()) + ",\"thumbnail\":" + json(thumb)
                + ",\"desc\":\"\"}");
    }

    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                Pattern.CASE_INSENSITIVE).matcher(attrs);
        if (!m.find()) {
            return "";
        }
        String v = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
        return decode(v.trim());
    }

    private static String resolve(URI base, String link) {
        try {
            return link.isEmpty() ? "" : base.resolve(link.replace(" ", "%20")).toString();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String decode(String s) {
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s.replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&nbsp;", " "));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int cp = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
        }
        return m.appendTail(sb).toString().replace("&amp;", "&");
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        in.close();
        return buf.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }
}
