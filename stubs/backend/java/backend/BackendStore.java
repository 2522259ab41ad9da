// Stand-in for the event backend (API.md), not the real backend: its in-memory state, seeded from
// the class-path resource /backend/event.json. Every change gets a new version and time stamp.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackendStore {

    /** One stored item: its wire fields plus the bookkeeping the API needs. */
    static final class Rec {
        final int id;
        JSONObject f;
        int ver;
        long ts;
        boolean deleted;
        int account;          // event id of event content, 0 = the main app
        int owner;            // user the item belongs to (messages, gallery, user notifications)
        String scope = "";    // timeline: event code ("" = main); buckets: owner key
        boolean flag;         // events: private; gallery: shared
        final Set<Integer> likes = new LinkedHashSet<>();
        final List<Rec> children = new ArrayList<>();   // timeline reactions

        Rec(int id, JSONObject f) {
            this.id = id;
            this.f = f;
        }
    }

    /** Sign-in data of a networking user; never sent in sections. */
    static final class Account {
        final int id;
        String email = "", password = "", code = "", issuedCode = "";
        final Set<String> accountCodes = new LinkedHashSet<>();
        final Set<Integer> favoriteSchedules = new LinkedHashSet<>(), favoriteNews = new LinkedHashSet<>(),
                myContent = new LinkedHashSet<>(), favoriteMessages = new LinkedHashSet<>();

        Account(int id) {
            this.id = id;
        }
    }

    static final String[] EVENT_SECTIONS = {"contentpages", "schedules", "logos", "speakers", "exhibitors",
            "participants", "notifications", "contentlist", "polls", "pollAnswers", "myContent"};
    static final String[] PROFILE_FIELDS = {"name", "first-name", "last-name", "insertion", "title", "address",
            "phone", "web-site", "sector", "expertise", "about", "company", "position"};
    static final String DATE_TIME = "MM/dd/yyyy HH:mm:ss";
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    final String base;
    final long startMillis;
    int version, dataVersion, nextId = 100000, lastLogin;
    long lastTs;

    JSONObject config, lookAndFeel, floorMaps;
    JSONArray tweets, officialTweets;
    final List<JSONObject> coupons = new ArrayList<>();
    final Map<String, LinkedHashMap<Integer, Rec>> sections = new LinkedHashMap<>();
    final LinkedHashMap<Integer, Rec> userNotifications = new LinkedHashMap<>(), events = new LinkedHashMap<>(),
            globalEvents = new LinkedHashMap<>(), messages = new LinkedHashMap<>(), twitterMessages = new LinkedHashMap<>(),
            privateMessages = new LinkedHashMap<>(), timeline = new LinkedHashMap<>(), buckets = new LinkedHashMap<>(),
            meetings = new LinkedHashMap<>(), invitations = new LinkedHashMap<>(), albums = new LinkedHashMap<>(),
            galleryImages = new LinkedHashMap<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> jwts = new HashMap<>(), tokens = new HashMap<>(), socials = new HashMap<>();
    final Map<String, Map<Integer, Integer>> votes = new HashMap<>();           // identity -> poll -> answer
    final Map<Integer, LinkedHashMap<Integer, Integer>> swipes = new HashMap<>(); // user -> other -> state
    final Map<Integer, Long> swipeTs = new HashMap<>();
    final Map<Integer, byte[]> images = new HashMap<>();                        // uploaded image bytes
    final List<JSONObject> received = new ArrayList<>();                         // write-only calls, for tests
    final Map<String, JSONObject> customers = new LinkedHashMap<>();             // beacon service: name -> customer

    BackendStore(String base) throws IOException, JSONException {
        this.base = base;
        startMillis = System.currentTimeMillis();
        lastTs = startMillis;
        version = (int) (startMillis / 1000 - 1577836800L); // above any version of an earlier run
        dataVersion = version;
        JSONObject seed = new JSONObject(expandTokens(readSeed()));
        expandL10n(seed);

        config = seed.getJSONObject("config");
        config.put("api.host", base);
        config.put("api.image-provider-ex", base + "logos/{0}.png");
        lookAndFeel = buildLookAndFeel(seed.getJSONObject("lookAndFeel"));
        floorMaps = seed.getJSONObject("floorMaps");
        tweets = seed.getJSONArray("tweets");
        officialTweets = seed.getJSONArray("officialTweets");

        JSONObject secs = seed.getJSONObject("sections");
        for (Iterator<String> it = secs.keys(); it.hasNext(); ) {
            String title = it.next();
            JSONArray items = secs.getJSONArray(title);
            for (int i = 0; i < items.length(); i++) {
                seedRec(section(title), items.getJSONObject(i), 0);
            }
        }
        JSONArray evs = seed.getJSONArray("events");
        for (int i = 0; i < evs.length(); i++) {
            JSONObject ev = evs.getJSONObject(i);
            JSONObject content = ev.has("content") ? (JSONObject) ev.remove("content") : new JSONObject();
            boolean isPrivate = ev.optBoolean("private");
            ev.remove("private");
            JSONObject image = ev.optJSONObject("image");
            if (image != null) {
                image.put("url", imageUrl(image.getInt("id")));
            }
            Rec er = seedRec(events, ev, 0);
            er.flag = isPrivate;
            for (Iterator<String> it = content.keys(); it.hasNext(); ) {
                String title = it.next();
                JSONArray items = content.getJSONArray(title);
                for (int k = 0; k < items.length(); k++) {
                    JSONObject item = items.getJSONObject(k).put("accountId", er.id).put("hasAccount", true);
                    seedRec(section(title), item, er.id);
                }
            }
        }
        section("logos");
        for (Map.Entry<String, LinkedHashMap<Integer, Rec>> e : new ArrayList<>(sections.entrySet())) {
            for (Rec r : e.getValue().values()) {
                if (r.f.optInt("logo-id") > 0) {
                    ensureLogo(r.f.optInt("logo-id"), r.account, false);
                }
            }
        }

        JSONArray acc = seed.getJSONArray("accounts");
        for (int i = 0; i < acc.length(); i++) {
            JSONObject o = acc.getJSONObject(i);
            Account a = new Account(o.getInt("userId"));
            a.email = o.optString("email");
            a.password = o.optString("password");
            a.code = o.optString("code");
            addStrings(a.accountCodes, o.optJSONArray("accountCodes"));
            addInts(a.favoriteSchedules, o.optJSONArray("favoriteSchedules"));
            addInts(a.favoriteNews, o.optJSONArray("favoriteNews"));
            addInts(a.myContent, o.optJSONArray("myContent"));
            accounts.put(a.id, a);
        }
        JSONArray un = seed.getJSONArray("userNotifications");
        for (int i = 0; i < un.length(); i++) {
            JSONObject o = un.getJSONObject(i);
            seedRec(userNotifications, o, 0).owner = o.getInt("userId");
            o.remove("userId");
        }
        JSONArray ge = seed.getJSONArray("globalEvents");
        for (int i = 0; i < ge.length(); i++) {
            JSONObject o = ge.getJSONObject(i);
            seedRec(globalEvents, o.put("imageUrl", imageUrl(o.optInt("imageId"))), 0);
        }
        JSONArray ms = seed.getJSONArray("messages");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Rec r = seedRec(messages, publicMessage(o, o.getInt("author-id")), 0);
            r.owner = o.getInt("author-id");
        }
        JSONArray tm = seed.getJSONArray("twitterMessages");
        for (int i = 0; i < tm.length(); i++) {
            seedRec(twitterMessages, tm.getJSONObject(i), 0);
        }
        JSONArray pm = seed.getJSONArray("privateMessages");
        for (int i = 0; i < pm.length(); i++) {
            JSONObject o = pm.getJSONObject(i);
            seedRec(privateMessages, privateMessage(o, o.getInt("author-id"), o.getInt("recipient-id")), 0);
        }
        JSONArray tl = seed.getJSONArray("timeline");
        for (int i = 0; i < tl.length(); i++) {
            JSONObject o = tl.getJSONObject(i);
            Rec r = seedRec(timeline, o, 0);
            String event = (String) o.remove("event");
            r.scope = event == null ? "" : event.toUpperCase(Locale.US);
            r.owner = o.getInt("userId");
            addInts(r.likes, (JSONArray) o.remove("likes"));
            JSONArray logos = new JSONArray();
            JSONArray ids = (JSONArray) o.remove("images");
            for (int k = 0; k < ids.length(); k++) {
                logos.put(new JSONObject().put("imageId", ids.getInt(k)).put("imageUrl", imageUrl(ids.getInt(k))));
            }
            o.put("logos", logos).put("entityId", o.optString("entityId")).put("actionType", o.optInt("actionType"));
            JSONArray rs = (JSONArray) o.remove("reactions");
            for (int k = 0; k < rs.length(); k++) {
                Rec c = new Rec(rs.getJSONObject(k).getInt("id"), rs.getJSONObject(k));
                c.owner = c.f.getInt("userId");
                r.children.add(c);
            }
        }
        JSONArray bs = seed.getJSONArray("buckets");
        for (int i = 0; i < bs.length(); i++) {
            JSONObject o = bs.getJSONObject(i);
            o.put("isCompleted", o.optInt("status") >= 100).put("achievedDateUtc", o.optString("achievedDateUtc"))
                    .put("imageUrl", o.optInt("imageId") > 0 ? imageUrl(o.optInt("imageId")) : "");
            seedRec(buckets, o, 0).scope = "u:" + o.getInt("userId");
        }
        JSONArray mt = seed.getJSONArray("meetings");
        for (int i = 0; i < mt.length(); i++) {
            JSONObject o = mt.getJSONObject(i);
            JSONArray inv = (JSONArray) o.remove("invitations");
            Rec m = seedRec(meetings, o.put("meetingId", o.remove("id")), 0);
            m.owner = o.getInt("authorId");
            for (int k = 0; k < inv.length(); k++) {
                JSONObject v = inv.getJSONObject(k).put("authorId", m.owner).put("meetingId", m.id);
                seedRec(invitations, v, 0).owner = v.getInt("invitedId");
            }
        }
        JSONArray sw = seed.getJSONArray("swipes");
        for (int i = 0; i < sw.length(); i++) {
            JSONObject o = sw.getJSONObject(i);
            swipesOf(o.getInt("userId")).put(o.getInt("id"), o.getInt("state"));
            swipeTs.put(o.getInt("userId"), lastTs);
        }
        JSONArray cs = seed.getJSONArray("coupons");
        for (int i = 0; i < cs.length(); i++) {
            coupons.add(cs.getJSONObject(i));
        }
        JSONObject gallery = seed.getJSONObject("gallery");
        JSONArray ga = gallery.getJSONArray("albums");
        for (int i = 0; i < ga.length(); i++) {
            JSONObject o = ga.getJSONObject(i);
            Rec r = seedRec(albums, o, 0);
            r.owner = o.getInt("userId");
            r.flag = o.optBoolean("shared");
            o.remove("shared");
        }
        JSONArray gi = gallery.getJSONArray("images");
        for (int i = 0; i < gi.length(); i++) {
            JSONObject o = gi.getJSONObject(i);
            Rec r = seedRec(galleryImages, o.put("link", imageUrl(o.getInt("id"))), 0);
            r.owner = albums.get(o.getInt("albumId")).owner;
            r.flag = o.optBoolean("shared");
            o.remove("shared");
        }
    }

    // ---- versions and time stamps

    long nextTs() {
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        return lastTs;
    }

    /** Marks a change of a non-section item (messages, timeline, gallery...). */
    Rec stamp(Rec r) {
        r.ver = ++version;
        r.ts = nextTs();
        return r;
    }

    /** Marks a change of an item that the update endpoints report. */
    Rec touch(Rec r) {
        stamp(r);
        dataVersion = r.ver;
        return r;
    }

    int newId() {
        return ++nextId;
    }

    // ---- sections

    LinkedHashMap<Integer, Rec> section(String title) {
        LinkedHashMap<Integer, Rec> s = sections.get(title);
        if (s == null) {
            s = new LinkedHashMap<>();
            sections.put(title, s);
        }
        return s;
    }

    private Rec seedRec(Map<Integer, Rec> map, JSONObject f, int account) throws JSONException {
        Rec r = new Rec(f.has("id") ? f.getInt("id") : f.getInt("meetingId"), f);
        r.account = account;
        r.ver = version;
        r.ts = lastTs;
        map.put(r.id, r);
        return r;
    }

    Rec ensureLogo(int id, int account, boolean live) throws JSONException {
        LinkedHashMap<Integer, Rec> logos = section("logos");
        Rec r = logos.get(id);
        if (r == null || r.deleted) {
            String link = imageUrl(id);
            r = new Rec(id, new JSONObject().put("id", id).put("link", link).put("originalLink", link));
            r.account = account;
            r.ver = version;
            r.ts = lastTs;
            logos.put(id, r);
            if (live) {
                touch(r);
            }
        }
        return r;
    }

    /** A section in the diff format: items changed after {@code from}, both arrays always present. */
    static JSONObject sectionJson(String title, Collection<Rec> recs, int from, Set<Integer> accountsShown, int owner)
            throws JSONException {
        JSONArray updated = new JSONArray(), deleted = new JSONArray();
        for (Rec r : recs) {
            boolean shown = accountsShown == null ? r.owner == owner : (r.account == 0 || accountsShown.contains(r.account));
            if (!shown || r.ver <= from) {
                continue;
            }
            if (!r.deleted) {
                updated.put(new JSONObject().put("fields", r.f));
            } else if (from > 0) {
                deleted.put(r.id);
            }
        }
        return new JSONObject().put("title", title).put("updated", updated).put("deleted", deleted);
    }

    Rec eventByCode(String code) {
        for (Rec r : events.values()) {
            if (!r.deleted && code != null && r.f.optString("code").equalsIgnoreCase(code.trim())) {
                return r;
            }
        }
        return null;
    }

    // ---- users

    Rec userRec(int id) {
        Rec r = section("networkingUsers").get(id);
        return r == null || r.deleted ? null : r;
    }

    Account account(int id) {
        return userRec(id) == null ? null : accounts.get(id);
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (!email.trim().isEmpty() && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    Account byCode(String code) {
        for (Account a : accounts.values()) {
            if (!code.trim().isEmpty() && a.code.equalsIgnoreCase(code.trim())) {
                return a;
            }
        }
        return null;
    }

    /** Signs the user in: a fresh jwt, remembered for the device's User-Token. */
    String login(Account a, String userToken) {
        String jwt = "jwt." + a.id + "." + UUID.randomUUID().toString().replace("-", "");
        jwts.put(jwt, a.id);
        if (userToken != null && !userToken.isEmpty()) {
            tokens.put(userToken, a.id);
        }
        lastLogin = a.id;
        return jwt;
    }

    /** The user object of the login, profile and social sign-in answers. */
    JSONObject userObject(Account a, String jwt) throws JSONException {
        JSONObject o = new JSONObject(userRec(a.id).f.toString());
        int photo = o.optInt("logo-id");
        o.put("id", a.id).put("code", a.code).put("photo-id", photo).put("photo-url", imageUrl(photo))
                .put("originalLogoLink", imageUrl(photo));
        if (jwt != null) {
            o.put("jwt", jwt);
        }
        return o;
    }

    Account createUser(JSONObject body) throws JSONException {
        Account a = new Account(newId());
        a.code = Integer.toString(a.id, 36).toUpperCase(Locale.US) + UUID.randomUUID().toString().substring(0, 4).toUpperCase(Locale.US);
        accounts.put(a.id, a);
        Rec r = new Rec(a.id, new JSONObject().put("id", a.id).put("hidden", false).put("hasEmail", false)
                .put("tags", new JSONArray()).put("exhibitors", new JSONArray()));
        section("networkingUsers").put(a.id, r);
        applyProfile(r, a, body);
        return a;
    }

    /** Copies the profile fields present in a register / profile body onto the user. */
    void applyProfile(Rec r, Account a, JSONObject b) throws JSONException {
        for (String k : PROFILE_FIELDS) {
            if (b.has(k)) {
                r.f.put(k, b.optString(k));
            }
        }
        if (r.f.optString("name").trim().isEmpty()) {
            r.f.put("name", (r.f.optString("first-name") + " " + r.f.optString("insertion") + " "
                    + r.f.optString("last-name")).trim().replaceAll("\\s+", " "));
        }
        if (b.has("hidden")) {
            r.f.put("hidden", b.optBoolean("hidden"));
        }
        if (b.has("tags")) {
            JSONArray ids = b.optJSONArray("tags"), tags = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                tags.put(new JSONObject().put("id", ids.optInt(i)).put("order", i + 1));
            }
            r.f.put("tags", tags);
        }
        if (!b.optString("email").trim().isEmpty()) {
            a.email = b.optString("email").trim();
            r.f.put("hasEmail", true);
        }
        if (!b.optString("password").isEmpty()) {
            a.password = b.optString("password");
        }
        String image = b.optString("imageBase64");
        if (!image.trim().isEmpty()) {
            r.f.put("logo-id", newImage(java.util.Base64.getMimeDecoder().decode(image)));
        } else if (b.optInt("photoId") > 0) {
            r.f.put("logo-id", b.optInt("photoId"));
        } else if (r.f.optInt("logo-id") <= 0) {
            r.f.put("logo-id", newId()); // a generated placeholder picture
        }
        ensureLogo(r.f.optInt("logo-id"), 0, true);
        touch(r);
    }

    // ---- messages

    JSONObject publicMessage(JSONObject o, int author) throws JSONException {
        Rec u = userRec(author);
        return o.put("author-id", author).put("author-name", u == null ? "" : u.f.optString("name"))
                .put("logo-id", u == null ? 0 : u.f.optInt("logo-id")).put("foreign-author", o.optString("foreign-author"))
                .put("modifid-at", o.optLong("modifid-at", o.optLong("created-at"))).put("type", o.optInt("type", 1))
                .put("parentMessageId", o.optInt("parentMessageId", -1));
    }

    JSONObject privateMessage(JSONObject o, int author, int recipient) throws JSONException {
        Rec r = userRec(recipient);
        return publicMessage(o, author).put("recipient-id", recipient)
                .put("recipient-name", r == null ? "" : r.f.optString("name"));
    }

    // ---- images

    String imageUrl(int id) {
        return base + "logos/" + id + (images.containsKey(id) ? ".jpg" : ".png");
    }

    int newImage(byte[] bytes) {
        int id = newId();
        images.put(id, bytes);
        return id;
    }

    LinkedHashMap<Integer, Integer> swipesOf(int user) {
        LinkedHashMap<Integer, Integer> m = swipes.get(user);
        if (m == null) {
            m = new LinkedHashMap<>();
            swipes.put(user, m);
        }
        return m;
    }

    // ---- dates

    static String format(String pattern, TimeZone zone, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(millis);
    }

    static String utcNow() {
        return format(DATE_TIME, UTC, System.currentTimeMillis());
    }

    // ---- seed helpers

    private static String readSeed() throws IOException {
        InputStream in = BackendStore.class.getResourceAsStream("/backend/event.json");
        if (in == null) {
            throw new IOException("resource /backend/event.json not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private String expandTokens(String text) {
        text = text.replace("{base}", base);
        Matcher m = Pattern.compile("\"\\{epochms:(-?\\d+)\\}\"|\\{(date|dmy|utc):(-?\\d+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v;
            if (m.group(1) != null) {
                v = String.valueOf(startMillis + Long.parseLong(m.group(1)) * 60000L);
            } else if ("utc".equals(m.group(2))) {
                v = format(DATE_TIME, UTC, startMillis + Long.parseLong(m.group(3)) * 60000L);
            } else {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(startMillis);
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
                v = format("date".equals(m.group(2)) ? "MM/dd/yyyy" : "dd-MM-yyyy", TimeZone.getDefault(), c.getTimeInMillis());
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Turns every {"l10n": {field: {lang: text}}} into the API's "localization" array. */
    private static void expandL10n(Object o) throws JSONException {
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                expandL10n(a.get(i));
            }
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            JSONObject l = (JSONObject) j.remove("l10n");
            if (l != null) {
                JSONArray loc = new JSONArray();
                for (Iterator<String> fs = l.keys(); fs.hasNext(); ) {
                    String field = fs.next();
                    JSONObject langs = l.getJSONObject(field);
                    for (Iterator<String> ls = langs.keys(); ls.hasNext(); ) {
                        String lang = ls.next();
                        loc.put(new JSONObject().put("field", field).put("locale", lang).put("value", langs.getString(lang)));
                    }
                }
                j.put("localization", loc);
            }
            JSONArray names = j.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                expandL10n(j.get(names.getString(i)));
            }
        }
    }

    /** Builds the look and feel answer's doubly keyed look and feel from the seed's compact form. */
    private JSONObject buildLookAndFeel(JSONObject lf) throws JSONException {
        JSONObject home = lfPart(lf.getJSONObject("homeScreen"));
        home.put("searchByTag", lfPart(lf.getJSONObject("searchByTag")));
        JSONObject modules = new JSONObject();
        JSONObject colors = lf.optJSONObject("moduleColors");
        JSONArray list = lf.getJSONArray("modules");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            int type = m.getInt("actionType");
            JSONObject o = new JSONObject();
            lfValue(o, "actionType", type);
            lfValue(o, "isActive", m.optBoolean("isActive", true));
            lfValue(o, "isPublic", m.optBoolean("isPublic", true));
            lfValue(o, "appVersion", "1");
            lfValue(o, "order", m.optInt("order"));
            lfCaption(o, m.getJSONObject("caption"));
            for (Iterator<String> it = colors.keys(); it.hasNext(); ) {
                String k = it.next();
                o.put(k, new JSONObject().put(k, new JSONObject().put("hexValue", m.optString(k, colors.getString(k)))));
            }
            lfImage(o, "image", m.optInt("image", 9100 + type));
            modules.put("module" + type, o);
        }
        home.put("modules", modules);
        return new JSONObject().put("homeScreen", home).put("application", lfPart(lf.getJSONObject("application")))
                .put("m_twitter", lfPart(lf.getJSONObject("m_twitter")));
    }

    private JSONObject lfPart(JSONObject p) throws JSONException {
        JSONObject o = new JSONObject();
        JSONObject images = p.optJSONObject("images"), colors = p.optJSONObject("colors"), params = p.optJSONObject("params");
        for (Iterator<String> it = images == null ? null : images.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            lfImage(o, k, images.getInt(k));
        }
        for (Iterator<String> it = colors == null ? null : colors.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            o.put(k, new JSONObject().put(k, new JSONObject().put("hexValue", colors.getString(k))));
        }
        for (Iterator<String> it = params == null ? null : params.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            lfValue(o, k, params.get(k));
        }
        if (p.has("caption")) {
            lfCaption(o, p.getJSONObject("caption"));
        }
        return o;
    }

    private static void lfValue(JSONObject o, String key, Object value) throws JSONException {
        o.put(key, new JSONObject().put(key, new JSONObject().put("value", value)));
    }

    private static void lfCaption(JSONObject o, JSONObject langs) throws JSONException {
        JSONObject c = new JSONObject();
        for (Iterator<String> it = langs.keys(); it.hasNext(); ) {
            String lang = it.next();
            c.put("caption_" + lang, new JSONObject().put("value", langs.getString(lang)));
        }
        o.put("caption", c);
    }

    private void lfImage(JSONObject o, String key, int id) throws JSONException {
        JSONObject v = new JSONObject();
        for (String dpi : new String[]{"mdpi", "hdpi", "xhdpi", "xxhdpi"}) {
            v.put(key + "_android_" + dpi, new JSONObject().put("logoId", id).put("imageUrl", imageUrl(id)));
        }
        o.put(key, v);
    }

    private static void addInts(Set<Integer> to, JSONArray a) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) {
            to.add(a.getInt(i));
        }
    }

    private static void addStrings(Set<String> to, JSONArray a) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) {
            to.add(a.getString(i).toUpperCase(Locale.US));
        }
    }
}
