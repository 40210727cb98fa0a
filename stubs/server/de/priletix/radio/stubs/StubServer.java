/*
 * Stand-in for every server the app talks to (the CMS with the wish and account API, the games
 * hosts, the music API, laut.fm and the iTunes search). One local HTTP server on the JDK's
 * com.sun.net.httpserver: requests arrive as /HOST/PATH (see HttpsRoute) and are answered from
 * the data files in stubs/data and the app's own game assets, with the work done for real.
 */
package de.priletix.radio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");
    private static final File ASSETS = new File(System.getProperty("assets.dir", "src/main/assets"), "games");
    private static HttpServer server;

    // In-memory state of the API: sessions, per-day wish counts, votes, likes, account data.
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, Integer> wishes = new HashMap<>();
    private static final Map<String, Map<Integer, Integer>> tallies = new HashMap<>();
    private static final Map<String, Set<String>> voters = new HashMap<>();
    private static final Map<String, Integer> likes = new HashMap<>();
    private static final Map<String, Integer> counts = new HashMap<>();
    private static final Map<String, JSONArray> favourites = new HashMap<>();
    /** Game file (path below the live tree) served with a byte changed, as after a broken upload. */
    public static volatile String damaged;
    /** Seconds the playlists run ahead of the clock, so a test can put a given song on air. */
    public static volatile long playlistShift;

    private StubServer() {}

    /** Starts the server once per JVM and returns its port. */
    public static synchronized int start() throws IOException {
        if (server != null) return server.getAddress().getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server.getAddress().getPort();
    }

    /** Forgets sessions, counts and votes, as a fresh server would. */
    public static synchronized void reset() {
        sessions.clear(); wishes.clear(); tallies.clear(); voters.clear(); likes.clear();
        counts.clear(); favourites.clear();
        playlistShift = 0;
        damaged = null;
    }

    static long now() { return System.currentTimeMillis(); }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String raw = x.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            String path = slash < 0 ? "/" : URLDecoder.decode(raw.substring(slash), "UTF-8");
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] out;
            synchronized (StubServer.class) {
                out = route(x, host, path, q, body);
            }
            send(x, (Integer) out[0], (String) out[1], (byte[]) out[2]);
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Object[] route(HttpExchange x, String host, String path, Map<String, String> q, String body)
            throws Exception {
        if (path.equals("/cms/api.php")) return json(cms(x, q, body));
        if (path.equals("/cms/packs/priletix-radio/vr-api.php")) return json(visual(q));
        if (path.equals("/musik/api.php")) return json(music(q));
        if (host.equals("api.laut.fm") && !path.startsWith("/images/")) return json(lautFm(path));
        if (host.equals("itunes.apple.com")) return json(itunes(q));
        if (path.equals("/games-live/manifest.json")) return bytes(200, "application/json", manifest(true));
        if (path.equals("/android-app/assets/games/manifest.json")) return bytes(200, "application/json", manifest(false));
        File f = path.startsWith("/games-live/") ? liveFile(path.substring(12))
                : path.startsWith("/android-app/assets/games/") ? new File(ASSETS, path.substring(26))
                : host.equals("games.example") && path.startsWith("/easygames/") ? new File(DATA, path.substring(1))
                : null;
        if (f != null && f.isFile() && !path.contains("..")) {
            byte[] data = Files.readAllBytes(f.toPath());
            if (path.equals("/games-live/" + damaged)) data[0] ^= 1;
            return bytes(200, mime(f.getName()), data);
        }
        if (path.matches(".*\\.(png|jpe?g)$")) return bytes(200, mime(path), image(host + path));
        return bytes(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    // ── CMS and the wish / account API ────────────────────────────────────────
    private static Object cms(HttpExchange x, Map<String, String> q, String body) throws Exception {
        String action = q.getOrDefault("action", "");
        String account = sessions.get(bearer(x));
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (!bearer(x).isEmpty() && account == null) return error(401, "Die Sitzung ist abgelaufen – bitte neu anmelden.");
        switch (action) {
            case "now": return nowPlaying(station(q.get("station")));
            case "schedule": return ok().put("schedule", read("schedule.json"));
            case "home": {
                JSONObject home = read("home.json");
                return ok().put("welcome", home.get("welcome")).put("podcast", home.get("podcast"))
                        .put("season", season(LocalDate.ofInstant(java.time.Instant.ofEpochMilli(now()), BERLIN)));
            }
            case "wish_info": return wishInfo(q.get("station"));
            case "wish_pool": return pool(q.get("station"), q.getOrDefault("q", ""));
            case "wish_add": return wishAdd(x, account, in);
            case "wish_vote_state": {
                JSONObject s = station(q.get("station"));
                return s == null ? error(404, "Unbekannter Sender") : ok().put("vote", voteState(s));
            }
            case "wish_vote": return vote(x, account, in);
            case "login": {
                for (JSONObject a : objects(read("accounts.json").getJSONArray("accounts"))) {
                    if (a.getString("id_token").equals(in.optString("id_token"))) {
                        String session = UUID.randomUUID().toString();
                        sessions.put(session, a.getString("email"));
                        return ok().put("session", session).put("name", a.getString("name"));
                    }
                }
                return error(401, "Die Anmeldung wurde abgelehnt.");
            }
            case "account_bars": {
                if (account == null) return error(401, "Bitte anmelden.");
                JSONArray bars = new JSONArray();
                int w = wishes.getOrDefault(today() + "|user:" + account, 0);
                bars.put(bar("Wünsche heute", w, 3, w + " von 3"));
                int v = counts.getOrDefault(account + "|votes", 0);
                bars.put(bar("Abstimmungen", v, 10, v + " von 10"));
                int a = counts.getOrDefault(account + "|articles", 0);
                bars.put(bar("Magazin-Beiträge", a, 3, a + " von 3"));
                int f = favourites.containsKey(account) ? favourites.get(account).length() : 0;
                bars.put(bar("Lieblingsspiele", f, 10, f + " gespeichert"));
                return ok().put("bars", bars);
            }
            case "article_submit": {
                if (account == null) return error(401, "Bitte anmelden, um einen Beitrag einzureichen.");
                String title = in.optString("title").trim(), text = in.optString("text").trim();
                if (title.length() < 5) return error(400, "Der Titel ist zu kurz (mindestens 5 Zeichen).");
                if (text.length() < 80) return error(400, "Der Beitrag ist zu kurz (mindestens 80 Zeichen).");
                if (title.length() > 120 || text.length() > 8000) return error(400, "Der Beitrag ist zu lang.");
                counts.merge(account + "|articles", 1, Integer::sum);
                return ok();
            }
            case "sync": {
                if (account == null) return error(401, "Bitte anmelden.");
                JSONArray merged = new JSONArray();
                Set<String> seen = new HashSet<>();
                JSONArray mine = in.optJSONArray("games_fav");
                JSONArray stored = favourites.getOrDefault(account, new JSONArray());
                for (JSONArray list : new JSONArray[]{mine == null ? new JSONArray() : mine, stored})
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item != null && seen.add(item.optString("id"))) merged.put(item);
                    }
                favourites.put(account, merged);
                return ok().put("games_fav", merged);
            }
            default: return error(400, "Unbekannte Aktion");
        }
    }

    private static JSONObject bar(String name, int have, int goal, String label) throws Exception {
        return new JSONObject().put("name", name).put("pct", Math.min(100, have * 100 / goal)).put("label", label);
    }

    private static JSONObject nowPlaying(JSONObject st) throws Exception {
        if (st == null) return error(404, "Unbekannter Sender");
        JSONObject[] cur = playlistAt(st, now() / 1000, 0);
        JSONObject song = cur[0];
        return ok().put("title", song.getString("title")).put("artist", song.getString("artist"))
                .put("art", "https://radio.example/musik/c/" + song.getString("ref") + ".jpg")
                .put("start", cur[1].getLong("start")).put("end", cur[1].getLong("end"));
    }

    /** The song that runs at epoch second t, or the one `back` places before it, with its times. */
    private static JSONObject[] playlistAt(JSONObject st, long t, int back) throws Exception {
        JSONArray list = st.getJSONArray("playlist");
        List<JSONObject> songs = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = song(list.getInt(i));
            songs.add(s);
            total += s.getInt("dur");
        }
        t += playlistShift;
        long at = t - t % total;
        int i = 0;
        while (at + songs.get(i).getInt("dur") <= t) at += songs.get(i++).getInt("dur");
        for (int b = 0; b < back; b++) {
            i = (i - 1 + songs.size()) % songs.size();
            at -= songs.get(i).getInt("dur");
        }
        JSONObject s = songs.get(i);
        at -= playlistShift;
        return new JSONObject[]{s, new JSONObject().put("start", at).put("end", at + s.getInt("dur"))};
    }

    private static JSONObject wishInfo(String id) throws Exception {
        JSONObject st = station(id);
        if (st == null) return error(404, "Unbekannter Sender");
        JSONObject w = st.getJSONObject("wish");
        ZonedDateTime[] hour = wishHour(w);
        JSONObject out = ok().put("enabled", w.getBoolean("enabled")).put("anytime", w.getBoolean("anytime"))
                .put("per_guest", w.getInt("per_guest")).put("per_user", w.getInt("per_user"))
                .put("voice", w.optInt("voice")).put("live", new JSONObject().put("on", w.optBoolean("live")));
        if (w.getBoolean("enabled")) {
            DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
            out.put("next_start", iso.format(hour[0])).put("next_end", iso.format(hour[1]));
        }
        if (w.has("vote")) out.put("vote", voteState(st));
        return out;
    }

    /** The running or next wish hour of a station, in Berlin time. */
    private static ZonedDateTime[] wishHour(JSONObject w) throws Exception {
        ZonedDateTime now = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now()), BERLIN);
        ZonedDateTime start = now.with(LocalTime.parse(w.getString("start"))).withSecond(0).withNano(0);
        ZonedDateTime end = now.with(LocalTime.parse(w.getString("end"))).withSecond(0).withNano(0);
        if (!end.isAfter(start)) end = end.plusDays(1);
        if (!now.isBefore(end)) { start = start.plusDays(1); end = end.plusDays(1); }
        return new ZonedDateTime[]{start, end};
    }

    private static JSONObject pool(String id, String q) throws Exception {
        JSONObject st = station(id);
        if (st == null) return error(404, "Unbekannter Sender");
        String needle = norm(q);
        JSONArray items = new JSONArray();
        JSONArray pool = st.getJSONArray("pool");
        for (int i = 0; i < pool.length() && items.length() < 20; i++) {
            JSONObject s = song(pool.getInt(i));
            if (!needle.isEmpty() && norm(s.getString("title") + " " + s.getString("artist")).contains(needle))
                items.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                        .put("artist", s.getString("artist")));
        }
        return ok().put("items", items);
    }

    private static JSONObject wishAdd(HttpExchange x, String account, JSONObject in) throws Exception {
        JSONObject st = station(in.optString("station"));
        if (st == null) return error(404, "Unbekannter Sender");
        JSONObject w = st.getJSONObject("wish");
        ZonedDateTime[] hour = wishHour(w);
        ZonedDateTime now = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now()), BERLIN);
        boolean inHour = w.getBoolean("enabled") && !now.isBefore(hour[0]);
        if (!inHour && !w.getBoolean("anytime") && !w.getBoolean("enabled"))
            return error(403, "Dieser Sender nimmt gerade keine Wünsche an.");
        boolean known = false;
        JSONArray pool = st.getJSONArray("pool");
        for (int i = 0; i < pool.length(); i++) known |= pool.getInt(i) == in.optInt("track_id");
        if (!known) return error(404, "Der Titel ist nicht im Musikpool.");
        String who = account != null ? "user:" + account : "guest:" + x.getRemoteAddress().getAddress().getHostAddress();
        int limit = account != null ? Math.max(1, w.getInt("per_user")) : w.getInt("per_guest");
        if (limit == 0) return error(401, "Wünschen geht nur mit Anmeldung.");
        String key = today() + "|" + who;
        if (wishes.getOrDefault(key, 0) >= limit)
            return error(429, "Du hast heute schon " + limit + (limit == 1 ? " Wunsch" : " Wünsche")
                    + " abgegeben – morgen geht es weiter.");
        wishes.merge(key, 1, Integer::sum);
        String mode = inHour ? "now" : w.getBoolean("anytime") ? "wait"
                : hour[0].toLocalDate().equals(now.toLocalDate()) ? "slot" : "hour";
        boolean voice = !in.optString("voice").isEmpty();
        boolean live = "now".equals(mode) || "wait".equals(mode);
        return ok().put("mode", mode).put("voice", voice && live).put("voice_ignored", voice && !live);
    }

    private static JSONObject voteState(JSONObject st) throws Exception {
        JSONObject v = st.getJSONObject("wish").getJSONObject("vote");
        long len = v.getInt("round_min") * 60L, t = now() / 1000, round = t / len;
        JSONObject state = new JSONObject().put("mode", v.getString("mode")).put("guests", v.getBoolean("guests"));
        Map<Integer, Integer> tally = tallies.getOrDefault(st.getString("id") + ":" + round, new HashMap<>());
        int total = tally.values().stream().mapToInt(Integer::intValue).sum();
        JSONArray cands = new JSONArray();
        for (JSONObject s : candidates(st, round))
            cands.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                    .put("artist", s.getString("artist"))
                    .put("pct", total == 0 ? 0 : Math.round(100f * tally.getOrDefault(s.getInt("id"), 0) / total)));
        state.put("round", new JSONObject().put("id", round).put("seconds_left", (round + 1) * len - t)
                .put("total", total).put("candidates", cands));
        Map<Integer, Integer> last = tallies.getOrDefault(st.getString("id") + ":" + (round - 1), new HashMap<>());
        JSONObject winner = candidates(st, round - 1).get(0);
        int lastTotal = last.values().stream().mapToInt(Integer::intValue).sum();
        for (JSONObject s : candidates(st, round - 1))
            if (last.getOrDefault(s.getInt("id"), 0) > last.getOrDefault(winner.getInt("id"), 0)) winner = s;
        int pct = lastTotal == 0 ? 0 : Math.round(100f * last.getOrDefault(winner.getInt("id"), 0) / lastTotal);
        state.put("last", new JSONObject().put("title", winner.getString("title")).put("artist", winner.getString("artist"))
                .put("pct", pct).put("status", t - round * len > 180 ? "played" : "next"));
        return state;
    }

    /** Three songs of the pool, chosen by the round number. */
    private static List<JSONObject> candidates(JSONObject st, long round) throws Exception {
        JSONArray pool = st.getJSONArray("pool");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < 3; i++) out.add(song(pool.getInt((int) ((round * 3 + i) % pool.length()))));
        return out;
    }

    private static JSONObject vote(HttpExchange x, String account, JSONObject in) throws Exception {
        JSONObject st = station(in.optString("station"));
        if (st == null || !st.getJSONObject("wish").has("vote")) return error(404, "Hier läuft kein Voting.");
        JSONObject v = st.getJSONObject("wish").getJSONObject("vote");
        if (account == null && !v.getBoolean("guests")) return error(401, "Bitte melde dich zum Abstimmen an.");
        long round = now() / 1000 / (v.getInt("round_min") * 60L);
        if (in.optLong("round_id") != round) return error(409, "Diese Runde ist schon vorbei.");
        boolean candidate = false;
        for (JSONObject s : candidates(st, round)) candidate |= s.getInt("id") == in.optInt("track_id");
        if (!candidate) return error(400, "Dieser Titel steht nicht zur Wahl.");
        String key = st.getString("id") + ":" + round;
        String who = account != null ? "user:" + account : "guest:" + x.getRemoteAddress().getAddress().getHostAddress();
        if (!voters.computeIfAbsent(key, k -> new HashSet<>()).add(who))
            return error(409, "Du hast in dieser Runde schon abgestimmt.");
        tallies.computeIfAbsent(key, k -> new HashMap<>()).merge(in.optInt("track_id"), 1, Integer::sum);
        if (account != null) counts.merge(account + "|votes", 1, Integer::sum);
        return ok().put("vote", voteState(st));
    }

    /** The season program active on the given day, with this year's dates and the next one. */
    static JSONObject season(LocalDate day) throws Exception {
        JSONArray all = read("seasons.json").getJSONArray("seasons");
        JSONObject active = null;
        LocalDate[] span = null;
        int index = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            LocalDate from = LocalDate.parse(day.getYear() + "-" + s.getString("from"));
            LocalDate until = LocalDate.parse(day.getYear() + "-" + s.getString("until"));
            if (until.isBefore(from)) {
                if (day.isBefore(from)) from = from.minusYears(1); else until = until.plusYears(1);
            }
            if (!day.isBefore(from) && !day.isAfter(until)) { active = new JSONObject(s.toString()); span = new LocalDate[]{from, until}; index = i; }
        }
        if (active == null) return new JSONObject();
        JSONObject next = all.getJSONObject((index + 1) % all.length());
        LocalDate nextFrom = LocalDate.parse(span[1].getYear() + "-" + next.getString("from"));
        if (!nextFrom.isAfter(span[1])) nextFrom = nextFrom.plusYears(1);
        DateTimeFormatter de = DateTimeFormatter.ofPattern("d.M.");
        active.put("from", span[0].toString()).put("until", span[1].toString());
        JSONObject card = active.optJSONObject("card");
        if (card != null) card.put("period", de.format(span[0]) + " – " + de.format(span[1]))
                .put("next", new JSONObject().put("emoji", next.optString("emoji")).put("name", next.optString("name"))
                        .put("from", nextFrom.toString()));
        return active;
    }

    // ── Visual Radio pack ─────────────────────────────────────────────────────
    private static Object visual(Map<String, String> q) throws Exception {
        switch (q.getOrDefault("action", "")) {
            case "vr_flags_get": return read("flags.json");
            case "vr_songtext": {
                String key = norm(q.get("artist")) + "|" + norm(q.get("title"));
                for (JSONObject s : objects(read("songs.json").getJSONArray("songs"))) {
                    if (!s.has("lyrics") || !key.equals(norm(s.getString("artist")) + "|" + norm(s.getString("title")))) continue;
                    JSONArray lines = new JSONArray();
                    boolean synced = true;
                    JSONArray lyrics = s.getJSONArray("lyrics");
                    for (int i = 0; i < lyrics.length(); i++) {
                        JSONArray pair = lyrics.getJSONArray(i);
                        synced &= !pair.isNull(0);
                        lines.put(new JSONObject().put("s", pair.get(0)).put("x", pair.getString(1)));
                    }
                    return ok().put("text", new JSONObject().put("lines", lines).put("synced", synced).put("source", "PrileTix"));
                }
                return new JSONObject().put("status", "none");
            }
            case "vr_visual": {
                Set<String> exclude = new HashSet<>(List.of(q.getOrDefault("exclude", "").split(",")));
                int n = Integer.parseInt(q.getOrDefault("n", "4"));
                JSONArray items = new JSONArray();
                for (JSONObject c : objects(read("clips.json").getJSONArray("clips"))) {
                    String only = c.optString("station");
                    if (items.length() < n && !exclude.contains(c.getString("id"))
                            && (only.isEmpty() || only.equals(q.get("station")))) items.put(c);
                }
                return ok().put("items", items);
            }
            case "vr_palette": {
                URI u = URI.create(q.getOrDefault("url", ""));
                BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(image(u.getHost() + u.getPath())));
                return ok().put("palette", new JSONObject().put("c1", mean(img, 0, img.getHeight() / 2))
                        .put("c2", mean(img, img.getHeight() / 2, img.getHeight())));
            }
            case "vr_overlays": {
                JSONObject o = read("overlays.json");
                for (JSONObject item : objects(o.getJSONArray("items"))) {
                    if (!item.has("at")) continue;
                    ZonedDateTime now = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now()), BERLIN);
                    ZonedDateTime at = now.with(LocalTime.parse(item.getString("at"))).withSecond(0).withNano(0);
                    if (at.isBefore(now.minusHours(2))) at = at.plusDays(1);
                    item.put("at_ts", at.toEpochSecond());
                }
                return o.put("status", "ok");
            }
            case "vr_news": return ok().put("articles", read("news.json").getJSONArray("articles"));
            case "vr_weather": return ok().put("weather", read("news.json").getJSONObject("weather"));
            default: return error(400, "Unbekannte Aktion");
        }
    }

    private static String mean(BufferedImage img, int fromY, int toY) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = fromY; y < toY; y++)
            for (int xx = 0; xx < img.getWidth(); xx++) {
                int p = img.getRGB(xx, y);
                r += p >> 16 & 255; g += p >> 8 & 255; b += p & 255; n++;
            }
        return n == 0 ? "#000000" : String.format(Locale.ROOT, "#%02x%02x%02x", r / n, g / n, b / n);
    }

    // ── Music API ─────────────────────────────────────────────────────────────
    private static Object music(Map<String, String> q) throws Exception {
        JSONObject lib = read("music.json");
        String id = q.getOrDefault("id", "");
        boolean known = false;
        for (JSONObject t : objects(lib.getJSONArray("tracks"))) known |= t.getString("id").equals(id);
        switch (q.getOrDefault("a", "")) {
            case "lib": return ok().put("tracks", lib.get("tracks")).put("links", lib.get("links"));
            case "goal": {
                int have = likes.values().stream().mapToInt(Integer::intValue).sum();
                return new JSONObject(lib.getJSONObject("goal").toString()).put("have", have);
            }
            case "play": return known ? ok().put("url", "stream/" + id + ".mp3") : error(200, "Unbekannter Song");
            case "ly": {
                JSONObject ly = lib.getJSONObject("lyrics").optJSONObject(id);
                if (ly == null) return new JSONObject().put("status", "none");
                return ok().put("synced", ly.has("lrc")).put("lrc", ly.optString("lrc")).put("txt", ly.optString("txt"));
            }
            case "like":
                if (!known) return error(200, "Unbekannter Song");
                likes.merge(id, 1, Integer::sum);
                return ok().put("likes", likes.get(id));
            default: return error(400, "Unbekannte Aktion");
        }
    }

    // ── laut.fm and iTunes ────────────────────────────────────────────────────
    private static Object lautFm(String path) throws Exception {
        String[] parts = path.split("/");
        JSONObject st = parts.length >= 3 && parts[1].equals("station") ? station(parts[2]) : null;
        if (st == null) return error(404, "Station not found");
        String id = st.getString("id");
        if (parts.length == 3) {
            JSONObject images = new JSONObject();
            for (int size : new int[]{80, 120, 640})
                images.put("station_" + size + "x" + size, "https://api.laut.fm/images/" + id + "/" + size + ".png");
            return new JSONObject().put("name", id).put("display_name", st.getString("display_name"))
                    .put("description", st.getString("description")).put("images", images);
        }
        JSONArray out = new JSONArray();
        for (int back = 1; back <= 5; back++) {
            JSONObject[] s = playlistAt(st, now() / 1000, back);
            out.put(new JSONObject().put("title", s[0].getString("title"))
                    .put("artist", new JSONObject().put("name", s[0].getString("artist")))
                    .put("started_at", s[1].getLong("start")).put("ended_at", s[1].getLong("end")));
        }
        return out;
    }

    private static Object itunes(Map<String, String> q) throws Exception {
        String[] words = norm(q.getOrDefault("term", "")).isEmpty() ? new String[0]
                : q.get("term").split("\\s+");
        // With no limit given this returns at most 10 results, whereas the iTunes Search API
        // defaults to 50.
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JSONArray results = new JSONArray();
        for (JSONObject s : objects(read("songs.json").getJSONArray("songs"))) {
            String hay = norm(s.getString("artist") + " " + s.getString("title"));
            boolean all = words.length > 0;
            for (String w : words) all &= hay.contains(norm(w));
            // Each result has only five fields, and its release date is always 1 January of the
            // song's year, whereas the iTunes Search API returns many more fields and the actual
            // release date.
            if (all && results.length() < limit)
                results.put(new JSONObject().put("trackName", s.getString("title")).put("artistName", s.getString("artist"))
                        .put("collectionName", s.getString("album")).put("releaseDate", s.getInt("year") + "-01-01T08:00:00Z")
                        .put("primaryGenreName", s.getString("genre")));
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results);
    }

    // ── Games ─────────────────────────────────────────────────────────────────
    private static File liveFile(String rel) {
        File over = new File(new File(DATA, "games-live"), rel);
        return over.isFile() ? over : new File(ASSETS, rel);
    }

    /** Manifest of the live tree (the APK's games with the server's changes) or of the APK's. */
    private static byte[] manifest(boolean live) throws Exception {
        Map<String, File> files = new TreeMap<>();
        collect(ASSETS, "", files);
        if (live) collect(new File(DATA, "games-live"), "", files);
        files.remove("manifest.json");
        JSONObject list = new JSONObject();
        for (Map.Entry<String, File> e : files.entrySet()) {
            byte[] data = Files.readAllBytes(e.getValue().toPath());
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            list.put(e.getKey(), new JSONArray().put(data.length).put(hex.toString()));
        }
        JSONObject m = new JSONObject().put("version", 1).put("files", list);
        if (!live) m.put("games", new JSONObject(Files.readString(new File(ASSETS, "manifest.json").toPath())).get("games"));
        return m.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void collect(File dir, String prefix, Map<String, File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, prefix + f.getName() + "/", out);
            else out.put(prefix + f.getName(), f);
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────
    /** A solid-colour cover whose colour follows from its address. */
    static byte[] image(String key) throws IOException {
        int hash = key.hashCode();
        java.awt.Color c = java.awt.Color.getHSBColor((hash & 0xffff) / 65535f, 0.55f, 0.85f);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, key.matches(".*\\.jpe?g$") ? "jpg" : "png", out);
        return out.toByteArray();
    }

    private static List<JSONObject> objects(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    static JSONObject read(String name) throws Exception {
        return new JSONObject(Files.readString(new File(DATA, name).toPath()));
    }

    private static JSONObject station(String id) throws Exception {
        JSONObject s = read("stations.json").optJSONObject(id == null ? "" : id);
        return s == null ? null : s.put("id", id);
    }

    private static JSONObject song(int id) throws Exception {
        for (JSONObject s : objects(read("songs.json").getJSONArray("songs")))
            if (s.getInt("id") == id) return s;
        throw new IOException("song " + id);
    }

    private static String today() {
        return LocalDate.ofInstant(java.time.Instant.ofEpochMilli(now()), BERLIN).toString();
    }

    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s.toLowerCase(Locale.GERMAN).replace("ß", "ss"), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String bearer(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("status", "ok"); }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("status", "error").put("message", message).put("_http", code);
    }

    private static Object[] json(Object o) throws Exception {
        int code = 200;
        if (o instanceof JSONObject && ((JSONObject) o).has("_http")) code = (Integer) ((JSONObject) o).remove("_http");
        return bytes(code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Object[] bytes(int code, String type, byte[] data) { return new Object[]{code, type, data}; }

    private static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".json") ? "application/json" : n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".js") ? "text/javascript" : n.endsWith(".svg") ? "image/svg+xml"
                : n.endsWith(".png") ? "image/png" : n.matches(".*\\.jpe?g$") ? "image/jpeg" : "application/octet-stream";
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(data);
        }
    }
}
