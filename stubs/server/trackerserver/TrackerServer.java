// Small working replacement for the trackers' servers, started by the tests and the starts in their
// own JVM: Cylevik's GET /cn/ (install) and /ae/ (events), and the Dalvavel batch POST
// {"events": [...]}. It listens on 127.0.0.1, records what it receives and prints one line for each.
package trackerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackerServer {
    /** One line for each request recorded: "GET /cn/?query" (as sent, still encoded) or "POST /path [events]". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Each event of each Dalvavel batch, in the order received. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /** On port 80, the one the Cylevik URLs imply. */
    public TrackerServer() throws IOException {
        this(80);
    }

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** This server's own address, for a tracker whose address is a setting. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/events";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        int status = 200;
        String reply = "";

        if ("GET".equals(exchange.getRequestMethod())) {
            record(line + "?" + exchange.getRequestURI().getRawQuery());
        } else {
            try {
                JSONArray batch = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getJSONArray("events");
                for (int i = 0; i < batch.length(); i++)
                    events.add(batch.getJSONObject(i));
                record(line + " " + batch);
                reply = "{\"success\":\"true\"}";
            } catch (JSONException e) {
                status = 400;
            }
        }

        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private void record(String line) {
        received.add(line);
        System.out.println("tracker-server: " + line);
    }
}
