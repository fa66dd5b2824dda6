// Stand-in for the tracking service at https://tracking-service.example, which can't be had here: a small HTTP
// server on 127.0.0.1, JDK only, answering the three calls the app makes from the loads in a data file (see
// loads.txt beside it), read anew on each request, so that editing the file completes a load. Each ping it
// accepts is printed as one line: "ping <load number> <field>=<value> ...".
// Run: java stubs/TrackingServiceStub.java [port, default 8787, 0 for any free one] [data file, default stubs/loads.txt]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingServiceStub {
    record Load(String number, String token, String carrier, String stop, String city, String webCheckin,
                int intervalSeconds, boolean complete) {}

    private static final Pattern JSON_FIELD =
        Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
    private static final Map<String, Integer> pingCounts = new ConcurrentHashMap<>();
    private static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        data = Path.of(args.length > 1 ? args[1] : "stubs/loads.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TrackingServiceStub::handle);
        server.start();
        System.out.println("tracking-service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (method.equals("POST") && path.equals("/v1/tracking/load-info.php")) {
                loadInfo(ex, parseJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (method.equals("POST") && path.equals("/v1/tracking/background-ping.php")) {
                ping(ex, parseJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (method.equals("GET") && path.equals("/dev/verify_a4_background_ping.php")) {
                verify(ex, parseQuery(ex.getRequestURI().getRawQuery()));
            } else {
                reply(ex, 404, "{\"success\":false,\"message\":\"No such endpoint: " + esc(method + " " + path) + "\"}");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "{\"success\":false,\"message\":\"" + esc(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    private static void loadInfo(HttpExchange ex, Map<String, String> req) throws IOException {
        Load load = byToken(req.get("token"));
        if (load == null) {
            reply(ex, 404, "{\"success\":false,\"message\":\"Unknown tracking token.\"}");
            return;
        }
        String links = load.webCheckin().isEmpty() ? "" : ",\"links\":{\"web_checkin\":\"" + esc(load.webCheckin()) + "\"}";
        reply(ex, 200, "{\"success\":true,\"load_number\":\"" + esc(load.number()) + "\""
            + ",\"carrier_name\":\"" + esc(load.carrier()) + "\""
            + ",\"current_stop\":{\"location_name\":\"" + esc(load.stop()) + "\",\"city\":\"" + esc(load.city()) + "\"}"
            + links
            + ",\"tracking\":{\"background_ping_interval_seconds\":" + load.intervalSeconds()
            + ",\"adaptive_interval_enabled\":false"
            + ",\"background_tracking_active\":" + (!load.complete() && pingCounts.containsKey(load.number()))
            + ",\"tracking_stopped\":" + load.complete() + "}}");
    }

    private static void ping(HttpExchange ex, Map<String, String> req) throws IOException {
        Load load = byToken(req.get("token"));
        if (load == null) {
            reply(ex, 404, "{\"success\":false,\"message\":\"Unknown tracking token.\"}");
            return;
        }
        if (load.complete()) {
            reply(ex, 409, "{\"success\":false,\"tracking_stopped\":true,\"error_code\":\"TRACKING_STOPPED\""
                + ",\"message\":\"Load " + esc(load.number()) + " is complete. Tracking has stopped.\"}");
            return;
        }
        if (req.get("lat") == null || req.get("lng") == null) {
            reply(ex, 400, "{\"success\":false,\"message\":\"lat and lng are required.\"}");
            return;
        }
        StringBuilder line = new StringBuilder("ping " + load.number());
        for (String key : new String[] {"lat", "lng", "accuracy", "speed", "battery_pct", "recorded_at"}) {
            if (req.containsKey(key)) line.append(' ').append(key).append('=').append(req.get(key));
        }
        System.out.println(line);
        pingCounts.merge(load.number(), 1, Integer::sum);
        reply(ex, 200, "{\"success\":true,\"tracking_stopped\":false,\"message\":\"Ping recorded for "
            + esc(load.number()) + ".\"}");
    }

    private static void verify(HttpExchange ex, Map<String, String> query) throws IOException {
        String number = query.getOrDefault("load_number", "");
        Load load = loads().get(number);
        if (load == null) {
            reply(ex, 200, "{\"success\":false,\"message\":\"No load " + esc(number) + ".\"}");
            return;
        }
        String token = "1".equals(query.get("return_token")) ? ",\"token\":\"" + load.token() + "\"" : "";
        reply(ex, 200, "{\"success\":true,\"load_number\":\"" + esc(number) + "\",\"pings\":"
            + pingCounts.getOrDefault(number, 0) + token + "}");
    }

    private static Map<String, Load> loads() {
        Map<String, Load> loads = new HashMap<>();
        try {
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                loads.put(f[0].trim(), new Load(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(),
                    f[5].trim(), Integer.parseInt(f[6].trim()), f[7].trim().equals("complete")));
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + data + ": " + e.getMessage());
        }
        return loads;
    }

    private static Load byToken(String token) {
        if (token == null) return null;
        return loads().values().stream().filter(l -> l.token().equals(token)).findFirst().orElse(null);
    }

    /** Reads the fields of a flat JSON object, which is all the app sends. */
    private static Map<String, String> parseJson(String body) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(body);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            if (!value.equals("null")) fields.put(m.group(1), value);
        }
        return fields;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
