/*
 * Holds the fixed ids of the own stations, orders them with the selected one first, and turns ids
 * into display names.
 */
package de.priletix.radio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Die eigenen laut.fm-Sender des Netzwerks. */
final class Stations {
    static final String[] OWN = {"priletix-radio", "priletix-hits", "priletix-chill"};

    private Stations() {}

    /** Eigene Sender, der gerade gewählte (prefs "station") zuerst. */
    static List<String> owned(Context ctx, SharedPreferences prefs) {
        List<String> out = new ArrayList<>();
        String current = prefs.getString("station", "");
        // The selected id goes first only if it is in OWN. The second pass appends the rest in OWN
        // order without duplicates, so current "priletix-chill" gives chill, radio, hits.
        for (String id : OWN) if (id.equals(current)) out.add(id);
        for (String id : OWN) if (!out.contains(id)) out.add(id);
        return out;
    }

    /** "priletix-hits" → "Priletix Hits". */
    static String prettyName(String id) {
        StringBuilder out = new StringBuilder();
        // Null becomes empty. Runs of dash, underscore or space split the words, and the empty
        // part that a leading separator produces is skipped.
        for (String part : (id == null ? "" : id).split("[-_ ]+")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(Locale.GERMAN)).append(part.substring(1));
        }
        return out.toString();
    }
}
