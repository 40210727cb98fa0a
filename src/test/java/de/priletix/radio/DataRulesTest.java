/*
 * Checks the data rules behind the radio app by calling RrwMusic, DataCache, Seasons,
 * MainActivity.flattenSchedule and CloudSync directly, with no screen involved. Tracks are built
 * as JSON text by a helper and parsed, and the test then asserts how releases are grouped, sorted,
 * typed and matched to what is on air. The network-backed cases assert exact answers for
 * radio.example and the account API, such as lyric timestamps, "HTTP 400" and 401, so they depend
 * on what the test environment serves for those URLs. The cache and season cases share state
 * through cache keys and SharedPreferences, so their steps must run in the order written.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules of the music API, the season program, the schedule, the data cache and the account API. */
public class DataRulesTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one track object as raw JSON. The title and the numeric "n" field come from the id
     * after index 14, so ids need at least 15 characters: "0000000000000012" gives title "T12" and
     * n 12.
     */
    private static String track(String id, String k, String album, String date, String aa) {
        return "{\"id\":\"" + id + "\",\"k\":\"" + k + "\",\"fa\":\"fa-" + k + "\",\"t\":\"T" + id.substring(14)
                + "\",\"aa\":\"" + aa + "\",\"al\":\"" + album + "\",\"date\":\"" + date + "\",\"n\":" + id.substring(14) + "}";
    }

    @Test
    public void libraryGroupsReleasesByTypeNewestFirst() throws Exception {
        // Seven "big" tracks are dated 2024-01-01 to 2024-01-07, four share "four", and "one" and
        // "ep" have a single track each; the last entry has no usable fields.
        List<String> t = new ArrayList<>();
        for (int i = 10; i < 17; i++) t.add(track("00000000000000" + i, "big", "Großes Album", "2024-01-0" + (i - 9), "Band"));
        for (int i = 20; i < 24; i++) t.add(track("00000000000000" + i, "four", "Vier", "2025-05-01", "Band"));
        t.add(track("0000000000000030", "one", "Eins", "2026-01-01", "Solo"));
        t.add(track("0000000000000040", "ep", "Das EP", "2023-01-01", "Solo"));
        t.add("{\"id\":\"kaputt\",\"k\":\"x\"}");
        RrwMusic.Lib lib = RrwMusic.parse("{\"tracks\":[" + String.join(",", t) + "],"
                + "\"links\":{\"fa-one\":[\"https://youtu.be/x\",\"http://x.example\"]}}");
        // Fourteen entries went in and 13 come out, so the broken entry is dropped rather than
        // failing the whole parse.
        assertEquals(13, lib.tracks.size());
        List<String> order = new ArrayList<>();
        for (RrwMusic.Release r : lib.rels) order.add(r.title + ":" + r.type);
        // Releases are sorted newest first (2026, 2025, 2024, 2023). Seven tracks give Album, four
        // give EP and one gives Single, but a single track titled "Das EP" is expected to be typed
        // EP.
        assertEquals(List.of("Eins:Single", "Vier:EP", "Großes Album:Album", "Das EP:EP"), order);
        // The release date is that of its newest track, 2024-01-07, not the date of its first
        // track.
        assertEquals("2024-01-07", lib.rel.get("big").date);
        assertEquals("Band", lib.arts.get("fa-big").name);
        // Of the two links for fa-one only the https one survives; the plain http link is dropped.
        assertEquals(List.of("https://youtu.be/x"), lib.arts.get("fa-one").links);
        assertEquals("YouTube", RrwMusic.linkName("https://youtu.be/x"));
    }

    @Test
    public void separatedGroupsNeverNeighbour() {
        // sep reorders the titles so that two different non-zero groups never sit side by side,
        // while keeping every item. Group 0 means the title belongs to no group and may neighbour
        // anything.
        List<String> out = RrwMusic.sep(List.of("Mimbalo A", "XXXplicit B", "Other", "Mimbalo C"));
        for (int i = 1; i < out.size(); i++) {
            int a = RrwMusic.sepGroup(out.get(i - 1)), b = RrwMusic.sepGroup(out.get(i));
            assertFalse(out.toString(), a != 0 && b != 0 && a != b);
        }
        assertEquals(4, out.size());
    }

    @Test
    public void onAirMatchesExactThenBaseTitle() throws Exception {
        // The replace renames the title from "Ta1" to "Leuchtturm (Live)", so the base-title match
        // can be exercised.
        RrwMusic.Lib lib = RrwMusic.parse("{\"tracks\":[" + track("00000000000000a1", "k", "A", "2024", "Mira Mondschein")
                .replace("\"Ta1\"", "\"Leuchtturm (Live)\"") + "]}");
        assertEquals("00000000000000a1", RrwMusic.onAir(lib, "Leuchtturm (Live)", "Mira Mondschein").id);
        // The bare title "Leuchtturm" still finds the live track because the parenthetical is
        // stripped, and the artist matches even with a "feat." suffix.
        assertEquals("00000000000000a1", RrwMusic.onAir(lib, "Leuchtturm", "Mira Mondschein feat. Ole").id);
        assertNull(RrwMusic.onAir(lib, "Leuchtturm", "Jemand anderes"));
        // A blank title matches nothing, even when the artist is right.
        assertNull(RrwMusic.onAir(lib, " ", "Mira Mondschein"));
    }

    @Test
    public void musicApiLyricsStreamsAndLikes() throws Exception {
        List<RrwMusic.Line> lrc = RrwMusic.lyrics("a1b2c3d4e5f60001");
        List<Double> times = new ArrayList<>();
        for (RrwMusic.Line l : lrc) times.add(l.t);
        // Timed lyrics come back sorted by seconds; the line at 70.0 repeats the text at 6.2, as
        // the next assertion shows.
        assertEquals(List.of(1.0, 6.2, 12.0, 70.0), times);
        assertEquals("Kilometerweit bis zu dir", lrc.get(0).x);
        assertEquals(lrc.get(1).x, lrc.get(3).x);
        List<RrwMusic.Line> plain = RrwMusic.lyrics("b7c8d9e0f1a20001");
        // Lyrics without timestamps get t = -1 on every line.
        assertEquals(-1, plain.get(0).t, 0);
        assertEquals("das über alle Wellen wacht", plain.get(1).x);
        assertNull(RrwMusic.lyrics("a1b2c3d4e5f60002"));
        // An unknown id and a path-like id both give null instead of an exception.
        assertNull(RrwMusic.lyrics("../etc"));

        assertEquals("https://radio.example/musik/stream/a1b2c3d4e5f60001.mp3", RrwMusic.resolve("a1b2c3d4e5f60001"));
        // A malformed id and a well-formed but unknown id both fail with the same "Unbekannter
        // Song" IOException.
        for (String id : new String[]{"zz", "ffffffffffffffff"}) {
            try {
                RrwMusic.resolve(id);
                throw new AssertionError(id);
            } catch (java.io.IOException e) {
                assertEquals("Unbekannter Song", e.getMessage());
            }
        }
        RrwMusic.like("b7c8d9e0f1a20001");
        // After the single like, the goal counter reports 1 of 500.
        JSONObject goal = RrwMusic.fetchGoal(app);
        assertEquals(1, goal.getInt("have"));
        assertEquals(500, goal.getInt("goal"));
    }

    @Test
    public void dataCacheFallsBackToTheLastGoodCopy() throws Exception {
        String url = "https://radio.example/musik/api.php?a=lib";
        // The validator accepts every body, so this successful fetch is stored under the "lib"
        // key.
        DataCache.Result fresh = DataCache.fetch(app, "lib", url, "application/json", b -> true);
        assertTrue(fresh.fresh);
        // The same key with a failing URL returns the stored body, marked not fresh.
        DataCache.Result stale = DataCache.fetch(app, "lib", url.replace("lib", "nope"), "application/json", b -> true);
        assertFalse(stale.fresh);
        assertEquals(fresh.text, stale.text);
        // A validator that rejects the body also falls back to the stored copy instead of
        // returning bad data.
        DataCache.Result rejected = DataCache.fetch(app, "lib", url, "application/json", b -> false);
        assertFalse(rejected.fresh);
        try {
            // With no stored copy under "other", the HTTP error is thrown unchanged.
            DataCache.fetch(app, "other", url.replace("lib", "nope"), "application/json", b -> true);
            throw new AssertionError("no copy");
        } catch (java.io.IOException expected) {
            assertEquals("HTTP 400", expected.getMessage());
        }
    }

    @Test
    public void seasonProgramDefaultsCacheAndEffects() throws Exception {
        // An event without an id is rejected with null.
        assertNull(Seasons.parse(new JSONObject("{\"name\":\"x\"}")));
        Seasons.Event e = Seasons.parse(new JSONObject("{\"id\":\"s\",\"name\":\"Sommer\",\"text\":\"Heiß\","
                + "\"accent\":\"kein\",\"preset\":\"confetti\"}"));
        assertEquals("Sommer", e.card.title);
        assertEquals("Heiß", e.card.text);
        // The accent "kein" is not a valid colour, so the default accent is used; the name and
        // text fill the card when no card object is given.
        assertEquals(0xFFB57CFF, e.accent);
        // Only the https link with both parts is kept: http links and one-element entries are
        // dropped, and so are facts with only a key.
        Seasons.Event links = Seasons.parse(new JSONObject("{\"id\":\"s\",\"card\":{\"title\":\"\",\"links\":"
                + "[[\"a\",\"http://x\"],[\"b\",\"https://y\"],[\"c\"]],\"facts\":[[\"k\"],[\"k\",\"v\"]]}}"));
        assertEquals("", links.card.title);
        assertEquals(1, links.card.links.size());
        assertEquals(1, links.card.facts.size());

        SharedPreferences prefs = app.getSharedPreferences("t", Context.MODE_PRIVATE);
        // Empty preferences mean the program must be fetched.
        assertTrue(Seasons.due(prefs));
        // Storing an event that lasts until today in Berlin makes it current and stops further
        // fetches until it runs out.
        Seasons.store(prefs, new JSONObject("{\"id\":\"s\",\"preset\":\"snow\",\"until\":\"" + Seasons.todayBerlin() + "\"}"));
        assertFalse(Seasons.due(prefs));
        Seasons.Event today = Seasons.cached(prefs);
        // Effects are on by default for an event with a preset. They go off when the PREF_FX
        // switch is false or when reduced motion is set, and an event without a preset never has
        // them.
        assertTrue(Seasons.fxOn(prefs, today));
        prefs.edit().putBoolean(Seasons.PREF_FX, false).apply();
        assertFalse(Seasons.fxOn(prefs, today));
        prefs.edit().remove(Seasons.PREF_FX).apply();
        Ui.reduceMotion = true;
        assertFalse(Seasons.fxOn(prefs, today));
        Ui.reduceMotion = false;
        assertFalse(Seasons.fxOn(prefs, Seasons.parse(new JSONObject("{\"id\":\"n\"}"))));
        // An event whose end date has passed is no longer returned from the cache.
        Seasons.store(prefs, new JSONObject("{\"id\":\"s\",\"until\":\"2000-01-01\"}"));
        assertNull(Seasons.cached(prefs));
        assertEquals("31.10.", Seasons.dayMonth("2026-10-31"));
    }

    @Test
    public void scheduleIsFlattenedMondayFirstForTheStation() throws Exception {
        // Days arrive Sunday first in the JSON, but the result runs Monday first. The slot for the
        // station "other" is dropped, while slots without a station or with "mine" are kept.
        JSONArray flat = MainActivity.flattenSchedule("{\"schedule\":{\"sun\":[{\"hour\":9,\"end_time\":10,\"name\":\"S\"}],"
                + "\"mon\":[{\"hour\":6,\"end_time\":8,\"name\":\"M\",\"description\":\"d\"},"
                + "{\"hour\":8,\"end_time\":9,\"name\":\"Fremd\",\"station\":\"other\"},"
                + "{\"hour\":9,\"end_time\":10,\"name\":\"Eigen\",\"station\":\"mine\"}]}}", "mine");
        assertEquals(3, flat.length());
        assertEquals("mon", flat.getJSONObject(0).getString("day"));
        assertEquals("d", flat.getJSONObject(0).getString("description"));
        assertEquals("Eigen", flat.getJSONObject(1).getString("name"));
        assertEquals("sun", flat.getJSONObject(2).getString("day"));
        // Input that is not JSON, or JSON without a "schedule" object, gives an empty array
        // instead of an exception.
        assertEquals(0, MainActivity.flattenSchedule("kein json", "mine").length());
        assertEquals(0, MainActivity.flattenSchedule("{\"plan\":{}}", "mine").length());
    }

    @Test
    public void accountApiReportsTheHttpStatus() {
        CloudSync sync = CloudSync.get(app);
        // A failed account call still returns JSON, with the HTTP status added under "_code" and
        // the server's message kept.
        JSONObject refused = sync.wish("login", "{\"id_token\":\"falsch\"}", false);
        assertEquals(401, refused.optInt("_code"));
        assertEquals("Die Anmeldung wurde abgelehnt.", refused.optString("message"));
        // A successful call carries no "_code".
        assertFalse(sync.wish("wish_info&station=priletix-radio", null, false).has("_code"));
        // Without a login, submitArticle returns the German prompt to sign in.
        assertEquals("Bitte anmelden, um einen Beitrag einzureichen.", sync.submitArticle("Titel", "Text"));
        assertTrue(sync.bars().isEmpty());
    }
}
