// Stand-in for the statistics web service that Check.uploadStats posts to: a small HTTP server on
// 127.0.0.1 at /api.php that counts action=upload posts per player and in total.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class StatsServer {
    private final HttpServer http;
    private final Map<String, int[]> perPlayer = new TreeMap<>();
    private int totalDetections;
    private int totalPunishments;
    private int uploads;

    /** Binds 127.0.0.1:port (0 picks a free port); call start() to serve. */
    public StatsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api.php", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StatsServer stats = new StatsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        stats.start();
        System.out.println("Stats stand-in listening on " + stats.getUrl());
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int getPort() { return http.getAddress().getPort(); }

    /** The address to put in stats.url. */
    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/api.php"; }

    public synchronized int getDetections(String player) { return perPlayer.getOrDefault(player, new int[2])[0]; }

    public synchronized int getPunishments(String player) { return perPlayer.getOrDefault(player, new int[2])[1]; }

    /** Number of accepted uploads. */
    public synchronized int getUploads() { return uploads; }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "{\"code\":405,\"msg\":\"POST only\"}");
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String player = form.getOrDefault("player_name", "");
            int detect, punish;
            try {
                detect = Integer.parseInt(form.getOrDefault("detect_add", ""));
                punish = Integer.parseInt(form.getOrDefault("punish_add", ""));
            } catch (NumberFormatException e) {
                answer(exchange, 400, "{\"code\":400,\"msg\":\"bad numbers\"}");
                return;
            }
            if (!"upload".equals(form.get("action")) || player.isEmpty() || detect < 0 || punish < 0) {
                answer(exchange, 400, "{\"code\":400,\"msg\":\"bad request\"}");
                return;
            }
            String line;
            synchronized (this) {
                int[] counts = perPlayer.computeIfAbsent(player, k -> new int[2]);
                counts[0] += detect;
                counts[1] += punish;
                totalDetections += detect;
                totalPunishments += punish;
                uploads++;
                line = "Upload: " + player + " detect+" + detect + " punish+" + punish + " | " + player + ": " + counts[0]
                        + " detections, " + counts[1] + " punishments | total: " + totalDetections + " detections, " + totalPunishments + " punishments";
            }
            System.out.println(line);
            answer(exchange, 200, "{\"code\":200}");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
