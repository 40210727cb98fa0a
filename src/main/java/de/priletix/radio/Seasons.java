/*
 * Turns a season program given as JSON into an Event with a nested Card, caches the raw JSON in
 * SharedPreferences with a timestamp, and rebuilds the Event from that cache on demand. The cached
 * Event is dropped once its "until" date lies before today in Berlin. due tells callers whether
 * the refresh interval has passed since the last store, and fxOn combines the Event's flags with
 * the user's effect setting. cached only returns something after store has written a valid
 * program.
 */
package de.priletix.radio;

import android.content.SharedPreferences;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saisonale Effekte: Parsen des Programms (JSON), Cache und Effekt-Opt-out.
 */
final class Seasons {
    /**
     * Holds the raw program JSON. An empty string means no program, which is what store(null)
     * writes.
     */
    static final String PREF_JSON = "season_json";
    /**
     * Written on every store, including a null store, so clearing the cache also restarts the
     * refresh wait.
     */
    static final String PREF_TS = "season_ts";
    static final String PREF_FX = "season_fx";
    /**
     * 15 × 60,000 ms = 900,000 ms, or 15 minutes.
     */
    static final long REFRESH_MS = 15 * 60_000L;

    private Seasons() {
    }

    /**
     * Mutable holder filled by parse. The defaults for preset, hat, the two accent colors and the
     * three flags survive only when the JSON lacks those keys or, for the colors, has an
     * unparseable value.
     */
    static final class Event {
        String id = "", name = "", emoji = "";
        String preset = "none";
        String hat = "none";
        String text = "";
        String from = "", until = "";
        int accent = 0xFFB57CFF;
        int accent2 = 0xFF4DABFF;
        boolean effects = true, logo = true, hero = true;
        Card card = new Card();
    }

    static final class Card {
        String title = "", text = "", period = "";
        /**
         * Each entry is a two-element [label, value] array. parse skips pairs with fewer than two
         * elements.
         */
        final List<String[]> facts = new ArrayList<>();
        final List<String[]> links = new ArrayList<>();   // [etikett, https-url]
        String nextEmoji = "", nextName = "", nextFrom = "";
    }

    /**
     * Returns null for a null root or a missing or empty "id". Otherwise it fills every field, and
     * missing string keys become "" through optString. Without a "card" object, the card's title
     * and text are copied from the Event. With one, they fall back to the Event's values only when
     * their keys are absent.
     */
    static Event parse(JSONObject root) {
        if (root == null || root.optString("id", "").isEmpty()) {
            return null;
        }
        Event event = new Event();
        event.id = root.optString("id");
        event.name = root.optString("name");
        event.emoji = root.optString("emoji");
        event.preset = root.optString("preset", "none");
        event.hat = root.optString("hat", "none");
        event.text = root.optString("text");
        event.from = root.optString("from");
        event.until = root.optString("until");
        event.accent = color(root.optString("accent"), event.accent);
        event.accent2 = color(root.optString("accent2"), event.accent2);
        event.effects = root.optBoolean("effects", true);
        event.logo = root.optBoolean("logo", true);
        event.hero = root.optBoolean("hero", true);

        JSONObject card = root.optJSONObject("card");
        if (card != null) {
            event.card.title = card.optString("title", event.name);
            event.card.text = card.optString("text", event.text);
            event.card.period = card.optString("period");
            JSONArray facts = card.optJSONArray("facts");
            // Rechecking facts for null in the loop condition turns a missing array into an empty
            // list. Entries that are not arrays come back null and are skipped.
            for (int i = 0; facts != null && i < facts.length(); i++) {
                JSONArray pair = facts.optJSONArray(i);
                if (pair != null && pair.length() >= 2) {
                    event.card.facts.add(new String[]{pair.optString(0), pair.optString(1)});
                }
            }
            JSONArray links = card.optJSONArray("links");
            for (int i = 0; links != null && i < links.length(); i++) {
                JSONArray pair = links.optJSONArray(i);
                if (pair != null && pair.length() >= 2 && pair.optString(1).startsWith("https://")) {
                    event.card.links.add(new String[]{pair.optString(0), pair.optString(1)});
                }
            }
            JSONObject next = card.optJSONObject("next");
            if (next != null) {
                event.card.nextEmoji = next.optString("emoji");
                event.card.nextName = next.optString("name");
                event.card.nextFrom = next.optString("from");
            }
        } else {
            event.card.title = event.name;
            event.card.text = event.text;
        }
        return event;
    }

    /** Programm merken; null leert den Cache. */
    static void store(SharedPreferences prefs, JSONObject root) {
        // Writes "" instead of removing the key. cached treats an empty string as "no program".
        prefs.edit()
            .putString(PREF_JSON, root == null ? "" : root.toString())
            .putLong(PREF_TS, System.currentTimeMillis())
            .apply();
    }

    /**
     * Gecachtes Programm, aber nur solange es gilt: ist "until" überschritten,
     * wird nichts zurückgegeben. Ohne gesetztes "until" bleibt das Event gültig.
     */
    static Event cached(SharedPreferences prefs) {
        // Any parse or JSON error yields null, the same result as an empty cache.
        try {
            String raw = prefs.getString(PREF_JSON, "");
            if (raw.isEmpty()) {
                return null;
            }
            Event event = parse(new JSONObject(raw));
            if (event == null) {
                return null;
            }
            // A plain string comparison works because both sides are yyyy-MM-dd. With until
            // "2026-10-31" and today "2026-11-01" the result is negative, so it returns null. On
            // the "until" day itself the result is 0, so the event is still returned. "from" is
            // not checked here.
            if (!event.until.isEmpty() && event.until.compareTo(todayBerlin()) < 0) {
                return null;
            }
            return event;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean due(SharedPreferences prefs) {
        // A missing timestamp reads as 0, so the difference is the full epoch time and a refresh
        // is due at once.
        return System.currentTimeMillis() - prefs.getLong(PREF_TS, 0) > REFRESH_MS;
    }

    /**
     * Effekte nur mit aktivem Event, "effects" an, Preset ungleich "none",
     * Effekt-Einstellung an und ohne Bewegungs-Opt-out.
     */
    static boolean fxOn(SharedPreferences prefs, Event event) {
        // PREF_FX defaults to true, so effects stay on until the user switches them off.
        // Ui.reduceMotion must also be false.
        return event != null && event.effects && !"none".equals(event.preset)
            && prefs.getBoolean(PREF_FX, true) && !Ui.reduceMotion;
    }

    /** Heute (Europe/Berlin) als ISO-Datum, für Vergleiche mit "from"/"until". */
    static String todayBerlin() {
        // Locale.ROOT keeps ASCII digits, so the result compares correctly with the JSON dates.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return format.format(new Date());
    }

    /** "2026-10-31" → "31.10.". */
    static String dayMonth(String isoDate) {
        // Only the length is checked. Any string of ten or more characters is sliced without
        // validating its format.
        if (isoDate == null || isoDate.length() < 10) {
            return "";
        }
        // Characters 8–9 give the day and 5–6 the month, so "2026-10-31" yields "31" + "." + "10"
        // + ".".
        return isoDate.substring(8, 10) + "." + isoDate.substring(5, 7) + ".";
    }

    private static int color(String hex, int fallback) {
        try {
            // Color.parseColor throws on unknown formats, and the catch maps that to the fallback.
            return hex == null || hex.isEmpty() ? fallback : Color.parseColor(hex);
        } catch (Exception e) {
            return fallback;
        }
    }
}
