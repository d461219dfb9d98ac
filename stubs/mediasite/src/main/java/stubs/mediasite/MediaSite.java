/*
 * The local media site the NewPipe Extractor stand-in reads (stubs/README.md): a small HTTP server
 * over one folder (catalogue.json, media/, img/), written for this project. It answers GET and HEAD,
 * serves single byte ranges (206 with Content-Range, 416 when unsatisfiable), always sends
 * Accept-Ranges and Content-Length, and names the Content-Type by file extension. The query string
 * is ignored, so "media/a.vtt?fmt=vtt" is the file media/a.vtt.
 *
 * Start: java stubs/mediasite/src/main/java/stubs/mediasite/MediaSite.java <port> <dir>
 * (port 0 picks a free port); tests call MediaSite.start(0, dir) and read baseUrl().
 */
package stubs.mediasite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaSite implements AutoCloseable {

    private static final Map<String, String> TYPES = Map.ofEntries(
        Map.entry("json", "application/json"),
        Map.entry("mp4", "video/mp4"),
        Map.entry("m4a", "audio/mp4"),
        Map.entry("webm", "video/webm"),
        Map.entry("vtt", "text/vtt; charset=utf-8"),
        Map.entry("jpg", "image/jpeg"),
        Map.entry("png", "image/png"),
        Map.entry("m3u8", "application/vnd.apple.mpegurl"),
        Map.entry("ts", "video/mp2t"),
        Map.entry("html", "text/html; charset=utf-8"));

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;
    private final Path root;

    private MediaSite(HttpServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Serves dir on 127.0.0.1:port (0 = a free port) until close(). */
    public static MediaSite start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MediaSite site = new MediaSite(server, dir.toAbsolutePath().normalize());
        server.createContext("/", site::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mediasite");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return site;
    }

    /** http://127.0.0.1:port, the value for jalriro.mediasite / JALRIRO_MEDIASITE. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String rawPath = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            Path file = root.resolve(rawPath.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long length = Files.size(file);
            String name = file.getFileName().toString();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ext, "application/octet-stream"));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");

            long start = 0;
            long end = length - 1;
            int status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    // "bytes=-n": the last n bytes
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                }
                if (start >= length || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            ex.getResponseHeaders().set("Content-Length", Long.toString(count));
            if (method.equals("HEAD")) {
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, count == 0 ? -1 : count);
            try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r");
                 OutputStream out = ex.getResponseBody()) {
                in.seek(start);
                copy(Channels.newInputStream(in.getChannel()), out, count);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buf = new byte[16 * 1024];
        while (count > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, count));
            if (n < 0) break;
            out.write(buf, 0, n);
            count -= n;
        }
    }

    /** Stand-alone start: java MediaSite.java <port> <dir>. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java MediaSite.java <port> <dir>");
            System.exit(2);
        }
        MediaSite site = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("media site on " + site.baseUrl() + " serving " + site.root);
    }
}
