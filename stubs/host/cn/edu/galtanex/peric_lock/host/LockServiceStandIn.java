// Stand-in for the lock service (http://lockserver.example:8088/LockService), which cannot be had
// here: a small HTTP server on loopback that keeps its own state (the locks shipped, their
// activations and repairs) and computes every answer from what it is sent. start() points the app
// at it through the JVM's standard http.proxyHost/http.proxyPort, which OkHttp follows.
// Calls: LockActive, LockRepair, QueryRepairProgress. A JSON post (the app's single-quoted
// mapToJson text) or a GET with query parameters gets the plain answer; a form post gets it
// wrapped as {flag, msg, obj}, the shape OkHttpUtils.parseResponse reads.
package cn.edu.galtanex.peric_lock.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LockServiceStandIn {

    /** One repair request and how far it has got: 0 arranging, 1 repairing, 2 done. */
    public static class Repair {
        public final int id;
        public final String serial;
        public final String faultType;
        public final String description;
        public final String time = now();
        public int progress;
        public String worker = "";
        public String workerPhone = "";

        Repair(int id, String serial, String faultType, String description) {
            this.id = id;
            this.serial = serial;
            this.faultType = faultType;
            this.description = description;
        }
    }

    /** Serials of locks that left the factory, and of the factory's test locks. */
    public final Set<String> shipped = new HashSet<>();
    public final Set<String> testLocks = new HashSet<>();
    public final Set<String> activated = new HashSet<>();
    public final Map<String, Repair> repairs = new LinkedHashMap<>();
    private int nextRepairId = 1001;
    private HttpServer server;

    /** Starts on a free loopback port and points the JVM's HTTP proxy setting at it. */
    public LockServiceStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/LockService/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    /** Stops answering; the proxy setting stays on this machine, where calls are now refused. */
    public void stop() {
        server.stop(0);
    }

    /** A repair worker takes the repair (progress 1) or finishes it (progress 2). */
    public void assign(String serial, String worker, String phone) {
        Repair repair = repairs.get(serial);
        repair.progress = 1;
        repair.worker = worker;
        repair.workerPhone = phone;
    }

    public void complete(String serial) {
        repairs.get(serial).progress = 2;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/LockService/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> params = "GET".equals(exchange.getRequestMethod())
                    ? decode(exchange.getRequestURI().getRawQuery()) : form ? decode(body) : json(body);
            answer = answer(call, params);
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("msg", "no such call: " + call);
            } else if (form) {
                boolean ok = answer.getInt("result") == 1;
                answer = new JSONObject().put("flag", ok ? 1 : 0).put("msg", "result " + answer.getInt("result"))
                        .put("obj", answer);
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String call, Map<String, String> p) throws JSONException {
        String serial = p.getOrDefault("lockSerial", "").trim();
        boolean known = shipped.contains(serial) || testLocks.contains(serial);
        JSONObject answer = new JSONObject();
        if ("LockActive".equals(call)) {
            if (!known || p.getOrDefault("verifyCode", "").isEmpty()) {
                return answer.put("result", 2);
            }
            int result = testLocks.contains(serial) ? 7 : activated.add(serial) ? 1 : 3;
            return answer.put("result", result).put("serverTime", now())
                    .put("activeCode", LockStandIn.activationCode(serial, p.get("verifyCode")));
        } else if ("LockRepair".equals(call)) {
            Repair open = repairs.get(serial);
            int result = !known ? 2 : !activated.contains(serial) && !testLocks.contains(serial) ? 4
                    : open != null && open.progress < 2 ? 5 : 1;
            if (result == 1) {
                repairs.put(serial, new Repair(nextRepairId++, serial, p.get("faultType"), p.get("description")));
            }
            return answer.put("result", result);
        } else if ("QueryRepairProgress".equals(call)) {
            Repair repair = repairs.get(serial);
            if (serial.isEmpty()) {
                return answer.put("result", 0);
            } else if (repair == null) {
                return answer.put("result", 3);
            }
            answer.put("result", 1).put("id", repair.id).put("progress", repair.progress).put("repairTime", repair.time);
            if (repair.progress > 0) {
                answer.put("worker", repair.worker).put("workerPhone", repair.workerPhone);
            }
            return answer;
        }
        return null;
    }

    private static Map<String, String> json(String body) throws JSONException {
        JSONObject object = new JSONObject(body);
        Map<String, String> params = new LinkedHashMap<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, object.isNull(key) ? "" : object.getString(key));
        }
        return params;
    }

    private static Map<String, String> decode(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
