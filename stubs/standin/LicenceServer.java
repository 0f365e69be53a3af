/*
 * Stand-in for the vendor's licence server, which cannot be had here: a small HTTP server on this
 * machine (127.0.0.1) with the two routes that the app posts to, demande and confirmer. It always
 * refuses: every POST is answered 403 with {"etat": "refusee", "message": …}, the French message
 * naming the e-mail address and the mode (activation or transfert) read from the request body. It
 * never answers "active" and never gives a request id. The tests start it and point the app's API
 * address at it (TestSupport.startLicenceServer). Test code only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenceServer implements HttpHandler {
    public static final String BASE_PATH = "/wp-json/vendor-laser/v1/";
    /** Each request received, as "route body". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE_PATH, this);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        Map<String, String> answer;
        if (!route.equals("demande") && !route.equals("confirmer")) {
            status = 404;
            answer = Map.of("message", "Route inconnue.");
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = Map.of("message", "Méthode non autorisée.");
        } else {
            received.add(route + " " + body);
            JSONObject request;
            try {
                request = new JSONObject(body);
            } catch (JSONException unreadable) {
                request = new JSONObject();
            }
            status = 403;
            answer = Map.of("etat", "refusee", "message", "Aucune licence disponible pour " + request.optString("email")
                    + " (" + request.optString("mode") + ") : la demande est refusée.");
        }
        byte[] bytes = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
