/*
 * Stand-in for the outside services that HttpPoster calls and that can't be reached here: Google's
 * reverse geocoder, bit.ly's v3 shorten and the municipality's get.events.php. One small HTTP
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver) at a free port, working from the data
 * files beside this one: streets.tsv (house points and their coordinates) and events.json (the
 * events by id). Point HttpPoster at it with the system property "httpposter.server".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutsideServices {

    /** A house point this far (in metres) from the asked point or farther is not near. */
    static final double NEAR_METRES = 500;

    final HttpServer server;
    final List<String[]> streets = new ArrayList<>();
    final JSONObject events;
    final Map<String, String> shortened = new ConcurrentHashMap<>();
    /** The fields of the last request to each service, by path. */
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();

    public OutsideServices() throws IOException, JSONException {
        for (String line : read("streets.tsv").split("\n")) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                streets.add(line.split("\t"));
            }
        }
        events = new JSONObject(read("events.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/maps/api/geocode/json", this::geocode);
        serve("/v3/shorten", this::shorten);
        serve("/app/get.events.php", this::event);
        server.createContext("/", this::redirect);
        server.start();
    }

    /** The address to set as "httpposter.server". */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** latlng "lat,lng" → the nearest house point of the table, or ZERO_RESULTS when none is near. */
    JSONObject geocode(Map<String, String> params) throws JSONException {
        String[] latlng = params.get("latlng").split(",");
        JSONObject answer = new JSONObject().put("results", new JSONArray());
        double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]);
        String[] nearest = null;
        double best = NEAR_METRES;
        for (String[] street : streets) {
            double metres = distance(lat, lng, Double.parseDouble(street[3]), Double.parseDouble(street[4]));
            if (metres < best) {
                best = metres;
                nearest = street;
            }
        }
        if (nearest == null) {
            return answer.put("status", "ZERO_RESULTS");
        }
        JSONArray components = new JSONArray()
                .put(component(nearest[1], "street_number"))
                .put(component(nearest[0], "route"))
                .put(component(nearest[2], "locality").put("types", new JSONArray().put("locality").put("political")));
        answer.getJSONArray("results").put(new JSONObject().put("address_components", components));
        return answer.put("status", "OK");
    }

    static JSONObject component(String name, String type) throws JSONException {
        return new JSONObject().put("long_name", name).put("types", new JSONArray().put(type));
    }

    /** Metres between two points, on a sphere of the earth's mean radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** longUrl → a new short address of this server, which a GET redirects to longUrl. */
    JSONObject shorten(Map<String, String> params) throws JSONException {
        String longUrl = params.get("longUrl");
        String hash = Integer.toString(shortened.size() + 1, 36);
        shortened.put(hash, longUrl);
        JSONObject data = new JSONObject().put("url", address() + "/" + hash)
                .put("hash", hash).put("long_url", longUrl);
        return new JSONObject().put("status_code", 200).put("status_txt", "OK").put("data", data);
    }

    /** id → {"item": that event}; nothing for an id it doesn't know. */
    JSONObject event(Map<String, String> params) throws JSONException {
        JSONObject item = events.optJSONObject(params.getOrDefault("id", ""));
        return item == null ? new JSONObject() : new JSONObject().put("item", item);
    }

    void redirect(HttpExchange exchange) throws IOException {
        String longUrl = shortened.get(exchange.getRequestURI().getPath().substring(1));
        if (longUrl == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Location", longUrl);
            exchange.sendResponseHeaders(301, -1);
        }
        exchange.close();
    }

    /** The query's and the form-encoded body's fields. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    interface Service {
        JSONObject answer(Map<String, String> params) throws JSONException;
    }

    /** Answers the requests to path with the service's JSON. */
    void serve(String path, Service service) {
        server.createContext(path, exchange -> {
            byte[] bytes;
            try {
                Map<String, String> params = params(exchange);
                lastParams.put(path, params);
                bytes = service.answer(params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String read(String name) throws IOException {
        try (InputStream in = OutsideServices.class.getResourceAsStream(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }
}
