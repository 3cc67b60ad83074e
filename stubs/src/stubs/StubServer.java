/*
 * Stand-in for the maker's HTTP API server, which cannot be had. It answers only the endpoints and
 * fields that the app's code calls and reads, from records held in memory and seeded from
 * stubs/seed.json (dates there are days before the server started). Sign-in (oauth_*) is a plain
 * stand-in that checks the seeded users; pro checkout and billing are a stand-in that stays unpaid.
 * The app reaches it as its DEV server through the JVM's http.proxyHost/http.proxyPort.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    private static final long DAY = 86_400_000L;
    private static final int PAGE = 10;
    private static final int COMMENT_PAGE = 20;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long now = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final Map<Long, JsonObject> users = new LinkedHashMap<>(), bands = new LinkedHashMap<>(),
            fans = new LinkedHashMap<>(), items = new LinkedHashMap<>(), places = new LinkedHashMap<>();
    private final List<JsonObject> plays = new ArrayList<>(), sales = new ArrayList<>(), follows = new ArrayList<>(),
            messages = new ArrayList<>(), comments = new ArrayList<>();
    private final Map<Long, JsonObject> orderNotes = new HashMap<>();
    private final Map<Long, byte[]> images = new HashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final List<JsonObject> passwordResets = new ArrayList<>(), sentPushes = new ArrayList<>();
    private final Map<String, Integer> recordedEvents = new HashMap<>();
    private final String uploadPolicy = hex(8), uploadSignature = hex(8), powResource = hex(6);
    private final String powHeader = appHeaderName("PoW");
    private long nextId = 900_000;
    private int teapotRolls = 0;
    /** Lifetime of new access tokens in seconds. */
    public long tokenLifetime = 3600;

    /** Starts on 127.0.0.1 (port 0 picks a free one) with stubs/seed.json of the working directory. */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "seed.json"));
    }

    public static StubServer start(int port, Path seedFile) throws IOException {
        StubServer server = new StubServer(port, JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject());
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening on 127.0.0.1:" + server.getPort()
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + ")");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Lets every access token handed out so far run out, as time would. */
    public synchronized void expireAccessTokens() {
        for (Token t : accessTokens.values()) t.expiry = 0;
    }

    /** Withdraws every login, as a password change elsewhere would. */
    public synchronized void revokeTokens() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    /** How many logins (refresh tokens) are still live, that is not revoked. */
    public synchronized int liveLogins() {
        return refreshTokens.size();
    }

    /** How many events of the type stat_record has stored. */
    public synchronized int recordedEvents(String type) {
        return recordedEvents.getOrDefault(type, 0);
    }

    /** The stories that resend_push_notification has sent again, oldest first. */
    public synchronized List<JsonObject> sentPushes() {
        return new ArrayList<>(sentPushes);
    }

    /** The stored record of a kind ("users", "bands", "fans", "items") by id, or null. */
    public synchronized JsonObject record(String kind, long id) {
        switch (kind) {
            case "users": return users.get(id);
            case "bands": return bands.get(id);
            case "fans": return fans.get(id);
            case "items": return items.get(id);
            default: return null;
        }
    }

    private StubServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        index(users, "users");
        index(bands, "bands");
        index(fans, "fans");
        index(items, "items");
        index(places, "places");
        for (JsonObject band : bands.values()) {
            if (!band.has("pro_info")) {
                JsonObject pro = obj("service_id", 201);
                pro.add("monthly_price", money(1000, "USD"));
                pro.addProperty("is_pro", false);
                pro.addProperty("resubscribe_requires_checkout", true);
                band.add("pro_info", pro);
            }
        }
        for (JsonObject item : items.values()) {
            JsonObject merch = item.getAsJsonObject("merch");
            if (has(merch, "release_date")) merch.addProperty("release_date", secs(now + (long) (merch.get("release_date").getAsDouble() * DAY)));
        }
        for (JsonElement r : seed.getAsJsonArray("plays")) {
            plays.add(row(r, "item", "track", "date", "complete", "partial", "skip", "owner", "listeners"));
        }
        for (JsonElement r : seed.getAsJsonArray("sales")) {
            sales.add(row(r, "id", "payment", "item", "fan", "date", "quantity", "unit_price", "currency", "tax",
                    "shipping", "referer_host", "referer_terms", "option", "ship_date", "gift"));
        }
        for (JsonElement r : seed.getAsJsonArray("follows")) follows.add(row(r, "band", "fan", "date", "subscribe_date"));
        for (JsonElement r : seed.getAsJsonArray("order_notes")) {
            JsonObject n = row(r, "payment", "love_note", "paypal_note", "pending", "ship_notes");
            orderNotes.put(n.get("payment").getAsLong(), n);
        }
        for (JsonElement m : seed.getAsJsonArray("messages")) messages.add(dated(m.getAsJsonObject().deepCopy()));
        for (JsonElement r : seed.getAsJsonArray("comments")) {
            comments.add(row(r, "id", "token", "fan", "from_band", "date", "message", "unread"));
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
            images.put(Long.parseLong(e.getKey()), png(96, 96, Integer.parseInt(e.getValue().getAsString(), 16)));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    private void index(Map<Long, JsonObject> map, String key) {
        for (JsonElement e : seed.getAsJsonArray(key)) map.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
    }

    /** A seeded row array as an object; "date" names hold days before now and become epoch millis. */
    private JsonObject row(JsonElement r, String... names) {
        JsonObject o = new JsonObject();
        JsonArray a = r.getAsJsonArray();
        for (int i = 0; i < names.length; i++) o.add(names[i], i < a.size() ? a.get(i) : JsonNull.INSTANCE);
        return dated(o);
    }

    private JsonObject dated(JsonObject o) {
        for (String k : new String[] {"date", "ship_date", "subscribe_date"}) {
            if (has(o, k)) o.addProperty(k, now - (long) (o.get(k).getAsDouble() * DAY));
        }
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private static class ApiError extends RuntimeException {
        final int status;
        final JsonObject body;
        final String authenticate;

        ApiError(int status, String error, String message, String authenticate) {
            super(error);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty("error", error);
            body.addProperty("error_message", message);
            this.authenticate = authenticate;
        }
    }

    private static ApiError fail(String error, String message) {
        return new ApiError(200, error, message, null);
    }

    private static class Token {
        final long user;
        long expiry;
        final String refresh;

        Token(long user, long expiry, String refresh) {
            this.user = user;
            this.expiry = expiry;
            this.refresh = refresh;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] data;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                Object out = route(ex, ex.getRequestURI().getPath(), body);
                reply = out instanceof Reply ? (Reply) out
                        : new Reply(200, "application/json; charset=utf-8", GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            reply = new Reply(e.status, "application/json; charset=utf-8", GSON.toJson(e.body).getBytes(StandardCharsets.UTF_8));
            if (e.authenticate != null) reply.headers.put("WWW-Authenticate", e.authenticate);
            if (e.status == 451 && powHeader != null) reply.headers.put(powHeader, "1:10:" + powResource);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        if (reply.data.length > 0) ex.getResponseBody().write(reply.data);
        ex.close();
    }

    private Object route(HttpExchange ex, String path, byte[] body) {
        switch (path) {
            case "/oauth_login": return oauthLogin(form(body));
            case "/oauth_token": return oauthToken(form(body));
            case "/oauth_revoke": return oauthRevoke(form(body));
            case "/api/artistapp/2/status": return obj("server_info", serverInfo(ex));
            case "/api/artistapp/2/forgot_password": return forgotPassword(json(body));
            case "/api/mobile/24/hello_dm": return helloDm(json(body));
            case "/api/mobile/24/hello_pow": return helloPow(ex, body);
            case "/api/location/1/geoname_search": return geonameSearch(json(body));
            case "/api/location/1/geoname_lookup": return obj("result", lookupPlace(str(json(body), "q")));
            case "/api/nusearch/2/tag_autocomplete": return tagAutocomplete(json(body));
            case "/checkout_service": return checkoutPage();
            case "/pro": return html("<p>Pro: nothing was bought.</p>");
            default: break;
        }
        if (path.startsWith("/img/")) return image(path.substring(5));
        JsonObject user = authenticate(ex);
        if (path.equals("/upload")) return upload(ex, body);
        if (!path.startsWith("/api/artistapp/2/")) throw new ApiError(404, "notFound", path, null);
        JsonObject req = json(body);
        String name = path.substring("/api/artistapp/2/".length());
        switch (name) {
            case "login_sync": return loginSync(ex, user, req);
            case "band_sync": return sync(ex, user, band(user, req), req);
            case "admin_band_sync": return adminBandSync(ex, user, req);
            case "list_bands": return listBands(ex, user);
            case "activity_feed": return obj("activity_feed", activityFeed(band(user, req), lng(req, "before_id")));
            case "set_push_opts": return setPushOpts(user, req);
            case "resend_push_notification": return resendPush(band(user, req), req);
            case "stat_record": return statRecord(req);
            case "list_supporters_with_counts": return listSupporters(band(user, req), req.getAsJsonObject("spec"));
            case "fan_deets": return obj("supporter_deets", supporterDeets(band(user, req), f -> id(f) == lng(req, "fan_id")));
            case "buyer_deets": return obj("supporter_deets", supporterDeets(band(user, req), f -> str(req, "email").equalsIgnoreCase(str(f, "email"))));
            case "stats_plays": return statsPlays(band(user, req), req);
            case "stats_sales": return statsSales(band(user, req), req);
            case "stats_graphs": return obj("graphs", graphs(band(user, req), lng(req, "artist_band_id") == 0 ? null : lng(req, "artist_band_id"), date(req, "end_date")));
            case "list_messages": return obj("messages", messagePage(band(user, req), str(req, "before_token")));
            case "message_deets": return obj("message_deets", messageDeets(message(band(user, req), str(req, "token"))));
            case "dm_deets": return dmDeets(band(user, req), lng(req, "fan_id"));
            case "message_comments": return messageComments(message(band(user, req), str(req, "token")), req);
            case "post_comment": return postComment(message(band(user, req), str(req, "token")), str(req, "message"));
            case "post_dm": return postDm(band(user, req), lng(req, "fan_id"), str(req, "message"));
            case "delete_comment": return deleteComment(message(band(user, req), str(req, "token")), lng(req, "comment_id"));
            case "delete_message": return deleteMessage(message(band(user, req), str(req, "token")));
            case "fan_filter_count": return obj("recipient_count", recipients(band(user, req), req.getAsJsonObject("fan_filter")).size());
            case "post_message": return postMessage(band(user, req), req);
            case "merch_orders": return merchOrders(band(user, req), req);
            case "update_order_address": return updateOrder(band(user, req), req, true);
            case "revert_order_address": return updateOrder(band(user, req), req, false);
            case "mark_as_shipped": return markShipped(band(user, req), req, true);
            case "mark_as_unshipped": return markShipped(band(user, req), req, false);
            case "merch_deets": return merchDeets(band(user, req), req);
            case "add_merch_image": return addMerchImage(band(user, req), req);
            case "delete_merch_image": return deleteMerchImage(band(user, req), req);
            case "update_band_settings": return updateSettings(band(user, req), req);
            case "set_band_image": return setBandImage(band(user, req), req);
            case "cancel_pro": return cancelPro(band(user, req));
            case "resubscribe_pro": return resubscribePro(band(user, req));
            default:
                if (name.startsWith("set_merch_item_")) return setMerchField(band(user, req), name.substring(15), req);
                throw new ApiError(404, "notFound", path, null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in stand-in

    private Object oauthLogin(Map<String, String> f) {
        checkClient(f);
        String name = f.getOrDefault("username", "");
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            boolean byId = f.containsKey("username_is_user_id") && !"false".equals(f.get("username_is_user_id")) && name.equals(String.valueOf(id(u)));
            if (byId || name.equalsIgnoreCase(str(u, "username")) || name.equalsIgnoreCase(str(u, "email"))) user = u;
        }
        if (user == null) throw fail("nameNoMatch", "No account matches that username or email.");
        if (!str(user, "password").equals(f.get("password"))) throw fail("passwordNoMatch", "Wrong password.");
        String code = str(user, "two_factor_code");
        if (code != null && f.get("authcode") == null) throw fail("twoFactorCodeRequired", "Enter the code we sent you.");
        if (code != null && !code.equals(f.get("authcode"))) throw fail("twoFactorNoMatch", "That code is not right.");
        String refresh = hex(20);
        refreshTokens.put(refresh, id(user));
        return tokens(id(user), refresh);
    }

    private Object oauthToken(Map<String, String> f) {
        checkClient(f);
        Long userId = refreshTokens.get(f.get("refresh_token"));
        if (!"refresh_token".equals(f.get("grant_type")) || userId == null) {
            throw new ApiError(400, "invalid_grant", "The login was withdrawn; sign in again.", null);
        }
        return tokens(userId, f.get("refresh_token"));
    }

    private Object oauthRevoke(Map<String, String> f) {
        checkClient(f);
        refreshTokens.remove(f.get("refresh_token"));
        accessTokens.values().removeIf(t -> t.refresh.equals(f.get("refresh_token")));
        return new JsonObject();
    }

    private static void checkClient(Map<String, String> f) {
        if (isEmpty(f.get("client_id")) || isEmpty(f.get("client_secret"))) {
            throw new ApiError(400, "invalid_client", "Unknown client.", null);
        }
    }

    private JsonObject tokens(long userId, String refresh) {
        String access = hex(20);
        accessTokens.put(access, new Token(userId, System.currentTimeMillis() + tokenLifetime * 1000, refresh));
        JsonObject o = obj("token_type", "bearer");
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("expires_in", tokenLifetime);
        return o;
    }

    private JsonObject authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            String key = h.getKey().toLowerCase(Locale.ROOT);
            if (key.startsWith("x-") && key.endsWith("-authorization")) header = h.getValue().get(0);
        }
        if (header == null || !header.startsWith("Bearer ")) {
            throw new ApiError(401, "not_logged_in", "Sign in first.", "Bearer realm=\"api\"");
        }
        Token t = accessTokens.get(header.substring(7).trim());
        if (t == null || t.expiry < System.currentTimeMillis()) {
            throw new ApiError(401, "invalid_token", "The access token is not valid.", "Bearer error=\"invalid_token\"");
        }
        return users.get(t.user);
    }

    private Object forgotPassword(JsonObject req) {
        String name = str(req, "username_or_email");
        for (JsonObject u : users.values()) {
            if (name != null && (name.equalsIgnoreCase(str(u, "username")) || name.equalsIgnoreCase(str(u, "email")))) {
                passwordResets.add(obj("user_id", id(u)));
                return new JsonObject();
            }
        }
        throw fail("noSuchUser", "No account matches that username or email.");
    }

    private Object helloDm(JsonObject req) {
        // The dungeon master turns every other visitor away with a teapot; the retry gets through.
        if (teapotRolls++ % 2 == 0) throw new ApiError(418, "teapot", "Roll again.", null);
        return obj("hello", "hello " + str(req, "fan_username"));
    }

    private Object helloPow(HttpExchange ex, byte[] body) {
        String answer = null;
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase(Locale.ROOT).endsWith("-pow")) answer = h.getValue().get(0);
        }
        String[] parts = answer == null ? new String[0] : answer.split(":");
        if (parts.length != 4 || !parts[2].equals(powResource)
                || zeroBits(sha1((new String(body, StandardCharsets.UTF_8) + powResource + parts[3]).getBytes(StandardCharsets.UTF_8))) < Integer.parseInt(parts[1])
                || Integer.parseInt(parts[1]) < 10) {
            throw new ApiError(451, "proofOfWorkRequired", "Prove your work.", null);
        }
        return obj("hello", "hello, " + str(json(body), "msg"));
    }

    private static int zeroBits(byte[] hash) {
        int bits = 0;
        for (byte b : hash) {
            if (b != 0) return bits + Integer.numberOfLeadingZeros(b & 0xff) - 24;
            bits += 8;
        }
        return bits;
    }

    /** The name of the app's own X-...-<ending> header, read from its compiled request class. */
    private static String appHeaderName(String ending) {
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("com/mivevex/shared/network/HttpRequest.class")) {
            Matcher m = Pattern.compile("X-[A-Za-z]+-" + ending).matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            return m.find() ? m.group() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sync

    private JsonObject serverInfo(HttpExchange ex) {
        URI uri = ex.getRequestURI();
        String host = uri.getRawAuthority() != null ? uri.getRawAuthority() : ex.getRequestHeaders().getFirst("Host");
        JsonObject o = obj("image_site_root", "http://" + host + "/");
        o.addProperty("upload_url", "http://" + host + "/upload");
        o.addProperty("upload_signature", uploadSignature);
        o.addProperty("upload_policy", uploadPolicy);
        return o;
    }

    private List<JsonObject> userBands(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement b : user.getAsJsonArray("bands")) list.add(bands.get(b.getAsLong()));
        return list;
    }

    /** The band named by band_id, when the user may see it (own band, a member of an own label, or admin). */
    private JsonObject band(JsonObject user, JsonObject req) {
        JsonObject band = bands.get(lng(req, "band_id"));
        if (band == null) throw fail("noSuchBand", "No such band.");
        boolean allowed = bool(user, "is_admin");
        for (JsonObject own : userBands(user)) allowed |= own == band || memberIds(own).contains(id(band));
        if (!allowed) throw new ApiError(403, "accessDenied", "This account has no access to that band.", null);
        return band;
    }

    private Object loginSync(HttpExchange ex, JsonObject user, JsonObject req) {
        if (has(req, "impersonate_user_id")) {
            if (!bool(user, "is_admin")) throw new ApiError(403, "notAdmin", "Only admins may do that.", null);
            user = users.get(lng(req, "impersonate_user_id"));
            if (user == null) throw fail("noSuchUser", "No such user.");
        }
        user.add("push_notifications", req.get("push_notifications"));
        List<JsonObject> own = userBands(user);
        if (own.isEmpty()) throw fail("noBand", "no band");
        if (own.size() > 1) return listBands(ex, user);
        return sync(ex, user, own.get(0), req);
    }

    private JsonObject listBands(HttpExchange ex, JsonObject user) {
        JsonObject o = obj("server_info", serverInfo(ex));
        o.add("user", userJson(user));
        JsonArray list = new JsonArray();
        for (JsonObject b : userBands(user)) list.add(bandJson(b));
        o.add("bands", list);
        return o;
    }

    private Object adminBandSync(HttpExchange ex, JsonObject user, JsonObject req) {
        if (!bool(user, "is_admin")) throw new ApiError(403, "notAdmin", "Only admins may do that.", null);
        String site = str(req, "subdomain").replaceFirst("^[a-z]+://", "");
        for (JsonObject b : bands.values()) {
            if (site.equals(str(b, "subdomain")) || site.startsWith(str(b, "subdomain") + ".")) return sync(ex, user, b, req);
        }
        throw fail("noSuchBand", "No band has that site.");
    }

    private JsonObject sync(HttpExchange ex, JsonObject user, JsonObject band, JsonObject req) {
        if (req.has("push_notifications")) user.add("push_notifications", req.get("push_notifications"));
        JsonObject o = obj("server_info", serverInfo(ex));
        o.add("user", userJson(user));
        o.add("band", bandJson(band));
        o.add("graphs", graphs(band, null, has(req, "stats_end_date") ? date(req, "stats_end_date") : System.currentTimeMillis()));
        JsonObject merch = obj("types", seed.get("merch_types"));
        JsonArray list = new JsonArray();
        for (JsonObject item : bandItems(band, null)) if (isPackage(item)) list.add(merchItemJson(item));
        merch.add("items", list);
        o.add("merch", merch);
        o.add("unshipped_orders", orders(band, null, null, null, false));
        JsonArray recent = new JsonArray();
        follows.stream().filter(f -> lng(f, "band") == id(band)).sorted(newest("date")).limit(13).forEach(f -> {
            JsonObject fan = fans.get(lng(f, "fan"));
            JsonObject r = obj("id", id(fan));
            r.add("image_id", fan.get("image"));
            r.addProperty("follow_date", secs(lng(f, "date")));
            recent.add(r);
        });
        o.add("fans", obj("recent_followers", recent));
        o.add("activity_feed", activityFeed(band, 0));
        o.add("messages", messagePage(band, null));
        return o;
    }

    private JsonObject userJson(JsonObject user) {
        JsonObject o = obj("id", id(user));
        o.addProperty("name", str(user, "username"));
        o.addProperty("is_admin", bool(user, "is_admin"));
        o.addProperty("can_switch_bands", bool(user, "is_admin") || user.getAsJsonArray("bands").size() > 1);
        return o;
    }

    private JsonObject bandJson(JsonObject band) {
        JsonObject o = band.deepCopy();
        o.remove("members");
        JsonArray members = new JsonArray();
        for (long m : memberIds(band)) members.add(bandJson(bands.get(m)));
        o.add("label_member_bands", bool(band, "is_label") ? members : JsonNull.INSTANCE);
        return o;
    }

    private List<Long> memberIds(JsonObject band) {
        List<Long> ids = new ArrayList<>();
        if (band.has("members")) for (JsonElement e : band.getAsJsonArray("members")) ids.add(e.getAsLong());
        return ids;
    }

    /** Items of the band, with a label's member bands, narrowed to one artist band when given. */
    private List<JsonObject> bandItems(JsonObject band, Long artistBandId) {
        List<Long> owners = memberIds(band);
        owners.add(id(band));
        return items.values().stream()
                .filter(i -> owners.contains(lng(i, "band")) && (artistBandId == null || lng(i, "band") == artistBandId))
                .collect(Collectors.toList());
    }

    private Object setPushOpts(JsonObject user, JsonObject req) {
        JsonObject push = user.has("push_notifications") && user.get("push_notifications").isJsonObject()
                ? user.getAsJsonObject("push_notifications") : new JsonObject();
        push.addProperty("token", str(req, "token"));
        JsonObject opts = push.has("opts") && push.get("opts").isJsonObject() ? push.getAsJsonObject("opts") : new JsonObject();
        req.getAsJsonObject("opts").entrySet().forEach(e -> opts.add(e.getKey(), e.getValue()));
        push.add("opts", opts);
        user.add("push_notifications", push);
        return new JsonObject();
    }

    private Object resendPush(JsonObject band, JsonObject req) {
        // The newest event of the type, or of any type when none is given, on any page of the feed.
        String type = str(req, "push_type");
        for (JsonObject page = activityFeed(band, 0); ; ) {
            JsonArray stories = page.getAsJsonArray("stories");
            for (JsonElement s : stories) {
                if (type == null || str(s.getAsJsonObject(), "notification_type").equals(type)) {
                    sentPushes.add(s.getAsJsonObject());
                    return new JsonObject();
                }
            }
            if (!bool(page, "has_more")) break;
            page = activityFeed(band, id(stories.get(stories.size() - 1).getAsJsonObject()));
        }
        throw fail("noEvent", "No event of that kind to send again.");
    }

    private Object statRecord(JsonObject req) {
        for (JsonElement e : req.getAsJsonArray("event_types")) recordedEvents.merge(e.getAsString(), 1, Integer::sum);
        return new JsonObject();
    }

    /** Events of the band (sales, follows, subscriptions, fan comments), newest first, after before_id. */
    private JsonObject activityFeed(JsonObject band, long beforeId) {
        List<JsonObject> stories = new ArrayList<>();
        for (JsonObject s : bandSales(band, null)) {
            JsonObject item = items.get(lng(s, "item"));
            JsonObject st = story(1_000_000 + lng(s, "id"), isPackage(item) ? "bm" : "bd", lng(s, "date"), band, fans.get(lng(s, "fan")),
                    " bought " + str(item, "title"));
            if (isPackage(item)) st.addProperty("package_id", id(item));
            stories.add(st);
        }
        for (JsonObject f : follows) {
            if (lng(f, "band") != id(band)) continue;
            stories.add(story(2_000_000 + lng(f, "fan"), "bf", lng(f, "date"), band, fans.get(lng(f, "fan")), " followed you"));
            if (has(f, "subscribe_date")) {
                stories.add(story(3_000_000 + lng(f, "fan"), "bs", lng(f, "subscribe_date"), band, fans.get(lng(f, "fan")), " subscribed"));
            }
        }
        for (JsonObject c : comments) {
            JsonObject m = findMessage(band, str(c, "token"));
            if (m == null || bool(c, "from_band")) continue;
            JsonObject st = story(4_000_000 + id(c), "bc", lng(c, "date"), band, fans.get(lng(c, "fan")), ": " + str(c, "message"));
            st.addProperty("token", str(m, "token"));
            st.addProperty("is_dm", "dm".equals(str(m, "type")));
            stories.add(st);
        }
        stories.sort(newest("date"));
        int start = 0;
        for (int i = 0; beforeId != 0 && i < stories.size(); i++) if (id(stories.get(i)) == beforeId) start = i + 1;
        JsonArray page = new JsonArray();
        stories.stream().skip(start).limit(PAGE * 2).forEach(s -> {
            s.addProperty("date", secs(lng(s, "date")));
            page.add(s);
        });
        JsonObject o = obj("stories", page);
        o.addProperty("has_more", start + PAGE * 2 < stories.size());
        return o;
    }

    private JsonObject story(long id, String type, long date, JsonObject band, JsonObject fan, String what) {
        JsonObject o = obj("id", id);
        o.addProperty("text", (fan == null ? "Someone" : str(fan, "name")) + what);
        o.addProperty("notification_type", type);
        o.addProperty("date", date);
        o.addProperty("band_id", id(band));
        if (fan != null) {
            if (bool(fan, "account", true)) o.addProperty("fan_id", id(fan));
            o.addProperty("fan_name", str(fan, "name"));
            o.add("fan_image_id", fan.get("image"));
            o.addProperty("email", str(fan, "email"));
        }
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // Stats

    private List<JsonObject> bandSales(JsonObject band, Long artistBandId) {
        List<Long> ids = bandItems(band, artistBandId).stream().map(StubServer::id).collect(Collectors.toList());
        return sales.stream().filter(s -> ids.contains(lng(s, "item"))).collect(Collectors.toList());
    }

    private JsonObject graphs(JsonObject band, Long artistBandId, long end) {
        List<Long> ids = bandItems(band, artistBandId).stream().map(StubServer::id).collect(Collectors.toList());
        List<JsonObject> bandPlays = plays.stream().filter(p -> ids.contains(lng(p, "item"))).collect(Collectors.toList());
        List<JsonObject> bandSales = bandSales(band, artistBandId);
        String currency = str(band, "currency");
        long first = end;
        for (JsonObject p : bandPlays) first = Math.min(first, lng(p, "date"));
        for (JsonObject s : bandSales) first = Math.min(first, lng(s, "date"));
        JsonObject o = new JsonObject();
        for (String kind : new String[] {"visitor_plays", "owner_plays", "sales"}) {
            boolean isSales = kind.equals("sales");
            Map<Long, Long> amounts = new HashMap<>(); // date -> value
            if (isSales) {
                for (JsonObject s : bandSales) amounts.merge(lng(s, "date"), saleAmount(s, currency), Long::sum);
            } else {
                for (JsonObject p : bandPlays) {
                    if (bool(p, "owner") == kind.startsWith("owner")) amounts.merge(lng(p, "date"), playTotal(p), Long::sum);
                }
            }
            JsonObject pair = new JsonObject();
            pair.add("recent", bins(amounts, Calendar.DAY_OF_MONTH, dayStart(end) - 59 * DAY, end, isSales ? currency : null));
            Calendar month = utc(first);
            month.set(Calendar.DAY_OF_MONTH, 1);
            pair.add("all_time", bins(amounts, Calendar.MONTH, dayStart(month.getTimeInMillis()), end, isSales ? currency : null));
            o.add(kind, pair);
        }
        return o;
    }

    private JsonObject bins(Map<Long, Long> amounts, int field, long start, long end, String currency) {
        List<Long> values = new ArrayList<>();
        Calendar cal = utc(start);
        while (cal.getTimeInMillis() <= end) {
            long from = cal.getTimeInMillis();
            cal.add(field, 1);
            long to = Math.min(cal.getTimeInMillis(), end + 1);
            values.add(amounts.entrySet().stream().filter(e -> e.getKey() >= from && e.getKey() < to).mapToLong(Map.Entry::getValue).sum());
        }
        JsonObject o = obj("bin_size", field == Calendar.MONTH ? "month" : "day");
        o.addProperty("start_date", secs(start));
        o.add("values", GSON.toJsonTree(values));
        o.addProperty("currency", currency);
        return o;
    }

    private Object statsPlays(JsonObject band, JsonObject req) {
        long start = date(req, "start_date"), end = date(req, "end_date");
        boolean owner = String.valueOf(str(req, "type")).toLowerCase(Locale.ROOT).contains("own");
        Map<Long, JsonObject> byItem = new LinkedHashMap<>();
        Map<Long, Map<Long, JsonObject>> tracks = new HashMap<>();
        for (JsonObject item : bandItems(band, null)) {
            if (isPackage(item)) continue;
            for (JsonObject p : plays) {
                if (lng(p, "item") != id(item) || bool(p, "owner") != owner || lng(p, "date") < start || lng(p, "date") > end) continue;
                add(byItem.computeIfAbsent(id(item), k -> tralbum(item, id(item), str(item, "title"))), p);
                if (item.has("tracks")) {
                    Map<Long, JsonObject> t = tracks.computeIfAbsent(id(item), k -> new TreeMap<>());
                    add(t.computeIfAbsent(lng(p, "track"), k -> tralbum(item, k, trackTitle(item, k))), p);
                }
            }
        }
        JsonArray list = new JsonArray();
        byItem.values().stream().sorted(largest("play_total")).forEach(t -> {
            if (tracks.containsKey(id(t))) t.add("tracks", GSON.toJsonTree(tracks.get(id(t)).values()));
            list.add(t);
        });
        return obj("tralbums", list);
    }

    private JsonObject tralbum(JsonObject item, long id, String title) {
        JsonObject o = obj("id", id);
        o.addProperty("title", title);
        o.addProperty("artist", str(item, "artist"));
        o.add("art_id", item.get("art"));
        for (String k : new String[] {"play_total", "listeners", "play_complete", "play_partials", "play_skips"}) o.addProperty(k, 0);
        return o;
    }

    private static void add(JsonObject t, JsonObject play) {
        t.addProperty("play_total", lng(t, "play_total") + playTotal(play));
        t.addProperty("listeners", lng(t, "listeners") + lng(play, "listeners"));
        t.addProperty("play_complete", lng(t, "play_complete") + lng(play, "complete"));
        t.addProperty("play_partials", lng(t, "play_partials") + lng(play, "partial"));
        t.addProperty("play_skips", lng(t, "play_skips") + lng(play, "skip"));
    }

    private static long playTotal(JsonObject p) {
        return lng(p, "complete") + lng(p, "partial") + lng(p, "skip");
    }

    private static String trackTitle(JsonObject item, long trackId) {
        for (JsonElement t : item.getAsJsonArray("tracks")) {
            if (t.getAsJsonArray().get(0).getAsLong() == trackId) return t.getAsJsonArray().get(1).getAsString();
        }
        return null;
    }

    private Object statsSales(JsonObject band, JsonObject req) {
        long start = date(req, "start_date"), end = date(req, "end_date");
        String currency = str(band, "currency");
        Map<Long, JsonObject> byItem = new LinkedHashMap<>();
        Map<Long, Map<String, JsonObject>> referers = new HashMap<>();
        for (JsonObject s : bandSales(band, null)) {
            if (lng(s, "date") < start || lng(s, "date") > end) continue;
            JsonObject item = items.get(lng(s, "item"));
            JsonObject o = byItem.computeIfAbsent(id(item), k -> {
                JsonObject n = obj("id", k);
                n.addProperty("type", str(item, "type"));
                n.addProperty("full_title", str(item, "title"));
                n.addProperty("artist", str(item, "artist"));
                n.add("art_id", item.get("art"));
                n.addProperty("currency", currency);
                for (String f : new String[] {"quantity", "subtotal", "tax", "shipping"}) n.addProperty(f, 0);
                return n;
            });
            long amount = saleAmount(s, currency);
            o.addProperty("quantity", lng(o, "quantity") + lng(s, "quantity"));
            o.addProperty("subtotal", lng(o, "subtotal") + amount);
            o.addProperty("tax", lng(o, "tax") + convert(lng(s, "tax"), str(s, "currency"), currency));
            o.addProperty("shipping", lng(o, "shipping") + convert(lng(s, "shipping"), str(s, "currency"), currency));
            String host = str(s, "referer_host"), terms = str(s, "referer_terms");
            JsonObject r = referers.computeIfAbsent(id(item), k -> new LinkedHashMap<>()).computeIfAbsent(host + "\n" + terms, k -> {
                JsonObject n = obj("host", host);
                n.addProperty("terms", terms);
                n.addProperty("url", host == null ? null : "https://" + host + "/" + (terms == null ? "" : "search?q=" + terms.replace(' ', '+')));
                n.addProperty("subtotal", 0);
                n.addProperty("sales", 0);
                return n;
            });
            r.addProperty("subtotal", lng(r, "subtotal") + amount);
            r.addProperty("sales", lng(r, "sales") + lng(s, "quantity"));
        }
        JsonArray list = new JsonArray();
        byItem.values().stream().sorted(largest("subtotal")).forEach(o -> {
            o.add("referers", GSON.toJsonTree(referers.get(id(o)).values().stream().sorted(largest("subtotal")).collect(Collectors.toList())));
            list.add(o);
        });
        return obj("items", list);
    }

    /** Price of a sale line in the given currency, in that currency's minor units. */
    private long saleAmount(JsonObject sale, String currency) {
        return convert(lng(sale, "unit_price") * lng(sale, "quantity"), str(sale, "currency"), currency);
    }

    private long convert(long amount, String from, String to) {
        if (from.equals(to)) return amount;
        JsonObject rates = seed.getAsJsonObject("rates_to_usd");
        double major = amount / Math.pow(10, Currency.getInstance(from).getDefaultFractionDigits());
        double usd = major * rates.get(from).getAsDouble();
        return Math.round(usd / rates.get(to).getAsDouble() * Math.pow(10, Currency.getInstance(to).getDefaultFractionDigits()));
    }

    // ---------------------------------------------------------------------------------------------
    // Fans

    /** One entry per fan who follows the band or bought from it: fan, follow, subscribe, spent, first purchase. */
    private Map<Long, JsonObject> supporters(JsonObject band) {
        Map<Long, JsonObject> map = new LinkedHashMap<>();
        for (JsonObject f : follows) {
            if (lng(f, "band") != id(band)) continue;
            JsonObject s = supporter(map, lng(f, "fan"));
            s.addProperty("follow_date", lng(f, "date"));
            if (has(f, "subscribe_date")) s.addProperty("subscribe_date", lng(f, "subscribe_date"));
            s.addProperty("date_added", lng(f, "date"));
        }
        for (JsonObject sale : bandSales(band, null)) {
            JsonObject s = supporter(map, lng(sale, "fan"));
            s.addProperty("spent", lng(s, "spent") + saleAmount(sale, str(band, "currency")));
            if (!has(s, "date_added") || lng(sale, "date") < lng(s, "date_added")) s.addProperty("date_added", lng(sale, "date"));
        }
        return map;
    }

    private JsonObject supporter(Map<Long, JsonObject> map, long fanId) {
        return map.computeIfAbsent(fanId, k -> {
            JsonObject s = obj("fan", k);
            s.addProperty("spent", 0);
            return s;
        });
    }

    private Object listSupporters(JsonObject band, JsonObject spec) {
        Map<Long, JsonObject> all = supporters(band);
        String query = spec == null ? null : str(spec, "search_query");
        boolean subscribersOnly = spec != null && bool(spec, "subscribers_only");
        String sortBy = spec == null || str(spec, "sort_by") == null ? "date_added" : str(spec, "sort_by").toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : all.values()) {
            JsonObject fan = fans.get(lng(s, "fan"));
            String place = placeName(fan);
            if (subscribersOnly && !has(s, "subscribe_date")) continue;
            if (!isEmpty(query) && !contains(query, str(fan, "name"), str(fan, "email"), place)) continue;
            JsonObject o = new JsonObject();
            o.add("fan_id", bool(fan, "account", true) ? fan.get("id") : JsonNull.INSTANCE);
            o.addProperty("email", lng(s, "spent") > 0 ? str(fan, "email") : null);
            o.addProperty("name", str(fan, "name"));
            o.addProperty("location", place);
            o.add("amount_spent", money(lng(s, "spent"), str(band, "currency")));
            o.addProperty("is_subscriber", has(s, "subscribe_date"));
            o.addProperty("date_added", secs(lng(s, "date_added")));
            o.add("image_id", fan.get("image"));
            o.addProperty("sort", sortBy.contains("amount") ? lng(s, "spent") : lng(s, "date_added"));
            list.add(o);
        }
        boolean descending = spec == null || !spec.has("sort_descending") || bool(spec, "sort_descending");
        list.sort(descending ? largest("sort") : largest("sort").reversed());
        list.forEach(o -> o.remove("sort"));
        JsonObject o = obj("list", GSON.toJsonTree(list));
        o.addProperty("result_count", list.size());
        o.addProperty("supporter_count", all.values().stream().filter(s -> lng(s, "spent") > 0).count());
        o.addProperty("follower_count", all.values().stream().filter(s -> has(s, "follow_date")).count());
        o.addProperty("subscriber_count", all.values().stream().filter(s -> has(s, "subscribe_date")).count());
        return o;
    }

    private JsonObject supporterDeets(JsonObject band, Predicate<JsonObject> which) {
        for (JsonObject s : supporters(band).values()) {
            JsonObject fan = fans.get(lng(s, "fan"));
            if (!which.test(fan)) continue;
            JsonObject o = obj("name", str(fan, "name"));
            o.addProperty("location", placeName(fan));
            o.add("image_id", fan.get("image"));
            o.add("header_image_id", fan.get("header"));
            o.add("follow_date", has(s, "follow_date") ? GSON.toJsonTree(secs(lng(s, "follow_date"))) : JsonNull.INSTANCE);
            o.add("subscribe_date", has(s, "subscribe_date") ? GSON.toJsonTree(secs(lng(s, "subscribe_date"))) : JsonNull.INSTANCE);
            o.addProperty("email", str(fan, "email"));
            o.add("fan_id", bool(fan, "account", true) ? fan.get("id") : JsonNull.INSTANCE);
            o.addProperty("fan_username", bool(fan, "account", true) ? str(fan, "username") : null);
            JsonArray purchases = new JsonArray();
            bandSales(band, null).stream().filter(x -> lng(x, "fan") == id(fan)).sorted(newest("date")).forEach(x -> {
                JsonObject item = items.get(lng(x, "item"));
                JsonObject p = obj("date", secs(lng(x, "date")));
                p.addProperty("item_type", str(item, "type").substring(0, 1).replace('s', 'i'));
                p.addProperty("title", str(item, "title"));
                p.add("unit_price", money(lng(x, "unit_price"), str(x, "currency")));
                p.addProperty("currency_rate_to_usd", seed.getAsJsonObject("rates_to_usd").get(str(x, "currency")).getAsDouble());
                p.addProperty("item_id", id(item));
                p.addProperty("option", str(x, "option"));
                p.addProperty("quantity", lng(x, "quantity"));
                p.add("image_id", item.get("art"));
                p.addProperty("gift_type", str(x, "gift"));
                purchases.add(p);
            });
            o.add("purchases", purchases);
            return o;
        }
        throw fail("fanNotFound", "That fan is not among this band's supporters.");
    }

    private String placeName(JsonObject fan) {
        JsonObject place = places.get(lng(fan, "place"));
        return place == null ? null : str(place, "fullname");
    }

    /** Fans that a bulk message with this filter reaches. */
    private List<JsonObject> recipients(JsonObject band, JsonObject spec) {
        String type = spec == null ? "all" : String.valueOf(str(spec, "type")).toLowerCase(Locale.ROOT);
        JsonObject center = spec == null ? null : placeByName(str(spec, "location"));
        double radius = spec == null ? 0 : lng(spec, "location_radius");
        if (spec != null && String.valueOf(str(spec, "distance_unit")).toLowerCase(Locale.ROOT).startsWith("mi")) radius *= 1.609344;
        JsonObject minimum = spec == null || !has(spec, "minimum_spent_amount") ? null : spec.getAsJsonObject("minimum_spent_amount");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : supporters(band).values()) {
            JsonObject fan = fans.get(lng(s, "fan"));
            if (!bool(fan, "account", true)) continue;
            if (type.contains("subscri") && !has(s, "subscribe_date")) continue;
            if (type.contains("follow") && (!has(s, "follow_date") || has(s, "subscribe_date"))) continue;
            if (center != null && distanceKm(center, places.get(lng(fan, "place"))) > radius) continue;
            if (minimum != null && lng(s, "spent") < convert(lng(minimum, "amount"), str(minimum, "currency"), str(band, "currency"))) continue;
            list.add(fan);
        }
        return list;
    }

    private static double distanceKm(JsonObject a, JsonObject b) {
        if (b == null) return Double.MAX_VALUE;
        double la1 = Math.toRadians(a.get("lat").getAsDouble()), la2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLon = Math.toRadians(b.get("lon").getAsDouble() - a.get("lon").getAsDouble());
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    // ---------------------------------------------------------------------------------------------
    // Messages

    private JsonObject findMessage(JsonObject band, String token) {
        for (JsonObject m : messages) if (lng(m, "band_id") == id(band) && str(m, "token").equals(token)) return m;
        return null;
    }

    private JsonObject message(JsonObject band, String token) {
        JsonObject m = findMessage(band, token);
        if (m == null) throw fail("messageNotFound", "That message is gone.");
        return m;
    }

    private List<JsonObject> commentsOf(JsonObject message) {
        return comments.stream().filter(c -> str(c, "token").equals(str(message, "token"))).sorted(newest("id")).collect(Collectors.toList());
    }

    private JsonObject messageJson(JsonObject m) {
        List<JsonObject> list = commentsOf(m);
        boolean dm = "dm".equals(str(m, "type"));
        JsonObject o = obj("token", str(m, "token"));
        o.addProperty("type", str(m, "type"));
        o.addProperty("date", secs(dm && !list.isEmpty() ? lng(list.get(0), "date") : lng(m, "date")));
        o.addProperty("message_text", dm && !list.isEmpty() ? str(list.get(0), "message") : str(m, "text"));
        o.addProperty("from_band", !dm || list.isEmpty() || bool(list.get(0), "from_band"));
        o.addProperty("comment_count", list.size());
        o.addProperty("unread_comment_count", list.stream().filter(c -> bool(c, "unread")).count());
        o.addProperty("recipient_count", lng(m, "recipient_count"));
        o.add("image_id", m.get("image_id"));
        o.add("video_url", m.get("video_url"));
        o.addProperty("image_width", lng(m, "image_width"));
        o.addProperty("image_height", lng(m, "image_height"));
        JsonObject fan = fans.get(lng(m, "fan_id"));
        if (fan != null) {
            o.addProperty("fan_id", id(fan));
            o.addProperty("fan_name", str(fan, "name"));
            o.add("fan_image_id", fan.get("image"));
        }
        JsonObject item = items.get(lng(m, "item_id"));
        if (item != null) {
            o.addProperty("item_type", str(item, "type").substring(0, 1));
            o.addProperty("item_id", id(item));
            o.addProperty("item_title", str(item, "title"));
            o.addProperty("item_artist", str(item, "artist"));
            o.add("item_image_id", item.get("art"));
        }
        return o;
    }

    private JsonObject messagePage(JsonObject band, String beforeToken) {
        List<JsonObject> list = messages.stream().filter(m -> lng(m, "band_id") == id(band)).map(this::messageJson)
                .sorted(newest("date")).collect(Collectors.toList());
        int start = 0;
        for (int i = 0; beforeToken != null && i < list.size(); i++) if (str(list.get(i), "token").equals(beforeToken)) start = i + 1;
        JsonObject o = obj("messages", GSON.toJsonTree(list.subList(start, Math.min(list.size(), start + PAGE))));
        o.addProperty("has_more", start + PAGE < list.size());
        return o;
    }

    private JsonObject messageDeets(JsonObject m) {
        JsonObject o = messageJson(m);
        o.add("comments", commentsJson(commentsOf(m).stream().limit(COMMENT_PAGE)));
        comments.stream().filter(c -> str(c, "token").equals(str(m, "token"))).forEach(c -> c.addProperty("unread", false));
        return o;
    }

    private JsonArray commentsJson(java.util.stream.Stream<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(c -> {
            JsonObject o = obj("id", id(c));
            o.addProperty("date", secs(lng(c, "date")));
            o.addProperty("from_band", bool(c, "from_band"));
            o.addProperty("message", str(c, "message"));
            o.addProperty("unread", bool(c, "unread"));
            JsonObject fan = fans.get(lng(c, "fan"));
            if (fan != null && !bool(c, "from_band")) {
                o.addProperty("fan_id", id(fan));
                o.addProperty("fan_name", str(fan, "name"));
                o.add("fan_image_id", fan.get("image"));
            }
            a.add(o);
        });
        return a;
    }

    private JsonObject dmOf(JsonObject band, long fanId) {
        for (JsonObject m : messages) {
            if (lng(m, "band_id") == id(band) && "dm".equals(str(m, "type")) && lng(m, "fan_id") == fanId) return m;
        }
        return null;
    }

    private Object dmDeets(JsonObject band, long fanId) {
        JsonObject m = dmOf(band, fanId);
        return obj("message_deets", m == null ? JsonNull.INSTANCE : messageDeets(m));
    }

    private Object messageComments(JsonObject m, JsonObject req) {
        Long before = has(req, "before_comment_id") ? lng(req, "before_comment_id") : null;
        Long after = has(req, "after_comment_id") ? lng(req, "after_comment_id") : null;
        return obj("comments", commentsJson(commentsOf(m).stream()
                .filter(c -> (before == null || id(c) < before) && (after == null || id(c) > after))
                .limit(after != null ? Integer.MAX_VALUE : COMMENT_PAGE)));
    }

    private Object postComment(JsonObject m, String text) {
        if (isEmpty(text)) throw fail("messageEmpty", "Write something first.");
        JsonObject c = obj("id", ++nextId);
        c.addProperty("token", str(m, "token"));
        c.addProperty("from_band", true);
        c.addProperty("date", System.currentTimeMillis());
        c.addProperty("message", text);
        c.addProperty("unread", false);
        comments.add(c);
        JsonObject o = obj("comment_id", id(c));
        o.addProperty("token", str(m, "token"));
        return o;
    }

    private Object postDm(JsonObject band, long fanId, String text) {
        JsonObject fan = fans.get(fanId);
        if (fan == null || !supporters(band).containsKey(fanId)) throw fail("fanNotFound", "That fan is not among this band's supporters.");
        JsonObject m = dmOf(band, fanId);
        if (m == null) {
            m = obj("token", "dm" + (++nextId));
            m.addProperty("band_id", id(band));
            m.addProperty("type", "dm");
            m.addProperty("fan_id", fanId);
            m.addProperty("date", System.currentTimeMillis());
            messages.add(m);
        }
        return postComment(m, text);
    }

    private Object deleteComment(JsonObject m, long commentId) {
        if (!comments.removeIf(c -> id(c) == commentId && str(c, "token").equals(str(m, "token")))) {
            throw fail("commentNotFound", "That comment is gone.");
        }
        if ("dm".equals(str(m, "type")) && commentsOf(m).isEmpty()) messages.remove(m);
        return new JsonObject();
    }

    private Object deleteMessage(JsonObject m) {
        if (m.has("item_id")) throw fail("notDeletable", "Release messages can't be deleted.");
        messages.remove(m);
        comments.removeIf(c -> str(c, "token").equals(str(m, "token")));
        return new JsonObject();
    }

    private Object postMessage(JsonObject band, JsonObject req) {
        JsonObject filter = req.getAsJsonObject("fan_filter");
        List<JsonObject> to = recipients(band, filter);
        if (to.isEmpty()) throw fail("noRecipients", "No fans match that filter.");
        String type = filter == null ? "" : String.valueOf(str(filter, "type")).toLowerCase(Locale.ROOT);
        JsonObject m = obj("token", "m" + (++nextId));
        m.addProperty("band_id", id(band));
        m.addProperty("type", type.contains("subscri") ? "sm" : type.contains("follow") ? "fm" : "am");
        m.addProperty("date", System.currentTimeMillis());
        m.addProperty("text", str(req, "message"));
        m.addProperty("recipient_count", to.size());
        if (has(req, "video_id") && items.containsKey(lng(req, "video_id"))) {
            m.addProperty("item_id", lng(req, "video_id"));
            m.addProperty("type", type.contains("subscri") ? "sr" : "nr");
        }
        if (has(req, "upload_response")) {
            long imageId = uploadedImage(req.getAsJsonObject("upload_response"));
            int[] size = imageSize(images.get(imageId));
            m.addProperty("image_id", imageId);
            m.addProperty("image_width", size[0]);
            m.addProperty("image_height", size[1]);
        } else if (isEmpty(str(req, "message"))) {
            throw fail("messageEmpty", "Write something or add an image.");
        }
        messages.add(m);
        return obj("message_deets", messageDeets(m));
    }

    // ---------------------------------------------------------------------------------------------
    // Orders

    private JsonObject orders(JsonObject band, Long artistBandId, Long beforeTime, String search, boolean shipped) {
        Map<Long, List<JsonObject>> byPayment = new LinkedHashMap<>();
        for (JsonObject s : bandSales(band, artistBandId)) {
            if (isPackage(items.get(lng(s, "item")))) byPayment.computeIfAbsent(lng(s, "payment"), k -> new ArrayList<>()).add(s);
        }
        List<JsonObject> all = new ArrayList<>();
        int unshippedCount = 0, shippedCount = 0;
        for (List<JsonObject> lines : byPayment.values()) {
            boolean anyShipped = lines.stream().anyMatch(s -> has(s, "ship_date"));
            boolean anyUnshipped = lines.stream().anyMatch(s -> !has(s, "ship_date"));
            unshippedCount += anyUnshipped ? 1 : 0;
            shippedCount += anyShipped ? 1 : 0;
            JsonObject order = orderJson(lines);
            if ((shipped ? anyShipped : anyUnshipped) && (isEmpty(search) || contains(search, GSON.toJson(order)))) all.add(order);
        }
        all.sort(newest("sold_date"));
        List<JsonObject> page = all.stream().filter(o -> beforeTime == null || lng(o, "sold_date") < beforeTime / 1000)
                .collect(Collectors.toList());
        JsonObject o = obj("orders", GSON.toJsonTree(page.subList(0, Math.min(PAGE, page.size()))));
        o.addProperty("has_more", page.size() > PAGE);
        JsonObject counts = obj("unshipped", unshippedCount);
        counts.addProperty("shipped", shippedCount);
        o.add("order_counts", counts);
        return o;
    }

    private JsonObject orderJson(List<JsonObject> lines) {
        JsonObject first = lines.get(0);
        JsonObject fan = fans.get(lng(first, "fan"));
        JsonObject o = obj("payment_id", lng(first, "payment"));
        o.addProperty("sold_date", secs(lng(first, "date")));
        o.addProperty("email", str(fan, "email"));
        if (bool(fan, "account", true)) {
            JsonObject f = obj("id", id(fan));
            f.addProperty("name", str(fan, "name"));
            f.add("image_id", fan.get("image"));
            o.add("fan", f);
        }
        JsonObject notes = orderNotes.getOrDefault(lng(first, "payment"), new JsonObject());
        o.addProperty("love_note", str(notes, "love_note"));
        o.addProperty("paypal_note", str(notes, "paypal_note"));
        o.addProperty("is_payment_pending", bool(notes, "pending"));
        JsonArray list = new JsonArray();
        for (JsonObject s : lines) {
            JsonObject item = items.get(lng(s, "item"));
            JsonObject merch = item.getAsJsonObject("merch");
            JsonObject i = obj("sale_item_id", lng(s, "id"));
            i.add("image_id", merch.getAsJsonArray("images").size() > 0 ? merch.getAsJsonArray("images").get(0) : JsonNull.INSTANCE);
            i.add("album_art_id", item.get("art"));
            i.addProperty("quantity", lng(s, "quantity"));
            i.addProperty("full_title", str(item, "title"));
            i.addProperty("artist", str(item, "artist"));
            i.addProperty("option", str(s, "option"));
            boolean preorder = has(merch, "release_date") && lng(merch, "release_date") > System.currentTimeMillis() / 1000;
            i.addProperty("is_preorder", preorder);
            i.add("release_date", has(merch, "release_date") ? merch.get("release_date") : JsonNull.INSTANCE);
            i.add("ship_date", has(s, "ship_date") ? GSON.toJsonTree(secs(lng(s, "ship_date"))) : JsonNull.INSTANCE);
            i.addProperty("ship_notes", s == first ? str(notes, "ship_notes") : null);
            list.add(i);
        }
        o.add("items", list);
        o.add("original_address", fan.get("address"));
        o.add("override_address", first.has("override_address") ? first.get("override_address") : JsonNull.INSTANCE);
        return o;
    }

    private Object merchOrders(JsonObject band, JsonObject req) {
        return orders(band, has(req, "artist_band_id") ? lng(req, "artist_band_id") : null,
                has(req, "before_time") ? date(req, "before_time") : null, str(req, "search_terms"), bool(req, "shipped"));
    }

    private List<JsonObject> paymentLines(JsonObject band, long payment) {
        List<JsonObject> lines = bandSales(band, null).stream()
                .filter(s -> lng(s, "payment") == payment && isPackage(items.get(lng(s, "item")))).collect(Collectors.toList());
        if (lines.isEmpty()) throw fail("orderNotFound", "No such order.");
        return lines;
    }

    private Object updateOrder(JsonObject band, JsonObject req, boolean update) {
        List<JsonObject> lines = paymentLines(band, lng(req, "payment_id"));
        if (update) {
            JsonObject address = req.getAsJsonObject("address");
            if (address == null || isEmpty(str(address, "name")) || isEmpty(str(address, "country"))) {
                throw fail("addressIncomplete", "The address needs a name and a country.");
            }
            lines.forEach(s -> s.add("override_address", address));
        } else {
            lines.forEach(s -> s.remove("override_address"));
        }
        return obj("update_count", lines.size());
    }

    private Object markShipped(JsonObject band, JsonObject req, boolean ship) {
        List<Long> ids = new ArrayList<>();
        for (JsonElement e : req.getAsJsonArray("sale_item_ids")) ids.add(e.getAsLong());
        int count = 0;
        for (JsonObject s : paymentLines(band, lng(req, "payment_id"))) {
            if (!ids.contains(lng(s, "id")) || has(s, "ship_date") == ship) continue;
            if (ship) {
                s.addProperty("ship_date", has(req, "date") ? date(req, "date") : System.currentTimeMillis());
                s.addProperty("notification_message", str(req, "notification_message"));
            } else {
                s.remove("ship_date");
            }
            count++;
        }
        if (count == 0) throw fail("nothingToUpdate", "Those items are already " + (ship ? "shipped." : "unshipped."));
        return obj("update_count", count);
    }

    // ---------------------------------------------------------------------------------------------
    // Merch items

    private static boolean isPackage(JsonObject item) {
        return "package".equals(str(item, "type"));
    }

    private JsonObject packageItem(JsonObject band, JsonObject req) {
        JsonObject item = items.get(lng(req, "package_id"));
        if (item == null || !isPackage(item) || !bandItems(band, null).contains(item)) throw fail("itemNotFound", "No such merch item.");
        return item;
    }

    private JsonObject merchItemJson(JsonObject item) {
        JsonObject merch = item.getAsJsonObject("merch");
        JsonObject o = obj("id", id(item));
        o.addProperty("band_id", lng(item, "band"));
        o.addProperty("title", str(item, "title"));
        o.addProperty("album_title", str(merch, "album_title"));
        o.addProperty("full_title", str(item, "title"));
        o.addProperty("artist", str(item, "artist"));
        o.addProperty("type_id", lng(merch, "type_id"));
        JsonArray images = merch.getAsJsonArray("images");
        o.add("image_id", images.size() > 0 ? images.get(0) : JsonNull.INSTANCE);
        o.addProperty("visibility", str(merch, "visibility"));
        o.addProperty("price", lng(merch, "price"));
        o.addProperty("currency", str(bands.get(lng(item, "band")), "currency"));
        return o;
    }

    private Object merchDeets(JsonObject band, JsonObject req) {
        JsonObject item = packageItem(band, req);
        JsonObject merch = item.getAsJsonObject("merch");
        JsonObject o = merchItemJson(item);
        for (String k : new String[] {"description", "min_price", "max_price", "is_nyp", "shipping_mode", "min_shipping_price",
                "max_shipping_price", "fulfillment_days", "release_date", "shipping_exception", "shipping_regions"}) {
            o.add(k, merch.has(k) ? merch.get(k) : JsonNull.INSTANCE);
        }
        o.addProperty("can_set_quantity_available", merch.getAsJsonArray("inventory").size() > 0);
        JsonArray regions = new JsonArray();
        for (JsonElement e : merch.getAsJsonArray("inventory")) {
            JsonObject r = e.getAsJsonObject();
            long sold = soldIn(item, r);
            JsonObject out = obj("origin", str(r, "origin"));
            out.addProperty("origin_name", str(r, "origin_name"));
            out.addProperty("quantity_sold", sold);
            out.add("quantity_available", has(r, "total") ? GSON.toJsonTree(Math.max(0, lng(r, "total") - sold)) : JsonNull.INSTANCE);
            regions.add(out);
        }
        o.add("inventory_regions", regions);
        o.add("image_ids", images(item));
        JsonObject reply = obj("types", seed.get("merch_types"));
        reply.add("deets", o);
        return reply;
    }

    /** Units sold from an inventory region: every sale counts against the first region. */
    private long soldIn(JsonObject item, JsonObject region) {
        if (item.getAsJsonObject("merch").getAsJsonArray("inventory").get(0) != region) return 0;
        return sales.stream().filter(s -> lng(s, "item") == id(item)).mapToLong(s -> lng(s, "quantity")).sum();
    }

    private static JsonArray images(JsonObject item) {
        return item.getAsJsonObject("merch").getAsJsonArray("images");
    }

    private Object setMerchField(JsonObject band, String field, JsonObject req) {
        JsonObject item = packageItem(band, req);
        JsonObject merch = item.getAsJsonObject("merch");
        switch (field) {
            case "title":
                if (isEmpty(str(req, "string")) || str(req, "string").trim().isEmpty()) throw fail("titleEmpty", "The title can't be empty.");
                if (str(req, "string").length() > 300) throw fail("titleTooLong", "The title is too long.");
                item.addProperty("title", str(req, "string").trim());
                break;
            case "description":
                if (str(req, "string") != null && str(req, "string").length() > 10_000) throw fail("descriptionTooLong", "The description is too long.");
                merch.addProperty("description", str(req, "string"));
                break;
            case "price":
                long price = lng(req, "int");
                if (price < lng(merch, "min_price")) throw fail("priceTooLow", "The price must be at least " + major(lng(merch, "min_price"), band) + ".");
                if (price > lng(merch, "max_price")) throw fail("priceTooHigh", "The price must be at most " + major(lng(merch, "max_price"), band) + ".");
                merch.addProperty("price", price);
                break;
            case "nyp":
                merch.addProperty("is_nyp", bool(req, "bool"));
                break;
            case "quantity_total":
                JsonObject region = null;
                for (JsonElement e : merch.getAsJsonArray("inventory")) if (str(e.getAsJsonObject(), "origin").equals(str(req, "origin"))) region = e.getAsJsonObject();
                if (region == null) throw fail("originUnknown", "No such inventory region.");
                if (has(req, "int") && lng(req, "int") < soldIn(item, region)) throw fail("quantityBelowSold", "More than that are sold already.");
                region.add("total", req.get("int"));
                break;
            case "type":
                boolean known = false;
                for (JsonElement t : seed.getAsJsonArray("merch_types")) known |= lng(t.getAsJsonObject(), "id") == lng(req, "int");
                if (!known) throw fail("typeUnknown", "No such merch type.");
                merch.addProperty("type_id", lng(req, "int"));
                break;
            case "visibility":
                String visibility = String.valueOf(str(req, "visibility")).toLowerCase(Locale.ROOT);
                if (!visibility.equals("private") && images(item).size() == 0) throw fail("visibilityNeedsImage", "Add an image before showing the item.");
                if (visibility.startsWith("subscri") && !bool(band, "subscription_enabled")) throw fail("visibilityInvalid", "Subscriptions are off for this band.");
                merch.addProperty("visibility", visibility);
                break;
            case "shipping":
                if (lng(req, "fulfillment_days") < 0) throw fail("fulfillmentDaysBad", "Shipping days can't be negative.");
                merch.addProperty("fulfillment_days", lng(req, "fulfillment_days"));
                merch.add("release_date", req.has("release_date") ? req.get("release_date") : JsonNull.INSTANCE);
                merch.addProperty("shipping_exception", bool(req, "shipping_exception"));
                merch.add("shipping_regions", req.get("shipping_regions"));
                break;
            default:
                throw new ApiError(404, "notFound", field, null);
        }
        return new JsonObject();
    }

    private static String major(long amount, JsonObject band) {
        Currency c = Currency.getInstance(str(band, "currency"));
        return String.format(Locale.US, "%." + c.getDefaultFractionDigits() + "f %s", amount / Math.pow(10, c.getDefaultFractionDigits()), c);
    }

    private Object addMerchImage(JsonObject band, JsonObject req) {
        JsonObject item = packageItem(band, req);
        long imageId = uploadedImage(req.getAsJsonObject("upload_response"));
        JsonArray list = images(item);
        int at = -1;
        for (int i = 0; i < list.size(); i++) if (has(req, "replace_image_id") && list.get(i).getAsLong() == lng(req, "replace_image_id")) at = i;
        if (at >= 0) list.set(at, GSON.toJsonTree(imageId));
        else if (list.size() >= 5) throw fail("tooManyImages", "An item has at most 5 images.");
        else list.add(imageId);
        return obj("image_ids", list.deepCopy());
    }

    private Object deleteMerchImage(JsonObject band, JsonObject req) {
        JsonObject item = packageItem(band, req);
        JsonArray list = images(item);
        if (!list.remove(GSON.toJsonTree(lng(req, "image_id")))) throw fail("imageNotFound", "That image is gone.");
        if (list.size() == 0) item.getAsJsonObject("merch").addProperty("visibility", "private");
        return obj("image_ids", list.deepCopy());
    }

    // ---------------------------------------------------------------------------------------------
    // Profile settings, places, tags, pro

    private Object updateSettings(JsonObject band, JsonObject req) {
        JsonObject settings = band.getAsJsonObject("settings");
        String name = str(req, "name"), bio = str(req, "bio"), location = str(req, "location_text"), tags = str(req, "tags_text");
        if (name != null && name.trim().isEmpty()) throw fail("nameEmpty", "The name can't be empty.");
        if (name != null && name.length() > 100) throw fail("nameTooLong", "The name is too long.");
        if (bio != null && bio.length() > 400) throw fail("bioTooLong", "The bio is too long.");
        if (bio != null && linksTo(bio, "download_hosts")) throw fail("bioExternalDownload", "The bio links to downloads elsewhere.");
        if (bio != null && linksTo(bio, "store_hosts")) throw fail("bioExternalStore", "The bio links to a store elsewhere.");
        if (location != null && location.trim().isEmpty()) throw fail("locationEmpty", "The location can't be empty.");
        if (has(req, "genre_id") && (lng(req, "genre_id") < 1 || lng(req, "genre_id") > seed.get("genre_count").getAsLong())) {
            throw fail("genreIdBad", "No such genre.");
        }
        List<String> tagList = new ArrayList<>();
        if (tags != null) {
            for (String t : tags.split(",")) if (!t.trim().isEmpty() && !tagList.contains(t.trim().toLowerCase(Locale.ROOT))) tagList.add(t.trim().toLowerCase(Locale.ROOT));
            if (tagList.size() > 5) throw fail("tagTooMany", "At most 5 tags.");
            for (int i = 0; i < tagList.size(); i++) if (tagList.get(i).length() > 32) throw fail("tagTooLong_" + i, "Tag " + (i + 1) + " is too long.");
        }
        JsonArray sites = req.has("sites") && req.get("sites").isJsonArray() ? req.getAsJsonArray("sites") : null;
        if (sites != null) {
            if (sites.size() > 5) throw fail("siteTooMany", "At most 5 sites.");
            for (int i = 0; i < sites.size(); i++) {
                String site = sites.get(i).getAsString();
                if (site.length() > 100) throw fail("siteTooLong_" + i, "Site " + (i + 1) + " is too long.");
                if (!site.matches("https?://[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+(/\\S*)?")) throw fail("siteBadFormat_" + i, "Site " + (i + 1) + " is not a web address.");
                if (linksTo(site, "download_hosts")) throw fail("siteExternalDownload_" + i, "Site " + (i + 1) + " offers downloads elsewhere.");
            }
        }
        if (name != null) band.addProperty("name", name.trim());
        if (bio != null) settings.addProperty("bio", bio);
        if (location != null) {
            settings.addProperty("location", location);
            band.addProperty("location", location);
        }
        if (has(req, "genre_id")) settings.addProperty("genre_id", lng(req, "genre_id"));
        if (tags != null) settings.addProperty("tag_list", String.join(", ", tagList));
        if (sites != null) settings.add("sites", sites);
        return obj("tags_text", str(settings, "tag_list"));
    }

    private boolean linksTo(String text, String hostList) {
        for (JsonElement h : seed.getAsJsonArray(hostList)) if (text.toLowerCase(Locale.ROOT).contains(h.getAsString())) return true;
        return false;
    }

    private Object setBandImage(JsonObject band, JsonObject req) {
        if ("0".equals(str(req, "id"))) {
            band.add("photo_id", JsonNull.INSTANCE);
            band.addProperty("photo_width", 0);
            band.addProperty("photo_height", 0);
            return new JsonObject();
        }
        JsonObject upload = uploads.get(str(req, "id"));
        if (upload == null || !str(upload, "hash").equals(str(req, "hash"))) throw fail("bioImageFileMissing", "The uploaded image is missing.");
        byte[] data = images.get(lng(upload, "image"));
        int[] size = imageSize(data);
        if (data.length > 5_242_880) throw fail("bioImageFileTooLarge", "The image is too large.");
        if (size[0] > 0 && Math.min(size[0], size[1]) < 480) throw fail("bioImageDimensionTooSmall", "The image is too small.");
        if (size[0] > 0 && ((double) size[0] / size[1] < 0.5 || (double) size[0] / size[1] > 3)) throw fail("bioImageBadAspect", "The image is too narrow or too wide.");
        band.addProperty("photo_id", lng(upload, "image"));
        band.addProperty("photo_width", size[0]);
        band.addProperty("photo_height", size[1]);
        return obj("image_id", lng(upload, "image"));
    }

    private Object geonameSearch(JsonObject req) {
        String q = str(req, "q");
        JsonArray results = new JsonArray();
        places.values().stream().filter(p -> !isEmpty(q) && contains(q, str(p, "name"), str(p, "fullname"))).limit(10).forEach(p -> {
            JsonObject o = obj("id", id(p));
            o.addProperty("name", str(p, "name"));
            o.addProperty("fullname", str(p, "fullname"));
            results.add(o);
        });
        return obj("results", results);
    }

    private JsonObject placeByName(String q) {
        if (isEmpty(q)) return null;
        for (JsonObject p : places.values()) if (q.equalsIgnoreCase(str(p, "fullname")) || q.equalsIgnoreCase(str(p, "name"))) return p;
        for (JsonObject p : places.values()) if (contains(q, str(p, "fullname"))) return p;
        return null;
    }

    private String lookupPlace(String q) {
        JsonObject p = placeByName(q);
        return p == null ? null : str(p, "fullname");
    }

    private Object tagAutocomplete(JsonObject req) {
        String q = String.valueOf(str(req, "q")).trim().toLowerCase(Locale.ROOT);
        JsonArray matches = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("tags")) {
            String display = e.getAsJsonArray().get(1).getAsString();
            String norm = display.toLowerCase(Locale.ROOT).replace(' ', '-');
            if (q.isEmpty() || !(norm.startsWith(q.replace(' ', '-')) || display.toLowerCase(Locale.ROOT).startsWith(q))) continue;
            JsonObject o = obj("display_tag_id", e.getAsJsonArray().get(0).getAsLong());
            o.addProperty("norm_name", norm);
            o.addProperty("display_name", display);
            if (matches.size() < 10) matches.add(o);
        }
        return obj("matches", matches);
    }

    private Object checkoutPage() {
        return html("<h1>Pro checkout</h1><p>Billing is a stand-in here: no payment can be taken and the band stays unpaid.</p>"
                + "<p><a href=\"/pro\">Back</a></p>");
    }

    private static Reply html(String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private Object cancelPro(JsonObject band) {
        JsonObject pro = band.getAsJsonObject("pro_info");
        if (!bool(pro, "is_pro") || has(pro, "expiration_date")) throw fail("notPro", "This band has no running pro subscription.");
        pro.add("expiration_date", has(pro, "next_billing_date") ? pro.get("next_billing_date") : GSON.toJsonTree(secs(System.currentTimeMillis() + 30 * DAY)));
        pro.add("next_billing_date", JsonNull.INSTANCE);
        pro.addProperty("resubscribe_requires_checkout", false);
        return new JsonObject();
    }

    private Object resubscribePro(JsonObject band) {
        JsonObject pro = band.getAsJsonObject("pro_info");
        if (!bool(pro, "is_pro") || !has(pro, "expiration_date")) throw fail("checkoutRequired", "Subscribing needs a checkout, which this stand-in can't take.");
        pro.add("next_billing_date", pro.get("expiration_date"));
        pro.add("expiration_date", JsonNull.INSTANCE);
        pro.addProperty("resubscribe_requires_checkout", true);
        return new JsonObject();
    }

    // ---------------------------------------------------------------------------------------------
    // Uploads and images

    private Object upload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) throw fail("uploadMalformed", "Expected a multipart upload.");
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String filename = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fn.find()) {
                filename = fn.group(1);
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (n.find()) {
                fields.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (!uploadPolicy.equals(fields.get("Policy")) || !uploadSignature.equals(fields.get("Signature"))) {
            throw new ApiError(403, "badSignature", "The upload signature or policy is wrong.", null);
        }
        if (file == null || file.length == 0) throw fail("uploadEmpty", "No file was sent.");
        long imageId = ++nextId;
        images.put(imageId, file);
        JsonObject o = obj("id", String.valueOf(imageId));
        o.addProperty("hash", hexOf(sha1(file)));
        o.addProperty("name", filename);
        o.addProperty("server", "stub");
        JsonObject stored = o.deepCopy();
        stored.addProperty("image", imageId);
        uploads.put(String.valueOf(imageId), stored);
        return o;
    }

    private long uploadedImage(JsonObject uploadResponse) {
        JsonObject upload = uploadResponse == null ? null : uploads.get(str(uploadResponse, "id"));
        if (upload == null || !str(upload, "hash").equals(str(uploadResponse, "hash"))) throw fail("uploadMissing", "The uploaded image is missing.");
        return lng(upload, "image");
    }

    private Object image(String key) {
        Matcher m = Pattern.compile("a?0*(\\d+)_\\d+").matcher(key);
        byte[] data = m.matches() ? images.get(Long.parseLong(m.group(1))) : null;
        if (data == null) return new Reply(404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        return new Reply(200, data.length > 1 && (data[0] & 0xff) == 0xff ? "image/jpeg" : "image/png", data);
    }

    /** A solid square PNG in one colour. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[] {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                    (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** Width and height of a PNG or JPEG, or {0, 0} when the header is not understood. */
    static int[] imageSize(byte[] d) {
        if (d.length > 24 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return new int[] {u16(d, 16) << 16 | u16(d, 18), u16(d, 20) << 16 | u16(d, 22)};
        }
        for (int i = 2; d.length > 3 && (d[0] & 0xff) == 0xff && i + 9 < d.length; i += 2 + u16(d, i + 2)) {
            int marker = d[i + 1] & 0xff;
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                return new int[] {u16(d, i + 7), u16(d, i + 5)};
            }
        }
        return new int[] {0, 0};
    }

    private static int u16(byte[] d, int at) {
        return (d[at] & 0xff) << 8 | (d[at + 1] & 0xff);
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    private static JsonObject money(long amount, String currency) {
        JsonObject o = obj("amount", amount);
        o.addProperty("currency", currency);
        return o;
    }

    private static boolean has(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    private static String str(JsonObject o, String k) {
        return has(o, k) ? o.get(k).getAsString() : null;
    }

    private static long lng(JsonObject o, String k) {
        return has(o, k) ? o.get(k).getAsLong() : 0;
    }

    private static long id(JsonObject o) {
        return lng(o, "id");
    }

    private static boolean bool(JsonObject o, String k) {
        return bool(o, k, false);
    }

    private static boolean bool(JsonObject o, String k, boolean absent) {
        if (!has(o, k)) return absent;
        JsonElement e = o.get(k);
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : e.getAsJsonPrimitive().isNumber() ? e.getAsLong() != 0 : "true".equals(e.getAsString());
    }

    /** A request date (seconds since the epoch) in millis. */
    private static long date(JsonObject o, String k) {
        return lng(o, k) * 1000;
    }

    private static long secs(long millis) {
        return millis / 1000;
    }

    private static long dayStart(long millis) {
        return millis - Math.floorMod(millis, DAY);
    }

    private static Calendar utc(long millis) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return c;
    }

    private static Comparator<JsonObject> newest(String k) {
        return Comparator.comparingLong((JsonObject o) -> lng(o, k)).reversed();
    }

    private static Comparator<JsonObject> largest(String k) {
        return newest(k);
    }

    private static boolean contains(String query, String... texts) {
        for (String t : texts) if (t != null && t.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hexOf(b);
    }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
