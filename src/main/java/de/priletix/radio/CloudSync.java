/*
 * Keeps the server session for the linked account in a private preferences file and wraps calls to
 * the site's JSON API. link trades a sign-in ID token for a session and stores it with the display
 * name; linked, sync, the Authorization header in wish and unlink all depend on that stored
 * session. sync, bars, link and submitArticle are built on wish, which returns the parsed response
 * object or null when the request fails. wish blocks, so its callers must run off the UI thread;
 * sync starts its own thread.
 */
package de.priletix.radio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Konto-Anbindung: Anmeldung über die Sitzung des Servers, Abgleich der Lieblingsspiele,
 * Fortschrittsbalken, Magazin-Beiträge und die Wunsch-API. Blockierende Aufrufe laufen nur
 * außerhalb des UI-Threads.
 */
final class CloudSync {
    private static final String PREFS = "cloud_sync";
    /**
     * Shared instance, replaced whenever a different application context is passed in.
     */
    private static CloudSync instance;

    private final Context app;
    private final SharedPreferences state;

    private CloudSync(Context app) {
        this.app = app;
        state = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized CloudSync get(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Compares against the application context, so every activity of the same process shares
        // one instance.
        if (instance == null || instance.app != app) instance = new CloudSync(app);
        return instance;
    }

    boolean linked() {
        // Linked means a non-empty session is stored; a stored name alone doesn't count.
        return !state.getString("session", "").isEmpty();
    }

    String accountName() {
        return state.getString("name", "");
    }

    void unlink() {
        // Clears the whole file, so session and name disappear together.
        state.edit().clear().apply();
    }

    /** Tauscht das ID-Token der Anmeldung gegen eine Sitzung; "" bei Erfolg, sonst der Hinweis. */
    String link(String idToken, String name) {
        JSONObject r;
        try {
            // Sent without authorization, since no session exists yet.
            r = wish("login", new JSONObject().put("id_token", idToken).toString(), false);
        } catch (Exception e) {
            // A failure while building the JSON body is reported like an unreachable server.
            r = null;
        }
        if (r == null) return "Keine Verbindung zum Server – bitte Internet prüfen.";
        // Success needs status "ok" and a non-empty session. Error responses reach this check too,
        // because wish parses error bodies, so a server message is shown when present.
        if (!"ok".equals(r.optString("status")) || r.optString("session").isEmpty())
            return r.optString("message", "Die Anmeldung ist fehlgeschlagen.");
        state.edit().putString("session", r.optString("session"))
                .putString("name", r.optString("name", name)).apply();
        return "";
    }

    /** Gleicht die Lieblingsspiele im Hintergrund ab und übernimmt die zusammengeführte Liste. */
    void sync() {
        if (!linked()) return;
        new Thread(() -> {
            // Favourites live in the main app preferences, not in this class's own file.
            SharedPreferences prefs = app.getSharedPreferences("priletix_radio", Context.MODE_PRIVATE);
            try {
                JSONObject body = new JSONObject()
                        .put("games_fav", new JSONArray(prefs.getString("games_fav", "[]")));
                JSONObject r = wish("sync", body.toString(), true);
                JSONArray merged = r == null ? null : r.optJSONArray("games_fav");
                // Only a successful response with an array replaces the local list; e.g.
                // {"status":"error"} or a missing games_fav leaves it unchanged.
                if (merged != null && "ok".equals(r.optString("status")))
                    prefs.edit().putString("games_fav", merged.toString()).apply();
            } catch (Exception ignored) {
            }
        }, "cloud-sync").start();
    }

    /** Zeilen [Name, Prozent, Beschriftung]; leer, wenn nichts zu laden war. */
    List<String[]> bars() {
        List<String[]> out = new ArrayList<>();
        JSONObject r = wish("account_bars", null, true);
        JSONArray bars = r == null ? null : r.optJSONArray("bars");
        for (int i = 0; bars != null && i < bars.length(); i++) {
            JSONObject b = bars.optJSONObject(i);
            // Null entries are skipped; missing fields become "" and a missing pct becomes "0".
            if (b != null) out.add(new String[]{b.optString("name"), String.valueOf(b.optInt("pct")),
                    b.optString("label")});
        }
        return out;
    }

    /** "" bei Erfolg, sonst der anzuzeigende Hinweis. */
    String submitArticle(String title, String text) {
        JSONObject r;
        try {
            r = wish("article_submit", new JSONObject().put("title", title).put("text", text).toString(), true);
        } catch (Exception e) {
            r = null;
        }
        if (r == null) return "Keine Verbindung zum Server – bitte Internet prüfen.";
        if ("ok".equals(r.optString("status"))) return "";
        return r.optString("message", "Der Beitrag konnte nicht eingereicht werden.");
    }

    /**
     * Ruft die Wunsch-/Konto-API auf: GET ohne body, sonst POST mit JSON. Die Antwort trägt
     * "_code", wenn der Server nicht mit 200 antwortet; null, wenn er nicht erreichbar ist.
     */
    JSONObject wish(String action, String body, boolean auth) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(app.getString(R.string.site_base)
                    + "/cms/api.php?action=" + action).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Accept", "application/json");
            // The session is attached only when requested and present; otherwise the call goes out
            // anonymously.
            if (auth && linked()) c.setRequestProperty("Authorization", "Bearer " + state.getString("session", ""));
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Statuses of 400 and up are read from the error stream so the server's JSON message
            // still reaches the caller.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // getErrorStream can be null when there is no body; the text then stays empty.
            if (in != null) try (InputStream s = in) {
                byte[] buf = new byte[8192];
                for (int n; (n = s.read(buf)) > 0; ) b.write(buf, 0, n);
            }
            String text = b.toString("UTF-8").trim();
            // Non-object bodies become an empty object, so callers see missing fields instead of
            // an exception; e.g. an HTML 502 page yields {"_code":502}.
            JSONObject r = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            // Every status other than 200 is marked, other 2xx codes included.
            if (code != 200) r.put("_code", code);
            return r;
        } catch (Exception e) {
            // Network, IO and JSON failures all collapse into null, which callers show as no
            // connection.
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
