/*
 * Stand-in for the report server, to try the library by hand: java stubs/ReportServer.java PORT DIR
 * A POST of a JSON object of at most 100000 bytes is written to DIR/<report_id>.json and answered 201
 * with {"report_id", "request_id"}, the request id echoing X-Request-Id. A larger body gets 413, one that
 * is not a JSON object 400, and a sixth report within 60 s 429 with Retry-After; other methods get 405.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {

    private static final Deque<Long> taken = new ArrayDeque<>();

    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(\"(?:[^\"\\\\\\x00-\\x1f]|\\\\[\"\\\\/bfnrt]|\\\\u[0-9a-fA-F]{4})*\"|-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null|[{}\\[\\]:,])");

    public static void main(String[] args) throws IOException {
        Path dir = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, dir));
        server.start();
        System.out.println("report server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    private static synchronized void handle(HttpExchange exchange, Path dir) throws IOException {
        String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
        if (requestId != null) exchange.getResponseHeaders().set("X-Request-Id", requestId);
        if (!exchange.getRequestMethod().equals("POST")) {
            respond(exchange, 405, error("method not allowed"));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        while (!taken.isEmpty() && taken.peekFirst() <= now - 60000) taken.removeFirst();
        if (body.length > 100000) {
            respond(exchange, 413, error("report too large"));
        } else if (!isObject(text)) {
            respond(exchange, 400, error("not a JSON object"));
        } else if (taken.size() >= 5) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf((taken.peekFirst() + 60000 - now + 999) / 1000));
            respond(exchange, 429, error("too many reports"));
        } else {
            taken.addLast(now);
            String reportId = UUID.randomUUID().toString();
            Files.writeString(dir.resolve(reportId + ".json"), text);
            respond(exchange, 201, "{\"report_id\":\"" + reportId + "\",\"request_id\":"
                + (requestId == null ? "null" : quote(requestId)) + "}");
        }
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + quote(message) + "}}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Reads the text as JSON tokens and checks that they form exactly one object. */
    private static boolean isObject(String text) {
        Matcher matcher = TOKEN.matcher(text);
        List<String> tokens = new ArrayList<>();
        int end = 0;
        while (matcher.lookingAt()) {
            tokens.add(matcher.group(1));
            end = matcher.end();
            matcher.region(end, text.length());
        }
        if (!text.substring(end).isBlank() || tokens.isEmpty() || !tokens.get(0).equals("{")) return false;
        int[] at = {0};
        return value(tokens, at) && at[0] == tokens.size();
    }

    private static boolean value(List<String> tokens, int[] at) {
        if (at[0] >= tokens.size()) return false;
        String token = tokens.get(at[0]++);
        if (token.equals("{") || token.equals("[")) {
            boolean object = token.equals("{");
            String close = object ? "}" : "]";
            if (at[0] < tokens.size() && tokens.get(at[0]).equals(close)) {
                at[0]++;
                return true;
            }
            while (true) {
                if (object && (at[0] + 1 >= tokens.size() || !tokens.get(at[0]).startsWith("\"") || !tokens.get(at[0] + 1).equals(":"))) return false;
                if (object) at[0] += 2;
                if (!value(tokens, at) || at[0] >= tokens.size()) return false;
                String next = tokens.get(at[0]++);
                if (next.equals(close)) return true;
                if (!next.equals(",")) return false;
            }
        }
        return !token.equals("}") && !token.equals("]") && !token.equals(":") && !token.equals(",");
    }
}
