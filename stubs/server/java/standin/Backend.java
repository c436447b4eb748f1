/*
 * Stands in for the app's REST backend: an HTTP server on 127.0.0.1:8765 serving every endpoint that
 * util.APIsUtil builds (paths of the api_* string resources under /api/v1.1), the Pusher channel auth
 * (/api/broadcasting/auth), the language files (/lang/<key>.json) and the web pages and images the data
 * links to (/pages/<name>, /img/<name>.png). Replies are computed from the request and BackendState.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * One router: each route is a method, a path pattern, the token it needs and a small handler. Handlers
 * run one at a time on the shared state. A failed check throws Fail, which becomes the app's error body
 * {"error":{message_title, message, read_message_from_json, message_title_json_key, message_json_key}},
 * worded in the caller's language (texts "error_<reason>_title/_message" of the language file).
 */
final class Backend {

    private static final String API = "/api/v1.1";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] PROFILE_FIELDS = {"profile_name", "profile_description", "profile_img_url", "first_name",
            "last_name", "mobile_no", "email", "date_of_birth", "country", "state", "city", "gender", "race", "lan",
            "interests", "identities", "player_id"};
    private static final String[] FEATURED_FIELDS = {"blog_featured_posts", "insta_featured_posts", "awards"};

    private enum Auth { NONE, FIXED, USER }

    private interface Handler {
        Object handle(Req r);
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Auth auth;
        final Handler handler;

        Route(String method, String path, Auth auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** A refused request: HTTP status, the reason (language keys error_<reason>_*) and text arguments. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String reason;
        final Object[] args;

        Fail(int status, String reason, Object... args) {
            super(reason);
            this.status = status;
            this.reason = reason;
            this.args = args;
        }
    }

    /** A reply that is not JSON (language files, pages, images). */
    private static final class Raw {
        final String contentType;
        final byte[] body;

        Raw(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** One request: its path groups, query, body and, for user routes, the caller. */
    private static final class Req {
        final Route route;
        final String path;
        final Matcher match;
        final Map<String, String> query;
        final String body;
        JsonObject user;
        String token;

        Req(Route route, String path, Matcher match, Map<String, String> query, String body) {
            this.route = route;
            this.path = path;
            this.match = match;
            this.query = query;
            this.body = body;
        }

        String arg(int group) {
            return match.group(group);
        }

        /** Pages count from 1; page 0 or none is the first page, as the app asks for both. */
        int page() {
            try {
                return Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad_request");
            }
        }

        /** The body as a JSON object; null for an empty body or a literal null. */
        JsonObject json() {
            if(body.trim().isEmpty()){
                return null;
            }
            JsonElement element;
            try {
                element = JsonParser.parseString(body);
            } catch (RuntimeException e) {
                throw new Fail(400, "bad_request");
            }
            if(element.isJsonNull()){
                return null;
            }
            if(!element.isJsonObject()){
                throw new Fail(400, "bad_request");
            }
            return element.getAsJsonObject();
        }

        /** The body as an object, required. */
        JsonObject requiredJson() {
            JsonObject json = json();
            if(json==null){
                throw new Fail(400, "bad_request");
            }
            return json;
        }

        int userId() {
            return user.get("id").getAsInt();
        }
    }

    private final HttpServer server;
    private final PusherStandIn pusher;
    private final S3StandIn s3;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String origin;
    private BackendState st;

    Backend(InetSocketAddress address, BackendState state, PusherStandIn pusher, S3StandIn s3) throws IOException {
        this.st = state;
        this.pusher = pusher;
        this.s3 = s3;
        this.origin = "http://" + address.getHostString() + ":" + address.getPort();
        server = HttpServer.create(address, 0);
        server.setExecutor(Executors.newFixedThreadPool(8, StandIns.daemons("backend")));
        server.createContext("/", this::dispatch);
        addRoutes();
    }

    void start() {
        server.start();
    }

    /** Back to the seed: the backend state reloaded, the S3 store emptied. */
    synchronized void reset() throws IOException {
        st = BackendState.load();
        s3.clear();
    }

    synchronized JsonObject data() {
        return st.db;
    }

    synchronized List<String> s3Buckets() {
        return st.s3Buckets();
    }

    private void addRoutes() {
        route("GET", API + "/version", Auth.FIXED, r -> st.db.get("version"));
        route("GET", API + "/country", Auth.FIXED, r -> countries());
        route("GET", API + "/settings/options", Auth.FIXED, r -> st.db.get("settings_options"));
        route("POST", API + "/login", Auth.NONE, this::login);
        route("POST", API + "/password/forgot", Auth.NONE, this::forgotPassword);
        route("POST", API + "/register", Auth.NONE, this::register);
        route("POST", API + "/register/validate", Auth.NONE, this::validateRegistration);
        route("POST", API + "/social-media/link", Auth.USER, this::linkSocialMedia);
        route("POST", API + "/social-media/instagram", Auth.USER, this::updateInstagram);
        route("POST", API + "/profile/update", Auth.USER, this::updateProfile);
        route("POST", API + "/profile/featured", Auth.USER, this::updateFeatured);
        route("POST", API + "/email/resend-verification", Auth.USER, this::resendVerification);
        route("POST", API + "/logout", Auth.USER, this::logout);
        route("GET", API + "/profile", Auth.USER, r -> userView(r.user));
        route("GET", API + "/profile/verify-status", Auth.USER, r -> userView(r.user));
        route("GET", API + "/sponsorships/([^/]+)", Auth.USER, this::sponsorshipList);
        route("GET", API + "/sponsorship/([^/]+)", Auth.USER, r -> briefView(r.user, visibleBrief(r.user, r.arg(1))));
        route("GET", API + "/my-sponsorships/([^/]+)", Auth.USER, this::mySponsorshipList);
        route("GET", API + "/my-sponsorship/([^/]+)", Auth.USER, r -> applicationView(r.user, ownApplication(r.user, r.arg(1))));
        route("POST", API + "/sponsorship/([^/]+)/apply", Auth.USER, this::apply);
        route("POST", API + "/sponsorship/([^/]+)/reject", Auth.USER, this::reject);
        route("POST", API + "/my-sponsorship/([^/]+)/proposal", Auth.USER, this::startProposal);
        route("POST", API + "/my-sponsorship/([^/]+)/submit", Auth.USER, this::submit);
        route("GET", API + "/stories", Auth.USER, this::stories);
        route("GET", API + "/conversations", Auth.USER, this::conversations);
        route("POST", API + "/conversations/new", Auth.USER, this::newConversation);
        route("GET", API + "/conversations/(\\d+)/messages", Auth.USER, this::messages);
        route("POST", API + "/conversations/(\\d+)/messages", Auth.USER, this::sendMessage);
        route("GET", API + "/notifications", Auth.USER, this::notifications);
        route("PUT", API + "/notifications/([^/]+)/read", Auth.USER, this::markRead);
        route("GET", API + "/banks", Auth.USER, r -> {
            JsonObject reply = new JsonObject();
            reply.add("banks", st.db.get("banks"));
            return reply;
        });
        route("POST", API + "/kash-out", Auth.USER, this::kashOut);
        route("GET", API + "/transactions", Auth.USER, this::transactions);
        route("GET", API + "/kash-out/history", Auth.USER, this::history);
        route("POST", "/api/broadcasting/auth", Auth.USER, this::broadcastingAuth);
        route("GET", "/lang/([a-z]+)\\.json", Auth.NONE, this::languageFile);
        route("GET", "/pages/([a-z0-9-]+)", Auth.NONE, this::page);
        route("GET", "/img/([a-z0-9-]+)\\.png", Auth.NONE, r -> new Raw("image/png", png(r.arg(1))));
        // Control for tests in another class loader or JVM than the one that started the stand-ins.
        route("GET", "/stand-in/ping", Auth.NONE, r -> new JsonPrimitive("stand-ins"));
        route("GET", "/stand-in/data", Auth.NONE, r -> st.db);
        route("POST", "/stand-in/reset", Auth.NONE, r -> {
            try {
                reset();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new JsonPrimitive("reset");
        });
    }

    private void route(String method, String path, Auth auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    // ---------------------------------------------------------------- dispatch

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String body = new String(S3StandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
            int status = 200;
            Object reply;
            synchronized (this) {
                Req req = null;
                try {
                    req = match(exchange.getRequestMethod(), path, query, body);
                    Route route = req.route;
                    if(route.auth == Auth.FIXED && !st.fixedToken().equals(token)){
                        throw new Fail(401, "unauthenticated");
                    }
                    if(route.auth == Auth.USER){
                        req.user = st.userByToken(token);
                        if(req.user==null){
                            throw new Fail(401, "unauthenticated");
                        }
                        req.token = token;
                    }
                    reply = route.handler.handle(req);
                } catch (Fail fail) {
                    status = fail.status;
                    reply = errorBody(req == null ? null : req.user, fail);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    reply = errorBody(req == null ? null : req.user, new Fail(500, "server_error"));
                }
            }
            Raw raw = reply instanceof Raw ? (Raw) reply
                    : new Raw("application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", raw.contentType);
            exchange.sendResponseHeaders(status, raw.body.length == 0 ? -1 : raw.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(raw.body);
            }
        } finally {
            exchange.close();
        }
    }

    /** Finds the route; a known path with another method is 405, an unknown path 404. */
    private Req match(String method, String path, Map<String, String> query, String body) {
        boolean pathKnown = false;
        for(Route route : routes){
            Matcher m = route.path.matcher(path);
            if(m.matches()){
                pathKnown = true;
                if(route.method.equals(method)){
                    return new Req(route, path, m, query, body);
                }
            }
        }
        throw pathKnown ? new Fail(405, "method_not_allowed") : new Fail(404, "not_found");
    }

    private JsonObject errorBody(JsonObject user, Fail fail) {
        JsonObject error = new JsonObject();
        String titleKey = "error_" + fail.reason + "_title";
        String messageKey = "error_" + fail.reason + "_message";
        error.addProperty("message_title", st.text(user, titleKey));
        error.addProperty("message", st.text(user, messageKey, fail.args));
        // A text without arguments can be read from the app's own language file.
        boolean fromJson = fail.args.length == 0;
        error.addProperty("read_message_from_json", fromJson);
        if(fromJson){
            error.addProperty("message_title_json_key", titleKey);
            error.addProperty("message_json_key", messageKey);
        }
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    /** {title, message} of a success, from the texts "api_<what>_title/_message". */
    private JsonObject done(JsonObject user, String what, Object... args) {
        JsonObject reply = new JsonObject();
        reply.addProperty("title", st.text(user, "api_" + what + "_title"));
        reply.addProperty("message", st.text(user, "api_" + what + "_message", args));
        return reply;
    }

    // ---------------------------------------------------------------- boot data

    private JsonObject countries() {
        JsonObject reply = new JsonObject();
        reply.add("countries", BackendState.view(st.array("countries")));
        return reply;
    }

    private Object languageFile(Req r) {
        JsonObject language = st.languages.get(r.arg(1));
        if(language==null){
            throw new Fail(404, "not_found");
        }
        return new Raw("application/json; charset=utf-8", language.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object page(Req r) {
        JsonObject pages = st.db.getAsJsonObject("pages");
        if(!pages.has(r.arg(1))){
            throw new Fail(404, "not_found");
        }
        String title = pages.get(r.arg(1)).getAsString().replace("&", "&amp;").replace("<", "&lt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + r.path + (r.query.isEmpty() ? "" : " " + r.query) + "</p></body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject userView(JsonObject user) {
        JsonObject view = (JsonObject) BackendState.view(user);
        int id = user.get("id").getAsInt();
        int unreadNotifications = 0;
        for(JsonObject n : st.owned("notifications", id)){
            if(n.get("read_at").getAsLong() == 0){
                unreadNotifications++;
            }
        }
        view.addProperty("badge_on_notifications", unreadNotifications > 0);
        view.addProperty("badge_on_messages", unreadMessages(id) > 0);
        // the lists the app reads from the user without a check: empty, never left out
        for(String list : new String[]{"interests", "identities"}){
            if(!view.has(list)){
                view.add(list, new JsonArray());
            }
        }
        return view;
    }

    /** The caller's view plus a new token. */
    private JsonObject signedIn(JsonObject user) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for(byte b : bytes){
            token.append(String.format("%02x", b));
        }
        st.tokens.put(token.toString(), user.get("id").getAsInt());
        JsonObject view = userView(user);
        view.addProperty("token", token.toString());
        return view;
    }

    private Object login(Req r) {
        JsonObject body = r.requiredJson();
        String email = text(body, "email");
        String password = text(body, "password");
        JsonObject user = email == null ? null : st.find("users", "email", email);
        if(user==null || password==null || !password.equals(user.get("_password").getAsString())){
            // Not 401: the app logs out on 401, and nobody is logged in yet.
            throw new Fail(422, "login_failed");
        }
        r.user = user;
        if(text(body, "player_id") != null){
            user.addProperty("player_id", text(body, "player_id"));
        }
        return signedIn(user);
    }

    private Object forgotPassword(Req r) {
        String email = text(r.requiredJson(), "email");
        JsonObject user = email == null ? null : st.find("users", "email", email);
        if(user==null){
            throw new Fail(422, "email_unknown");
        }
        r.user = user;
        mail(user, "password_reset");
        return done(user, "password_reset_sent", user.get("email").getAsString());
    }

    private Object validateRegistration(Req r) {
        JsonObject body = r.requiredJson();
        if(text(body, "email") != null){
            checkEmail(text(body, "email"), null);
        }else if(text(body, "referral_code") != null){
            if(st.find("users", "referral_code", text(body, "referral_code")) == null){
                throw new Fail(422, "referral_invalid");
            }
        }else{
            throw new Fail(422, "nothing_to_validate");
        }
        return done(null, "validated");
    }

    private Object register(Req r) {
        JsonObject body = r.requiredJson();
        JsonObject user = new JsonObject();
        user.addProperty("id", st.newId());
        user.addProperty("_role", "creator");
        user.addProperty("_region", st.array("countries").get(0).getAsJsonObject().get("country").getAsString());
        if(text(body, "email") == null || text(body, "password") == null || text(body, "profile_name") == null){
            throw new Fail(422, "fields_required");
        }
        checkEmail(text(body, "email"), null);
        checkPassword(text(body, "password"));
        if(text(body, "referral_code") != null && st.find("users", "referral_code", text(body, "referral_code")) == null){
            throw new Fail(422, "referral_invalid");
        }
        JsonObject changes = profileChanges(user, body);
        for(Map.Entry<String, JsonElement> e : changes.entrySet()){
            user.add(e.getKey(), e.getValue());
        }
        user.addProperty("_password", text(body, "password"));
        user.addProperty("is_social_linked", false);
        user.addProperty("is_verified", false);
        user.addProperty("is_first_time_user", false);
        for(String zero : new String[]{"reach", "k_earnings", "cash_out_amount"}){
            user.addProperty(zero, 0);
        }
        String name = text(body, "profile_name").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ENGLISH);
        user.addProperty("referral_code", (name + "XXXX").substring(0, 4) + user.get("id").getAsInt());
        user.addProperty("manage_social_page_url", origin + "/pages/manage-social");
        st.array("users").add(user);
        r.user = user;
        mail(user, "verification");
        JsonObject reply = signedIn(user);
        JsonObject message = done(user, "registered");
        reply.add("title", message.get("title"));
        reply.add("message", message.get("message"));
        return reply;
    }

    private Object updateProfile(Req r) {
        JsonObject body = r.requiredJson();
        JsonObject user = r.user;
        JsonObject changes = profileChanges(user, body);
        String newPassword = text(body, "new_password");
        if(newPassword != null){
            if(!user.get("_password").getAsString().equals(text(body, "old_password"))){
                throw new Fail(422, "password_wrong");
            }
            checkPassword(newPassword);
        }
        String oldEmail = text(user, "email");
        for(Map.Entry<String, JsonElement> e : changes.entrySet()){
            user.add(e.getKey(), e.getValue());
        }
        if(changes.has("state") || changes.has("city")){
            user.addProperty("required_location", false);
        }
        if(changes.has("email") && !changes.get("email").getAsString().equalsIgnoreCase(oldEmail)){
            user.addProperty("is_verified", false);
            mail(user, "verification");
        }
        if(newPassword != null){
            user.addProperty("_password", newPassword);
        }
        JsonObject reply = userView(user);
        JsonObject message = done(user, newPassword != null ? "password_changed" : "profile_saved");
        reply.add("title", message.get("title"));
        reply.add("message", message.get("message"));
        return reply;
    }

    /**
     * The profile fields of the body that change something: a field that is absent, null, zero, false
     * or "" leaves the stored value (Gson sends every primitive). Checks what it keeps.
     */
    private JsonObject profileChanges(JsonObject user, JsonObject body) {
        JsonObject changes = new JsonObject();
        for(String field : PROFILE_FIELDS){
            if(given(body.get(field))){
                changes.add(field, body.get(field));
            }
        }
        if(changes.has("email")){
            checkEmail(changes.get("email").getAsString(), user);
        }
        JsonObject region = st.region(user);
        if(changes.has("mobile_no")){
            JsonObject rule = validation(region, "mobile");
            String mobile = changes.get("mobile_no").getAsString();
            String prefix = rule.get("prefix").getAsString();
            int max = rule.getAsJsonObject("length").get("max").getAsInt();
            if(!mobile.startsWith(prefix) || !mobile.substring(prefix.length()).matches("[0-9]+") || mobile.length() > max){
                throw new Fail(422, "mobile_invalid", prefix, max);
            }
        }
        if(changes.has("lan")){
            boolean known = false;
            for(JsonElement language : region.getAsJsonArray("languages")){
                known |= language.getAsJsonObject().get("key").getAsString().equals(changes.get("lan").getAsString());
            }
            if(!known){
                throw new Fail(422, "lan_invalid");
            }
        }
        if(changes.has("state") || changes.has("city")){
            JsonObject options = st.db.getAsJsonObject("settings_options");
            String state = changes.has("state") ? changes.get("state").getAsString() : text(user, "state");
            String city = changes.has("city") ? changes.get("city").getAsString() : text(user, "city");
            JsonObject cities = options.getAsJsonObject("cities");
            if(state==null || !options.getAsJsonObject("states").has(state)
                    || (city != null && (!cities.has(state) || !cities.getAsJsonObject(state).has(city)))){
                throw new Fail(422, "location_invalid");
            }
        }
        return changes;
    }

    private Object updateFeatured(Req r) {
        JsonObject body = r.requiredJson();
        for(String field : FEATURED_FIELDS){
            if(body.has(field) && body.get(field).isJsonArray()){
                r.user.add(field, body.get(field));
            }
        }
        JsonObject reply = userView(r.user);
        JsonObject message = done(r.user, "featured_saved");
        reply.add("title", message.get("title"));
        reply.add("message", message.get("message"));
        return reply;
    }

    private Object linkSocialMedia(Req r) {
        JsonObject body = r.requiredJson();
        JsonObject social = r.user.has("social_media") ? r.user.getAsJsonObject("social_media") : new JsonObject();
        boolean linked = false;
        linked |= linkPage(social, "facebook", text(body, "fb_page_id"), null);
        linked |= linkPage(social, "instagram", text(body, "insta_account_id"), null);
        linked |= linkPage(social, "youtube", text(body, "yt_channel_id"), text(body, "youtube_channel_url"));
        linked |= linkPage(social, "blog", null, text(body, "blog_url"));
        if(!linked){
            throw new Fail(422, "social_missing");
        }
        r.user.add("social_media", social);
        r.user.addProperty("is_social_linked", true);
        JsonObject reply = userView(r.user);
        reply.addProperty("message", st.text(r.user, "api_social_linked_message"));
        return reply;
    }

    private Object updateInstagram(Req r) {
        JsonObject body = r.requiredJson();
        JsonObject social = r.user.has("social_media") ? r.user.getAsJsonObject("social_media") : new JsonObject();
        if(!linkPage(social, "instagram", text(body, "insta_account_id"), null)){
            throw new Fail(422, "instagram_missing");
        }
        r.user.add("social_media", social);
        JsonObject reply = userView(r.user);
        reply.addProperty("message", st.text(r.user, "api_instagram_updated_message"));
        return reply;
    }

    /** Records a linked page or site; false when neither id nor url is given. */
    private static boolean linkPage(JsonObject social, String network, String pageId, String url) {
        if(pageId==null && url==null){
            return false;
        }
        JsonObject page = social.has(network) ? social.getAsJsonObject(network) : new JsonObject();
        if(pageId!=null){
            if(page.has("page_id2")){
                page.add("page_id", page.get("page_id2"));
            }
            page.addProperty("page_id2", pageId);
            if(!page.has("page_id")){
                page.addProperty("page_id", pageId);
            }
        }
        if(url!=null){
            page.addProperty("url", url);
        }
        if(!page.has("total_followers")){
            page.addProperty("total_followers", 0);
        }
        social.add(network, page);
        return true;
    }

    private Object resendVerification(Req r) {
        if(r.user.has("is_verified") && r.user.get("is_verified").getAsBoolean()){
            throw new Fail(422, "already_verified");
        }
        mail(r.user, "verification");
        return done(r.user, "verification_sent", r.user.get("email").getAsString());
    }

    private Object logout(Req r) {
        st.tokens.remove(r.token);
        JsonObject body = r.json();
        if(body != null && text(body, "player_id") != null && text(body, "player_id").equals(text(r.user, "player_id"))){
            r.user.remove("player_id");
        }
        return done(r.user, "logged_out");
    }

    private void checkEmail(String email, JsonObject self) {
        if(!EMAIL.matcher(email).matches()){
            throw new Fail(422, "email_invalid");
        }
        JsonObject owner = st.find("users", "email", email);
        if(owner != null && owner != self){
            throw new Fail(422, "email_taken");
        }
    }

    /** The app's own rule: at least 8 characters with a letter and a digit. */
    private static void checkPassword(String password) {
        if(password.length() < 8 || !password.matches(".*[a-zA-Z].*") || !password.matches(".*[0-9].*")){
            throw new Fail(422, "password_weak");
        }
    }

    /** Records an e-mail the real server would send (tests read "_outbox"). */
    private void mail(JsonObject user, String kind) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", user.get("email").getAsString());
        mail.addProperty("kind", kind);
        mail.addProperty("at", now());
        st.array("_outbox").add(mail);
    }

    private static JsonObject validation(JsonObject country, String purpose) {
        for(JsonElement e : country.getAsJsonArray("validations")){
            if(e.getAsJsonObject().get("purpose").getAsString().equals(purpose)){
                return e.getAsJsonObject();
            }
        }
        throw new IllegalStateException("country without " + purpose + " validation");
    }

    // ---------------------------------------------------------------- sponsorships

    private JsonObject brief(String id) {
        JsonObject brief = st.find("briefs", "id", id);
        if(brief==null){
            throw new Fail(404, "not_found");
        }
        return brief;
    }

    /** A brief the user may see: premium briefs only for the users invited. */
    private JsonObject visibleBrief(JsonObject user, String id) {
        JsonObject brief = brief(id);
        if(!visible(user, brief)){
            throw new Fail(404, "not_found");
        }
        return brief;
    }

    private static boolean visible(JsonObject user, JsonObject brief) {
        if(!brief.get("_type").getAsString().equals("premium")){
            return true;
        }
        for(JsonElement invited : brief.getAsJsonArray("_invited")){
            if(invited.getAsInt() == user.get("id").getAsInt()){
                return true;
            }
        }
        return false;
    }

    private JsonObject applicationOf(JsonObject user, String briefId) {
        for(JsonObject app : st.owned("applications", user.get("id").getAsInt())){
            if(app.get("brief_id").getAsString().equals(briefId)){
                return app;
            }
        }
        return null;
    }

    private JsonObject ownApplication(JsonObject user, String id) {
        JsonObject app = st.find("applications", "id", id);
        if(app==null || app.get("_user_id").getAsInt() != user.get("id").getAsInt()){
            throw new Fail(404, "not_found");
        }
        return app;
    }

    /**
     * A brief as the user sees it: with the user's status (the application's, else the brief's), the
     * application's progress, whether the user still has to link a required network, and
     * submitted_posts and post_examples_urls always present (the draft view adds the latter to its
     * media list unchecked).
     */
    private JsonObject briefView(JsonObject user, JsonObject brief) {
        JsonObject view = (JsonObject) BackendState.view(brief);
        view.addProperty("brief_id", brief.get("id").getAsString());
        view.addProperty("is_premium", brief.get("_type").getAsString().equals("premium"));
        JsonObject app = applicationOf(user, brief.get("id").getAsString());
        if(app!=null){
            for(Map.Entry<String, JsonElement> e : ((JsonObject) BackendState.view(app)).entrySet()){
                if(!e.getKey().equals("id")){
                    view.add(e.getKey(), e.getValue());
                }
            }
            view.addProperty("mysponsorship_id", app.get("id").getAsString());
        }
        if(!view.has("submitted_posts")){
            view.add("submitted_posts", new JsonObject());
        }
        if(!view.has("post_examples_urls")){
            view.add("post_examples_urls", new JsonArray());
        }
        view.addProperty("user_is_verified", user.has("is_verified") && user.get("is_verified").getAsBoolean());
        view.addProperty("redirect_link_social_page", missingNetwork(user, brief) != null);
        return view;
    }

    /** An application as the user sees it: the brief view whose id is the application's. */
    private JsonObject applicationView(JsonObject user, JsonObject app) {
        JsonObject view = briefView(user, brief(app.get("brief_id").getAsString()));
        view.addProperty("id", app.get("id").getAsString());
        return view;
    }

    /** The first network a brief requires that the user has not linked, or null. */
    private static String missingNetwork(JsonObject user, JsonObject brief) {
        if(!brief.has("channels_required")){
            return null;
        }
        JsonObject social = user.has("social_media") ? user.getAsJsonObject("social_media") : new JsonObject();
        for(JsonElement e : brief.getAsJsonArray("channels_required")){
            String network = network(e.getAsJsonObject().get("channel").getAsInt());
            if(network != null && !social.has(network)){
                return network;
            }
        }
        return null;
    }

    private static String network(int channel) {
        switch (channel) {
            case 3001: return "facebook";
            case 3002: return "instagram";
            case 3003: return "youtube";
            default: return null;
        }
    }

    private Object sponsorshipList(Req r) {
        String type = r.arg(1);
        if(!type.equals("public") && !type.equals("premium") && !type.equals("proposal")){
            throw new Fail(404, "not_found");
        }
        List<JsonElement> items = new ArrayList<>();
        for(JsonElement e : st.array("briefs")){
            JsonObject brief = e.getAsJsonObject();
            if(brief.get("_type").getAsString().equals(type) && visible(r.user, brief)){
                items.add(briefView(r.user, brief));
            }
        }
        return page(r, "sponsorships", items, st.pageSize("sponsorships"));
    }

    /** The user's applications (not the rejected invitations), newest first. */
    private Object mySponsorshipList(Req r) {
        String filter = r.arg(1);
        if(!filter.equals("sponsorship") && !filter.equals("proposal")){
            throw new Fail(404, "not_found");
        }
        List<JsonObject> apps = st.owned("applications", r.userId());
        apps.sort((a, b) -> b.get("date_applied").getAsString().compareTo(a.get("date_applied").getAsString()));
        List<JsonElement> items = new ArrayList<>();
        for(JsonObject app : apps){
            boolean proposal = brief(app.get("brief_id").getAsString()).get("_type").getAsString().equals("proposal");
            if(app.get("status").getAsInt() != 4007 && proposal == filter.equals("proposal")){
                items.add(applicationView(r.user, app));
            }
        }
        return page(r, "sponsorships", items, st.pageSize("sponsorships"));
    }

    /** Apply (or accept an invitation, or start a proposal): a new application, pending (4001). */
    private Object apply(Req r) {
        JsonObject brief = visibleBrief(r.user, r.arg(1));
        if(applicationOf(r.user, brief.get("id").getAsString()) != null || brief.get("status").getAsInt() != 4000){
            throw new Fail(422, "not_open");
        }
        if(!r.user.has("is_verified") || !r.user.get("is_verified").getAsBoolean()){
            throw new Fail(422, "not_verified");
        }
        JsonObject address = r.json();
        if(flag(brief, "is_post_addr_required")){
            if(address==null || text(address, "receiver_name") == null || text(address, "recipient_phone_number") == null
                    || text(address, "address_line1") == null || !given(address.get("postcode"))
                    || text(address, "city") == null || text(address, "state") == null){
                throw new Fail(422, "address_required");
            }
        }
        String type = brief.get("_type").getAsString();
        JsonObject app = new JsonObject();
        app.addProperty("id", String.valueOf(st.newId()));
        app.addProperty("_user_id", r.userId());
        app.addProperty("brief_id", brief.get("id").getAsString());
        app.addProperty("status", 4001);
        app.addProperty("progress_stage", type.equals("proposal") ? "submit proposal" : flag(brief, "is_draft_required") ? "submit draft" : "submit post");
        app.addProperty("progress_percentage", 25);
        app.addProperty("date_applied", dateTime());
        if(address!=null){
            app.add("postal_address", address);
        }
        st.array("applications").add(app);
        String title = brief.get("brief_title").getAsString();
        notify(r.user, "applied", type.equals("proposal") ? "proposal-submission" : "submission", app.get("id").getAsString(), title);
        JsonObject reply = done(r.user, "applied", title);
        reply.addProperty("id", app.get("id").getAsString());
        return reply;
    }

    /** Decline a premium invitation: the user's status for it becomes 4007. */
    private Object reject(Req r) {
        JsonObject brief = visibleBrief(r.user, r.arg(1));
        if(!brief.get("_type").getAsString().equals("premium")){
            throw new Fail(422, "not_premium");
        }
        if(applicationOf(r.user, brief.get("id").getAsString()) != null || brief.get("status").getAsInt() != 4000){
            throw new Fail(422, "not_open");
        }
        JsonObject app = new JsonObject();
        app.addProperty("id", String.valueOf(st.newId()));
        app.addProperty("_user_id", r.userId());
        app.addProperty("brief_id", brief.get("id").getAsString());
        app.addProperty("status", 4007);
        app.addProperty("date_applied", dateTime());
        st.array("applications").add(app);
        return done(r.user, "rejected", brief.get("brief_title").getAsString());
    }

    private Object startProposal(Req r) {
        JsonObject app = ownApplication(r.user, r.arg(1));
        JsonObject brief = brief(app.get("brief_id").getAsString());
        if(!brief.get("_type").getAsString().equals("proposal")){
            throw new Fail(422, "not_proposal");
        }
        int status = app.get("status").getAsInt();
        if(status != 4001 && status != 4004){
            throw new Fail(422, "not_open");
        }
        JsonObject body = r.requiredJson();
        if(text(body, "proposal_idea") == null){
            throw new Fail(422, "proposal_idea_required");
        }
        app.add("proposal_idea", body.get("proposal_idea"));
        app.add("proposal_media", media(body, "proposal_attachment_url"));
        app.addProperty("status", 4002);
        app.addProperty("progress_percentage", 50);
        notify(r.user, "proposal_submitted", "proposal-submission", app.get("id").getAsString(), brief.get("brief_title").getAsString());
        return done(r.user, "proposal_submitted", brief.get("brief_title").getAsString());
    }

    /** Submit a draft (body with draft_desc) or the posts; either moves the application to 4002. */
    private Object submit(Req r) {
        JsonObject app = ownApplication(r.user, r.arg(1));
        JsonObject brief = brief(app.get("brief_id").getAsString());
        JsonObject body = r.requiredJson();
        int status = app.get("status").getAsInt();
        String stage = text(app, "progress_stage");
        String title = brief.get("brief_title").getAsString();
        if(body.has("draft_desc")){
            if(!"submit draft".equals(stage) || (status != 4001 && status != 4004)){
                throw new Fail(422, "draft_not_expected");
            }
            if(text(body, "draft_desc") == null){
                throw new Fail(422, "draft_desc_required");
            }
            app.add("draft_desc", body.get("draft_desc"));
            app.add("draft_media", media(body, "draft_attachment"));
            app.addProperty("status", 4002);
            app.addProperty("progress_percentage", 50);
            notify(r.user, "draft_submitted", "submission", app.get("id").getAsString(), title);
            return done(r.user, "draft_submitted", title);
        }
        if(!"submit post".equals(stage) || (status != 4001 && status != 4002 && status != 4004)){
            throw new Fail(422, "post_not_expected");
        }
        JsonObject posts = app.has("submitted_posts") ? app.getAsJsonObject("submitted_posts") : new JsonObject();
        for(String list : new String[]{"fb_post_urls", "insta_post_urls", "yt_post_urls", "additional_urls"}){
            JsonArray urls = new JsonArray();
            if(body.has(list) && body.get(list).isJsonArray()){
                for(JsonElement url : body.getAsJsonArray(list)){
                    if(given(url)){
                        urls.add(url);
                    }
                }
            }
            posts.add(list, urls);
        }
        // The app sends the whole list under "attachment": the earlier uploads it still shows, then
        // the new ones.
        posts.add("attachment_urls", body.has("attachment") && body.get("attachment").isJsonArray() ? media(body, "attachment") : new JsonArray());
        posts.add("stories", mergeStories(r.user, posts.has("stories") ? posts.getAsJsonArray("stories") : new JsonArray(), body));
        if(brief.has("channels_required")){
            for(JsonElement e : brief.getAsJsonArray("channels_required")){
                int channel = e.getAsJsonObject().get("channel").getAsInt();
                int needed = e.getAsJsonObject().get("no_posts").getAsInt();
                String list = channel == 3001 ? "fb_post_urls" : channel == 3002 ? "insta_post_urls" : "yt_post_urls";
                int count = posts.getAsJsonArray(list).size() + (channel == 3002 ? posts.getAsJsonArray("stories").size() : 0);
                if(count < needed){
                    throw new Fail(422, "posts_missing", needed, st.text(r.user, network(channel)));
                }
            }
        }
        app.add("submitted_posts", posts);
        app.addProperty("status", 4002);
        app.addProperty("progress_percentage", 75);
        notify(r.user, "post_submitted", "submission", app.get("id").getAsString(), title);
        return done(r.user, "post_submitted", title);
    }

    /**
     * The uploaded media listed under key, as stored: each item also gets the "thumbnail" the app's
     * media lists show (the attachment's own URL).
     */
    private static JsonArray media(JsonObject body, String key) {
        JsonArray media = new JsonArray();
        if(body.has(key) && body.get(key).isJsonArray()){
            for(JsonElement e : body.getAsJsonArray(key)){
                JsonObject item = e.getAsJsonObject().deepCopy();
                if(text(item, "thumbnail") == null && text(item, "attachment_url") != null){
                    item.add("thumbnail", item.get("attachment_url"));
                }
                media.add(item);
            }
        }
        return media;
    }

    /**
     * The stored stories after a submission: those listed in campaign_submission_story_ids_to_delete go,
     * a story with a known campaign_submission_story_id is updated, any other is added with a new id.
     * Stored form: {id, campaign_submission_story_id, story_id, content_image_url, insights{counts, attachments}}.
     */
    private JsonArray mergeStories(JsonObject user, JsonArray stored, JsonObject body) {
        Set<Integer> delete = new HashSet<>();
        String ids = text(body, "campaign_submission_story_ids_to_delete");
        if(ids!=null){
            for(String id : ids.split(",")){
                if(!id.trim().isEmpty()){
                    delete.add(Integer.parseInt(id.trim()));
                }
            }
        }
        JsonArray result = new JsonArray();
        for(JsonElement e : stored){
            if(!delete.contains(e.getAsJsonObject().get("id").getAsInt())){
                result.add(e);
            }
        }
        if(!body.has("stories") || !body.get("stories").isJsonArray()){
            return result;
        }
        for(JsonElement e : body.getAsJsonArray("stories")){
            JsonObject s = e.getAsJsonObject();
            int id = s.has("campaign_submission_story_id") ? s.get("campaign_submission_story_id").getAsInt() : 0;
            JsonObject target = null;
            for(JsonElement old : result){
                if(id > 0 && old.getAsJsonObject().get("id").getAsInt() == id){
                    target = old.getAsJsonObject();
                }
            }
            if(target==null){
                target = new JsonObject();
                id = st.newId();
                result.add(target);
            }
            int storyId = s.has("story_id") && s.get("story_id").getAsInt() != 0 ? s.get("story_id").getAsInt()
                    : s.has("id") ? s.get("id").getAsInt() : 0;
            target.addProperty("id", id);
            target.addProperty("campaign_submission_story_id", id);
            target.addProperty("story_id", storyId);
            String image = s.has("content_image") && s.get("content_image").isJsonObject() ? text(s.getAsJsonObject("content_image"), "attachment_url")
                    : text(s, "content_image_url");
            if(image==null){
                for(JsonObject story : st.owned("stories", user.get("id").getAsInt())){
                    if(story.get("id").getAsInt() == storyId){
                        image = text(story, "picture");
                    }
                }
            }
            if(image!=null){
                target.addProperty("content_image_url", image);
            }
            JsonObject insights = new JsonObject();
            for(String count : new String[]{"impression_count", "reach_count", "click_count", "exits", "taps_forward", "taps_back", "replies"}){
                insights.addProperty(count, s.has(count) ? s.get(count).getAsInt() : 0);
            }
            JsonArray attachments = new JsonArray();
            if(s.has("insight_images") && s.get("insight_images").isJsonArray()){
                for(JsonElement a : s.getAsJsonArray("insight_images")){
                    String url = text(a.getAsJsonObject(), "image_url");
                    if(url!=null){
                        attachments.add(url);
                    }
                }
            }
            insights.add("attachments", attachments);
            target.add("insights", insights);
        }
        return result;
    }

    private Object stories(Req r) {
        JsonArray stories = new JsonArray();
        JsonObject social = r.user.has("social_media") ? r.user.getAsJsonObject("social_media") : new JsonObject();
        if(social.has("instagram")){
            for(JsonObject story : st.owned("stories", r.userId())){
                stories.add(BackendState.view(story));
            }
        }
        return stories;
    }

    // ---------------------------------------------------------------- chat and notifications

    private JsonObject conversation(JsonObject user, String id) {
        JsonObject conversation = st.find("conversations", "id", id);
        int me = user.get("id").getAsInt();
        if(conversation==null || (conversation.get("_user_id").getAsInt() != me && conversation.get("_other_id").getAsInt() != me)){
            throw new Fail(404, "not_found");
        }
        return conversation;
    }

    private static int otherSide(JsonObject conversation, int me) {
        int user = conversation.get("_user_id").getAsInt();
        return user == me ? conversation.get("_other_id").getAsInt() : user;
    }

    private static int unread(JsonObject conversation, int me) {
        int count = 0;
        for(JsonElement m : conversation.getAsJsonArray("messages")){
            JsonObject message = m.getAsJsonObject();
            if(message.get("_sender_id").getAsInt() != me && message.get("_read_at").getAsLong() == 0){
                count++;
            }
        }
        return count;
    }

    private int unreadMessages(int me) {
        int count = 0;
        for(JsonElement c : st.array("conversations")){
            JsonObject conversation = c.getAsJsonObject();
            if(conversation.get("_user_id").getAsInt() == me || conversation.get("_other_id").getAsInt() == me){
                count += unread(conversation, me);
            }
        }
        return count;
    }

    /** The conversation as a row of the messaging list, seen by me. */
    private JsonObject messagingRow(JsonObject conversation, int me) {
        JsonObject other = st.user(otherSide(conversation, me));
        JsonArray messages = conversation.getAsJsonArray("messages");
        JsonObject row = new JsonObject();
        row.addProperty("conversation_id", conversation.get("id").getAsInt());
        row.addProperty("brand_name", text(other, "profile_name"));
        row.addProperty("brand_image_url", text(other, "profile_img_url"));
        if(messages.size() > 0){
            JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
            row.addProperty("latest_message", text(last, "message") == null ? "" : text(last, "message"));
            row.addProperty("timestamp", last.get("timestamp").getAsLong());
            row.addProperty("is_from_me", last.get("_sender_id").getAsInt() == me);
        }else{
            row.addProperty("latest_message", "");
            row.addProperty("timestamp", 0);
            row.addProperty("is_from_me", false);
        }
        row.addProperty("number_of_new_message", unread(conversation, me));
        return row;
    }

    /** The caller's conversations, the most recent first (no paging). */
    private Object conversations(Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for(JsonElement c : st.array("conversations")){
            JsonObject conversation = c.getAsJsonObject();
            if(conversation.get("_user_id").getAsInt() == r.userId() || conversation.get("_other_id").getAsInt() == r.userId()){
                rows.add(messagingRow(conversation, r.userId()));
            }
        }
        rows.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        JsonObject reply = new JsonObject();
        reply.add("messaging", list);
        return reply;
    }

    /** The conversation with the brief's brand (body: a sponsorship) or with support (body: null). */
    private Object newConversation(Req r) {
        JsonObject sponsorship = r.json();
        int other;
        if(sponsorship==null){
            other = st.db.get("_support_user_id").getAsInt();
        }else{
            String briefId = text(sponsorship, "brief_id") != null ? text(sponsorship, "brief_id") : text(sponsorship, "id");
            if(briefId==null){
                throw new Fail(422, "bad_request");
            }
            other = visibleBrief(r.user, briefId).get("_brand_id").getAsInt();
        }
        JsonObject found = null;
        for(JsonElement c : st.array("conversations")){
            JsonObject conversation = c.getAsJsonObject();
            if(conversation.get("_user_id").getAsInt() == r.userId() && conversation.get("_other_id").getAsInt() == other){
                found = conversation;
            }
        }
        if(found==null){
            found = new JsonObject();
            found.addProperty("id", st.newId());
            found.addProperty("_user_id", r.userId());
            found.addProperty("_other_id", other);
            found.add("messages", new JsonArray());
            st.array("conversations").add(found);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", String.valueOf(found.get("id").getAsInt()));
        return reply;
    }

    /** A page of messages, newest first; reading marks the other side's messages read. */
    private Object messages(Req r) {
        JsonObject conversation = conversation(r.user, r.arg(1));
        JsonArray messages = conversation.getAsJsonArray("messages");
        List<JsonElement> items = new ArrayList<>();
        for(int i=messages.size()-1;i>=0;i--){
            items.add(messageView(conversation, messages.get(i).getAsJsonObject(), r.userId()));
        }
        long now = now();
        for(JsonElement m : messages){
            JsonObject message = m.getAsJsonObject();
            if(message.get("_sender_id").getAsInt() != r.userId() && message.get("_read_at").getAsLong() == 0){
                message.addProperty("_read_at", now);
            }
        }
        return page(r, "chat_messages", items, st.pageSize("messages"));
    }

    /** A message seen by me; brand_name and brand_image_url are the other side's (the chat's title and avatar). */
    private JsonObject messageView(JsonObject conversation, JsonObject message, int me) {
        JsonObject view = (JsonObject) BackendState.view(message);
        JsonObject other = st.user(otherSide(conversation, me));
        view.addProperty("is_from_me", message.get("_sender_id").getAsInt() == me);
        view.addProperty("brand_name", text(other, "profile_name"));
        view.addProperty("brand_image_url", text(other, "profile_img_url"));
        return view;
    }

    /**
     * Stores the message and tells the other side over Pusher (channel private-App.User.<id>): a
     * messaging-list update (tab "") and a badge (tab "message").
     */
    private Object sendMessage(Req r) {
        JsonObject conversation = conversation(r.user, r.arg(1));
        JsonObject body = r.requiredJson();
        String mimeType = text(body, "mime_type");
        String text = text(body, "message");
        String attachment = text(body, "attachment_url");
        boolean image = mimeType != null && mimeType.startsWith("image/");
        if(mimeType==null || (image ? attachment == null : text == null)){
            throw new Fail(422, "message_empty");
        }
        JsonObject message = new JsonObject();
        message.addProperty("_sender_id", r.userId());
        message.addProperty("message", text == null ? "" : text);
        message.addProperty("mime_type", mimeType);
        if(image){
            message.addProperty("attachment_url", attachment);
            message.addProperty("thumbnail", attachment);
            message.addProperty("file_size", body.has("file_size") ? body.get("file_size").getAsLong() : 0);
        }
        message.addProperty("timestamp", now());
        message.addProperty("_read_at", 0);
        conversation.getAsJsonArray("messages").add(message);

        int recipient = otherSide(conversation, r.userId());
        JsonObject data = new JsonObject();
        data.addProperty("conversation_id", conversation.get("id").getAsInt());
        data.addProperty("is_from_me", 0);
        data.addProperty("timestamp", message.get("timestamp").getAsLong());
        data.addProperty("latest_message", message.get("message").getAsString());
        data.addProperty("number_of_new_message", unread(conversation, recipient));
        data.addProperty("brand_image_url", text(r.user, "profile_img_url"));
        data.addProperty("is_badge_on", true);
        publish(recipient, "", data);
        JsonObject badge = new JsonObject();
        badge.addProperty("is_badge_on", true);
        publish(recipient, "message", badge);
        return messageView(conversation, message, r.userId());
    }

    /** Adds a notification for the user (newest first) and raises the notification badge over Pusher. */
    private void notify(JsonObject user, String what, String type, String typeId, Object arg) {
        JsonObject notification = new JsonObject();
        notification.addProperty("id", String.valueOf(st.newId()));
        notification.addProperty("_user_id", user.get("id").getAsInt());
        notification.addProperty("notification_title", st.text(user, "notification_" + what + "_title"));
        notification.addProperty("notification_description", st.text(user, "notification_" + what + "_message", arg));
        notification.addProperty("timestamp", now());
        notification.addProperty("read_at", 0);
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("type_id", typeId);
        data.addProperty("url", "");
        notification.add("notification_data", data);
        JsonArray all = st.array("notifications");
        JsonArray reordered = new JsonArray();
        reordered.add(notification);
        reordered.addAll(all);
        st.db.add("notifications", reordered);
        JsonObject badge = new JsonObject();
        badge.addProperty("is_badge_on", true);
        publish(user.get("id").getAsInt(), "notification", badge);
    }

    private void publish(int userId, String tab, JsonObject data) {
        JsonObject event = new JsonObject();
        event.addProperty("tab", tab);
        event.add("data", data);
        pusher.publish("private-App.User." + userId, "Illuminate\\Notifications\\Events\\BroadcastNotificationCreated", event);
    }

    private Object notifications(Req r) {
        List<JsonElement> items = new ArrayList<>();
        for(JsonObject n : st.owned("notifications", r.userId())){
            items.add(BackendState.view(n));
        }
        return page(r, "notifications", items, st.pageSize("notifications"));
    }

    private Object markRead(Req r) {
        JsonObject notification = st.find("notifications", "id", r.arg(1));
        if(notification==null || notification.get("_user_id").getAsInt() != r.userId()){
            throw new Fail(404, "not_found");
        }
        if(notification.get("read_at").getAsLong() == 0){
            notification.addProperty("read_at", now());
        }
        return BackendState.view(notification);
    }

    /** Signs the caller's own private channel for the Pusher stand-in. */
    private Object broadcastingAuth(Req r) {
        Map<String, String> form;
        if(r.body.trim().startsWith("{")){
            form = new HashMap<>();
            for(Map.Entry<String, JsonElement> e : r.requiredJson().entrySet()){
                form.put(e.getKey(), e.getValue().getAsString());
            }
        }else{
            form = parseForm(r.body);
        }
        String socketId = form.get("socket_id");
        String channel = form.get("channel_name");
        if(socketId==null || channel==null){
            throw new Fail(400, "bad_request");
        }
        if(!channel.equals("private-App.User." + r.userId())){
            throw new Fail(403, "channel_forbidden");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("auth", pusher.sign(socketId, channel));
        return reply;
    }

    // ---------------------------------------------------------------- kash

    private Object transactions(Req r) {
        List<JsonElement> items = new ArrayList<>();
        for(JsonObject t : st.owned("transactions", r.userId())){
            items.add(BackendState.view(t));
        }
        JsonObject reply = page(r, "transactions", items, st.pageSize("transactions"));
        reply.add("k_earnings", r.user.get("k_earnings"));
        reply.add("cash_out_amount", r.user.get("cash_out_amount"));
        return reply;
    }

    private Object history(Req r) {
        List<JsonElement> items = new ArrayList<>();
        for(JsonObject h : st.owned("kash_out_history", r.userId())){
            items.add(BackendState.view(h));
        }
        JsonObject reply = page(r, "history", items, st.pageSize("history"));
        reply.addProperty("total", items.size());
        reply.addProperty("current_page", r.page());
        reply.add("k_earnings", r.user.get("k_earnings"));
        reply.add("cash_out_amount", r.user.get("cash_out_amount"));
        return reply;
    }

    /**
     * Cashes out the whole kashable amount when it reaches the threshold: the balance drops by it, and
     * a pending history entry and transaction record it.
     */
    private Object kashOut(Req r) {
        JsonObject body = r.requiredJson();
        JsonObject variables = st.db.getAsJsonObject("settings_options").getAsJsonObject("variables");
        int threshold = variables.get("cash_out_threshold").getAsInt();
        int amount = r.user.has("cash_out_amount") ? r.user.get("cash_out_amount").getAsInt() : 0;
        String currency = st.region(r.user).getAsJsonObject("kashout").get("currency").getAsString().toUpperCase(Locale.ENGLISH);
        if(amount < threshold){
            throw new Fail(422, "kash_out_insufficient", currency, threshold);
        }
        if(text(body, "full_name") == null || text(body, "ic_number") == null){
            throw new Fail(422, "kash_out_details_missing");
        }
        JsonObject banks = st.db.getAsJsonObject("banks");
        String bankId = text(body, "bank_id");
        if(bankId==null || !banks.has(bankId)){
            throw new Fail(422, "bank_unknown");
        }
        int max = validation(st.region(r.user), "bank").getAsJsonObject("length").get("max").getAsInt();
        long account = body.has("bank_account_number") ? body.get("bank_account_number").getAsLong() : 0;
        if(account <= 0 || String.valueOf(account).length() > max){
            throw new Fail(422, "bank_account_invalid", max);
        }
        int surcharge = variables.get("cash_out_surcharge").getAsInt();
        int balance = r.user.get("k_earnings").getAsInt() - amount;
        r.user.addProperty("k_earnings", balance);
        r.user.addProperty("cash_out_amount", 0);

        JsonObject details = new JsonObject();
        details.addProperty("full_name", text(body, "full_name"));
        details.addProperty("ic_number", text(body, "ic_number"));
        details.addProperty("bank_id", bankId);
        details.addProperty("bank_name", banks.get(bankId).getAsString());
        details.addProperty("bank_account_number", account);
        r.user.add("kashout", details.deepCopy());

        JsonObject entry = details.deepCopy();
        entry.addProperty("_user_id", r.userId());
        entry.addProperty("transaction_date", dateTime());
        entry.addProperty("transaction_status", 7001);
        entry.addProperty("k_amount", amount);
        JsonArray info = new JsonArray();
        info.add(info(st.text(r.user, "api_kash_out_info_amount"), amount, ""));
        info.add(info(st.text(r.user, "api_kash_out_info_surcharge"), -surcharge, ""));
        entry.add("info", info);
        prepend("kash_out_history", entry);

        JsonObject transaction = new JsonObject();
        transaction.addProperty("_user_id", r.userId());
        transaction.addProperty("transaction_name", st.text(r.user, "api_kash_out_info_amount"));
        transaction.addProperty("transaction_type", 6001);
        transaction.addProperty("transaction_status", 7001);
        transaction.addProperty("transaction_amount", -amount);
        transaction.addProperty("transaction_date", dateTime());
        transaction.addProperty("kashable_date", "");
        prepend("transactions", transaction);

        JsonObject reply = done(r.user, "kash_out_requested", currency, amount - surcharge);
        reply.addProperty("k_balance", balance);
        return reply;
    }

    private static JsonObject info(String type, int earnings, String remark) {
        JsonObject info = new JsonObject();
        info.addProperty("type", type);
        info.addProperty("earnings", earnings);
        info.addProperty("remark", remark);
        return info;
    }

    private void prepend(String arrayName, JsonObject element) {
        JsonArray reordered = new JsonArray();
        reordered.add(element);
        reordered.addAll(st.array(arrayName));
        st.db.add(arrayName, reordered);
    }

    // ---------------------------------------------------------------- helpers

    /** {<listKey>: the page's items, paging: {next: URL of the next page, "" on the last}}. */
    private JsonObject page(Req r, String listKey, List<JsonElement> items, int size) {
        int page = r.page();
        int from = Math.min((page - 1) * size, items.size());
        int to = Math.min(from + size, items.size());
        JsonArray list = new JsonArray();
        for(int i=from;i<to;i++){
            list.add(items.get(i));
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("next", to < items.size() ? origin + r.path + "?page=" + (page + 1) : "");
        JsonObject reply = new JsonObject();
        reply.add(listKey, list);
        reply.add("paging", paging);
        return reply;
    }

    /** A string member; null when absent, null or empty. */
    private static String text(JsonObject o, String key) {
        if(o==null || !o.has(key) || o.get(key).isJsonNull()){
            return null;
        }
        String value = o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : o.get(key).toString();
        return value.isEmpty() ? null : value;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    /** Whether a value changes something: not null, zero, false or "". */
    private static boolean given(JsonElement e) {
        if(e==null || e.isJsonNull()){
            return false;
        }
        if(e.isJsonPrimitive()){
            JsonPrimitive p = e.getAsJsonPrimitive();
            if(p.isBoolean()){
                return p.getAsBoolean();
            }
            if(p.isNumber()){
                return p.getAsDouble() != 0;
            }
            return !p.getAsString().isEmpty();
        }
        return true;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String dateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if(raw==null || raw.isEmpty()){
            return form;
        }
        for(String pair : raw.split("&")){
            int eq = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                throw new Fail(400, "bad_request");
            }
        }
        return form;
    }

    /** A 32×32 PNG of one colour taken from the name, so each picture the data names looks different. */
    private static byte[] png(String name) {
        int rgb = name.hashCode() & 0xFFFFFF;
        int side = 32;
        byte[] raw = new byte[side * (1 + side * 3)];
        for(int y=0;y<side;y++){
            int row = y * (1 + side * 3);
            for(int x=0;x<side;x++){
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
