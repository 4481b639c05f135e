package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's content server, which can't be had here. It serves the files of a data
 * folder by URL path, and keeps likes and comments per item in memory:
 * GET or POST (toggle) /likes/CONTROLLER/GUID.json, GET or POST (the comment's text)
 * /comments/GUID.json.
 * Run it with: java -cp target/classes contentserver.ContentServer DATA_FOLDER PORT
 */
public class ContentServer {
    private final HttpServer server;
    private final File root;
    private final Map<String, Integer> likes = new HashMap<>();
    private final Map<String, Boolean> liked = new HashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();

    public ContentServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new ContentServer(new File(args[0]), Integer.parseInt(args[1])).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        String body = read(exchange.getRequestBody());
        try {
            if (path.startsWith("/likes/")) {
                if (post) {
                    boolean nowLiked = !liked.getOrDefault(path, false);
                    liked.put(path, nowLiked);
                    likes.put(path, likes.getOrDefault(path, 0) + (nowLiked ? 1 : -1));
                }
                answer(exchange, 200, "{\"rows\":[{\"count\":" + likes.getOrDefault(path, 0)
                        + ",\"liked\":" + liked.getOrDefault(path, false) + "}]}");
            } else if (path.startsWith("/comments/")) {
                List<String> list = comments.computeIfAbsent(path, k -> new ArrayList<>());
                if (post) {
                    list.add(body);
                }
                StringBuilder rows = new StringBuilder();
                for (String text : list) {
                    rows.append(rows.length() == 0 ? "" : ",").append("{\"text\":\"")
                            .append(text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"}");
                }
                answer(exchange, 200, "{\"rows\":[" + rows + "]}");
            } else {
                File file = new File(root, path);
                if (file.isFile() && !path.contains("..")) {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    answer(exchange, 404, "{}");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
