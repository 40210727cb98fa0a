/*
 * Shows a station's wish-hour state and lets the listener search the music pool and send a song
 * wish, optionally with a recorded voice message. Each entry point (attach, attachVote, open)
 * fetches the station's wish info on the single IO thread and posts the result to the main thread.
 * There, status turns the info into an open flag, a display text and a running flag, and the views
 * are built from those. The search dialog debounces typing, drops stale answers by sequence
 * number, and sends wish_add from each result row. The static pendingMic and pendingMicDenied
 * callbacks and micAsked link beginRecord to onPermissionResult, and one shared flag per dialog
 * stops the voice bar once it is dismissed.
 */
package de.priletix.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Wunschstunde: Status, Wunschsuche und Sprachnachricht zum Wunsch. */
final class Wunschstunde {
    private Wunschstunde() {}

    /**
     * Every network call runs on this one background thread in submission order, so a wish_add
     * queued behind a pending search waits for that search to finish.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * All view changes, the 350 ms search debounce and the 250 ms recording tick are posted here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Times are displayed in Berlin time whatever the device zone is. Parsing uses the offset
     * carried in the string.
     */
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

    /** true = Wünsche möglich; zweitens die Anzeige; drittens ob die Stunde gerade LÄUFT. */
    static Object[] status(JSONObject info, long nowMs) {
        JSONObject live = info == null ? null : info.optJSONObject("live");
        if (live != null && live.optBoolean("on")) {
            return new Object[]{false, "Live-Sendung l\u00e4uft \u2013 W\u00fcnsche gerade per Studiomail", false};
        }
        // A null info gives anytime false, so the fallback is "deactivated" and closed.
        boolean anytime = info != null && info.optBoolean("anytime");
        String idle = anytime ? "W\u00fcnsche jederzeit m\u00f6glich" : "Wunschstunde deaktiviert";
        // optString gives an empty string for a missing key, so a missing next_start counts as
        // having no schedule.
        if (info == null || !info.optBoolean("enabled") || info.optString("next_start").isEmpty())
            return new Object[]{anytime, idle, false};
        Date start = parse(info.optString("next_start"));
        Date end = parse(info.optString("next_end"));
        if (start == null || end == null) return new Object[]{anytime, idle, false};
        SimpleDateFormat t = fmt("HH:mm"), dt = fmt("EEE, dd.MM.");
        // The window is half-open. With a start of 20:00 and an end of 21:00, a time of 20:30 is
        // running, but exactly 21:00 falls through to the "aktiv" text with running false.
        if (nowMs >= start.getTime() && nowMs < end.getTime())
            return new Object[]{true, "Wunschstunde l\u00e4uft jetzt \u2013 bis " + t.format(end) + " Uhr", true};
        return new Object[]{true, "Wunschstunde aktiv \u2013 " + dt.format(start) + ", " + t.format(start)
                + "\u2013" + t.format(end) + " Uhr" + (anytime ? " \u00b7 W\u00fcnsche auch jetzt m\u00f6glich" : ""), false};
    }

    // Zeitzone mit Doppelpunkt (+02:00) wird zu +0200, damit SimpleDateFormat sie liest;
    // nicht lesbare Zeiten ergeben null.
    private static Date parse(String s) {
        try {
            // The pattern is anchored at the end, so "…T20:00:00+02:00" becomes "…T20:00:00+0200"
            // and any other text is left unchanged. Anything that still fails to parse is caught
            // and becomes null.
            String clean = s.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            // A new formatter is created for each call with Locale.ROOT, so no instance is shared
            // between the IO and main threads and parsing does not depend on the device language.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(clean);
        } catch (Exception ignored) {
            return null;
        }
    }
    private static SimpleDateFormat fmt(String p) {
        // German locale makes "EEE" print German weekday abbreviations, and the Berlin zone is set
        // before any formatting.
        SimpleDateFormat f = new SimpleDateFormat(p, Locale.GERMAN);
        f.setTimeZone(BERLIN); return f;
    }

    /** Baut Status, Button und Anleitung in den Container des Senders. */
    static void attach(Activity activity, LinearLayout container, String stationId, String name) {
        // The info request runs off the main thread. The views are built in the posted block
        // because they must be touched on the main thread.
        IO.execute(() -> {
            JSONObject info = CloudSync.get(activity).wish("wish_info&station=" + enc(stationId), null, false);
            MAIN.post(() -> {
                if (activity.isFinishing()) return;
                // The build is skipped only when the container has neither a window token nor a
                // parent, that is when it was never attached or has since been removed.
                if (container.getWindowToken() == null && container.getParent() == null) return;
                Object[] s = status(info, System.currentTimeMillis());
                boolean open = (Boolean) s[0];
                float d = activity.getResources().getDisplayMetrics().density;
                TextView state = new TextView(activity);
                state.setText("\u23f3  " + s[1]);
                state.setTextSize(13);
                // The text is white when wishes are open and grey when closed.
                state.setTextColor(open ? 0xFFFFFFFF : 0xFF8A90B8);
                state.setGravity(android.view.Gravity.CENTER);
                int padH = (int)(12 * d), padV = (int)(6 * d);
                state.setPadding(padH, padV, padH, padV);
                // Old contents are cleared first, so calling attach again replaces the block
                // instead of stacking a second status line.
                container.removeAllViews();
                container.addView(state);
                // The wish button appears only when wishes are open and WishVote.only is false.
                // The help text appears whenever wishes are open, and the vote list only when
                // WishVote.on is also true.
                if (open && !WishVote.only(info)) {
                    Button wishBtn = new Button(activity);
                    wishBtn.setText("Wunsch abgeben"); wishBtn.setAllCaps(false);
                    wishBtn.setTextColor(0xFFFFFFFF); wishBtn.setBackgroundColor(0xFFFF4081);
                    // The click reuses the info and status text fetched here and does not fetch
                    // again, unlike open.
                    wishBtn.setOnClickListener(v -> openDialog(activity, stationId, name, (String) s[1], info));
                    // -2 is WRAP_CONTENT. The button keeps its natural size and is centred under
                    // the status line.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                    lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                    lp.topMargin = padV;
                    container.addView(wishBtn, lp);
                }
                if (open) {
                    TextView how = new TextView(activity);
                    how.setText(WishVote.only(info) ? WishVote.howText(info) : howText(info));
                    how.setTextSize(12); how.setTextColor(0xFFC4C9F5); how.setLineSpacing(0, 1.2f);
                    int padS = (int)(14 * d), padT = (int)(8 * d);
                    how.setPadding(padS, padT, padS, (int)(4 * d));
                    container.addView(how);
                    if (WishVote.on(info)) {
                        LinearLayout votes = new LinearLayout(activity);
                        // -1 is MATCH_PARENT, so the vote area spans the full container width.
                        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-1, -2);
                        vlp.topMargin = padT;
                        container.addView(votes, vlp);
                        WishVote.mount(activity, votes, stationId, info.optJSONObject("vote"));
                    }
                }
            });
        });
    }

    /** Lädt den Wunsch-Stand und setzt die Abstimmung ein – aber nur, wenn Wünschen
     *  geht und der Container noch zu diesem Sender gehört. */
    static void attachVote(Activity activity, LinearLayout container, String stationId) {
        // Clearing before the fetch keeps the previous station's votes from showing while the new
        // info loads.
        WishVote.clear(container);
        IO.execute(() -> {
            JSONObject info = CloudSync.get(activity).wish("wish_info&station=" + enc(stationId), null, false);
            MAIN.post(() -> {
                // The container's tag must still equal this station id. If the container was
                // reused for another station during the fetch, the late answer is dropped.
                if (activity.isFinishing() || !stationId.equals(container.getTag())) return;
                // Votes are mounted only when status reports wishes as open and WishVote.on(info)
                // is true.
                if (!(Boolean) status(info, System.currentTimeMillis())[0]) return;
                if (WishVote.on(info)) WishVote.mount(activity, container, stationId, info.optJSONObject("vote"));
            });
        });
    }

    // Kurzanleitung zum Wünschen; die Grenzen kommen aus der Sender-Info.
    static String howText(JSONObject info) {
        // per_user is at least 1 and defaults to 3. per_guest defaults to 1 but may be 0 or
        // negative, which means only logged-in users can wish.
        int user  = Math.max(1, info == null ? 3 : info.optInt("per_user", 3));
        int guest = info == null ? 1 : info.optInt("per_guest", 1);
        // Index 2 is the "slot running now" flag from status, not the live-broadcast flag.
        boolean live = (Boolean) status(info, System.currentTimeMillis())[2];
        boolean anytime = info != null && info.optBoolean("anytime");
        StringBuilder s = new StringBuilder();
        s.append("So w\u00fcnschst du dir einen Song:\n");
        s.append("1. \u201eWunsch abgeben\u201c antippen und Titel oder Interpret suchen.\n");
        s.append("2. Beim passenden Titel \u201eW\u00fcnschen\u201c antippen.\n");
        s.append("3. ").append(live ? "Dein Titel wird sofort eingereiht und l\u00e4uft in K\u00fcrze."
                : anytime ? "Dein Titel kommt in die laufende Playlist und l\u00e4uft in K\u00fcrze."
                : "Dein Titel l\u00e4uft gesammelt in der Wunschstunde.").append("\n");
        // With per_guest 2 and per_user 5 this reads "Ohne Anmeldung 2 Wünsche pro Tag, mit
        // Anmeldung bis zu 5." With per_guest 0 it says wishing needs a login.
        s.append(guest > 0 ? "Ohne Anmeldung " + guest + (guest == 1 ? " Wunsch" : " W\u00fcnsche")
                           + " pro Tag, mit Anmeldung bis zu " + user + "."
                           : "W\u00fcnschen geht nur mit Anmeldung (bis zu " + user + " pro Tag).");
        return s.toString();
    }

    private static String enc(String s) {
        // If encoding throws, the station is sent as an empty value.
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /** Der Button „Wunsch abgeben": Status holen, dann Suchdialog. */
    static void open(Activity activity, String stationId, String name) {
        // Unlike the button built by attach, this always fetches fresh info before deciding.
        IO.execute(() -> {
            JSONObject info = CloudSync.get(activity).wish("wish_info&station=" + enc(stationId), null, false);
            MAIN.post(() -> {
                if (activity.isFinishing()) return;
                Object[] s = status(info, System.currentTimeMillis());
                // Closed means a live broadcast is on, or there is no usable schedule and anytime
                // is false. The message tells these two cases apart by checking live.on again.
                if (!(Boolean) s[0]) {
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Wunschstunde \u2013 " + name)
                        .setMessage(info != null && info.optJSONObject("live") != null && info.optJSONObject("live").optBoolean("on")
                            ? "Gerade l\u00e4uft eine Live-Sendung. W\u00fcnsche und Gr\u00fc\u00dfe gehen jetzt direkt ans Studio \u2013 per Studiomail oder Voicemail."
                            : "Wunschstunde deaktiviert \u2013 dieser Sender nimmt gerade keine W\u00fcnsche an.")
                        .setPositiveButton("OK", null).show();
                    return;
                }
                openDialog(activity, stationId, name, (String) s[1], info);
            });
        });
    }

    /**
     * Builds one of three dialogs: vote-only, search (with optional vote list and voice bar), or a
     * login prompt. The info may be null, and the limits then fall back to per_user 3 and
     * per_guest 1.
     */
    private static void openDialog(Activity a, String station, String name, String statusText, JSONObject info) {
        CloudSync cloud = CloudSync.get(a);
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int)(20*d), (int)(12*d), (int)(20*d), (int)(8*d));

        TextView hint = new TextView(a);
        // The hint joins the status text, a line on when wishes are played (running slot, anytime
        // playlist, or collected), and the limit matching the login state.
        hint.setText(statusText + ". " + ((Boolean) status(info, System.currentTimeMillis())[2] ? "Die W\u00fcnsche laufen in dieser Stunde. " : info != null && info.optBoolean("anytime") ? "Dein Titel kommt in die laufende Playlist und l\u00e4uft in K\u00fcrze. " : "Die W\u00fcnsche laufen gesammelt in der Wunschstunde. ")
            + (cloud.linked() ? "Angemeldet: bis zu " + Math.max(1, info == null ? 3 : info.optInt("per_user", 3)) + " W\u00fcnsche pro Tag."
                              : "Ohne Anmeldung " + (info == null ? 1 : info.optInt("per_guest", 1)) + " Wunsch pro Tag \u2013 mit Anmeldung bis zu " + Math.max(1, info == null ? 3 : info.optInt("per_user", 3)) + "."));
        hint.setTextSize(13); hint.setTextColor(0xFFC4C9F5);
        box.addView(hint);

        AlertDialog.Builder b = new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Wunschstunde \u2013 " + name)
            .setNegativeButton("Schlie\u00dfen", null);

        // Angemeldet oder Gast-Wunsch erlaubt -> Suche, sonst Anmeldehinweis.
        int guest = info == null ? 1 : info.optInt("per_guest", 1);
        int userLimit = Math.max(1, info == null ? 3 : info.optInt("per_user", 3));
        // Search is offered when the account is linked or at least one guest wish is allowed. With
        // null info the guest limit defaults to 1, so search is shown.
        if (cloud.linked() || guest >= 1) {
            if (WishVote.on(info)) {
                LinearLayout votes = new LinearLayout(a);
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-1, -2);
                vlp.topMargin = (int)(10 * d); vlp.bottomMargin = (int)(6 * d);
                // Vote-only mode replaces the hint, shows no search field and returns early.
                if (WishVote.only(info)) {
                    hint.setText(WishVote.howText(info));
                    box.addView(votes, vlp);
                    android.widget.ScrollView sv = new android.widget.ScrollView(a);
                    sv.addView(box);
                    JSONObject voteInfo = info.optJSONObject("vote");
                    // A login button is added only for users who are not logged in when the vote
                    // info exists and explicitly disallows guests.
                    if (!cloud.linked() && voteInfo != null && !voteInfo.optBoolean("guests"))
                        b.setPositiveButton("Anmelden zum Abstimmen", (dd, ww) -> a.startActivity(new android.content.Intent(a, AccountActivity.class)));
                    // The dialog is shown before mounting, and the votes then fill the already
                    // visible container.
                    b.setView(sv).show();
                    WishVote.mount(a, votes, station, voteInfo);
                    return;
                }
                box.addView(votes, vlp);
                WishVote.mount(a, votes, station, info.optJSONObject("vote"));
            }
            EditText q = new EditText(a);
            q.setHint("Titel oder Interpret suchen \u2026");
            q.setSingleLine(true); q.setTextColor(0xFFFFFFFF); q.setHintTextColor(0xFF8A90B8);
            box.addView(q);

            // Sprachnachricht vor dem Wunsch, wenn der Sender sie erlaubt.
            // A positive "voice" value enables the voice bar and is passed to WishVoice. Zero or a
            // missing value gives no bar, and no voice data is sent.
            final WishVoice voice = info != null && info.optInt("voice") > 0
                    ? new WishVoice(a, info.optInt("voice")) : null;
            // dlgOpen is cleared on dismiss, and the voice bar's rebuild and tick check it to stop
            // touching the closed dialog. onState is filled by voiceBox with its rebuild runnable.
            final boolean[] dlgOpen = {true};
            final Runnable[] onState = new Runnable[1];
            if (voice != null) box.addView(voiceBox(a, voice, d, dlgOpen, onState));

            TextView msg = new TextView(a);
            msg.setTextSize(13); msg.setPadding(0, (int)(8 * d), 0, (int)(4 * d));
            box.addView(msg);
            LinearLayout results = new LinearLayout(a);
            results.setOrientation(LinearLayout.VERTICAL);
            box.addView(results, new LinearLayout.LayoutParams(-1, -2));

            android.widget.ScrollView sc = new android.widget.ScrollView(a);
            sc.addView(box);
            b.setView(sc);
            // dlg is kept so search can check isShowing before filling in results.
            final AlertDialog dlg = b.show();
            // On dismiss the pending permission callbacks are dropped, so a late permission answer
            // cannot start a recording for this closed dialog, and the voice recorder is released.
            dlg.setOnDismissListener(di -> {
                dlgOpen[0] = false;
                pendingMic = null; pendingMicDenied = null;
                if (voice != null) voice.release();
            });

            // seq counts edits. Each search carries the count from its own edit, and its answer is
            // applied only if no newer edit happened.
            final int[] seq = {0};
            final Runnable[] pending = {null};
            q.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    // This cancels the search scheduled by the previous edit. If "abc" is typed
                    // within 350 ms, only the search for "abc" runs.
                    MAIN.removeCallbacks(pending[0] != null ? pending[0] : () -> {});
                    String text = s.toString().trim();
                    seq[0]++; final int my = seq[0];
                    // The trimmed text is captured at edit time, so a delayed search uses the text
                    // that scheduled it.
                    pending[0] = () -> search(a, cloud, station, text, my, seq, results, msg, dlg, voice, onState);
                    MAIN.postDelayed(pending[0], 350);
                }
            });
            return;
        }
        // Reached only when the user is not logged in and per_guest is below 1.
        TextView note = new TextView(a);
        note.setText("\nZum W\u00fcnschen musst du angemeldet sein (bis zu " + userLimit + " W\u00fcnsche pro Tag).");
        note.setTextColor(0xFFFFFFFF); box.addView(note);
        b.setView(box).setPositiveButton("Anmelden", (dd, ww) -> a.startActivity(new android.content.Intent(a, AccountActivity.class))).show();
    }

    /** Sucht im Musikpool; Antworten zu älteren Eingaben werden verworfen. */
    private static void search(Activity a, CloudSync cloud, String station, String q, int seq,
                               int[] current, LinearLayout results, TextView msg, AlertDialog dlg,
                               final WishVoice voice, final Runnable[] onState) {
        // One character or less clears the results and the message without sending a request. For
        // example, "a" sends nothing.
        if (q.length() < 2) { results.removeAllViews(); say(msg, "", true); return; }
        say(msg, "Suche \u2026", true);
        IO.execute(() -> {
            JSONObject r = cloud.wish("wish_pool&station=" + enc(station) + "&q=" + enc(q), null, false);
            MAIN.post(() -> {
                if (seq != current[0] || !dlg.isShowing()) return; // neuere Eingabe oder Dialog geschlossen
                // Old rows are removed only after the answer arrives, so the previous results stay
                // visible during the search.
                results.removeAllViews();
                // A missing answer shows a generic error. A non-ok status shows the server's
                // message if it has one.
                if (r == null || !"ok".equals(r.optString("status"))) {
                    say(msg, r == null ? "Die Suche ist gerade nicht m\u00f6glich." : r.optString("message", "Die Suche ist gerade nicht m\u00f6glich."), false);
                    return;
                }
                say(msg, "", true);
                JSONArray items = r.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    say(msg, "Nichts gefunden \u2013 der Titel ist nicht im Musikpool.", false);
                    return;
                }
                float dp = a.getResources().getDisplayMetrics().density;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    // Non-object entries in items are skipped rather than failing the whole list.
                    if (it == null) continue;
                    LinearLayout row = new LinearLayout(a);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    row.setPadding(0, (int)(6 * dp), 0, (int)(6 * dp));
                    TextView txt = new TextView(a);
                    txt.setText(it.optString("title") + "\n" + it.optString("artist"));
                    txt.setTextColor(0xFFFFFFFF); txt.setTextSize(14);
                    // Weight 1 with zero width gives the title and artist all remaining width and
                    // pushes the button to the right edge.
                    row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));
                    Button w = new Button(a);
                    w.setText("W\u00fcnschen"); w.setAllCaps(false);
                    // Each row's listener captures its own track object and button.
                    w.setOnClickListener(v -> wish(a, cloud, station, it, w, msg, voice, onState));
                    row.addView(w);
                    results.addView(row);
                }
            });
        });
    }

    private static void wish(Activity a, CloudSync cloud, String station, JSONObject track,
                             Button btn, TextView msg, final WishVoice voice, final Runnable[] onState) {
        // Während einer laufenden Aufnahme wird nicht abgeschickt.
        if (voice != null && voice.isRecording()) {
            say(msg, "Bitte zuerst die Aufnahme beenden (\u201eStopp\u201c).", false);
            return;
        }
        // Die Sprachnachricht geht nur mit, wenn eine aufgenommen ist.
        final String voiceData = voice != null && voice.hasVoice() ? voice.base64() : "";
        // Disabling the button blocks double submits. It is re-enabled only on failure.
        btn.setEnabled(false);
        IO.execute(() -> {
            String body;
            try {
                body = new JSONObject()
                    .put("station", station)
                    .put("voice", voiceData)
                    .put("track_id", track.optInt("id"))
                    .put("artist", track.optString("artist"))
                    .put("title", track.optString("title"))
                    .put("nick", cloud.linked() ? cloud.accountName() : "")
                    .toString();
            } catch (Exception e) { body = "{}"; }
            // Angemeldet: erst mit Sitzung.
            JSONObject res = cloud.wish("wish_add", body, cloud.linked());
            // Scheitert der Wunsch mit Sitzung, noch einmal als Gast versuchen.
            if (cloud.linked() && (res == null || !"ok".equals(res.optString("status")))) {
                // The guest retry sends the same body, including the account nick.
                JSONObject guest = cloud.wish("wish_add", body, false);
                // This parses as (guest ok) || res == null. The guest answer replaces the session
                // answer only if it succeeded or the session call returned nothing, so otherwise
                // the session error message is shown.
                if (guest != null && "ok".equals(guest.optString("status")) || res == null) res = guest;
            }
            final JSONObject result = res;
            MAIN.post(() -> {
                if (result != null && "ok".equals(result.optString("status"))) {
                    String mode = result.optString("mode");
                    // sent is true whenever voice data went out, whether or not the server used
                    // it.
                    boolean sent = !voiceData.isEmpty();
                    // Gesendete Sprachnachricht verwerfen und die Sprachleiste neu aufbauen.
                    if (sent && voice != null) { voice.clear(); if (onState[0] != null) onState[0].run(); }
                    // Each voice hint appears only when a message was sent and the server set the
                    // matching flag. An unknown or missing mode falls back to the generic
                    // wish-hour text.
                    say(msg, (sent && result.optBoolean("voice") ? "\ud83c\udf99 Deine Sprachnachricht l\u00e4uft direkt vor dem Wunsch. " : "")
                        + (sent && result.optBoolean("voice_ignored") ? "Die Sprachnachricht wird bei W\u00fcnschen f\u00fcr eine sp\u00e4tere Wunschstunde nicht gesendet. " : "")
                        + "\u201e" + track.optString("title") + "\u201c ist gew\u00fcnscht \u2013 "
                        + ("now".equals(mode) ? "er l\u00e4uft in K\u00fcrze."
                           : "wait".equals(mode) ? "er l\u00e4uft in ein paar Songs."
                           : "slot".equals(mode) ? "er wurde in die Wunschstunde eingereiht."
                           : "er l\u00e4uft in der Wunschstunde."), true);
                    // After success the button stays disabled and reads "Gewünscht", so this row
                    // cannot submit the same track again.
                    btn.setText("Gew\u00fcnscht");
                } else {
                    say(msg, result == null ? "Keine Verbindung zum Server \u2013 bitte Internet pr\u00fcfen."
                        : result.optString("message", "Der Wunsch konnte nicht gespeichert werden."), false);
                    // On failure the button is enabled again so the user can retry after reading
                    // the message.
                    btn.setEnabled(true);
                }
            });
        });
    }

    // Berechtigung: Code, der nach der Antwort auf die Abfrage laufen soll (Aufnahme starten).
    private static Runnable pendingMic, pendingMicDenied;
    /**
     * Static, so after the first request in the process later dialogs treat a missing permission
     * with no rationale as permanent denial.
     */
    private static boolean micAsked;

    static void onPermissionResult(int requestCode, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != WishVoice.REQ_MIC) return;
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        // Both callbacks are cleared before posting, so a repeated result cannot run the same
        // callback twice.
        Runnable r = granted ? pendingMic : pendingMicDenied;
        pendingMic = null; pendingMicDenied = null;
        // The callback is posted rather than run directly, so the recording start or denial
        // message always runs on the main thread.
        if (r != null) MAIN.post(r);
    }

    /** Abgerundete Fläche mit optionalem Rand. */
    private static android.graphics.drawable.GradientDrawable shape(int fill, float radius, int stroke, int strokeW) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(fill); g.setCornerRadius(radius);
        // The border is drawn only for a positive width. A width of 0 gives a plain filled shape.
        if (strokeW > 0) g.setStroke(strokeW, stroke);
        return g;
    }

    /** Abgerundeter Knopf für die Sprachleiste. */
    private static Button pill(Activity a, String text, int fill, float d) {
        Button b = new Button(a);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(13);
        b.setBackground(shape(fill, 24 * d, 0, 0));
        b.setPadding((int)(16*d), 0, (int)(16*d), 0);
        // Both the TextView and the View minimum are set, so the button is at least 40 dp tall.
        b.setMinHeight((int)(40*d));
        b.setMinimumHeight((int)(40*d));
        return b;
    }

    /** Leiste für die Sprachnachricht; onState[0] baut sie nach jeder Änderung neu auf. */
    private static LinearLayout voiceBox(final Activity a, final WishVoice voice, float d,
                                         final boolean[] runState, final Runnable[] onState) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // The border is at least one pixel wide even on screens with a density below 1.
        box.setBackground(shape(0x24FF4081, 16 * d, 0x33FFFFFF, Math.max(1, (int) d)));
        int pad = (int)(14 * d); int padV = (int)(12 * d);
        box.setPadding(pad, padV, pad, padV);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = (int)(12 * d);
        box.setLayoutParams(blp);

        LinearLayout topRow = new LinearLayout(a);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView mic = new TextView(a);
        mic.setText("\ud83c\udf99"); mic.setTextSize(18); mic.setGravity(android.view.Gravity.CENTER);
        mic.setBackground(shape(0xFFFF4081, 24 * d, 0, 0));
        topRow.addView(mic, new LinearLayout.LayoutParams((int)(40 * d), (int)(40 * d)));
        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding((int)(11 * d), 0, 0, 0);
        TextView h = new TextView(a);
        h.setText("Sprachnachricht dazu");
        h.setTextColor(0xFFFFFFFF); h.setTextSize(14); h.setTypeface(null, android.graphics.Typeface.BOLD);
        TextView s = new TextView(a);
        s.setText("Freiwillig, h\u00f6chstens " + voice.max() + " Sekunden \u2013 sie l\u00e4uft direkt vor deinem Wunsch.");
        s.setTextColor(0xFFC4C9F5); s.setTextSize(12);
        txt.addView(h); txt.addView(s);
        topRow.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(topRow);

        final LinearLayout actions = new LinearLayout(a);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = (int)(10 * d);
        box.addView(actions, alp);
        final android.widget.ProgressBar bar = new android.widget.ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        // The scale is tenths of the maximum. With a 30 s maximum the bar's max is 300, and at 12
        // s the progress is 120, so it fills in whole-second steps.
        bar.setMax(voice.max() * 10);
        bar.setVisibility(android.view.View.GONE);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, (int)(6 * d));
        plp.topMargin = (int)(10 * d);
        box.addView(bar, plp);
        final TextView status = new TextView(a);
        status.setTextSize(12); status.setPadding(0, (int)(6 * d), 0, 0);
        box.addView(status);

        // rebuild is the same array as onState, so wish can redraw this bar after it clears a sent
        // recording.
        final Runnable[] rebuild = onState;
        final Runnable[] tick = new Runnable[1];
        // Redraws the action row for one of three states: recording, a recording ready, or empty.
        // It returns at once after the dialog is dismissed.
        rebuild[0] = () -> {
            if (!runState[0]) return;
            actions.removeAllViews();
            bar.setVisibility(voice.isRecording() ? android.view.View.VISIBLE : android.view.View.GONE);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.rightMargin = (int)(10 * d);
            if (voice.isRecording()) {
                Button stop = pill(a, "\u23f9  Stopp", 0xFFE53935, d);
                // Stopping redraws at once, so the row switches to the play and delete buttons.
                stop.setOnClickListener(v -> { voice.stop(); rebuild[0].run(); });
                actions.addView(stop, bp);
                TextView time = new TextView(a);
                time.setTextColor(0xFFFFFFFF); time.setTextSize(13); time.setTypeface(null, android.graphics.Typeface.BOLD);
                time.setText("\u25cf  Aufnahme \u2026 " + voice.seconds() + " s");
                actions.addView(time);
                bar.setProgress(0);
                // The tick re-posts itself every 250 ms while recording. When isRecording turns
                // false it calls rebuild instead, which shows the finished recording and ends the
                // loop.
                tick[0] = () -> {
                    if (!runState[0]) return;
                    if (!voice.isRecording()) { rebuild[0].run(); return; }
                    time.setText("\u25cf  Aufnahme \u2026 " + voice.seconds() + " s");
                    // Progress is capped at the bar maximum in case seconds goes past max.
                    bar.setProgress(Math.min(voice.max() * 10, voice.seconds() * 10));
                    MAIN.postDelayed(tick[0], 250);
                };
                MAIN.postDelayed(tick[0], 250);
            } else if (voice.hasVoice()) {
                // The label follows the current playback state, and each click redraws the row to
                // flip it.
                Button play = pill(a, voice.isPlaying() ? "\u23f9  Anh\u00f6ren beenden" : "\u25b6  Anh\u00f6ren", 0x33FFFFFF, d);
                play.setOnClickListener(v -> {
                    if (voice.isPlaying()) { voice.stopPlay(); rebuild[0].run(); return; }
                    // When playback finishes, the row is redrawn only if the dialog is still open.
                    voice.play(() -> { if (runState[0]) rebuild[0].run(); });
                    rebuild[0].run();
                });
                actions.addView(play, bp);
                Button del = pill(a, "L\u00f6schen", 0x33FFFFFF, d);
                // Deleting also clears any old message in the status line before the row returns
                // to the record button.
                del.setOnClickListener(v -> { voice.clear(); say(status, "", true); rebuild[0].run(); });
                actions.addView(del, bp);
                TextView len = new TextView(a);
                len.setTextColor(0xFFC4C9F5); len.setTextSize(12);
                len.setText(voice.seconds() + " s");
                actions.addView(len);
            } else {
                Button rec = pill(a, "\ud83c\udf99  Aufnehmen", 0xFFFF4081, d);
                // beginRecord receives the current rebuild, so after the permission answer it
                // redraws this bar.
                rec.setOnClickListener(v -> beginRecord(a, voice, rebuild[0], status, runState));
                actions.addView(rec, bp);
            }
        };
        rebuild[0].run();
        return box;
    }

    /** Fragt bei Bedarf nach dem Mikrofon und startet dann die Aufnahme. */
    private static void beginRecord(final Activity a, final WishVoice voice, final Runnable rebuild,
                                    final TextView status, final boolean[] runState) {
        // Without the permission, the code either asks for it or, after a permanent denial, sends
        // the user to settings.
        boolean have = a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (!have) {
            // Schon gefragt und dauerhaft abgelehnt: keine Abfrage mehr möglich, also zu den App-Einstellungen.
            if (micAsked && !a.shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
                say(status, "Das Mikrofon ist f\u00fcr die App ausgeschaltet. Bitte in den "
                        + "App-Einstellungen unter \u201eBerechtigungen\u201c erlauben.", false);
                // If the settings screen cannot be opened, the error is swallowed and the status
                // message stays as the only hint.
                try {
                    a.startActivity(new android.content.Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.fromParts("package", a.getPackageName(), null)));
                } catch (Exception ignored) {}
                return;
            }
            micAsked = true;
            // Nach der Antwort läuft pendingMic bzw. pendingMicDenied (siehe onPermissionResult).
            pendingMic = () -> startNow(voice, rebuild, status, runState);
            pendingMicDenied = () -> { if (runState[0]) say(status,
                    "Ohne Mikrofon geht der Wunsch auch ohne Sprachnachricht. Du kannst das Mikrofon jederzeit in den App-Einstellungen erlauben.", false); };
            say(status, "Bitte das Mikrofon erlauben \u2013 die Aufnahme startet danach automatisch.", true);
            a.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, WishVoice.REQ_MIC);
            return;
        }
        startNow(voice, rebuild, status, runState);
    }

    /**
     * Checks runState again because it can run after a permission answer arrives while the dialog
     * has closed.
     */
    private static void startNow(WishVoice voice, Runnable rebuild, TextView status, final boolean[] runState) {
        if (!runState[0]) return;
        say(status, "", true);
        // WishVoice's completion callback is posted to the main thread as a rebuild. If start
        // fails, an error is shown, and the row is redrawn in either case.
        if (!voice.start(() -> MAIN.post(rebuild))) {
            say(status, "Die Aufnahme konnte nicht gestartet werden \u2013 nutzt eine andere App gerade das Mikrofon?", false);
        }
        rebuild.run();
    }

    /** Statuszeile: Grün für Erfolg, Rot für Fehler. */
    private static void say(TextView t, String s, boolean ok) {
        // An empty text with ok true is used across the class to clear a status line.
        t.setText(s);
        t.setTextColor(ok ? 0xFF7CFFB2 : 0xFFFF8A8A);
    }
}
