// Replacement for the app's registration server, which can't be had here. It listens on this
// machine only and keeps, by device_sn, what the app sends: POST .../postFcmDataUsage stores a new
// device and answers "success", or "exists" for a device it already holds; PUT .../putFcmDataUsage
// stores a held device's new token and stamp. Requests without the app's X-API-KEY are refused.
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
//          -Dexec.mainClass=id.helios.data.data_usage.host.RegistrationServer [-Dexec.args=PORT]
package id.helios.data.data_usage.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.helios.data.data_usage.utils.SAConstant;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class RegistrationServer {
    /** What the server holds, by device_sn. */
    public static final Map<String, JsonObject> DEVICES = new ConcurrentHashMap<>();

    private RegistrationServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/data_usage/postFcmDataUsage", exchange -> answer(exchange, "POST",
                body -> DEVICES.putIfAbsent(body.get("device_sn").getAsString(), body) == null ? "success" : "exists"));
        server.createContext("/api/data_usage/putFcmDataUsage", exchange -> answer(exchange, "PUT",
                body -> DEVICES.replace(body.get("device_sn").getAsString(), body) != null ? "success" : "not_found"));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String method, Function<JsonObject, String> store)
            throws IOException {
        int code = 200;
        String status;
        if (!SAConstant.API_KEY.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
            code = 401;
            status = "unauthorized";
        } else {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            status = store.apply(body);
            System.out.println(method + " " + body + ": " + status);
        }
        byte[] answer = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18087;
        start(port);
        System.out.println("Registration server on http://127.0.0.1:" + port
                + " (start the app with -Ddata_usage.server_url=http://127.0.0.1:" + port + ")");
    }
}
