/*
 * Stand-in of the remote A/B test server (abtest.example), which can't be had here: not the real
 * server. It serves the library's two calls, get_version and send_target, on 127.0.0.1 at a free
 * port; the JVM's http.proxyHost/http.proxyPort settings send the library's requests to it, and it
 * routes on the path of the absolute URL in the request line. Its experiments are in
 * stubs/experiments.properties.
 */
package abtestserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class AbTestServer {
    private final Properties experiments = new Properties();
    private final Map<String, Integer> totals = new ConcurrentHashMap<String, Integer>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    /**
     * Starts serving
     *
     * @return the port
     */
    public int start() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/experiments.properties"))) {
            experiments.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return how many requests have come in
     */
    public int requests() {
        return requests.get();
    }

    /**
     * @return the total of num reported for a test key and target
     */
    public int total(String testKey, String target) {
        return totals.getOrDefault(testKey + "/" + target, 0);
    }

    /**
     * The config of a test for a device: each key's variant, picked by a hash of the device key
     *
     * @return the config, null for an unknown test
     */
    public JSONObject config(String testKey, String device) throws JSONException {
        JSONObject data = null;
        String prefix = testKey + ".";
        for (String name : experiments.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                String[] variants = experiments.getProperty(name).split(",");
                if (data == null) {
                    data = new JSONObject();
                }
                data.put(name.substring(prefix.length()),
                        variants[Math.floorMod((device + "/" + name).hashCode(), variants.length)].trim());
            }
        }
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(decode(exchange));
            System.out.println("abtest stand-in: " + path + " " + request);
            String testKey = request.getString("test_key");
            if (path.equals("/api/TestApi/get_version")) {
                JSONObject data = config(testKey, request.getString("device"));
                boolean ended = Arrays.asList(experiments.getProperty("ended", "").split(",")).contains(testKey);
                answer = data == null ? "{\"status\":0}"
                        : new JSONObject().put("status", ended ? 3 : 1).put("data", data).toString();
            } else if (path.equals("/api/TestApi/send_target")) {
                JSONArray data = request.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    totals.merge(testKey + "/" + item.getString("target"), item.getInt("num"), Integer::sum);
                }
                answer = "{\"status\":1}";
            } else {
                code = 404;
                answer = "{\"status\":0}";
            }
        } catch (JSONException | IOException | RuntimeException e) {
            code = 400;
            answer = "{\"status\":0}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The form field data: Base64 of gzip of a JSON text
     */
    private static String decode(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            if (field.startsWith("data=")) {
                byte[] gzip = Base64.getMimeDecoder().decode(URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8));
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new IOException("no data field");
    }
}
