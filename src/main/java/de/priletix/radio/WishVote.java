/*
 * Shows a listener vote tile for the wish box inside a given LinearLayout, backed by a server vote
 * state. mount() puts a VoteController in the layout's view tag, and clear() stops it and empties
 * the layout. The controller paints the state, ticks once a second on the main thread to update
 * the countdown, and polls the server on a single background thread. Votes go out on that same
 * thread, and the chosen track is stored in preferences per station and round so only one vote per
 * round is offered.
 */
package de.priletix.radio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hörer-Voting für die Wunschbox: zeigt die laufende Runde mit Countdown und
 * Kandidaten, nimmt eine Stimme pro Runde entgegen und zeigt den Gewinner
 * der letzten Runde.
 */
final class WishVote {

    /**
     * Not instantiable; every entry point is static.
     */
    private WishVote() {}

    /**
     * True when the state has a "vote" object whose "mode" is non-empty, whatever that mode is.
     */
    static boolean on(JSONObject s) {
        JSONObject v = s == null ? null : s.optJSONObject("vote");
        return v != null && !v.optString("mode").isEmpty();
    }

    /** Ob der Modus reines Voting ist. */
    static boolean only(JSONObject s) {
        // Any other non-empty mode makes on() true but this false.
        JSONObject v = s == null ? null : s.optJSONObject("vote");
        return v != null && "vote".equals(v.optString("mode"));
    }

    /** Erklärtext „So funktioniert das Voting …" */
    static String howText(JSONObject s) {
        // The final sentence depends on the "guests" flag: true ends with ".", while false or a
        // missing vote object appends the login note.
        JSONObject v = s == null ? null : s.optJSONObject("vote");
        return "So funktioniert das Voting:\n"
                + "1. Wähle unten einen der Titel aus.\n"
                + "2. Nach Ablauf der Runde gewinnt der Titel mit den meisten Stimmen.\n"
                + "3. Der Gewinner läuft als Nächstes – danach startet die nächste Runde.\n"
                + "Eine Stimme pro Runde" + ((v != null && v.optBoolean("guests"))
                ? "." : " (nur mit Anmeldung).");
    }

    /**
     * All view work and the once-a-second tick run through this main-thread handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread shared by every controller, so state polls and vote requests run one after
     * another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Border colour of the candidate the user voted for.
     */
    private static final int VIOLET = 0xFF9B7BFF;

    /** Baut die Voting-Kachel neu auf und beendet einen vorherigen Controller. */
    static void mount(Activity activity, LinearLayout box, String stationId,
                      JSONObject state) {
        // The tag holds the current controller for this layout; stopping the old one ends its tick
        // and makes its pending callbacks bail out.
        Object old = box.getTag(R.id.wish_vote_tag);
        if (old instanceof VoteController) ((VoteController) old).stop();
        VoteController c = new VoteController(activity, box, stationId);
        box.setTag(R.id.wish_vote_tag, c);
        c.start(state);
    }

    /**
     * Stops any controller before removing its views, so no later tick or callback repaints the
     * emptied, hidden layout.
     */
    static void clear(LinearLayout box) {
        Object old = box.getTag(R.id.wish_vote_tag);
        if (old instanceof VoteController) ((VoteController) old).stop();
        box.setTag(R.id.wish_vote_tag, null);
        box.removeAllViews();
        box.setVisibility(View.GONE);
    }

    /**
     * Rounds to whole seconds and clamps negatives to zero, e.g. 125.4 gives "2:05" and -3 gives
     * "0:00".
     */
    private static String formatDuration(double seconds) {
        long t = Math.max(0, Math.round(seconds));
        return (t / 60) + ":" + String.format(Locale.ROOT, "%02d", t % 60);
    }

    /**
     * Per-mount state machine: set() stores a state and repaints, tick drives polling and the
     * countdown, and vote() sends one vote. All fields are touched on the main thread, apart from
     * reads inside the background tasks.
     */
    private static final class VoteController implements View.OnAttachStateChangeListener {
        final Activity activity;
        final LinearLayout box;
        final String stationId;
        final SharedPreferences prefs;
        /**
         * Last applied vote object; "round" and "last" inside it drive paint().
         */
        JSONObject voteState;
        /**
         * Wall-clock millis at which the current round ends, derived in set() from "seconds_left".
         */
        long endAt;
        /**
         * Earliest time for the next regular poll; load() pushes it 10 s ahead.
         */
        long nextLoad;
        /**
         * Set while a state poll is in flight, so only one poll runs at a time.
         */
        boolean loading;
        /**
         * Set while a vote request is in flight; it locks the buttons and makes poll results be
         * discarded.
         */
        boolean busy;
        boolean stopped;
        /**
         * Message shown under the tile; noteErr picks red for errors, otherwise green.
         */
        String note = "";
        boolean noteErr;
        /**
         * Countdown view that tick updates without a full repaint; null when no round is shown.
         */
        TextView timer;

        VoteController(Activity a, LinearLayout b, String st) {
            activity = a; box = b; stationId = st;
            // Stored choices are keyed "station:roundId" in the private "wish_vote" preferences.
            prefs = a.getSharedPreferences("wish_vote", Activity.MODE_PRIVATE);
        }

        void start(JSONObject s) {
            // Detaching the layout from its window stops this controller through
            // onViewDetachedFromWindow.
            box.addOnAttachStateChangeListener(this);
            set(s);
            // The state was just passed in, so the first poll waits 10 s.
            nextLoad = System.currentTimeMillis() + 10000L;
            MAIN.postDelayed(tick, 1000L);
        }

        void stop() {
            // The flag also covers network callbacks already queued, which removeCallbacks cannot
            // cancel.
            stopped = true;
            MAIN.removeCallbacks(tick);
            box.removeOnAttachStateChangeListener(this);
        }

        @Override public void onViewAttachedToWindow(View v) {}
        @Override public void onViewDetachedFromWindow(View v) {
            stop();
            // The tag is cleared only if it still points here, so a newer controller mounted in
            // the meantime is kept.
            if (box.getTag(R.id.wish_vote_tag) == this) box.setTag(R.id.wish_vote_tag, null);
        }

        /**
         * Runs every second and always reposts itself until stopped, but only updates or polls
         * while the layout is shown. Once a round is more than 4 s past its end, it reloads and
         * moves endAt 6 s ahead so it does not retry every second. For example, with endAt 100000
         * and now 104001, it loads and sets endAt to 110001; the next expiry reload can come after
         * 114001. Otherwise it polls every 10 s.
         */
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                if (stopped) return;
                if (box.getWindowVisibility() == View.VISIBLE && box.isShown()) {
                    long now = System.currentTimeMillis();
                    JSONObject round = voteState ==
                            null ? null : voteState.optJSONObject("round");
                    if (round != null && timer != null)
                        timer.setText("noch " + formatDuration((endAt - now) / 1000.0));
                    if (round != null && now > endAt + 4000) {
                        // Runde abgelaufen → Stand neu laden.
                        endAt = now + 6000L;
                        load();
                    } else if (now >= nextLoad) load();
                }
                MAIN.postDelayed(this, 1000L);
            }
        };

        /**
         * 0 means no vote; a stored track id or -1 means the round is done for this user. A round
         * without "id" uses key id 0.
         */
        int mine(JSONObject round) {
            if (round == null) return 0;
            return prefs.getInt(stationId + ":" + round.optLong("id"), 0);
        }

        void setMine(JSONObject round, int trackId) {
            if (round == null) return;
            prefs.edit().putInt(stationId + ":" + round.optLong("id"),
                    trackId).apply();
        }

        /**
         * endAt is counted from the moment the state is applied, not from when the server sent it;
         * a null state or missing round gives 0 and paint() may hide the tile.
         */
        void set(JSONObject s) {
            voteState = s;
            JSONObject round = s == null ? null : s.optJSONObject("round");
            endAt = round != null
                    ? System.currentTimeMillis() + round.optLong("seconds_left") * 1000L
                    : 0;
            paint();
        }

        void load() {
            // The 10 s schedule is reset before the request, so tick does not start another poll
            // while this one runs.
            if (loading || stopped) return;
            loading = true;
            nextLoad = System.currentTimeMillis() + 10000L;
            final CloudSync sync = CloudSync.get(activity);
            IO.execute(() -> {
                JSONObject r = sync.wish("wish_vote_state&station="
                        + Uri.enc(stationId), null, false);
                // Results are dropped while a vote is busy, so a poll started earlier cannot
                // overwrite the state the vote returns. A failed or non-"ok" reply keeps the old
                // state without a message.
                MAIN.post(() -> {
                    loading = false;
                    if (stopped || activity.isFinishing() || busy) return;
                    if (r != null && "ok".equals(r.optString("status")))
                        set(r.optJSONObject("vote"));
                });
            });
        }

        void vote(final int trackId) {
            final JSONObject round = voteState == null
                    ? null : voteState.optJSONObject("round");
            // Ignored while sending, without a round, or when a choice for this round is already
            // stored.
            if (busy || round == null || mine(round) != 0) return;
            // Clearing the note and repainting right away shows all buttons locked, because busy
            // is part of lockedHere.
            busy = true; note = ""; paint();
            final CloudSync sync = CloudSync.get(activity);
            // Round id is taken now, so the vote targets the round that was on screen even if the
            // state changes meanwhile.
            final long rid = round.optLong("id");
            IO.execute(() -> {
                String body;
                try {
                    body = new JSONObject().put("station", stationId)
                            .put("round_id", rid).put("track_id", trackId)
                            .toString();
                } catch (Exception e) { body = "{}"; }
                JSONObject r = sync.wish("wish_vote", body, sync.linked());
                // A linked request that comes back with _code 401 is sent again with false as the
                // third argument, but only when the state allows guests.
                if (sync.linked() && r != null
                        && r.optInt("_code") == 401
                        && voteState != null
                        && voteState.optBoolean("guests"))
                    r = sync.wish("wish_vote", body, false);
                final JSONObject fr = r;
                MAIN.post(() -> {
                    busy = false;
                    if (stopped || activity.isFinishing()) return;
                    // On success the choice is stored first, so the repaint from set() or the
                    // fallback paint() shows the thanks text and locked buttons.
                    if (fr != null && "ok".equals(fr.optString("status"))) {
                        setMine(round, trackId);
                        JSONObject nv = fr.optJSONObject("vote");
                        if (nv != null) { set(nv); return; }
                    } else {
                        // No reply means no connection; otherwise the server's "message" is used,
                        // with a generic fallback.
                        String msg = fr == null
                                ? "Keine Verbindung zum Server – bitte Internet prüfen."
                                : fr.optString("message",
                                "Die Stimme konnte nicht gezählt werden.");
                        note = msg; noteErr = true;
                        // When the server says the user already voted, -1 is stored, which locks
                        // this round.
                        if (msg.contains("schon abgestimmt"))
                            setMine(round, -1);
                        // With _code 401 the account screen is opened; any failure to start it is
                        // swallowed.
                        if (fr != null && fr.optInt("_code") == 401) {
                            try {
                                activity.startActivity(new Intent(activity,
                                        AccountActivity.class));
                            } catch (Exception ignored) {}
                        }
                    }
                    paint();
                });
            });
        }

        /**
         * Rebuilds the whole tile from voteState each time. With neither a current round nor a
         * last winner, the layout is hidden and nothing else is built.
         */
        void paint() {
            JSONObject round = voteState
                    == null ? null : voteState.optJSONObject("round");
            JSONObject last = voteState
                    == null ? null : voteState.optJSONObject("last");
            box.removeAllViews();
            timer = null;
            if (round == null && last == null) { box.setVisibility(View.GONE); return; }
            box.setVisibility(View.VISIBLE);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackground(Ui.rect(0x149B7BFF, 14, 0x599B7BFF, 1));
            box.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));

            final int mine = mine(round);
            long now = System.currentTimeMillis();
            // Seconds left, clamped at zero; once it reaches 0 the candidates lock.
            double left = round != null
                    ? Math.max(0, (endAt - now) / 1000.0) : 0;

            // Titelzeile: "📊 Hörer-Voting" + Countdown
            LinearLayout top = new LinearLayout(activity);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(Ui.text(activity, "📊  Hörer-Voting", 14, 0xFFFFFFFF,
                    2), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (round != null) {
                timer = Ui.text(activity, "noch " + formatDuration(left), 13,
                        0xFFFFFFFF, 2);
                top.addView(timer);
            }
            box.addView(top);

            if (round != null) {
                int total = round.optInt("total");
                boolean guests = voteState.optBoolean("guests");
                String head = mine != 0
                        ? "Danke für deine Stimme! Der Gewinner läuft als Nächstes."
                        : "Stimm ab, welcher Titel als Nächstes läuft"
                        + (guests ? "" : " (mit Anmeldung)") + ".";
                // Singular only for exactly one vote, e.g. " 1 Stimme" but " 3 Stimmen".
                String counts = " " + total + (total == 1 ? " Stimme" : " Stimmen");
                box.addView(Ui.text(activity, head + counts, 12,
                        0xFF9AA0C8, 0),
                        lp(3, 4));
                // Percentages show after the user has voted, or as soon as anyone has.
                boolean showPct = mine != 0 || total > 0;
                boolean lockedHere = mine != 0 || busy || left <= 0;
                JSONArray cands = round.optJSONArray("candidates");
                for (int i = 0; cands != null && i < cands.length(); i++) {
                    JSONObject c = cands.optJSONObject(i);
                    // The candidate whose id equals the stored choice is highlighted; -1 marks the
                    // round as voted.
                    if (c != null) box.addView(candidate(c, mine == c.optInt("id"),
                            showPct, lockedHere), lp(6, 0));
                }
            } else {
                box.addView(Ui.text(activity, "Die nächste Runde startet gleich.",
                        12, 0xFF9AA0C8, 0), lp(3, 0));
            }

            if (last != null) {
                // Any status other than "played" is shown as the winner playing next.
                String what = "played".equals(last.optString("status")) ? "Zuletzt gewonnen"
                        : "Gewonnen – läuft als Nächstes";
                box.addView(Ui.text(activity, "🏆  " + what + ": "
                        + last.optString("title") + " · " + last.optString("artist")
                        + " (" + last.optInt("pct") + " %)", 12,
                        0xFFC4C9F5, 0), lp(8, 0));
            }
            // The note stays through later repaints until the next vote attempt clears it.
            if (!note.isEmpty())
                box.addView(Ui.text(activity, note, 12,
                        noteErr ? 0xFFFF8A8A : 0xFF7CFFB2, 0), lp(6, 0));
        }

        // Volle Breite, Ränder oben/unten in dp.
        private LinearLayout.LayoutParams lp(int topDp, int bottomDp) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.topMargin = Ui.dp(topDp); p.bottomMargin = Ui.dp(bottomDp);
            return p;
        }

        // Kandidat als Button; mit Prozentanzeige liegt ein von links
        // abgeschnittener Stimmbalken über dem Rahmen.
        private View candidate(final JSONObject c, boolean mine,
                               boolean showPct, boolean locked) {
            // Percent is clamped to 0..100 before it sets the bar and the label.
            final int pct = Math.max(0, Math.min(100, c.optInt("pct")));
            final int RAD = 11;
            FrameLayout btn = new FrameLayout(activity);
            Drawable frame = Ui.rect(0x0DFFFFFF,
                    RAD, mine ? VIOLET : 0x1FFFFFFF, mine ? 1.5f : 1);
            Drawable bg = frame;
            if (showPct && pct > 0) {
                // Clip-Stufe entspricht dem Prozentwert.
                Drawable fill = new ClipDrawable(
                        Ui.rect(0x409B7BFF, RAD, 0, 0), Gravity.START,
                        ClipDrawable.HORIZONTAL);
                // ClipDrawable levels run 0..10000, so 37 % gives 3700 and shows 37 % of the width
                // from the start side.
                fill.setLevel(pct * 100);
                bg = new LayerDrawable(new Drawable[]{frame, fill});
            }
            // Only clickable buttons get the ripple background.
            btn.setBackground(locked ? bg : Ui.ripple(bg, RAD));
            // Clips the content to the background's outline.
            btn.setClipToOutline(true);

            LinearLayout inner = new LinearLayout(activity);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setGravity(Gravity.CENTER_VERTICAL);
            inner.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(12), Ui.dp(8));
            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            TextView t = Ui.text(activity, c.optString("title"),
                    14, 0xFFFFFFFF, 2);
            Ui.ellipsize(t, 1);
            TextView a = Ui.text(activity, c.optString("artist"),
                    12, 0xFF9AA0C8, 0);
            Ui.ellipsize(a, 1);
            col.addView(t); col.addView(a);
            inner.addView(col, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (showPct)
                inner.addView(Ui.text(activity, pct + " %", 13,
                        0xFFFFFFFF, 2),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            btn.addView(inner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Spoken text repeats title, artist, percent and the user's choice, since the bar
            // itself is only visual.
            btn.setContentDescription(c.optString("title") + " von " + c.optString("artist")
                    + (showPct ? ", " + pct + " Prozent" : "") + (mine ? ", deine Stimme" : ""));
            // Locked buttons get no click handler; tid is captured so the click votes for this
            // candidate.
            if (!locked) {
                final int tid = c.optInt("id");
                btn.setClickable(true); btn.setFocusable(true);
                btn.setOnClickListener(v -> vote(tid));
            }
            return btn;
        }
    }

    private static final class Uri {
        static String enc(String v) {
            // On an encoding failure an empty string is returned, so the query then carries an
            // empty station.
            try { return URLEncoder.encode(v, "UTF-8"); }
            catch (Exception e) { return ""; }
        }
    }
}
