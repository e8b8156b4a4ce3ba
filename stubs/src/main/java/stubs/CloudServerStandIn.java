/*
 * Stand-in for the SeeTest cloud server, which this machine lacks: not the real server, just the two calls
 * of its REST API that the CLI makes, on the JDK's HTTP server. The data file (JSON: users with their password
 * and projects, and devices) is read again on every request, so a run can release a device by editing it.
 * GET /api/v1/devices answers the devices, GET /api/v1/projects the user's project names; basic auth, 401 on
 * bad credentials, 403 when a "project" query parameter names a project that is not the user's.
 * Usage: java -cp <jar> stubs.CloudServerStandIn <port> <data file>
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class CloudServerStandIn {

    private final Path dataFile;

    public CloudServerStandIn(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Cloud server stand-in listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", new CloudServerStandIn(dataFile)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        JsonObject user = authenticate(exchange, data.getAsJsonObject("users"));
        String project = queryParameter(exchange, "project");
        String path = exchange.getRequestURI().getPath();
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cloud\"");
            answer(exchange, 401, "Unauthorized: wrong user name or password");
        } else if (project != null && !user.getAsJsonArray("projects").contains(new JsonPrimitive(project))) {
            answer(exchange, 403, "Forbidden: " + project + " is not a project of the user");
        } else if (path.equals("/api/v1/devices")) {
            answer(exchange, 200, data.get("devices").toString());
        } else if (path.equals("/api/v1/projects")) {
            answer(exchange, 200, user.get("projects").toString());
        } else {
            answer(exchange, 404, "Not found: " + path);
        }
    }

    /** @return the user that the request's basic auth names, when its password matches; else null */
    private static JsonObject authenticate(HttpExchange exchange, JsonObject users) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonElement user = users.get(credentials[0]);
        if (credentials.length < 2 || user == null || !user.getAsJsonObject().get("password").getAsString().equals(credentials[1])) {
            return null;
        }
        return user.getAsJsonObject();
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith(name + "=")) {
                return URLDecoder.decode(parameter.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
