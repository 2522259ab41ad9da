// Stand-in for the event backend (API.md), not the real backend: a small HTTP server (JDK HttpServer and
// org.json only) that answers the app's endpoints from the in-memory BackendStore and serves the
// generated images, floor maps, PDFs and tweets its data points at. Under inbeacon/ it also stands in for the beacon
// service's customer API (customers by name with their device, tags and event codes), not the real service; under
// linkedin/, linkedin-api/ and facebook-graph/ for the sign-in services' token endpoints and LinkedIn's shares.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendStore.Account;
import backend.BackendStore.Rec;

public final class BackendServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final BackendStore store;
    private final String baseUrl;
    private final List<Route> routes = new ArrayList<>();

    private BackendServer(int port) throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        store = new BackendStore(baseUrl);
        routes();
        signInRoutes();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on {@code port} (0 = any free port) with freshly seeded data. */
    public static BackendServer start(int port) throws Exception {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last login code issued for this e-mail address (what the real backend would e-mail). */
    public String issuedCode(String email) {
        synchronized (store) {
            Account a = store.byEmail(email);
            return a == null ? null : a.issuedCode;
        }
    }

    /** For tests: sets a configuration key, e.g. "api.password", as the backend's operator would. */
    public void setConfig(String key, Object value) throws JSONException {
        synchronized (store) {
            store.config.put(key, value);
            store.nextTs();
        }
    }

    /** For tests: changes a plain field of an item of a section, as an editor would; the next update has it. */
    public void edit(String section, int id, String field, Object value) throws JSONException {
        synchronized (store) {
            Rec r = store.section(section).get(id);
            r.f.put(field, value);
            store.touch(r);
        }
    }

    /** For tests: deletes an item of a section, as an editor would; the next update lists it as deleted. */
    public void delete(String section, int id) {
        synchronized (store) {
            Rec r = store.section(section).get(id);
            r.deleted = true;
            store.touch(r);
        }
    }

    /** The calls nothing reads back (devices, statistics, ratings, mails, flags...), oldest first. */
    public List<JSONObject> received() {
        synchronized (store) {
            return new ArrayList<>(store.received);
        }
    }

    /** What the beacon SDK on the phone does first: registers the device as the customer {@code name}; its uuid. */
    public String registerBeaconDevice(String name) throws JSONException {
        synchronized (store) {
            if (!store.customers.containsKey(name)) {
                store.customers.put(name, new JSONObject().put("id", store.nextId++).put("name", name).put("EventCode", "")
                        .put("device", new JSONObject().put("uuid", UUID.randomUUID().toString()))
                        .put("customertags", new JSONArray()));
            }
            return store.customers.get(name).getJSONObject("device").getString("uuid");
        }
    }

    /** What the beacon SDK does when the device passes a beacon: tags its customer with the beacon's action. */
    public void passBeacon(String name, int actionId) throws JSONException {
        synchronized (store) {
            JSONArray tags = store.customers.get(name).getJSONArray("customertags");
            for (int i = 0; i < tags.length(); i++) {
                if (tags.getInt(i) == actionId) {
                    return;
                }
            }
            tags.put(actionId);
        }
    }

    /** The event codes the app last wrote to the customer {@code name}. */
    public String beaconEventCode(String name) {
        synchronized (store) {
            return store.customers.get(name).optString("EventCode");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Stand-in for the sign-in services, not LinkedIn or Facebook: their token endpoints and LinkedIn's shares, under
    // the prefixes linkedin/, facebook-graph/ and linkedin-api/ (the app's settings linkedinHost, facebookGraphHost and
    // linkedinApiHost). The sign-in page is the tests' part: they hand the app a code from signInCode() on its callback
    // URL; the app buys one token with it, once, and a share posted with an issued token is kept.

    private final Map<String, String> signInCodes = new HashMap<>(); // code -> the token issued for it, null until then
    private final List<JSONObject> linkedInShares = new ArrayList<>();

    private void signInRoutes() {
        on("GET|POST", "linkedin/uas/oauth2/accessToken|facebook-graph/oauth/access_token", this::accessToken);
        on("POST", "linkedin-api/v1/people/~/shares", this::linkedInShare);
    }

    /** For tests: a code the provider's sign-in page hands back once the user allowed the app. */
    public String signInCode() {
        synchronized (store) {
            String code = UUID.randomUUID().toString();
            signInCodes.put(code, null);
            return code;
        }
    }

    /** For tests: the access token issued for a code, or null. */
    public String issuedToken(String code) {
        synchronized (store) {
            return signInCodes.get(code);
        }
    }

    /** For tests: the shares posted on LinkedIn, oldest first. */
    public List<JSONObject> linkedInShares() {
        synchronized (store) {
            return new ArrayList<>(linkedInShares);
        }
    }

    /**
     * Only the code is checked here; the client id, client secret, redirect URI and grant type
     * that the OAuth 2.0 token endpoints of LinkedIn and Facebook require are ignored by this
     * stub.
     */
    private Resp accessToken(Req q, Matcher m) throws Exception {
        String code = q.query.get("code");
        if (!signInCodes.containsKey(code) || signInCodes.get(code) != null) {
            return Resp.json(400, new JSONObject().put("error", "invalid_grant"));
        }
        signInCodes.put(code, UUID.randomUUID().toString());
        return Resp.json(200, new JSONObject().put("access_token", signInCodes.get(code)).put("expires_in", 5184000));
    }

    private Resp linkedInShare(Req q, Matcher m) throws Exception {
        String auth = String.valueOf(q.header("Authorization")).replaceFirst("(?i)^bearer\\s+", "");
        // Any token this stub ever issued is accepted, including one bought through the
        // facebook-graph path, and it never expires, unlike LinkedIn, which accepts only its own
        // tokens and rejects them after their expires_in time.
        if (!signInCodes.containsValue(auth)) {
            return Resp.json(401, new JSONObject().put("message", "Invalid access token"));
        }
        linkedInShares.add(q.json());
        return Resp.json(201, new JSONObject().put("updateKey", "UPDATE-" + linkedInShares.size()));
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing

    private interface Handler {
        Resp handle(Req q, Matcher m) throws Exception;
    }

    private static final class Route {
        final Pattern methods, path;
        final Handler handler;

        Route(String methods, String path, Handler handler) {
            this.methods = Pattern.compile(methods);
            this.path = Pattern.compile(path, Pattern.CASE_INSENSITIVE);
            this.handler = handler;
        }
    }

    /** An error answered as {"error_id": code, "text": message}. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static final class Req {
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = (override != null ? override : ex.getRequestMethod()).trim().toUpperCase(Locale.US);
            path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            headers = ex.getRequestHeaders();
            body = readAll(ex.getRequestBody());
        }

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? null : v.trim();
        }

        int intHeader(String name, int def) {
            try {
                return Integer.parseInt(header(name));
            } catch (RuntimeException e) {
                return def;
            }
        }

        /** The body as JSON whatever the Content-Type; an empty body is {}. */
        JSONObject json() throws Fail {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            try {
                return s.isEmpty() ? new JSONObject() : new JSONObject(s);
            } catch (JSONException e) {
                throw new Fail(400, "The body is not a JSON object");
            }
        }

        JSONArray jsonArray() throws Fail {
            try {
                return new JSONArray(new String(body, StandardCharsets.UTF_8).trim());
            } catch (JSONException e) {
                throw new Fail(400, "The body is not a JSON array");
            }
        }

        /** The ?t= time stamp, anything after a '.' or ',' stripped; null if absent. */
        Long t() {
            String t = query.get("t");
            try {
                return t == null ? null : Long.parseLong(t.split("[.,]")[0].trim());
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private static final class Resp {
        final int code;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        static Resp json(int code, Object o) {
            return new Resp(code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Resp ok() {
            return json(200, new JSONObject());
        }

        static Resp empty(int code) {
            return new Resp(code, null, null);
        }

        Resp stamp(long ts) {
            headers.put("EO-Timestamp", String.valueOf(ts));
            return this;
        }
    }

    private void on(String methods, String path, Handler h) {
        routes.add(new Route(methods, path, h));
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req q = new Req(ex);
            synchronized (store) {
                r = dispatch(q);
            }
        } catch (Fail f) {
            r = error(f.code, f.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            r = error(500, "Stand-in backend error: " + t);
        }
        try {
            for (Map.Entry<String, String> h : r.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if (r.body == null || r.code == 204 || r.code == 304) {
                ex.sendResponseHeaders(r.code, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", r.type);
                ex.sendResponseHeaders(r.code, r.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(r.body);
                out.close();
            }
        } finally {
            ex.close();
        }
    }

    private Resp dispatch(Req q) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(q.path);
            if (m.matches()) {
                pathKnown = true;
                if (route.methods.matcher(q.method).matches()) {
                    return route.handler.handle(q, m);
                }
            }
        }
        return error(pathKnown ? 405 : 404, (pathKnown ? "Method not allowed: " : "Not found: ") + q.method + " /" + q.path);
    }

    private static Resp error(int code, String text) {
        try {
            return Resp.json(code, new JSONObject().put("error_id", code).put("text", text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Routes (paths relative to api.host)

    private void routes() {
        on("GET", "mobile\\.svc/v3/configurations", this::config);
        on("GET", "mobile\\.svc/lookandfeel/data/[^/]+", this::lookAndFeel);
        on("GET", "mobile\\.svc/v3/update-info/(-?\\d+)", this::updateInfo);
        on("GET", "mobile\\.svc/v3/update/(-?\\d+)", this::update);
        on("GET", "mobile\\.svc/v3/update/(-?\\d+)/notifications", this::userNotifications);
        on("GET", "mobile\\.svc/v3/update/(-?\\d+)/account", this::eventContent);
        on("GET", "mobile\\.svc/v3/accounts/public/update/(-?\\d+)", this::publicEvents);
        on("GET", "globalevents\\.svc/events", this::globalEvents);
        on("POST", "mobile\\.svc/integration/devices(/unsubscribe|/[^/]+/localization)?", this::log);
        on("POST|DELETE", "mobile\\.svc/integration/devices/account", this::log);
        on("PUT", "mobile\\.svc/v3/statistic", this::log);
        on("POST", "meetandmatchsecure\\.svc/login", this::login);
        on("POST", "meetandmatchsecure\\.svc/createandlogin", this::createAndLogin);
        on("POST", "meetandmatchsecure\\.svc/social", this::socialLogin);
        on("PUT", "meetandmatchsecure\\.svc/user", this::updateProfile);
        on("GET", "meetandmatchsecure\\.svc/user", this::ownProfile);
        on("RESET", "meetandmatchsecure\\.svc/user", this::resetLinks);
        on("POST|DELETE", "meetandmatchsecure\\.svc/user/(linkedin|twitter|facebook|googleplus)", this::link);
        on("POST", "meetandmatch\\.svc/users/code/generation", this::loginCode);
        on("POST", "meetandmatch\\.svc/users/password/recover", this::recoverPassword);
        on("PUT", "meetandmatch\\.svc/users/(-?\\d+)/password/update", this::changePassword);
        on("POST", "meetandmatch\\.svc/users/(-?\\d+)/favorite", this::favoriteMessages);
        on("POST", "meetandmatch\\.svc/users/(-?\\d+)/inbeacon", this::log);
        on("GET", "meetandmatch\\.svc/messages/(-?\\d+)", this::publicMessages);
        on("POST", "meetandmatch\\.svc/messages", this::postMessage);
        on("GET", "meetandmatch\\.svc/private/messages/(-?\\d+)/(-?\\d+)", this::privateMessages);
        on("POST", "meetandmatch\\.svc/private/messages", this::postPrivateMessage);
        on("POST", "meetandmatch\\.svc/users/accounts", this::userEvents);
        on("GET", "mobile\\.svc/v3/account/users", this::usersInEvent);
        on("GET", "meetandmatch\\.svc/users/(-?\\d+)/(schedules|news)", this::favorites);
        on("POST", "meetandmatch\\.svc/users/schedules/interested", this::log);
        on("POST", "mobile\\.svc/v3(\\.2)?/schedules/rate", this::rate);
        on("GET", "meetandmatch\\.svc/users/(-?\\d+)/mycontent", this::myContent);
        on("POST|DELETE", "meetandmatch\\.svc/users/(-?\\d+)/mycontent/(\\d+)", this::attachMyContent);
        on("GET", "meetandmatch\\.svc/users/coupons", this::coupons);
        on("GET", "meetandmatch\\.svc/users/coupon/(\\d+)/check", this::couponCheck);
        on("GET", "meetandmatch\\.svc/users/(-?\\d+)/polls/(\\d+)/voted", this::voted);
        on("POST", "meetandmatch\\.svc/users/(-?\\d+)/polls/(\\d+)/vote", this::vote);
        on("GET", "mobile\\.svc/v3\\.2/bucketlist/(-?\\d+)/goals", this::goals);
        on("POST", "mobile\\.svc/v3\\.2/bucketlist/(-?\\d+)/goal", this::saveGoal);
        on("POST", "mobile\\.svc/v3\\.2/bucketlist/(-?\\d+)/goal/delete", this::deleteGoal);
        on("GET", "mobile\\.svc/v3\\.2/timeline", this::timeline);
        on("POST", "mobile\\.svc/v3\\.2/timeline", this::postTimeline);
        on("GET", "mobile\\.svc/v3\\.2/timeline/(\\d+)", this::timelineDetail);
        on("DELETE", "mobile\\.svc/v3\\.2/timeline/(\\d+)", this::deleteTimeline);
        on("POST", "mobile\\.svc/v3\\.2/timeline/(\\d+)/reactie", this::reaction);
        on("POST", "mobile\\.svc/v3\\.2/timeline/(\\d+)/like", this::like);
        on("POST", "mobile\\.svc/v3\\.2/timeline/(reactions/)?(\\d+)/flag", this::flag);
        on("DELETE", "mobile\\.svc/v3\\.2/timeline/reactions/(\\d+)", this::deleteReaction);
        on("POST", "mobile\\.svc/ey/users/(-?\\d+)/invitations", this::invite);
        on("GET", "mobile\\.svc/ey/users/(-?\\d+)/invitations", this::invitations);
        on("POST", "mobile\\.svc/ey/invitations/(\\d+)/review", this::review);
        on("GET", "mobile\\.svc/ey/users/(-?\\d+)/meetings", this::meetings);
        on("GET", "mobile\\.svc/ey/users/(-?\\d+)/meetings-time", this::busyTimes);
        on("GET", "mobile\\.svc/ey/swipe/users/(-?\\d+)/userslist", this::swipeList);
        on("POST", "mobile\\.svc/ey/swipe/users/(-?\\d+)/rate", this::swipeRate);
        on("GET", "mobile\\.svc/ey/swipe/users/(-?\\d+)/matches", this::matches);
        on("GET", "meetandmatch\\.svc/users/(shared)?gallery", this::gallery);
        on("PUT", "meetandmatch\\.svc/users/album", this::createAlbum);
        on("POST", "meetandmatch\\.svc/users/album/(\\d+)", this::renameAlbum);
        on("DELETE", "meetandmatch\\.svc/users/album/(\\d+)", this::deleteAlbum);
        on("PUT", "meetandmatch\\.svc/users/album/(\\d+)/image", this::uploadImage);
        on("DELETE", "meetandmatch\\.svc/users/image/(\\d+)", this::deleteImage);
        on("POST", "meetandmatch\\.svc/users/image/share", this::share);
        on("POST", "mail\\.svc/v2/email", this::mail);
        on("POST", "mail\\.svc/vcard", this::vcard);
        // files the data points at (API.md 2.15)
        on("GET", "logos/(\\d+)\\.\\w+", this::image);
        on("GET", "qr/(\\d+)\\.png", this::qrImage);
        on("GET", "floors/(\\d+)\\.xhtml", this::floorMap);
        on("GET", "floors/(\\d+)\\.png", this::floorImage);
        on("GET", "files/([^/]+)", this::pdf);
        on("GET", "pages/([^/]+)", this::page);
        on("GET|POST", "tweets(/official)?", this::tweets);
        // the beacon service (its host is the app's setting inBeaconHost)
        on("GET", "inbeacon/bapi/v2/customer", this::customers);
        on("PUT", "inbeacon/bapi/v2/customer/(\\d+)", this::updateCustomer);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** The calling user: Authorization Bearer jwt, User-Id, or the last login of this User-Token; 0 = none. */
    private int identify(Req q) {
        String auth = q.header("Authorization");
        if (auth != null) {
            Integer u = store.jwts.get(auth.replaceFirst("(?i)^bearer\\s+", ""));
            if (u != null) {
                return u;
            }
        }
        int uid = q.intHeader("User-Id", 0);
        if (uid > 0 && store.account(uid) != null) {
            return uid;
        }
        Integer u = q.header("User-Token") == null ? null : store.tokens.get(q.header("User-Token"));
        return u == null ? 0 : u;
    }

    /** As identify, falling back to the most recent login (calls that send no identity). */
    private Account signedIn(Req q) throws Fail {
        int uid = identify(q);
        Account a = store.account(uid > 0 ? uid : store.lastLogin);
        if (a == null) {
            throw new Fail(401, "Please log in first");
        }
        return a;
    }

    private Account user(int id) throws Fail {
        Account a = store.account(id);
        if (a == null) {
            throw new Fail(404, "Unknown user " + id);
        }
        return a;
    }

    /** Identity of anonymous-capable calls: the user id, or the User-Token when the id is 0/-1. */
    private static String ownerKey(int uid, Req q) throws Fail {
        if (uid > 0) {
            return "u:" + uid;
        }
        String token = q.header("User-Token");
        if (token == null || token.isEmpty()) {
            throw new Fail(401, "No user id and no User-Token");
        }
        return "t:" + token;
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    /** True when the ?t= value comes from this run (so incremental answers and 304 apply). */
    private boolean fromThisRun(Long t) {
        return t != null && t >= store.startMillis && t <= store.lastTs;
    }

    private Resp stamped(Object body) {
        return Resp.json(200, body).stamp(store.lastTs);
    }

    private Set<Integer> eventIds(String accountCodes) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String code : accountCodes == null ? new String[0] : accountCodes.split(",")) {
            Rec ev = store.eventByCode(code);
            if (ev != null) {
                ids.add(ev.id);
            }
        }
        return ids;
    }

    private Resp log(Req q, Matcher m) throws JSONException {
        String body = new String(q.body, StandardCharsets.UTF_8);
        store.received.add(new JSONObject().put("method", q.method).put("path", q.path)
                .put("query", new JSONObject(q.query)).put("accountCode", q.header("Account-Code"))
                .put("userId", q.header("User-Id")).put("body", body));
        return Resp.ok();
    }

    private static String parseLocal(String value, String field) throws Fail {
        try {
            SimpleDateFormat f = new SimpleDateFormat(BackendStore.DATE_TIME, Locale.US);
            f.setLenient(false);
            return f.format(f.parse(value));
        } catch (ParseException | NullPointerException e) {
            throw new Fail(400, field + " must be MM/dd/yyyy HH:mm:ss");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bootstrap and content sync

    private Resp config(Req q, Matcher m) {
        return fromThisRun(q.t()) ? Resp.empty(304) : stamped(store.config);
    }

    private Resp lookAndFeel(Req q, Matcher m) {
        return fromThisRun(q.t()) ? Resp.empty(304) : stamped(store.lookAndFeel);
    }

    private Resp updateInfo(Req q, Matcher m) throws JSONException {
        int uid = q.intHeader("Connect-User-Id", -1);
        int lastMessage = q.intHeader("Connect-Last-Message-Id", 0);
        int lastPrivate = q.intHeader("Connect-Last-Private-Message-Id", 0);
        int amount = 0, maxId = 0, privateAmount = 0, privateMaxId = 0;
        for (Rec r : store.messages.values()) {
            if (!r.deleted) {
                maxId = Math.max(maxId, r.id);
                amount += r.id > lastMessage && r.owner != uid ? 1 : 0;
            }
        }
        for (Rec r : store.privateMessages.values()) {
            int recipient = r.f.optInt("recipient-id");
            if (!r.deleted && uid > 0 && (recipient == uid || r.f.optInt("author-id") == uid)) {
                privateMaxId = Math.max(privateMaxId, r.id);
                privateAmount += recipient == uid && r.id > lastPrivate ? 1 : 0;
            }
        }
        return Resp.json(200, new JSONObject().put("server-data-version", store.dataVersion)
                .put("connect-messages-amount", amount).put("connect-last-message-id", maxId)
                .put("connect-private-messages-amount", privateAmount).put("connect-last-private-message-id", privateMaxId));
    }

    private Resp update(Req q, Matcher m) throws JSONException {
        int from = num(m, 1);
        String only = q.query.get("section"), exclude = q.query.get("exclude");
        Set<Integer> shown = eventIds(q.header("Account-Code"));
        JSONArray out = new JSONArray();
        for (Map.Entry<String, LinkedHashMap<Integer, Rec>> e : store.sections.entrySet()) {
            if ((only != null && !only.equals(e.getKey())) || e.getKey().equals(exclude)) {
                continue;
            }
            JSONObject s = BackendStore.sectionJson(e.getKey(), e.getValue().values(), from, shown, 0);
            if (only != null || s.getJSONArray("updated").length() + s.getJSONArray("deleted").length() > 0) {
                out.put(s);
            }
        }
        return Resp.json(200, new JSONObject().put("sections", out).put("last-version", store.dataVersion));
    }

    private Resp userNotifications(Req q, Matcher m) throws JSONException {
        int uid = q.query.containsKey("userId") ? Integer.parseInt(q.query.get("userId").trim()) : -1;
        JSONObject s = BackendStore.sectionJson("notifications", store.userNotifications.values(), num(m, 1), null, uid);
        return Resp.json(200, new JSONObject().put("sections", new JSONArray().put(s)).put("last-version", store.dataVersion));
    }

    private Resp eventContent(Req q, Matcher m) throws JSONException {
        Rec ev = store.eventByCode(q.header("Account-Code"));
        boolean onlyPrivate = "true".equalsIgnoreCase(q.query.get("onlyPrivate"));
        JSONArray out = new JSONArray();
        if (ev == null || ev.flag != onlyPrivate) {
            out.put(BackendStore.sectionJson("contentpages", new ArrayList<Rec>(), 0, null, 0));
        } else {
            Set<Integer> shown = new LinkedHashSet<>();
            shown.add(ev.id);
            for (String title : BackendStore.EVENT_SECTIONS) {
                List<Rec> recs = new ArrayList<>();
                for (Rec r : store.section(title).values()) {
                    if (r.account == ev.id) {
                        recs.add(r);
                    }
                }
                out.put(BackendStore.sectionJson(title, recs, num(m, 1), shown, 0));
            }
        }
        return Resp.json(200, new JSONObject().put("sections", out).put("last-version", store.dataVersion));
    }

    private Resp publicEvents(Req q, Matcher m) throws JSONException {
        int from = num(m, 1);
        JSONArray updated = new JSONArray(), deleted = new JSONArray();
        for (Rec r : store.events.values()) {
            if (!r.flag && r.ver > from) {
                if (!r.deleted) {
                    updated.put(r.f);
                } else if (from > 0) {
                    deleted.put(r.id);
                }
            }
        }
        return Resp.json(200, new JSONObject().put("updated", updated).put("deleted", deleted).put("last-version", store.version));
    }

    private Resp globalEvents(Req q, Matcher m) throws JSONException {
        long since = fromThisRun(q.t()) ? q.t() : Long.MIN_VALUE;
        JSONArray updated = new JSONArray(), deleted = new JSONArray();
        for (Rec r : store.globalEvents.values()) {
            if (r.ts > since) {
                if (!r.deleted) {
                    updated.put(r.f);
                } else if (since != Long.MIN_VALUE) {
                    deleted.put(r.id);
                }
            }
        }
        if (since != Long.MIN_VALUE && updated.length() + deleted.length() == 0) {
            return Resp.empty(304);
        }
        return stamped(new JSONObject().put("updated", updated).put("deleted", deleted));
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts, login, profile

    private Resp login(Req q, Matcher m) throws Exception {
        JSONObject b = q.json();
        Account a = store.byEmail(b.optString("email"));
        String password = b.optString("password");
        if (a == null || password.isEmpty() || !(password.equals(a.password) || password.equals(a.issuedCode))) {
            return Resp.json(401, new JSONObject().put("id", -1).put("error_id", 401).put("text", "Wrong e-mail address or password"));
        }
        if (password.equals(a.issuedCode)) {
            a.issuedCode = "";
        }
        return Resp.json(200, store.userObject(a, store.login(a, q.header("User-Token"))));
    }

    private Resp createAndLogin(Req q, Matcher m) throws Exception {
        JSONObject b = q.json();
        if (b.has("code") && !b.has("name")) {
            Account a = store.byCode(b.optString("code"));
            if (a == null || store.account(a.id) == null) {
                throw new Fail(404, "Unknown code");
            }
            return Resp.json(200, store.userObject(a, store.login(a, q.header("User-Token"))));
        }
        if (b.optString("name").trim().isEmpty() && (b.optString("first-name") + b.optString("last-name")).trim().isEmpty()) {
            throw new Fail(400, "A name is required");
        }
        if (store.byEmail(b.optString("email")) != null) {
            throw new Fail(409, "This e-mail address is already registered");
        }
        Account a;
        try {
            a = store.createUser(b);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "imageBase64 is not valid base64");
        }
        return Resp.json(200, store.userObject(a, store.login(a, q.header("User-Token"))));
    }

    private static final String[] PROVIDERS = {"", "linkedin", "twitter", "facebook", "googleplus"};

    private Resp socialLogin(Req q, Matcher m) throws Exception {
        JSONObject b = q.json();
        int type = b.optInt("type");
        String token = b.optString("token").trim();
        if (type < 1 || type > 4 || token.isEmpty()) {
            throw new Fail(400, "type (1-4) and token are required");
        }
        Integer uid = store.socials.get(type + ":" + token);
        Account a = uid == null ? null : store.account(uid);
        if (a == null) {
            String[] names = {"", "LinkedIn", "Twitter", "Facebook", "Google"};
            a = store.createUser(new JSONObject().put("name", names[type] + " user"));
            linkFields(store.userRec(a.id), PROVIDERS[type], token);
            store.socials.put(type + ":" + token, a.id);
        }
        return Resp.json(200, store.userObject(a, store.login(a, q.header("User-Token"))));
    }

    private Resp updateProfile(Req q, Matcher m) throws Exception {
        Account a = signedIn(q);
        JSONObject b = q.json();
        Account other = store.byEmail(b.optString("email"));
        if (other != null && other != a) {
            throw new Fail(409, "This e-mail address is already registered");
        }
        try {
            store.applyProfile(store.userRec(a.id), a, b);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "imageBase64 is not valid base64");
        }
        return Resp.empty(204);
    }

    private Resp ownProfile(Req q, Matcher m) throws Exception {
        Account a = signedIn(q);
        return Resp.json(200, store.userObject(a, null).put("qrCodeUrl", baseUrl + "qr/" + a.id + ".png")
                .put("qrCodeId", 900000000 + a.id));
    }

    private void linkFields(Rec user, String provider, String value) throws JSONException {
        if ("linkedin".equals(provider)) {
            user.f.put("linkedinId", value).put("linkedin-url", value.isEmpty() ? "" : "https://www.linkedin.com/");
        } else if ("twitter".equals(provider)) {
            user.f.put("twitter-screen-name", value).put("twitter-url", value.isEmpty() ? "" : "https://twitter.com/" + value);
        } else if ("facebook".equals(provider)) {
            user.f.put("facebook-url", value.isEmpty() ? "" : "https://www.facebook.com/");
        } else {
            user.f.put("googleplusUrl", value.isEmpty() ? "" : "https://plus.google.com/");
        }
        store.touch(user);
    }

    private Resp link(Req q, Matcher m) throws Exception {
        Account a = signedIn(q);
        String provider = m.group(1).toLowerCase(Locale.US);
        int type = java.util.Arrays.asList(PROVIDERS).indexOf(provider);
        store.socials.values().remove(a.id);
        if ("DELETE".equals(q.method)) {
            linkFields(store.userRec(a.id), provider, "");
            return Resp.empty(204);
        }
        JSONObject b = q.json();
        String value = b.optString("twitter".equals(provider) ? "screenName" : "token").trim();
        if (value.isEmpty()) {
            throw new Fail(400, "twitter".equals(provider) ? "screenName is required" : "token is required");
        }
        Integer holder = store.socials.get(type + ":" + value);
        if (holder != null && holder != a.id && store.account(holder) != null) {
            if (!b.optBoolean("rewrite")) {
                throw new Fail(409, "This account is already linked to another user");
            }
            linkFields(store.userRec(holder), provider, "");
        }
        store.socials.put(type + ":" + value, a.id);
        linkFields(store.userRec(a.id), provider, value);
        return Resp.empty(204);
    }

    private Resp resetLinks(Req q, Matcher m) throws Exception {
        Account a = signedIn(q);
        for (int type = 1; type < PROVIDERS.length; type++) {
            linkFields(store.userRec(a.id), PROVIDERS[type], "");
        }
        store.socials.values().remove(a.id);
        return Resp.empty(204);
    }

    private Resp loginCode(Req q, Matcher m) throws Exception {
        Account a = store.byEmail(q.json().optString("email"));
        if (a == null || store.account(a.id) == null) {
            throw new Fail(404, "No user with this e-mail address");
        }
        a.issuedCode = String.valueOf(100000 + new java.util.Random().nextInt(900000));
        System.out.println("[backend stand-in] login code for " + a.email + ": " + a.issuedCode);
        return Resp.ok();
    }

    private Resp recoverPassword(Req q, Matcher m) throws Exception {
        JSONObject b = q.json();
        if (store.byEmail(b.optString("email")) == null) {
            throw new Fail(404, "No user with this e-mail address");
        }
        return log(q, m);
    }

    private Resp changePassword(Req q, Matcher m) throws Exception {
        Account a = user(num(m, 1));
        JSONObject b = q.json();
        if (!b.optString("oldPassword").equals(a.password)) {
            throw new Fail(400, "The old password is wrong");
        }
        if (b.optString("newPassword").isEmpty()) {
            throw new Fail(400, "The new password is empty");
        }
        a.password = b.optString("newPassword");
        return Resp.ok();
    }

    private Resp favoriteMessages(Req q, Matcher m) throws Exception {
        Account a = user(num(m, 1));
        JSONArray ids = q.json().optJSONArray("favoriteMessages");
        a.favoriteMessages.clear();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            a.favoriteMessages.add(ids.optInt(i));
        }
        return Resp.ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Networking messages

    private Resp publicMessages(Req q, Matcher m) throws JSONException {
        int from = num(m, 1);
        JSONArray out = new JSONArray();
        JSONObject mm = BackendStore.sectionJson("mm_messages", store.messages.values(), from, java.util.Collections.<Integer>emptySet(), 0);
        JSONObject tw = BackendStore.sectionJson("twitter_messages", store.twitterMessages.values(), from, java.util.Collections.<Integer>emptySet(), 0);
        for (JSONObject s : new JSONObject[]{mm, tw}) {
            if (s.getJSONArray("updated").length() + s.getJSONArray("deleted").length() > 0) {
                out.put(s);
            }
        }
        return Resp.json(200, new JSONObject().put("sections", out).put("last-version", store.version));
    }

    private Resp privateMessages(Req q, Matcher m) throws JSONException {
        int uid = num(m, 1), from = num(m, 2);
        List<Rec> mine = new ArrayList<>();
        for (Rec r : store.privateMessages.values()) {
            if (r.f.optInt("author-id") == uid || r.f.optInt("recipient-id") == uid) {
                mine.add(r);
            }
        }
        JSONObject s = BackendStore.sectionJson("mm_private_messages", mine, from, java.util.Collections.<Integer>emptySet(), 0);
        JSONArray out = new JSONArray();
        if (s.getJSONArray("updated").length() + s.getJSONArray("deleted").length() > 0) {
            out.put(s);
        }
        return Resp.json(200, new JSONObject().put("sections", out).put("last-version", store.version));
    }

    private Resp postMessage(Req q, Matcher m) throws Exception {
        JSONObject b = q.json();
        Account a = store.account(b.optInt("author-id"));
        if (a == null) {
            throw new Fail(401, "Please log in to post a message");
        }
        if (b.optString("text").trim().isEmpty()) {
            throw new Fail(400, "The message is empty");
        }
        int parent = b.optInt("parentMessageId", -1);
        if (parent > 0 && (store.messages.get(parent) == null || store.messages.get(parent).deleted)) {
            throw new Fail(404, "Unknown message " + parent);
        }
        long now = System.currentTimeMillis();
        JSONObject f = new JSONObject().put("id", store.newId()).put("text", b.optString("text")).put("type", 1)
                .put("created-at", now).put("parentMessageId", parent).put("tags", b.optJSONArray("tags") == null ? new JSONArray() : b.optJSONArray("tags"));
        Rec r = new Rec(f.getInt("id"), store.publicMessage(f, a.id));
        r.owner = a.id;
        store.messages.put(r.id, store.stamp(r));
        return Resp.json(201, r.f);
    }

    private Resp postPrivateMessage(Req q, Matcher m) throws Exception {
        JSONObject b = q.json();
        Account a = store.account(b.optInt("senderId"));
        if (a == null) {
            throw new Fail(401, "Please log in to send a message");
        }
        Account to = user(b.optInt("recipientId"));
        if (b.optString("text").trim().isEmpty()) {
            throw new Fail(400, "The message is empty");
        }
        JSONObject f = new JSONObject().put("id", store.newId()).put("text", b.optString("text")).put("type", 1)
                .put("created-at", System.currentTimeMillis());
        Rec r = new Rec(f.getInt("id"), store.privateMessage(f, a.id, to.id));
        r.owner = a.id;
        store.privateMessages.put(r.id, store.stamp(r));
        return Resp.json(201, r.f);
    }

    // ---------------------------------------------------------------------------------------------
    // 2.5-2.7 Event membership, favourites, ratings, my content, coupons

    private Resp userEvents(Req q, Matcher m) throws Exception {
        Account a = user(q.intHeader("User-Id", 0));
        JSONArray codes = q.json().optJSONArray("accountCodes");
        a.accountCodes.clear();
        for (int i = 0; codes != null && i < codes.length(); i++) {
            a.accountCodes.add(codes.optString(i).trim().toUpperCase(Locale.US));
        }
        return Resp.ok();
    }

    private Resp usersInEvent(Req q, Matcher m) throws JSONException {
        String code = q.header("Account-Code") == null ? "" : q.header("Account-Code").toUpperCase(Locale.US);
        JSONArray users = new JSONArray();
        for (Account a : store.accounts.values()) {
            if (a.accountCodes.contains(code) && store.account(a.id) != null) {
                users.put(a.id);
            }
        }
        return Resp.json(200, new JSONObject().put("users", users));
    }

    private Resp favorites(Req q, Matcher m) throws JSONException {
        Account a = store.account(num(m, 1));
        boolean schedules = "schedules".equalsIgnoreCase(m.group(2));
        Set<Integer> ids = a == null ? new LinkedHashSet<Integer>() : schedules ? a.favoriteSchedules : a.favoriteNews;
        return Resp.json(200, new JSONObject().put(schedules ? "schedules" : "news", new JSONArray(ids)));
    }

    private Resp rate(Req q, Matcher m) throws Exception {
        if (!q.json().has("id")) {
            throw new Fail(400, "id is required");
        }
        return log(q, m);
    }

    private Resp myContent(Req q, Matcher m) throws JSONException {
        Account a = store.account(num(m, 1));
        return Resp.json(200, new JSONObject().put("myContent", new JSONArray(a == null ? new LinkedHashSet<Integer>() : a.myContent)));
    }

    private Resp attachMyContent(Req q, Matcher m) throws Exception {
        Account a = user(num(m, 1));
        Rec item = store.section("myContent").get(num(m, 2));
        if (item == null || item.deleted) {
            throw new Fail(404, "Unknown content " + num(m, 2));
        }
        if ("DELETE".equals(q.method)) {
            a.myContent.remove(item.id);
        } else {
            a.myContent.add(item.id);
        }
        return Resp.ok();
    }

    private Resp coupons(Req q, Matcher m) throws JSONException {
        JSONArray list = new JSONArray(), logos = new JSONArray();
        for (JSONObject c : store.coupons) {
            list.put(new JSONObject().put("fields", c));
            logos.put(new JSONObject().put("fields", new JSONObject().put("id", c.optInt("logoId")).put("link", store.imageUrl(c.optInt("logoId")))));
        }
        return Resp.json(200, new JSONObject().put("sections", new JSONArray()
                .put(new JSONObject().put("title", "coupons").put("updated", list).put("deleted", new JSONArray()))
                .put(new JSONObject().put("title", "logos").put("updated", logos).put("deleted", new JSONArray()))));
    }

    private Resp couponCheck(Req q, Matcher m) throws Exception {
        for (JSONObject c : store.coupons) {
            if (c.optInt("id") == num(m, 1)) {
                if (!c.optBoolean("activated")) {
                    throw new Fail(410, "This coupon is no longer valid");
                }
                return Resp.json(200, new JSONObject().put("valid", true));
            }
        }
        throw new Fail(404, "Unknown coupon");
    }

    // ---------------------------------------------------------------------------------------------
    // Polls

    private Rec poll(int id) throws Fail {
        Rec p = store.section("polls").get(id);
        if (p == null || p.deleted) {
            throw new Fail(404, "Unknown poll " + id);
        }
        return p;
    }

    private Resp voted(Req q, Matcher m) throws Exception {
        Map<Integer, Integer> mine = store.votes.get(ownerKey(num(m, 1), q));
        return Resp.json(200, new JSONObject().put("voted", mine != null && mine.containsKey(poll(num(m, 2)).id)));
    }

    private Resp vote(Req q, Matcher m) throws Exception {
        String who = ownerKey(num(m, 1), q);
        Rec p = poll(num(m, 2));
        int answer = q.json().optInt("answerId");
        Rec a = store.section("pollAnswers").get(answer);
        if (a == null || a.deleted || a.f.optInt("pollId") != p.id) {
            throw new Fail(404, "Unknown answer " + answer + " for poll " + p.id);
        }
        Map<Integer, Integer> mine = store.votes.get(who);
        if (mine == null) {
            mine = new HashMap<>();
            store.votes.put(who, mine);
        }
        if (mine.containsKey(p.id)) {
            throw new Fail(400, "You have already voted");
        }
        mine.put(p.id, answer);
        return Resp.json(201, new JSONObject().put("voted", true));
    }

    // ---------------------------------------------------------------------------------------------
    // Bucket list

    private Resp goals(Req q, Matcher m) throws Exception {
        int uid = num(m, 1);
        String key = ownerKey(uid, q);
        int viewer = identify(q);
        JSONArray out = new JSONArray();
        for (Rec r : store.buckets.values()) {
            if (!r.deleted && r.scope.equals(key) && !(r.f.optBoolean("isPrivate") && viewer > 0 && uid > 0 && viewer != uid)) {
                out.put(r.f);
            }
        }
        return Resp.json(200, out);
    }

    private Rec goal(Req q, String key) throws Fail {
        Rec r = store.buckets.get(q.intHeader("Goal-Id", 0));
        if (r == null || r.deleted || !r.scope.equals(key)) {
            throw new Fail(404, "Unknown goal " + q.header("Goal-Id"));
        }
        return r;
    }

    private Resp saveGoal(Req q, Matcher m) throws Exception {
        int uid = Math.max(num(m, 1), 0);
        String key = ownerKey(uid, q);
        JSONObject b = q.json();
        Rec r;
        if (q.header("Goal-Id") != null) {
            r = goal(q, key);
        } else {
            if (b.optString("title").trim().isEmpty()) {
                throw new Fail(400, "A title is required");
            }
            r = new Rec(store.newId(), new JSONObject());
            r.scope = key;
            r.f.put("id", r.id).put("imageId", 0).put("imageUrl", "").put("achievedDateUtc", "").put("isCompleted", false);
            store.buckets.put(r.id, r);
        }
        String due = "";
        if (!b.optString("dueDate").trim().isEmpty()) {
            try {
                SimpleDateFormat in = new SimpleDateFormat("MM/dd/yyyy HH:mm XXX", Locale.US);
                due = BackendStore.format(BackendStore.DATE_TIME, BackendStore.UTC, in.parse(b.optString("dueDate").trim()).getTime());
            } catch (ParseException e) {
                throw new Fail(400, "dueDate must be MM/dd/yyyy HH:mm +00:00");
            }
        }
        int status = b.optInt("status", r.f.optInt("status"));
        boolean wasCompleted = r.f.optBoolean("isCompleted");
        r.f.put("title", b.optString("title", r.f.optString("title"))).put("status", status)
                .put("isPrivate", b.optBoolean("isPrivate", r.f.optBoolean("isPrivate")))
                .put("description", b.optString("description", r.f.optString("description")))
                .put("priority", b.optInt("priority", r.f.optInt("priority"))).put("userId", uid).put("dueDateUtc", due)
                .put("isCompleted", status >= 100)
                .put("achievedDateUtc", status < 100 ? "" : wasCompleted ? r.f.optString("achievedDateUtc") : BackendStore.utcNow());
        try {
            if (!b.optString("imageBase64").trim().isEmpty()) {
                int image = store.newImage(Base64.getMimeDecoder().decode(b.optString("imageBase64")));
                r.f.put("imageId", image).put("imageUrl", store.imageUrl(image));
            } else if (b.optBoolean("resetImage")) {
                r.f.put("imageId", 0).put("imageUrl", "");
            }
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "imageBase64 is not valid base64");
        }
        store.stamp(r);
        return Resp.json(200, r.f);
    }

    private Resp deleteGoal(Req q, Matcher m) throws Exception {
        Rec r = goal(q, ownerKey(num(m, 1), q));
        r.deleted = true;
        store.stamp(r);
        return Resp.ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Timeline

    private static String scope(Req q) {
        String code = q.header("Account-Code");
        return code == null ? "" : code.toUpperCase(Locale.US);
    }

    private JSONObject message(Rec r, int viewer) throws JSONException {
        int reactions = 0;
        for (Rec c : r.children) {
            reactions += c.deleted ? 0 : 1;
        }
        return new JSONObject(r.f.toString()).put("likesNumber", r.likes.size()).put("reactionsNumber", reactions)
                .put("youLikedIt", r.likes.contains(viewer));
    }

    private Rec timelineMessage(int id) throws Fail {
        Rec r = store.timeline.get(id);
        if (r == null || r.deleted) {
            throw new Fail(404, "Unknown timeline message " + id);
        }
        return r;
    }

    private Resp timeline(Req q, Matcher m) throws JSONException {
        long since = fromThisRun(q.t()) ? q.t() : Long.MIN_VALUE;
        int viewer = q.intHeader("User-Id", 0);
        JSONArray updated = new JSONArray(), deleted = new JSONArray();
        for (Rec r : store.timeline.values()) {
            if (r.scope.equals(scope(q)) && r.ts > since) {
                if (!r.deleted) {
                    updated.put(message(r, viewer));
                } else if (since != Long.MIN_VALUE) {
                    deleted.put(r.id);
                }
            }
        }
        if (since != Long.MIN_VALUE && updated.length() + deleted.length() == 0) {
            return Resp.empty(304);
        }
        return stamped(new JSONObject().put("updated", updated).put("deleted", deleted));
    }

    private Resp timelineDetail(Req q, Matcher m) throws Exception {
        Rec r = timelineMessage(num(m, 1));
        JSONArray reactions = new JSONArray();
        for (Rec c : r.children) {
            if (!c.deleted) {
                reactions.put(c.f);
            }
        }
        return Resp.json(200, message(r, identify(q)).put("likes", new JSONArray(r.likes)).put("reactions", reactions));
    }

    private Resp postTimeline(Req q, Matcher m) throws Exception {
        JSONObject b = q.json();
        Account a = store.account(b.optInt("userId"));
        if (a == null) {
            throw new Fail(401, "Please log in to post on the timeline");
        }
        Rec r;
        if (q.header("Timeline-Message-Id") != null) {
            r = timelineMessage(q.intHeader("Timeline-Message-Id", 0));
            if (r.owner != a.id) {
                throw new Fail(403, "Only the author can edit this message");
            }
        } else {
            r = new Rec(store.newId(), new JSONObject());
            r.owner = a.id;
            r.scope = scope(q);
            r.f.put("id", r.id).put("userId", a.id).put("entityId", "").put("actionType", 0).put("postedAtUtc", BackendStore.utcNow())
                    .put("logos", new JSONArray());
            store.timeline.put(r.id, r);
        }
        JSONArray logos = new JSONArray(), sent = b.optJSONArray("logos");
        try {
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject l = sent.getJSONObject(i);
                int id = !l.optString("imageBase64").trim().isEmpty()
                        ? store.newImage(Base64.getMimeDecoder().decode(l.optString("imageBase64"))) : l.optInt("imageId");
                if (id > 0) {
                    logos.put(new JSONObject().put("imageId", id).put("imageUrl", store.imageUrl(id)));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "imageBase64 is not valid base64");
        }
        if (logos.length() > 0 || b.optBoolean("resetImage")) {
            r.f.put("logos", logos);
        }
        r.f.put("message", b.optString("message")).put("tags", b.optJSONArray("tags") == null ? new JSONArray() : b.optJSONArray("tags"));
        store.stamp(r);
        return Resp.json(200, message(r, a.id));
    }

    private Resp reaction(Req q, Matcher m) throws Exception {
        Rec r = timelineMessage(num(m, 1));
        JSONObject b = q.json();
        Account a = store.account(b.optInt("userId"));
        if (a == null) {
            throw new Fail(401, "Please log in to react");
        }
        Rec c = null;
        if (q.header("Reaction-Id") != null) {
            for (Rec x : r.children) {
                c = !x.deleted && x.id == q.intHeader("Reaction-Id", 0) ? x : c;
            }
            if (c == null) {
                throw new Fail(404, "Unknown reaction " + q.header("Reaction-Id"));
            }
            if (c.owner != a.id) {
                throw new Fail(403, "Only the author can edit this reaction");
            }
        } else {
            c = new Rec(store.newId(), new JSONObject());
            c.owner = a.id;
            c.f.put("id", c.id).put("userId", a.id).put("postedAtUtc", BackendStore.utcNow());
            r.children.add(c);
        }
        c.f.put("message", b.optString("message"));
        store.stamp(r);
        return Resp.json(200, c.f);
    }

    private Resp like(Req q, Matcher m) throws Exception {
        Rec r = timelineMessage(num(m, 1));
        JSONObject b = q.json();
        Account a = user(b.optInt("userId"));
        if (b.optBoolean("set", true)) {
            r.likes.add(a.id);
        } else {
            r.likes.remove(a.id);
        }
        store.stamp(r);
        return Resp.json(200, message(r, a.id));
    }

    private Rec reactionById(int id) throws Fail {
        for (Rec r : store.timeline.values()) {
            for (Rec c : r.children) {
                if (c.id == id && !c.deleted && !r.deleted) {
                    return c;
                }
            }
        }
        throw new Fail(404, "Unknown reaction " + id);
    }

    private Resp flag(Req q, Matcher m) throws Exception {
        if (m.group(1) != null) {
            reactionById(num(m, 2));
        } else {
            timelineMessage(num(m, 2));
        }
        return log(q, m);
    }

    private Resp deleteTimeline(Req q, Matcher m) throws Exception {
        Rec r = timelineMessage(num(m, 1));
        if (r.owner != q.intHeader("User-Id", 0)) {
            throw new Fail(403, "Only the author can delete this message");
        }
        r.deleted = true;
        store.stamp(r);
        return Resp.ok();
    }

    private Resp deleteReaction(Req q, Matcher m) throws Exception {
        Rec c = reactionById(num(m, 1));
        if (c.owner != q.intHeader("User-Id", 0)) {
            throw new Fail(403, "Only the author can delete this reaction");
        }
        c.deleted = true;
        for (Rec r : store.timeline.values()) {
            if (r.children.contains(c)) {
                store.stamp(r);
            }
        }
        return Resp.ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Invitations and private meetings

    private Resp invite(Req q, Matcher m) throws Exception {
        Account author = user(num(m, 1));
        JSONObject b = q.json();
        String from = parseLocal(b.optString("from", null), "from"), till = parseLocal(b.optString("till", null), "till");
        JSONArray invited = b.optJSONArray("invitedIds");
        if (invited == null || invited.length() == 0) {
            throw new Fail(400, "invitedIds is empty");
        }
        for (int i = 0; i < invited.length(); i++) {
            user(invited.optInt(i));
        }
        JSONObject f = new JSONObject().put("meetingId", store.newId()).put("authorId", author.id)
                .put("title", b.optString("title", "Afspraak")).put("description", b.optString("description"))
                .put("from", from).put("till", till).put("location-id", b.optInt("location-id"));
        Rec meeting = new Rec(f.getInt("meetingId"), f);
        meeting.owner = author.id;
        store.meetings.put(meeting.id, store.stamp(meeting));
        JSONArray ids = new JSONArray();
        for (int i = 0; i < invited.length(); i++) {
            Rec inv = new Rec(store.newId(), new JSONObject());
            inv.owner = invited.optInt(i);
            inv.f.put("id", inv.id).put("authorId", author.id).put("meetingId", meeting.id).put("state", 0).put("invitedId", inv.owner);
            store.invitations.put(inv.id, store.stamp(inv));
            ids.put(inv.id);
        }
        return Resp.json(200, new JSONObject().put("meetingId", meeting.id).put("invitations", ids));
    }

    private Resp invitations(Req q, Matcher m) throws JSONException {
        int uid = num(m, 1);
        JSONArray out = new JSONArray();
        for (Rec inv : store.invitations.values()) {
            Rec meeting = store.meetings.get(inv.f.optInt("meetingId"));
            if (!inv.deleted && meeting != null && (inv.owner == uid || meeting.owner == uid)) {
                JSONObject mf = meeting.f;
                out.put(new JSONObject().put("id", inv.id).put("authorId", meeting.owner).put("meetingId", meeting.id)
                        .put("state", inv.f.optInt("state")).put("meeting", new JSONObject().put("meetingId", meeting.id)
                                .put("location-id", mf.optInt("location-id")).put("title", mf.optString("title"))
                                .put("description", mf.optString("description")).put("from", mf.optString("from"))
                                .put("till", mf.optString("till"))));
            }
        }
        return Resp.json(200, out);
    }

    /** A private meeting as a schedules item (API.md 2.11, §3 schedules). */
    private JSONObject meetingSchedule(Rec meeting) throws JSONException {
        JSONObject mf = meeting.f;
        JSONArray users = new JSONArray().put(new JSONObject().put("id", meeting.owner).put("order", 1));
        JSONArray loc = new JSONArray();
        for (Rec inv : store.invitations.values()) {
            if (inv.f.optInt("meetingId") == meeting.id && inv.f.optInt("state") == 1) {
                users.put(new JSONObject().put("id", inv.owner).put("order", users.length() + 1));
            }
        }
        for (String lang : new String[]{"nl", "en"}) {
            loc.put(new JSONObject().put("field", "title").put("locale", lang).put("value", mf.optString("title")));
            loc.put(new JSONObject().put("field", "brief-description").put("locale", lang).put("value", mf.optString("description")));
            loc.put(new JSONObject().put("field", "full-description").put("locale", lang).put("value", mf.optString("description")));
        }
        return new JSONObject().put("id", meeting.id).put("start-time", mf.optString("from")).put("end-time", mf.optString("till"))
                .put("location-id", mf.optInt("location-id")).put("isPrivate", true).put("state", 1).put("users", users)
                .put("localization", loc);
    }

    private Resp review(Req q, Matcher m) throws Exception {
        Rec inv = store.invitations.get(num(m, 1));
        if (inv == null || inv.deleted) {
            throw new Fail(404, "Unknown invitation " + num(m, 1));
        }
        JSONObject b = q.json();
        if (b.optInt("invitedId") != inv.owner) {
            throw new Fail(403, "This invitation is for another user");
        }
        int state = b.optInt("state");
        if (state != 1 && state != 2) {
            throw new Fail(400, "state must be 1 (accept) or 2 (decline)");
        }
        inv.f.put("state", state);
        store.stamp(inv);
        return Resp.json(200, state == 1 ? meetingSchedule(store.meetings.get(inv.f.optInt("meetingId"))) : new JSONObject());
    }

    private Resp meetings(Req q, Matcher m) throws JSONException {
        int uid = num(m, 1);
        JSONArray updated = new JSONArray(), deleted = new JSONArray();
        for (Rec meeting : store.meetings.values()) {
            boolean accepted = false, declined = false;
            for (Rec inv : store.invitations.values()) {
                if (inv.f.optInt("meetingId") == meeting.id && (inv.owner == uid || meeting.owner == uid)) {
                    accepted |= inv.f.optInt("state") == 1;
                    declined |= inv.owner == uid && inv.f.optInt("state") == 2;
                }
            }
            if (accepted && !meeting.deleted) {
                updated.put(new JSONObject().put("fields", meetingSchedule(meeting)));
            } else if (declined || meeting.deleted) {
                deleted.put(meeting.id);
            }
        }
        return Resp.json(200, new JSONArray()
                .put(new JSONObject().put("title", "privateMeetings").put("updated", updated).put("deleted", deleted))
                .put(new JSONObject().put("title", "logos").put("updated", new JSONArray()).put("deleted", new JSONArray())));
    }

    private Resp busyTimes(Req q, Matcher m) throws JSONException {
        int uid = num(m, 1);
        JSONArray out = new JSONArray();
        for (Rec meeting : store.meetings.values()) {
            boolean busy = false;
            for (Rec inv : store.invitations.values()) {
                int state = inv.f.optInt("state");
                busy |= inv.f.optInt("meetingId") == meeting.id && state != 2 && (inv.owner == uid || meeting.owner == uid);
            }
            if (busy && !meeting.deleted) {
                out.put(new JSONObject().put("start-time", meeting.f.optString("from")).put("end-time", meeting.f.optString("till")));
            }
        }
        return Resp.json(200, new JSONObject().put("meetings", out));
    }

    // ---------------------------------------------------------------------------------------------
    // Suggest and swipe

    private Resp swipeList(Req q, Matcher m) throws JSONException {
        int uid = num(m, 1);
        Long changed = store.swipeTs.get(uid);
        if (fromThisRun(q.t()) && (changed == null || changed <= q.t())) {
            return Resp.empty(304);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, Integer> e : store.swipesOf(uid).entrySet()) {
            out.put(new JSONObject().put("id", e.getKey()).put("mark", e.getValue()));
        }
        return stamped(out);
    }

    private Resp swipeRate(Req q, Matcher m) throws Exception {
        Account a = user(num(m, 1));
        JSONArray rates = q.jsonArray();
        for (int i = 0; i < rates.length(); i++) {
            JSONObject r = rates.getJSONObject(i);
            store.swipesOf(a.id).put(r.getInt("id"), r.optInt("state"));
        }
        store.swipeTs.put(a.id, store.nextTs());
        return Resp.ok();
    }

    private Resp matches(Req q, Matcher m) {
        int uid = num(m, 1);
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, Integer> e : store.swipesOf(uid).entrySet()) {
            Integer back = store.swipesOf(e.getKey()).get(uid);
            if (e.getValue() == 1 && back != null && back == 1 && store.account(e.getKey()) != null) {
                out.put(e.getKey());
            }
        }
        return Resp.json(200, out);
    }

    // ---------------------------------------------------------------------------------------------
    // User gallery

    private static JSONObject part(JSONArray updated, JSONArray deleted) throws JSONException {
        return new JSONObject().put("updated", updated).put("deleted", deleted);
    }

    private Resp gallery(Req q, Matcher m) throws JSONException {
        boolean shared = m.group(1) != null;
        int viewer = q.intHeader("User-Id", 0);
        long since = fromThisRun(q.t()) ? q.t() : Long.MIN_VALUE;
        JSONArray[] out = {new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray()};
        int k = 0;
        for (Map<Integer, Rec> map : java.util.Arrays.<Map<Integer, Rec>>asList(store.albums, store.galleryImages)) {
            for (Rec r : map.values()) {
                boolean mine = shared ? r.owner != viewer && r.flag : r.owner == viewer;
                if (mine && r.ts > since) {
                    if (!r.deleted) {
                        out[k].put(r.f);
                    } else if (since != Long.MIN_VALUE) {
                        out[k + 1].put(r.id);
                    }
                }
            }
            k += 2;
        }
        if (since != Long.MIN_VALUE && out[0].length() + out[1].length() + out[2].length() + out[3].length() == 0) {
            return Resp.empty(304);
        }
        return stamped(new JSONObject().put("albums", part(out[0], out[1])).put("images", part(out[2], out[3])));
    }

    private Rec album(Req q, int id) throws Fail {
        Rec r = store.albums.get(id);
        if (r == null || r.deleted) {
            throw new Fail(404, "Unknown album " + id);
        }
        if (r.owner != q.intHeader("User-Id", 0)) {
            throw new Fail(403, "This album belongs to another user");
        }
        return r;
    }

    private Resp createAlbum(Req q, Matcher m) throws Exception {
        Account a = user(q.intHeader("User-Id", 0));
        Rec r = new Rec(store.newId(), new JSONObject());
        r.owner = a.id;
        r.f.put("id", r.id).put("title", q.json().optString("title", "Album")).put("userId", a.id);
        store.albums.put(r.id, store.stamp(r));
        return Resp.json(200, r.f);
    }

    private Resp renameAlbum(Req q, Matcher m) throws Exception {
        Rec r = album(q, num(m, 1));
        r.f.put("title", q.json().optString("title", r.f.optString("title")));
        return Resp.json(200, store.stamp(r).f);
    }

    private Resp deleteAlbum(Req q, Matcher m) throws Exception {
        Rec r = album(q, num(m, 1));
        r.deleted = true;
        store.stamp(r);
        for (Rec image : store.galleryImages.values()) {
            if (image.f.optInt("albumId") == r.id && !image.deleted) {
                image.deleted = true;
                store.stamp(image);
            }
        }
        return Resp.ok();
    }

    private Resp uploadImage(Req q, Matcher m) throws Exception {
        Rec a = album(q, num(m, 1));
        if (q.body.length == 0) {
            throw new Fail(400, "The image is empty");
        }
        int id = store.newImage(q.body);
        Rec r = new Rec(id, new JSONObject().put("id", id).put("albumId", a.id).put("link", store.imageUrl(id)));
        r.owner = a.owner;
        r.flag = a.flag;
        store.galleryImages.put(id, store.stamp(r));
        return Resp.json(200, r.f);
    }

    private Resp deleteImage(Req q, Matcher m) throws Exception {
        Rec r = store.galleryImages.get(num(m, 1));
        if (r == null || r.deleted) {
            throw new Fail(404, "Unknown image " + num(m, 1));
        }
        if (r.owner != q.intHeader("User-Id", 0)) {
            throw new Fail(403, "This image belongs to another user");
        }
        r.deleted = true;
        store.stamp(r);
        return Resp.ok();
    }

    private Resp share(Req q, Matcher m) throws Exception {
        Account a = user(q.intHeader("User-Id", 0));
        for (Map<Integer, Rec> map : java.util.Arrays.<Map<Integer, Rec>>asList(store.albums, store.galleryImages)) {
            for (Rec r : map.values()) {
                if (r.owner == a.id && !r.deleted && !r.flag) {
                    r.flag = true;
                    store.stamp(r);
                }
            }
        }
        return Resp.ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Mail

    private Resp mail(Req q, Matcher m) throws Exception {
        if (q.json().optString("message").trim().isEmpty()) {
            throw new Fail(400, "The message is empty");
        }
        return log(q, m);
    }

    private Resp vcard(Req q, Matcher m) throws Exception {
        JSONObject b = q.json();
        user(b.optInt("to"));
        user(b.optInt("from"));
        return log(q, m);
    }

    // ---------------------------------------------------------------------------------------------
    // Files: generated PNG placeholders, floor maps, PDFs, pages, tweets

    private static final int[] PALETTE = {0x1E5AA8, 0xE0662B, 0x2E7D32, 0x6A1B9A, 0x00838F, 0xC62828, 0x5D4037, 0xF9A825};

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static BufferedImage canvas(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    private Resp image(Req q, Matcher m) throws IOException {
        byte[] bytes = store.images.get(num(m, 1));
        if (bytes != null) {
            boolean jpeg = bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
            return new Resp(200, bytes, jpeg ? "image/jpeg" : "image/png");
        }
        return new Resp(200, png(canvas(96, 96, PALETTE[num(m, 1) % PALETTE.length])), "image/png");
    }

    /** A QR-like block pattern derived from the user's code (a placeholder, not a scannable QR code). */
    private Resp qrImage(Req q, Matcher m) throws Exception {
        Account a = user(num(m, 1));
        BufferedImage image = canvas(200, 200, 0xFFFFFF);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        java.util.Random bits = new java.util.Random(a.code.hashCode());
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 21; x++) {
                boolean finder = (x < 7 || x > 13) && y < 7 || x < 7 && y > 13;
                if (finder ? (x % 20 == 0 || x % 20 == 6 || x == 14 || y % 20 == 0 || y % 20 == 6 || y == 14
                        || (x % 14 >= 2 && x % 14 <= 4 && y % 14 >= 2 && y % 14 <= 4)) : bits.nextBoolean()) {
                    g.fillRect(16 + x * 8, 16 + y * 8, 8, 8);
                }
            }
        }
        g.dispose();
        return new Resp(200, png(image), "image/png");
    }

    private JSONObject floor(int id) throws Fail {
        JSONObject f = store.floorMaps.optJSONObject(String.valueOf(id));
        if (f == null) {
            throw new Fail(404, "Unknown floor " + id);
        }
        return f;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Resp floorMap(Req q, Matcher m) throws Exception {
        JSONObject f = floor(num(m, 1));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html><body>\n<img src=\"")
                .append(baseUrl).append("floors/").append(num(m, 1)).append(".png\" width=\"").append(f.optInt("width"))
                .append("\" height=\"").append(f.optInt("height")).append("\"/>\n<map name=\"floor").append(num(m, 1)).append("\">\n");
        JSONArray areas = f.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            sb.append("<area id=\"").append(a.getInt("id")).append("\" title=\"").append(xml(a.getString("title")))
                    .append("\" shape=\"").append(a.getString("shape")).append("\" coords=\"").append(a.getString("coords")).append("\"/>\n");
        }
        sb.append("</map>\n</body></html>\n");
        return new Resp(200, sb.toString().getBytes(StandardCharsets.UTF_8), "application/xhtml+xml; charset=utf-8");
    }

    private Resp floorImage(Req q, Matcher m) throws Exception {
        JSONObject f = floor(num(m, 1));
        BufferedImage image = canvas(f.optInt("width", 800), f.optInt("height", 600), 0xF2F2F2);
        Graphics2D g = image.createGraphics();
        g.setStroke(new BasicStroke(3));
        JSONArray areas = f.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            String[] c = a.getString("coords").split(",");
            int[] v = new int[c.length];
            for (int k = 0; k < c.length; k++) {
                v[k] = Integer.parseInt(c[k].trim());
            }
            for (int pass = 0; pass < 2; pass++) {
                g.setColor(pass == 0 ? new Color(0xBBDEFB) : new Color(0x1E5AA8));
                if ("circle".equals(a.getString("shape"))) {
                    if (pass == 0) {
                        g.fillOval(v[0] - v[2], v[1] - v[2], 2 * v[2], 2 * v[2]);
                    } else {
                        g.drawOval(v[0] - v[2], v[1] - v[2], 2 * v[2], 2 * v[2]);
                    }
                } else {
                    Polygon p = new Polygon();
                    if ("rect".equals(a.getString("shape"))) {
                        p.addPoint(v[0], v[1]);
                        p.addPoint(v[2], v[1]);
                        p.addPoint(v[2], v[3]);
                        p.addPoint(v[0], v[3]);
                    } else {
                        for (int k = 0; k + 1 < v.length; k += 2) {
                            p.addPoint(v[k], v[k + 1]);
                        }
                    }
                    if (pass == 0) {
                        g.fillPolygon(p);
                    } else {
                        g.drawPolygon(p);
                    }
                }
            }
        }
        g.dispose();
        return new Resp(200, png(image), "image/png");
    }

    /** A minimal valid one-page PDF showing the file's name. */
    private Resp pdf(Req q, Matcher m) {
        String text = m.group(1).replaceAll("\\.pdf$", "").replaceAll("[^A-Za-z0-9 ._-]", " ");
        String content = "BT /F1 24 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Resp(200, sb.toString().getBytes(StandardCharsets.ISO_8859_1), "application/pdf");
    }

    private Resp page(Req q, Matcher m) {
        String name = xml(m.group(1));
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
                + "</h1><p>Page of the stand-in event backend.</p></body></html>";
        return new Resp(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** GET: the tweet feed; POST (the Twitter stand-in sharing): adds a tweet to the feed. */
    private Resp tweets(Req q, Matcher m) throws Exception {
        JSONArray list = m.group(1) != null ? store.officialTweets : store.tweets;
        if ("POST".equals(q.method)) {
            JSONObject b = q.json();
            String text = b.optString("message_text", b.optString("status", b.optString("text")));
            if (text.trim().isEmpty()) {
                throw new Fail(400, "The tweet is empty");
            }
            JSONObject t = new JSONObject().put("createdate", BackendStore.format(BackendStore.DATE_TIME, TimeZone.getDefault(), System.currentTimeMillis()))
                    .put("user_name", b.optString("user_name", "app")).put("display_name", b.optString("display_name", "App"))
                    .put("profile_img", b.optString("profile_img", baseUrl + "logos/9002.png")).put("message_text", text);
            JSONArray newest = new JSONArray().put(t);
            for (int i = 0; i < list.length(); i++) {
                newest.put(list.get(i));
            }
            if (m.group(1) != null) {
                store.officialTweets = newest;
            } else {
                store.tweets = newest;
            }
            return Resp.json(201, t);
        }
        return Resp.json(200, new JSONObject().put("tweets", list));
    }

    // ---------------------------------------------------------------------------------------------
    // The beacon service's customers

    /** The customer named ?name= (none or one), with the relations of ?include= (device, customertags). */
    private Resp customers(Req q, Matcher m) throws Exception {
        beaconToken(q);
        JSONArray data = new JSONArray();
        JSONObject c = store.customers.get(q.query.get("name"));
        if (c != null) {
            JSONObject out = customer(c);
            for (String include : q.query.getOrDefault("include", "").split(",")) {
                if (include.equals("device") || include.equals("customertags")) {
                    out.put(include, c.get(include));
                }
            }
            data.put(out);
        }
        return Resp.json(200, new JSONObject().put("data", data));
    }

    /** B {"EventCode": codes}: the customer's event codes. */
    private Resp updateCustomer(Req q, Matcher m) throws Exception {
        beaconToken(q);
        for (JSONObject c : store.customers.values()) {
            if (c.getInt("id") == num(m, 1)) {
                c.put("EventCode", q.json().getString("EventCode"));
                return Resp.json(200, new JSONObject().put("data", customer(c)));
            }
        }
        throw new Fail(404, "Unknown customer " + m.group(1));
    }

    /** A customer's own fields, without its relations. */
    private static JSONObject customer(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.get("id")).put("name", c.get("name")).put("EventCode", c.get("EventCode"));
    }

    private void beaconToken(Req q) throws Fail {
        String token = store.config.optString("api.inBeaconAuthorizationToken");
        if (token.isEmpty() || !("Bearer " + token).equals(q.header("Authorization"))) {
            throw new Fail(401, "Wrong bearer token");
        }
    }
}
