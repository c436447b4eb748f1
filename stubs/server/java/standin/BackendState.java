/*
 * The in-memory data of the backend stand-in (standin.Backend): the seed file data/backend.json as a
 * Gson tree that the handlers change in place, the issued tokens and the language files data/lang/*.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects keep the JSON keys of the app's models; keys starting with "_" are the server's own
 * (passwords, owners, roles) and are removed from every reply. Access is serialised by the caller.
 */
final class BackendState {

    final JsonObject db;
    /** Token → user id; seeded from "_tokens", grown by login and register. */
    final Map<String, Integer> tokens = new LinkedHashMap<>();
    /** Language key → the language file (string key → text). */
    final Map<String, JsonObject> languages = new LinkedHashMap<>();

    private BackendState(JsonObject db) {
        this.db = db;
        for(Map.Entry<String, JsonElement> e : db.getAsJsonObject("_tokens").entrySet()){
            tokens.put(e.getKey(), e.getValue().getAsInt());
        }
    }

    /** Reads the seed and the language files of every language the countries offer. */
    static BackendState load() throws IOException {
        String backend = "http://" + StandIns.HOST + ":" + StandIns.BACKEND_PORT;
        String s3 = "https://" + StandIns.HOST + ":" + StandIns.S3_PORT;
        String text = read(StandIns.SEED).replace("${backend}", backend).replace("${s3}", s3);
        BackendState state = new BackendState(JsonParser.parseString(text).getAsJsonObject());
        for(JsonElement country : state.array("countries")){
            for(JsonElement language : country.getAsJsonObject().getAsJsonArray("languages")){
                String key = language.getAsJsonObject().get("key").getAsString();
                if(!state.languages.containsKey(key)){
                    state.languages.put(key, JsonParser.parseString(read("lang/" + key + ".json")).getAsJsonObject());
                }
            }
        }
        return state;
    }

    private static String read(String name) throws IOException {
        try (InputStream in = StandIns.resource(name)) {
            return new String(S3StandIn.readAll(in), StandardCharsets.UTF_8);
        }
    }

    JsonArray array(String name) {
        return db.getAsJsonArray(name);
    }

    String fixedToken() {
        return db.get("_fixed_token").getAsString();
    }

    String pusherKey() {
        return db.getAsJsonObject("_pusher").get("app_key").getAsString();
    }

    String pusherSecret() {
        return db.getAsJsonObject("_pusher").get("secret").getAsString();
    }

    List<String> s3Buckets() {
        List<String> buckets = new ArrayList<>();
        for(JsonElement e : array("_s3_buckets")){
            buckets.add(e.getAsString());
        }
        return buckets;
    }

    int pageSize(String list) {
        return db.getAsJsonObject("_page_sizes").get(list).getAsInt();
    }

    /** A new id, unique across all collections. */
    int newId() {
        int id = db.get("_next_id").getAsInt();
        db.addProperty("_next_id", id + 1);
        return id;
    }

    /** The first element of the array whose key has the value (compared as text), or null. */
    JsonObject find(String arrayName, String key, String value) {
        for(JsonElement e : array(arrayName)){
            JsonObject o = e.getAsJsonObject();
            if(o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equalsIgnoreCase(value)){
                return o;
            }
        }
        return null;
    }

    /** The elements of the array owned by the user ("_user_id"), in stored order. */
    List<JsonObject> owned(String arrayName, int userId) {
        List<JsonObject> list = new ArrayList<>();
        for(JsonElement e : array(arrayName)){
            JsonObject o = e.getAsJsonObject();
            if(o.get("_user_id").getAsInt() == userId){
                list.add(o);
            }
        }
        return list;
    }

    JsonObject user(int id) {
        return find("users", "id", String.valueOf(id));
    }

    JsonObject userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    /** The country whose code is the user's region; its validations and languages apply to the user. */
    JsonObject region(JsonObject user) {
        String code = user.has("_region") ? user.get("_region").getAsString() : "";
        JsonObject country = find("countries", "country", code);
        return country != null ? country : array("countries").get(0).getAsJsonObject();
    }

    /** The user's language file (English when the user has none or an unknown one). */
    JsonObject language(JsonObject user) {
        String lan = user != null && user.has("lan") ? user.get("lan").getAsString() : "en";
        return languages.containsKey(lan) ? languages.get(lan) : languages.get("en");
    }

    /** A text of the user's language file with each "%s" replaced by the next argument. */
    String text(JsonObject user, String key, Object... args) {
        JsonObject language = language(user);
        JsonElement value = language.has(key) ? language.get(key) : languages.get("en").get(key);
        String text = value == null ? key : value.getAsString();
        for(Object arg : args){
            text = text.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return text;
    }

    /** A deep copy without the server's own keys, at any depth. */
    static JsonElement view(JsonElement element) {
        if(element.isJsonObject()){
            JsonObject copy = new JsonObject();
            for(Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()){
                if(!e.getKey().startsWith("_")){
                    copy.add(e.getKey(), view(e.getValue()));
                }
            }
            return copy;
        }else if(element.isJsonArray()){
            JsonArray copy = new JsonArray();
            for(JsonElement e : element.getAsJsonArray()){
                copy.add(view(e));
            }
            return copy;
        }
        return element;
    }
}
