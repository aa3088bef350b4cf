// Stand-in for the user's remote API server and the car maker's account cloud, which command the car:
// a loopback HTTP server keeping a vehicle state that commands change and a test or the start can set.
// Run on its own: java stubs/VehicleServerStub.java [port=8787] [pin] [token]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VehicleServerStub {
    public static final String[] LOCKS = {"leftFrontDoorLock", "rightFrontDoorLock", "leftRearDoorLock", "rightRearDoorLock"};
    public static final String[] DOORS = {"leftFrontDoor", "rightFrontDoor", "leftRearDoor", "rightRearDoor", "trunkLid"};
    private static final Pattern COMMAND = Pattern.compile("\"command\"\\s*:\\s*\"([^\"]*)\"");

    private final String pin;
    private final String token;
    private final Map<String, Object> info = new LinkedHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private HttpServer server;

    /** pin: expected X-Api-Pin ("" = none); token: expected "Authorization: Bearer" on /account/* ("" = none). */
    public VehicleServerStub(String pin, String token) {
        this.pin = pin == null ? "" : pin;
        this.token = token == null ? "" : token;
        for (String key : LOCKS) info.put(key, 1);      // 1 locked, 2 unlocked
        for (String key : DOORS) info.put(key, 0);      // 0 closed, 1 open
        info.put("powerGear", 1);                       // 1 off, 4 D
        info.put("speed", 0);
        info.put("onlineState", 1);                     // 1 online, 0 offline
        info.put("acSwitch", 0);                        // 1 AC on
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Object get(String key) { return info.get(key); }
    public synchronized void set(String key, Object value) { info.put(key, value); }
    public synchronized boolean isLocked() { for (String k : LOCKS) if (!Integer.valueOf(1).equals(info.get(k))) return false; return true; }
    public synchronized boolean isAcOn() { return Integer.valueOf(1).equals(info.get("acSwitch")); }
    public synchronized List<String> getCommands() { return new ArrayList<>(commands); }

    public synchronized String vehicleInfo() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : info.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            sb.append('"').append(e.getKey()).append("\":").append(v instanceof String ? "\"" + v + "\"" : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/account/") && !token.isEmpty() && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"ok\":false,\"error\":\"token\"}");
        } else if (!path.equals("/account/status") && !pin.isEmpty() && !pin.equals(ex.getRequestHeaders().getFirst("X-Api-Pin"))) {
            send(ex, 401, "{\"ok\":false,\"error\":\"pin\"}");
        } else if (method.equals("GET") && (path.equals("/api/status-data") || path.equals("/account/status"))) {
            send(ex, 200, "{\"ok\":true,\"vehicleInfo\":" + vehicleInfo() + "}");
        } else if (method.equals("POST") && path.startsWith("/api/command/")) {
            command(ex, path.substring("/api/command/".length()));
        } else if (method.equals("POST") && path.equals("/account/command")) {
            Matcher m = COMMAND.matcher(body);
            command(ex, m.find() ? m.group(1) : "");
        } else {
            send(ex, 404, "{\"ok\":false,\"error\":\"not found\"}");
        }
    }

    private void command(HttpExchange ex, String command) throws IOException {
        String reply;
        synchronized (this) {
            commands.add(command);
            boolean known = true;
            if (Integer.valueOf(0).equals(info.get("onlineState"))) {
                reply = report(false, "vehicle offline");
            } else {
                switch (command) {
                    case "unlock": for (String k : LOCKS) info.put(k, 2); break;
                    case "lock": for (String k : LOCKS) info.put(k, 1); break;
                    case "ac-on": info.put("acSwitch", 1); break;
                    case "ac-off": info.put("acSwitch", 0); break;
                    case "trunk": info.put("trunkLid", 1); break;
                    default: known = false;
                }
                reply = known ? report(true, "") : null;
            }
        }
        if (reply == null) send(ex, 400, "{\"ok\":false,\"error\":\"unknown command\"}");
        else send(ex, 200, reply);
    }

    /** The reply shape summarizeReport/summarizeResult/isSuccessResponse read. */
    private static String report(boolean ok, String error) {
        String latest = ok ? "{\"code\":\"0\",\"message\":\"success\",\"respondData\":{\"res\":\"1\"}}"
                : "{\"code\":\"1\",\"message\":\"" + error + "\"}";
        return "{\"ok\":" + ok + ",\"completed\":" + ok + ",\"report\":{\"send\":{\"state\":\"sent\",\"control\":{\"code\":\"0\",\"message\":\"accepted\"}},"
                + "\"result\":{\"latest\":" + latest + "}" + (ok ? "" : ",\"error\":\"" + error + "\"") + "}}";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        VehicleServerStub stub = new VehicleServerStub(args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "");
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("vehicle server stand-in at " + stub.baseUrl() + "  vehicleInfo=" + stub.vehicleInfo());
    }
}
