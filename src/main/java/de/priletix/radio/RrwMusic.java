/*
 * Client for the station's music API, built on the helper DataCache: it fetches the library and
 * the participation goal, resolves stream links and lyrics, and sends likes. parse turns the
 * library JSON into tracks, grouped into releases and then into artists. sep reorders releases and
 * artists so that entries from the two paired SEP groups do not sit next to each other. onAir
 * matches a broadcast title and artist against a parsed Lib through the normalisers low, norm,
 * base and flat. resolveCached and sep rely on fields shared across calls: the RESOLVED map and
 * the SEP table.
 */
package de.priletix.radio;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Anbindung an die Musik-API: Bibliothek, Streamlinks, Songtexte und Likes. */
final class RrwMusic {
    static final String BASE = "https://radio.example/musik/";
    static final String SCHEME = "rrwmusic";

    private RrwMusic() {}

    static String cover(String ref) {
        // A null or empty reference gives an empty string rather than a URL.
        return ref == null || ref.isEmpty() ? "" : BASE + "c/" + ref + ".jpg";
    }

    static String playUri(String id) {
        return SCHEME + "://" + id;
    }

    /** Laedt die Bibliothek ueber den DataCache; gueltig nur mit status "ok". */
    static DataCache.Result fetchLib(Context c) throws Exception {
        // The validator callback returns true only when the body parses as JSON and its "status"
        // equals "ok"; a parse error counts as invalid instead of throwing.
        return DataCache.fetch(c, "rrw_music_lib",
                BASE + "api.php?a=lib", "application/json", b -> {
                    try {
                        return "ok".equals(new JSONObject(b).optString("status"));
                    } catch (Exception e) {
                        return false;
                    }
                });
    }

    /** Mitmachziel; null, wenn ausgeschaltet, ohne Ziel oder nicht ladbar. */
    static JSONObject fetchGoal(Context c) {
        try {
            DataCache.Result goal = DataCache.fetch(c, "rrw_music_goal",
                    BASE + "api.php?a=goal", "application/json", b -> {
                        try {
                            new JSONObject(b);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    });
            JSONObject o = new JSONObject(goal.text);
            // The goal counts only when "on" is true and "goal" is positive; otherwise, and on any
            // exception, callers get null.
            return o.optBoolean("on") && o.optLong("goal") > 0 ? o : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static String resolve(String id) throws Exception {
        // The id must be exactly 16 lowercase hex characters, so an unexpected value never reaches
        // the query string.
        if (id == null || !id.matches("[0-9a-f]{16}")) throw new IOException("Unbekannter Song");
        JSONObject j = new JSONObject(DataCache.httpGet(BASE + "api.php?a=play&src=radio&id=" + id,
                "application/json"));
        String url = j.optString("url", "");
        if (!"ok".equals(j.optString("status")) || url.isEmpty())
            throw new IOException(j.optString("message", "Song gerade nicht abspielbar"));
        // A relative "url" is resolved against BASE, so "s/x.mp3" becomes BASE followed by
        // "s/x.mp3"; an absolute URL comes back unchanged.
        return new URL(new URL(BASE), url).toString();
    }

    // Aufgeloeste Streamlinks werden 60 s zwischengespeichert.
    private static final Map<String, String[]> RESOLVED = new HashMap<>();

    /**
     * Each entry stores the URL and its creation time in milliseconds as a string. A hit younger
     * than 60000 ms is returned without a request.
     */
    static String resolveCached(String id) throws Exception {
        synchronized (RESOLVED) {
            String[] k = RESOLVED.get(id);
            if (k != null && System.currentTimeMillis() - Long.parseLong(k[1]) < 60000) return k[0];
        }
        // The lock is not held during the network call, so two threads may resolve the same id at
        // once; the later put simply overwrites the earlier one.
        String url = resolve(id);
        synchronized (RESOLVED) {
            // Expired entries are never removed one by one; once more than 50 are stored, the
            // whole map is emptied before the new entry is added.
            if (RESOLVED.size() > 50) RESOLVED.clear();
            RESOLVED.put(id, new String[]{url, String.valueOf(System.currentTimeMillis())});
        }
        return url;
    }

    static final class Line {
        final double t;   // -1 fuer unsynchronisierten Text
        final String x;
        Line(double t, String x) {
            this.t = t;
            this.x = x;
        }
    }

    /** Liest LRC-Zeitstempel [mm:ss.xx] und entfernt Wort-Timer <m:ss.xx>; sonst reinen Text. */
    static List<Line> lyrics(String id) {
        try {
            if (id == null || !id.matches("[0-9a-f]{16}")) return null;
            JSONObject j = new JSONObject(DataCache.httpGet(BASE + "api.php?a=ly&id=" + id,
                    "application/json"));
            if (!"ok".equals(j.optString("status"))) return null;
            List<Line> out = new ArrayList<>();
            if (j.optBoolean("synced")) {
                // Minutes take 1 to 3 digits, seconds 1 to 2, with an optional fraction after '.'
                // or ','. "[01:05,5]" gives 60 + 5.5 = 65.5 seconds.
                Pattern tag = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2}(?:[.,]\\d{1,3})?)\\]");
                for (String row : j.optString("lrc").split("\\r?\\n")) {
                    Matcher m = tag.matcher(row);
                    List<Double> times = new ArrayList<>();
                    // Only the text after the last matched tag is kept. "[00:12.5][01:30]Hi
                    // <0:13.1>du" yields "Hi du" at both 12.5 and 90.0 seconds.
                    int end = 0;
                    while (m.find()) {
                        times.add(Integer.parseInt(m.group(1)) * 60.0
                                + Double.parseDouble(m.group(2).replace(',', '.')));
                        end = m.end();
                    }
                    String text = row.substring(end).replaceAll("<\\d+:\\d+(?:\\.\\d+)?>", "").trim();
                    // A row without any tag adds no line, so headers such as metadata rows drop
                    // out.
                    for (double time : times) out.add(new Line(time, text));
                }
                // The sort is stable, so lines with equal times keep their order from the file.
                Collections.sort(out, (a, b) -> Double.compare(a.t, b.t));
            }
            // The plain text is also used when "synced" is true but no row carried a timestamp.
            // Its empty rows are kept as blank lines.
            if (out.isEmpty()) // ohne Zeitstempel: reiner Text mit t = -1
                for (String row : j.optString("txt").split("\\r?\\n")) out.add(new Line(-1, row.trim()));
            return out.isEmpty() ? null : out;
        } catch (Exception ex) {
            return null;
        }
    }

    static void like(String id) {
        try {
            // The id is appended without checking its format, unlike resolve and lyrics.
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "api.php?a=like&id=" + id).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Reading the response code is what sends the POST. Any failure, including an 8 s
            // timeout, is swallowed.
            c.getResponseCode();
            c.disconnect();
        } catch (Exception ignored) {
        }
    }

    // Je Zeile zwei Gruppen, deren Eintraege nicht direkt aufeinander folgen sollen.
    private static final String[][] SEP = {{"mimbalo", "xxxplicit"}};

    static final class Track {
        String id;
        String k, fa;
        String title, artist, album, date, genre, cover;
        int n, d, dur, ly;
    }

    static final class Release {
        String fa;
        String k;
        String title = "?";
        String artist = "";
        String date = "";
        String year = "";
        String cover = "";
        String type = "Single";
        int dur;
        final List<Track> tracks = new ArrayList<>();
    }

    static final class Artist {
        String fa;
        String name;
        int songs;
        String cover = "";
        final List<Release> rels = new ArrayList<>();
        final List<String> links = new ArrayList<>();
    }

    static final class Lib {
        final List<Track> tracks = new ArrayList<>();
        final Map<String, Track> byId = new HashMap<>();
        final Map<String, Release> rel = new HashMap<>();
        final List<Release> rels = new ArrayList<>();
        final Map<String, Artist> arts = new HashMap<>();
        final List<Artist> artList = new ArrayList<>();
    }

    private static String most(Map<String, Integer> counts) {
        String best = "";
        int top = -1;
        for (Map.Entry<String, Integer> e : counts.entrySet())
            if (e.getValue() > top) {
                top = e.getValue();
                best = e.getKey();
            }
        return best;
    }

    private static void count(Map<String, Integer> counts, String value) {
        if (value == null || value.isEmpty()) return;
        counts.put(value, (counts.containsKey(value) ? counts.get(value) : 0) + 1);
    }

    static Lib parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        Lib lib = new Lib();
        JSONArray raw = root.optJSONArray("tracks");
        Map<String, Map<String, Integer>> albumsByRelease = new HashMap<>();
        Map<String, Map<String, Integer>> artistsByRelease = new HashMap<>();
        Map<String, Release> releases = new LinkedHashMap<>();
        for (int i = 0; raw != null && i < raw.length(); i++) {
            JSONObject item = raw.optJSONObject(i);
            if (item == null || !item.optString("id").matches("[0-9a-f]{16}")) continue;
            Track t = new Track();
            t.id = item.optString("id");
            t.k = item.optString("k");
            t.fa = item.optString("fa");
            t.title = item.optString("t");
            t.album = item.optString("al");
            t.date = item.optString("date");
            t.genre = item.optString("g");
            t.cover = item.optString("c");
            t.n = item.optInt("n");
            t.d = item.optInt("d");
            t.dur = item.optInt("dur");
            t.ly = item.optInt("ly");
            String albumArtist = item.optString("aa");
            t.artist = item.optString("a").isEmpty() ? albumArtist : item.optString("a");
            lib.tracks.add(t);
            lib.byId.put(t.id, t);

            // Tracks are grouped by their "k" value; releases is a LinkedHashMap, so releases keep
            // the order in which their first track appeared.
            Release r = releases.get(t.k);
            if (r == null) {
                r = new Release();
                r.k = t.k;
                r.fa = t.fa;
                releases.put(t.k, r);
                albumsByRelease.put(t.k, new HashMap<>());
                artistsByRelease.put(t.k, new HashMap<>());
            }
            r.tracks.add(t);
            count(albumsByRelease.get(t.k), t.album);
            // Release names are voted from "al", and release artists from the album artist "aa"
            // only, not from the per-track artist.
            count(artistsByRelease.get(t.k), albumArtist);
            // The newest track date wins by plain string comparison, which assumes dates that sort
            // lexicographically; a release whose dates are all empty keeps "".
            if (t.date.compareTo(r.date) > 0) r.date = t.date;
            if (r.cover.isEmpty() && !t.cover.isEmpty()) r.cover = t.cover;
        }

        Map<String, Map<String, Integer>> artistNames = new HashMap<>();
        for (Release r : releases.values()) {
            // most picks the value counted most often. On a tie, the entry met first in HashMap
            // iteration wins, so which one is not fixed.
            String title = most(albumsByRelease.get(r.k));
            String artist = most(artistsByRelease.get(r.k));
            r.title = title.isEmpty() ? "?" : title;
            r.artist = artist.isEmpty() ? r.fa : artist;
            r.year = r.date.length() >= 4 ? r.date.substring(0, 4) : "";
            // Tracks are ordered by disc, then track number, then title; the int subtraction is
            // fine for the small values these fields hold.
            Collections.sort(r.tracks, (a, b) -> a.d != b.d
                    ? a.d - b.d : a.n != b.n
                            ? a.n - b.n : a.title.compareTo(b.title));
            for (Track t : r.tracks) r.dur += Math.max(0, t.dur);
            int songs = r.tracks.size();
            // A title containing the word "EP" wins outright; otherwise the track count decides:
            // 1–3 tracks make a Single, 4–6 an EP and 7 or more an Album. So five tracks give
            // "EP".
            r.type = r.title.matches("(?i).*\\bEP\\b.*") ? "EP"
                    : songs <= 3 ? "Single" : songs > 6 ? "Album" : "EP";
            Artist a = lib.arts.get(r.fa);
            if (a == null) {
                a = new Artist();
                a.fa = r.fa;
                lib.arts.put(r.fa, a);
                artistNames.put(r.fa, new HashMap<>());
            }
            a.rels.add(r);
            // Each release casts one vote for its resolved artist, so the artist's display name is
            // the name used on most of its releases.
            count(artistNames.get(r.fa), r.artist);
            lib.rel.put(r.k, r);
            lib.rels.add(r);
        }
        // Neueste zuerst, bei gleichem Datum nach Titel.
        Collections.sort(lib.rels, (a, b) -> {
            int cmp = b.date.compareTo(a.date);
            return cmp != 0 ? cmp : a.title.compareTo(b.title);
        });
        // sep may move entries, so the date order only holds where no adjacent pair clashed.
        List<Release> separatedRels = sep(lib.rels);
        lib.rels.clear();
        lib.rels.addAll(separatedRels);
        JSONObject links = root.optJSONObject("links");
        for (Artist a : lib.arts.values()) {
            String name = most(artistNames.get(a.fa));
            a.name = name.isEmpty() ? a.fa : name;
            Collections.sort(a.rels, (x, y) -> y.date.compareTo(x.date));
            for (Release r : a.rels) {
                a.songs += r.tracks.size();
                // The cover is taken from the newest release whose cover is non-empty.
                if (a.cover.isEmpty()) a.cover = r.cover;
            }
            JSONArray rawLinks = links == null ? null : links.optJSONArray(a.fa);
            for (int i = 0; rawLinks != null && i < rawLinks.length(); i++) {
                String link = rawLinks.optString(i);
                if (link.startsWith("https://")) a.links.add(link);
            }
            lib.artList.add(a);
        }
        // Artists with the most songs come first, before sep spreads out clashing neighbours.
        Collections.sort(lib.artList, (a, b) -> b.songs - a.songs);
        List<Artist> separatedArtists = sep(lib.artList);
        lib.artList.clear();
        lib.artList.addAll(separatedArtists);
        return lib;
    }

    // Gruppe 2g+1 bzw. 2g+2 fuer Treffer aus SEP[g][0] bzw. SEP[g][1], sonst 0.
    static int sepGroup(Object entry) {
        // A Track, Release or Artist is matched on its "fa" value plus its artist or name; any
        // other object is matched on its toString text.
        String text = entry instanceof Track ? ((Track) entry).fa + " " + ((Track) entry).artist
                : entry instanceof Release ? ((Release) entry).fa + " " + ((Release) entry).artist
                : entry instanceof Artist ? ((Artist) entry).fa + " " + ((Artist) entry).name
                : String.valueOf(entry);
        // Lowercasing and stripping every non-alphanumeric character lets a SEP entry match across
        // spaces and punctuation.
        String s = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        for (int g = 0; g < SEP.length; g++)
            for (int p = 0; p < 2; p++) if (s.contains(SEP[g][p])) return g * 2 + p + 1;
        return 0;
    }

    private static boolean clash(int a, int b) {
        // Tags 2g+1 and 2g+2 both map to g+1 under (x+1)/2, so only the two different groups of
        // the same SEP row clash. A 0 tag never clashes.
        return a != 0 && b != 0 && a != b && (a + 1) / 2 == (b + 1) / 2;
    }

    /**
     * The input list is copied and never changed; the tags list is moved in step with items so
     * each tag stays beside its entry.
     */
    static <T> List<T> sep(List<T> list) {
        List<T> items = new ArrayList<>(list);
        List<Integer> tags = new ArrayList<>();
        for (T it : items) tags.add(sepGroup(it));
        for (int i = 1; i < items.size(); i++) {
            if (!clash(tags.get(i - 1), tags.get(i))) continue;
            // First fix: the nearest later entry that does not clash with the entry before the
            // conflict is moved into place. With tags [1,2,0], the 0 moves forward to give
            // [1,0,2].
            int j = i + 1;
            while (j < items.size() && clash(tags.get(i - 1), tags.get(j))) j++;
            if (j < items.size()) {
                items.add(i, items.remove(j));
                tags.add(i, tags.remove(j));
                continue;
            }
            // Second fix: a free entry (tag 0) from earlier in the list is moved between the
            // clashing pair, but only if its old neighbours do not clash once it is gone. After
            // removing index p < i-1, inserting at i-1 lands it just before the former i.
            for (int p = 0; p < i - 1; p++) if (tags.get(p) == 0
                    && !clash(p > 0 ? tags.get(p - 1) : 0, tags.get(p + 1))) {
                items.add(i - 1, items.remove(p));
                tags.add(i - 1, tags.remove(p));
                break;
            }
        }
        boolean clashing = false;
        for (int i = 1; i < items.size(); i++) if (clash(tags.get(i - 1), tags.get(i))) clashing = true;
        // Last resort when clashes remain: all odd-tag entries, then one free entry as a divider,
        // then all even-tag entries, then the remaining free ones. Without any free entry the
        // partly fixed list is returned.
        if (clashing) {
            List<T> odd = new ArrayList<>(), even = new ArrayList<>(), free = new ArrayList<>();
            for (int i = 0; i < items.size(); i++)
                (tags.get(i) == 0 ? free : tags.get(i) % 2 == 1 ? odd : even).add(items.get(i));
            if (!free.isEmpty()) {
                List<T> out = new ArrayList<>(odd);
                out.add(free.remove(0));
                out.addAll(even);
                out.addAll(free);
                return out;
            }
        }
        return items;
    }

    static String low(String value) {
        // Lowercases with German rules, turns "ß" into "ss", splits accented letters and drops the
        // marks, so "Müßig" becomes "mussig".
        return Normalizer.normalize((value == null ? "" : value)
                .toLowerCase(Locale.GERMANY).replace("ß", "ss"), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
    }

    private static String norm(String value) {
        // Only a-z, digits and round or square brackets survive; every other run becomes one
        // space.
        return low(value).replaceAll("[^a-z0-9()\\[\\]]+", " ").trim();
    }

    private static String base(String value) {
        // Drops bracketed parts and everything from feat, ft or featuring onward. "song (live)
        // feat x" becomes "song".
        return value.replaceAll("\\(.*?\\)|\\[.*?\\]", " ")
                .replaceAll("\\b(feat|ft|featuring)\\b.*$", "")
                .replaceAll("[()\\[\\]]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static String flat(String value) {
        // Keeps the bracket contents and removes only the brackets, so "song (live)" becomes "song
        // live" and still differs from the plain title.
        return value.replaceAll("[()\\[\\]]", " ").replaceAll("\\s+", " ").trim();
    }

    /** Sucht den laufenden Titel: zuerst exaktes Titel-Match, sonst Basistitel ohne Klammern und feat. */
    static Track onAir(Lib lib, String title, String artist) {
        if (lib == null || title == null || artist == null
                || title.trim().isEmpty() || artist.trim().isEmpty()) return null;
        // The strong title keeps bracketed words, such as version tags, while the weak title
        // ignores them and any featured artists.
        String strongTitle = flat(norm(title));
        String weakTitle = base(norm(title));
        String material = base(norm(artist));
        Track weak = null;
        for (Track t : lib.tracks) {
            // Several track artists joined by " / " are tested one by one. Names of a single
            // character are skipped so they cannot match by substring.
            for (String one : t.artist.split(" / ")) {
                String name = base(norm(one));
                if (name.length() <= 1 || material.isEmpty() || (!material.contains(name)
                        && !name.contains(material))) continue;
                String got = norm(t.title);
                // An exact match ends the search at once; otherwise the first weak match in
                // library order is remembered.
                if (flat(got).equals(strongTitle)) return t;
                // Weak titles of two characters or fewer are not trusted.
                if (weak == null && weakTitle.length() > 2 && base(got).equals(weakTitle)) weak = t;
                // Only the first artist name that matches is used for a track, so its title is
                // compared just once.
                break;
            }
        }
        return weak;
    }

    static String mmss(int sec) {
        int s = Math.max(0, sec);
        // Negative input is clamped to 0; 125 seconds gives "2:05".
        return s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    static String shareSong(String base, Track track) {
        return base + "/musik/song/" + track.id;
    }

    static String shareRelease(String base, Release release) {
        return base + "/musik/" + release.k;
    }

    static String shareArtist(String base, Artist artist) {
        // Only the artist key is URL-encoded; song ids and release keys are inserted as they are.
        return base + "/musik/kuenstler/" + Uri.encode(artist.fa);
    }

    static String linkName(String url) {
        String host = "";
        try {
            host = Uri.parse(url).getHost();
        } catch (Exception ignored) {
        }
        host = (host == null ? "" : host).replaceFirst("^www\\.", "");
        switch (host) {
            case "youtube.com": case "youtu.be": return "YouTube";
            case "soundcloud.com": return "SoundCloud";
            case "bandcamp.com": return "Bandcamp";
            case "instagram.com": return "Instagram";
            case "facebook.com": return "Facebook";
            case "tiktok.com": return "TikTok";
            case "x.com": case "twitter.com": return "X";
            // Bandcamp subdomains map to "Bandcamp"; any other host is shown as is.
            default: return host.endsWith(".bandcamp.com") ? "Bandcamp" : host;
        }
    }
}
