/*
 * Stands in for Facebook's Graph API (https://graph.facebook.com/v<version>/...) as the Facebook SDK's
 * GraphRequest calls it: objects read by id with ?fields=, the "me" of the access token, a user's
 * pages (/{id}/accounts), a page's instagram_business_account, an Instagram account's fields and
 * DELETE /me/permissions. The data is data/graph.json; an unknown object gets Graph's error reply, an
 * edge the data does not hold an empty list.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * The Graph objects (users, pages, Instagram accounts) by id. A user has its access token and the
 * ids of its pages ("accounts"); the token and the edges are not fields a request can read. Only
 * "me" needs a token (the SDK sends the user's token with each request the app makes).
 */
final class GraphStandIn {

    static final String DATA = "graph.json";

    private final HttpsServer server;
    private final JsonObject objects;

    GraphStandIn(InetSocketAddress address, SSLContext tls) throws IOException {
        objects = load().getAsJsonObject("objects");
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, StandIns.daemons("graph")));
        server.createContext("/", this::handle);
    }

    void start() {
        server.start();
    }

    static JsonObject load() throws IOException {
        try (InputStream in = StandIns.resource(DATA)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for(String pair : raw == null ? new String[0] : raw.split("&")){
            int eq = pair.indexOf('=');
            if(eq > 0){
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        exchange.getRequestBody().readAllBytes();
        // /v8.0/<id>[/<edge>]
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "").replaceAll("^/+", "").split("/");
        String id = path[0];
        String edge = path.length > 1 ? path[1] : null;
        String me = userOf(query.get("access_token"));
        if("me".equals(id)){
            if(me == null){
                reply(exchange, 400, error("Invalid OAuth access token.", "OAuthException", 190));
                return;
            }
            id = me;
        }
        JsonObject object = objects.has(id) ? objects.getAsJsonObject(id) : null;
        if(object == null){
            reply(exchange, 400, error("Unsupported " + exchange.getRequestMethod().toLowerCase() + " request. Object with ID '" + id
                    + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation", "GraphMethodException", 100));
        }else if("permissions".equals(edge)){
            JsonObject success = new JsonObject();
            success.addProperty("success", true);
            reply(exchange, 200, success);
        }else if(edge != null){
            // A user's pages, with their page tokens; an edge the data does not hold is empty.
            JsonArray data = new JsonArray();
            for(JsonElement pageId : "accounts".equals(edge) && object.has("_accounts") ? object.getAsJsonArray("_accounts") : new JsonArray()){
                JsonObject page = objects.getAsJsonObject(pageId.getAsString());
                JsonObject entry = new JsonObject();
                entry.addProperty("id", pageId.getAsString());
                entry.add("name", page.get("name"));
                entry.add("category", page.get("category"));
                entry.addProperty("access_token", "page-token-" + pageId.getAsString());
                data.add(entry);
            }
            JsonObject list = new JsonObject();
            list.add("data", data);
            reply(exchange, 200, list);
        }else{
            JsonObject fields = new JsonObject();
            fields.addProperty("id", id);
            for(String field : query.getOrDefault("fields", "").split(",")){
                if(!field.startsWith("_") && object.has(field)){
                    fields.add(field, object.get(field));
                }
            }
            reply(exchange, 200, fields);
        }
    }

    /** The id of the user whose access token this is, or null. */
    private String userOf(String token) {
        for(Map.Entry<String, JsonElement> entry : objects.entrySet()){
            JsonObject object = entry.getValue().getAsJsonObject();
            if(token != null && object.has("_token") && object.get("_token").getAsString().equals(token)){
                return entry.getKey();
            }
        }
        return null;
    }

    private static JsonObject error(String message, String type, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
