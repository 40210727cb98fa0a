/*
 * Drives a radio "now playing" screen with four views: a song card, synced lyrics, a video stage
 * and the current show. render() clears one body layout and refills it for the chosen scene. A
 * tick once per second calls update(), which re-renders when the song key changes, starts lyric,
 * clip and palette loads, and feeds the stage's song bar, show chip, side card, overlay tile and
 * ticker. Each JSON or text request runs in a task handed to h.io, and its result is applied in a
 * task handed to h.ui. Per-song keys such as lyricKey, vvKey and metaKey let late results for an
 * earlier song be dropped. Stage widget fields stay null outside the video scene, and each 1 Hz
 * painter returns early on null, so destroyVideo has to clear them.
 */
package de.priletix.radio;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Visual Radio – Ansicht zum laufenden Song: Song, Songtext, stumme Loops im
 * Wechsel mit einer Echtzeit-Visualisierung und die laufende Sendung.
 */
final class VisualRadio {

    /** Alles, was MainActivity der Ansicht zur Verfügung stellt. */
    interface Host {
        /**
         * Context used to build every view in this class and to start outside activities for
         * links.
         */
        Context ctx();
        SharedPreferences prefs();

        /**
         * Base URL of the CMS; every CMS request and every relative overlay image path is prefixed
         * with it.
         */
        String site();
        String stationId();
        String stationName();
        String title();
        String artist();
        String art();
        /**
         * Song start and end as epoch milliseconds; the code treats values of 0 or below as
         * unknown and only trusts a duration when the end is after the start.
         */
        long songStart();
        long songEnd();
        boolean playing();
        /** Community-Modul am Sender verfügbar. */
        boolean communityOffered();
        /** In einen anderen Bereich der App springen. */
        void go(String scene);

        /**
         * Each call here is made inside a task handed to io, and its result is applied inside a
         * task handed to ui.
         */
        JSONObject json(String url) throws Exception;
        /** Rohtext einer URL laden. */
        String text(String url) throws Exception;
        /**
         * Loads an image URL into the given view; callers set a placeholder first, so the app logo
         * stays if nothing arrives.
         */
        void image(String url, ImageView v);
        /**
         * Receives every block that writes fields read by the views or touches views after a
         * request.
         */
        void ui(Runnable r);
        /**
         * Used for the 1 Hz tick, delayed banner display and banner auto-hide; cancel removes a
         * posted runnable again.
         */
        void uiDelayed(Runnable r, long delayMs);
        /**
         * Works on the same Runnable instance that was posted, which is why bannerHide and tick
         * are kept as fields.
         */
        void cancel(Runnable r);
        /**
         * Receives each blocking request; exceptions inside are caught locally, so a failed
         * request simply leaves the previous state.
         */
        void io(Runnable task);
        /**
         * Checked on every tick; once it returns false the tick stops rescheduling itself.
         */
        boolean alive();
    }

    /**
     * Host shared by all methods; its song getters are read fresh on each tick, so no song data is
     * copied into this class.
     */
    private final Host h;
    /**
     * Context taken from the host once, in the constructor.
     */
    private final Context c;

    // Kanäle in Anzeigereihenfolge. Programm, Magazin, Senderwelt und Mitmachen
    // führen in eigene Bereiche der App.
    private static final String[] IDS = {
        "song", "songtext", "video", "show", "programm", "news", "stations", "community"
    };
    /**
     * Parallel to IDS: index i gives the default label for IDS[i], and WEB[i] gives its CMS key.
     */
    private static final String[] LABELS = {
        "Song", "Songtext", "Visual Video", "Sendung", "Programm", "Magazin", "Senderwelt", "Mitmachen"
    };
    // CMS-Schlüssel je Kanal (scenes/texts).
    private static final String[] WEB = {
        "song", "songtext", "video", "show", "guide", "news", "stations", "community"
    };
    // CMS-Tage (schedule → day) je Wochentag 0–6 = Mo–So
    private static final String[] DAYS = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };

    /**
     * Outer container returned by view(); holds the tab rail, the hint banner and the body, in
     * that order.
     */
    private final LinearLayout root;
    private final LinearLayout tabs;
    /**
     * The only container that render() empties and rebuilds; the tabs and banner above it survive
     * scene changes.
     */
    private final LinearLayout body;
    private final List<TextView> chips = new ArrayList<>();

    // CMS-Konfiguration (aus vr_flags_get)
    private boolean songtextOn = false;          // Songtext-API ausgeschaltet → kein Songtext
    /**
     * Holds CMS keys (WEB values), not IDS values, so visible() maps through WEB before checking
     * it.
     */
    private final Set<String> off = new HashSet<>(); // im CMS abgeschaltete Kanäle
    private final Map<String, String> labels = new HashMap<>(); // eigene Bezeichnungen aus dem CMS
    /**
     * Used by shift() only while the user has no stored vr_sync_trim value.
     */
    private float defaultShift = 0f;             // im CMS eingestellter Timing-Abzug

    // Songtext
    private String scene = "song";
    /**
     * Song key of the content last rendered; update() compares songKey() against it, and setting
     * it to "" forces the next check to see a change.
     */
    private String shownKey = "";
    /**
     * Artist|title pair whose lyrics were last requested; checkLyrics skips the fetch while it
     * matches, and clearing it forces a refetch.
     */
    private String lyricKey = "";          // welcher Song ist geladen
    private JSONArray lyricLines = null;
    /**
     * True when lyric lines carry an "s" timestamp in seconds; false switches highlighting to a
     * proportional position in the song.
     */
    private boolean lyricSynced = false;
    private String lyricSource = "";
    private ObjectAnimator spinAnim, sbAnim;
    private final List<TextView> lyricViews = new ArrayList<>();
    private ScrollView lyricScroll;
    private TextView lyricMode, shiftLabel;
    /**
     * Index of the highlighted lyric line; -2 never equals a computed index (which is -1 or
     * above), so setting it forces a full repaint on the next update.
     */
    private int lyricCur = -2;

    // Visual Radio
    private boolean videoEnabled = false;    // vom Server freigegeben
    /**
     * Artist|title for which the "song over" banner was last shown, so checkOver shows it once per
     * song.
     */
    private String overFor = "";
    /**
     * Two stacked video layers: the next clip loads into whichever one is not vvFront and fades in
     * over it.
     */
    private VideoView vvA, vvB, vvFront;     // zwei Ebenen, werden übergeblendet
    private FrameLayout vvStage;
    private VizView viz;                      // Echtzeit-Visualisierung
    private View beatView;                    // Club-Pack: Bassschlag über der Bühne
    private TextView vvCredit;
    /**
     * Station|artist|title whose clip pool was requested; checkVideo only refetches when this
     * changes.
     */
    private String vvKey = "";
    private final List<JSONObject> clips = new ArrayList<>();
    /**
     * Position in clips of the clip on screen, or -1 when there is none; tickVideo advances it
     * modulo clips.size().
     */
    private int clipIdx = -1;
    /**
     * Epoch ms of the last clip or visualisation switch; tickVideo waits 30 s after it.
     */
    private long clipSwitchedAt = 0;
    private boolean clipsLoading = false;
    // Begleitleisten: Sendeplan/Nachrichten/Wetter
    private JSONArray schedule = null;
    private String scheduleStation = "";
    private boolean scheduleLoading = false;
    /**
     * Magazine articles from vr_news; starts as an empty array so updateTv can loop over it before
     * any load.
     */
    private JSONArray tvNews = new JSONArray();
    /**
     * Timestamps of the last news and weather load; loadTvInfo sets both together after each
     * attempt.
     */
    private long tvNewsAt = 0, tvWxAt = 0;
    private boolean tvLoading = false;
    private String wxTemp = "", wxCond = "";
    private TextView tvTick, tvClock, tvWx, tvDate;
    /**
     * Last ticker text written to tvTick; the marquee is only reset when the new text differs.
     */
    private String tvSig = "";

    // Senderpalette aus dem Songcover (vr_palette); bis dahin und für Songs ohne
    // Cover oder mit Senderzeichen gilt der Standardverlauf.
    private int palC1 = 0xFF53E1FA, palC2 = 0xFF8A4DFF, palC3 = 0xFFFF4FA3;
    /**
     * Counts 30-second stage steps; tickVideo gives the visualisation every step where vvStep % 3
     * == 2.
     */
    private int vvStep = 0;
    private LinearLayout tile;
    private ImageView tileImg;
    private TextView tileKick, tileText, tileSub;
    private boolean tileUp = false;
    private String tileLink = "";
    /**
     * Epoch ms of the next overlay tile and of hiding the tile on screen; tileNextAt of 0 means no
     * schedule yet.
     */
    private long tileNextAt = 0, tileHideAt = 0;
    /**
     * Rotation counter into activeItems(); the modulo is taken at use, so a changed list length is
     * handled.
     */
    private int tileIdx = 0;

    // Hinweis-Einblendung oben. Ein neuer Hinweis ersetzt den angezeigten.
    private LinearLayout banner;
    private TextView bannerKicker, bannerMain, bannerSub;
    /**
     * One fixed Runnable instance, so showBanner can cancel a pending hide before starting a new
     * one.
     */
    private final Runnable bannerHide = new Runnable() {
        @Override public void run() { hideBanner(); }
    };

    // CMS-Optionen (aus vr_flags_get → config). Leere Werte = Standardverhalten.
    private String cfgStylePack = "standard";   // standard | club | retro | vinyl | equalizer
    private boolean cfgLogoMark = true;         // Logo-Mark einblenden
    private boolean cfgSongBar = true;          // Songleiste mit Restzeit
    /**
     * Seconds between the "running" and "next" halves of the show chip; 0 also hides the running
     * half entirely (see updateShowChip).
     */
    private int cfgShowAlt = 8;         // Sendungs-Chip wechselt alle N Sek. (0=aus)
    /**
     * Seconds between overlay tiles; 0 or below stops tickTile from scheduling any.
     */
    private int cfgCustomEvery = 300;   // eigene Einblendungen alle N Sek. (0=aus)
    private String cfgCard = "off";             // songtext.card: off | live | full | quote

    // Einblendungen aus vr_overlays, alle 10 Min. neu geladen.
    private String ovMark = "";
    private final List<JSONObject> ovItems = new ArrayList<>();
    /**
     * null means the CMS sent no module list, in which case pickSide uses the lyrics module alone.
     */
    private JSONArray ovSideMods = null;        // null = keine Module, nur Songtext
    private String ovSideMode = "rotate";
    /**
     * Epoch ms of the last overlay load attempt; loadOverlays waits ten minutes after it.
     */
    private long ovAt = 0;
    private boolean ovLoading = false;

    // Breite der Bühne in Pixeln.
    private int stageW = 0;

    // Sendungs-Chip (läuft / danach) und Seitenkarte.
    private FrameLayout nxChip;
    private LinearLayout nxLive, nxNext;
    private TextView nxLiveName, nxNextName, nxLiveLab, nxNextLab;
    private View nxFill;
    private LinearLayout sideBox, sideBody;
    private TextView sideHead, sideToggle, sideSrc;
    private ScrollView sideScroll;
    private final List<TextView> sideLy = new ArrayList<>();
    /**
     * Height in pixels of the full-lyrics scroll box in the side card; -2 in sideLyCur forces a
     * repaint like lyricCur.
     */
    private int sideScrollH = 0, sideLyCur = -2;
    /**
     * sideSig is the signature of the content built into the side card; sideCur is the id of the
     * rotating module on screen; sideLyKey is the song the full lyric list was built for.
     */
    private String sideSig = "", sideCur = "", sideLyKey = "";
    private long sideSince = 0;
    /**
     * Identity of the JSONArray the quote was taken from; compared by reference, so a newly loaded
     * array recomputes the quote.
     */
    private JSONArray quoteSrc = null;          // Zitat je Liedtext einmal bestimmen
    private String quoteVal = "";
    /**
     * Station whose history rows are held, and when they were loaded; rows older than 60 s trigger
     * a new request.
     */
    private String histId = "";                  // last_songs je Sender (≤ 60 s frisch)
    private long histAt = 0;
    private boolean histBusy = false;
    private final List<String[]> histRows = new ArrayList<>();
    /**
     * Artist|title whose iTunes rows are held; metaTried remembers keys already requested so a
     * song without results is not asked again.
     */
    private String metaKey = "";                 // iTunes-Titelinfos je Song
    private boolean metaBusy = false;
    private final List<String[]> metaRows = new ArrayList<>();
    private final Set<String> metaTried = new HashSet<>();
    /**
     * Reschedules itself after each run, so exactly one tick chain exists while running;
     * exceptions from update() are swallowed so one failure does not stop the chain.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (!h.alive()) { running = false; return; }
            try { update(); } catch (Exception ignored) {}
            h.uiDelayed(this, 1000);
        }
    };
    private boolean running = false;

    /**
     * Builds the parts that outlive scene changes: the horizontal tab rail, the hidden hint banner
     * with the app logo, and the empty body that render() fills.
     */
    VisualRadio(Host host) {
        h = host;
        c = host.ctx();
        root = Ui.vbox(c);

        HorizontalScrollView rail = Ui.rail(c, 0);
        tabs = Ui.railInner(rail);
        root.addView(rail, Ui.lp(-1, -2, 0, 0, 0, 12));

        // Hinweisleiste mit App-Logo; erscheint zum Song und blendet sich wieder aus.
        banner = Ui.hbox(c);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        banner.setBackground(Ui.rect(0xE00B1F3C, 14, 0x38ABD9FA, 1));
        // Starts hidden; showBanner makes it visible and fades it in.
        banner.setVisibility(View.GONE);
        ImageView bLogo = new ImageView(c);
        bLogo.setImageResource(R.drawable.app_logo);
        bLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bLogo.setBackground(Ui.rect(0xEBFFFFFF, 10, 0, 0));
        bLogo.setPadding(Ui.dp(3), Ui.dp(3), Ui.dp(3), Ui.dp(3));
        banner.addView(bLogo, Ui.lp(Ui.dp(38), Ui.dp(38), 0, 0, 12, 0));
        LinearLayout btxt = Ui.vbox(c);
        bannerKicker = Ui.eyebrow(c, "", Ui.accent);
        bannerMain = Ui.text(c, "", 16, Ui.TEXT, 2);
        bannerSub = Ui.text(c, "", 13, Ui.TEXT_2, 0);
        btxt.addView(bannerKicker); btxt.addView(bannerMain); btxt.addView(bannerSub);
        banner.addView(btxt, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(banner, Ui.lp(-1, -2, 0, 0, 0, 12));

        body = Ui.vbox(c);
        root.addView(body, Ui.lp(-1, -2));
    }

    /**
     * Root view for the host to attach; valid from construction, before start().
     */
    View view() { return root; }

    /** Ansicht aufbauen, Konfiguration laden und den 1-Hz-Takt starten. */
    void start() {
        // running must be true before the first tick fires, or the tick returns at once and never
        // reschedules.
        running = true;
        rebuildTabs();
        render();
        // The config arrives later; until then songtextOn and videoEnabled are false, so only the
        // song tab shows.
        loadConfig();
        h.uiDelayed(tick, 1000);
    }

    /** Anhalten: Videos abbauen, Hinweis und Takt beenden. */
    void stop() {
        // Tears down the stage first so video playback and animators stop before the tick is
        // cancelled.
        destroyVideo();
        h.cancel(bannerHide);
        running = false;
        h.cancel(tick);
    }

    // ── CMS-Konfiguration ────────────────────────────────────────────────────
    private void loadConfig() {
        // Fetches vr_flags_get and applies it on the UI side in one block, then rebuilds tabs and
        // runs update() so the new flags take effect at once.
        h.io(() -> {
            try {
                JSONObject p = h.json(h.site() + "/cms/packs/priletix-radio/vr-api.php?action=vr_flags_get");
                // Any status other than "ok" returns before touching fields, so the previous or
                // default settings remain.
                if (!"ok".equals(p.optString("status"))) return;

                boolean st = p.optBoolean("songtext", false);
                JSONObject cfg = p.optJSONObject("config");

                // status, songtext, config and video are read from p before or inside this block;
                // all field writes happen here.
                h.ui(() -> {
                    songtextOn = st;
                    if (cfg != null) {
                        JSONArray o = cfg.optJSONArray("scenes.off");
                        // Cleared before refilling, so a scene removed from scenes.off becomes
                        // visible again.
                        off.clear();
                        if (o != null) for (int i = 0; i < o.length(); i++) off.add(o.optString(i));

                        for (int i = 0; i < IDS.length; i++) {
                            String t = cfg.optString("texts.scene." + WEB[i], "");
                            // Only non-empty texts override a label; label() falls back to LABELS
                            // for the rest.
                            if (!t.isEmpty()) labels.put(IDS[i], t);
                        }
                        defaultShift = (float) cfg.optDouble("songtext.shift", 0);

                        String pack = cfg.optString("video.stylePack", "standard");
                        // Any unknown pack name maps to "standard", so renderVisual only ever sees
                        // the five listed values.
                        cfgStylePack = ("retro".equals(pack) || "vinyl".equals(pack)
                            || "club".equals(pack) || "equalizer".equals(pack))
                            ? pack : "standard";
                        cfgLogoMark = cfg.optInt("video.logoMark", 1) != 0;
                        cfgSongBar = cfg.optInt("video.songBar", 1) != 0;
                        // Clamped to 0–60 s; for example a CMS value of 90 becomes 60 and -5
                        // becomes 0.
                        cfgShowAlt = Math.max(0, Math.min(60, cfg.optInt("timing.showAlt", 8)));
                        // Clamped to 0–3600 s, so the overlay interval is at most one hour.
                        cfgCustomEvery = Math.max(0, Math.min(3600, cfg.optInt("timing.customEvery", 300)));
                        String card = cfg.optString("songtext.card", "off");
                        cfgCard = ("live".equals(card) || "full".equals(card) || "quote".equals(card))
                            ? card : "off";
                    }
                    // Ohne video-Block vom Server bleibt Visual Video aus.
                    videoEnabled = p.optJSONObject("video") != null;
                    rebuildTabs();
                    // Clearing the key makes the next checkLyrics refetch lyrics, picking up
                    // changed timing or songtext settings.
                    lyricKey = ""; // neu laden mit evtl. geändertem Timing
                    update();
                });
            } catch (Exception ignored) {}
        });
    }

    // CMS-Freigabe je Kanal. Songtext nur mit Songtext-API und geladenem Text.
    private boolean visible(String id) {
        // Song is always visible; songtext needs the API flag and at least one loaded line; video
        // needs the server flag and must not be switched off.
        if ("song".equals(id)) return true;
        if ("songtext".equals(id)) return songtextOn && lyricLines != null && lyricLines.length() > 0;
        if ("video".equals(id)) return videoEnabled && !off.contains("video");
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i].equals(id)) return !off.contains(WEB[i]);
        return true;
    }

    /**
     * Resolves a scene label in order: CMS text, then the default from LABELS, then the raw id.
     */
    private String label(String id) {
        String t = labels.get(id);
        if (t != null) return t;
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return LABELS[i];
        return id;
    }

    /**
     * Rebuilds the chips from scratch each time, so visibility changes from config or lyric loads
     * show immediately.
     */
    private void rebuildTabs() {
        tabs.removeAllViews();
        chips.clear();
        // If the current scene is no longer visible, the view falls back to "song" before the
        // chips are built.
        // shownKey is cleared so that the next update() renders the fallback.
        if (!visible(scene)) { scene = "song"; shownKey = ""; }
        for (String id : IDS) {
            // Programm, Magazin, Senderwelt und Mitmachen bekommen hier keinen eigenen Tab.
            if (id.equals("programm") || id.equals("news") || id.equals("stations")
                || id.equals("community") || !visible(id)) continue;
            // The tag holds the scene id so select() can mark the chip whose tag matches.
            TextView chip = Ui.chip(c, label(id), id.equals(scene));
            chip.setTag(id);
            chip.setOnClickListener(v -> select(id));
            chips.add(chip);
            tabs.addView(chip, Ui.lp(-2, Ui.dp(34), 0, 0, 8, 0));
        }
    }

    /** Direkt zu einem Kanal springen. */
    void preview(String id) { select(id); }

    /**
     * Scenes with their own app area hand off to the host and leave the current scene unchanged.
     */
    private void select(String id) {
        // Programm / Magazin / Senderwelt / Mitmachen → deren eigener Bereich.
        if ("programm".equals(id)) { h.go("schedule"); return; }
        if ("news".equals(id)) { h.go("news"); return; }
        if ("stations".equals(id)) { h.go("stations"); return; }
        if ("community".equals(id)) { h.go("community"); return; }
        scene = id;
        for (TextView t : chips) Ui.setChipSelected(t, id.equals(t.getTag()));
        // An empty shownKey makes the next update() see a song change too, so both render paths
        // agree on the new scene.
        shownKey = ""; // erzwingt Neuaufbau
        render();
        update();
    }

    // ── Rendering ────────────────────────────────────────────────────────────
    private String songKey() {
        // Includes station and cover URL, so a station switch or a late cover change also counts
        // as a new song and re-renders.
        return h.stationId() + "|" + h.artist() + "|" + h.title() + "|" + h.art();
    }

    /**
     * Each render drops all scene widget references first; progress, remaining and lyricScroll
     * stay null unless the new scene recreates them.
     */
    private void render() {
        body.removeAllViews();
        progress = null;
        remaining = null;
        lyricScroll = null;
        lyricViews.clear();
        lyricCur = -2;
        // Stops videos and animators and nulls every stage field, so the stage painters in
        // update() skip until a new stage exists.
        destroyVideo(); // alte Bühne abbauen

        // Taken before rendering, so update() does not render the same song a second time.
        shownKey = songKey();
        if ("songtext".equals(scene)) renderLyrics();
        else if ("video".equals(scene) && videoEnabled) renderVisual();
        else if ("show".equals(scene)) renderShow();
        else renderSong();
    }

    // Song + Cover mit Songfortschritt.
    private ProgressBar progress;
    private TextView remaining;

    private void renderSong() {
        LinearLayout card = Ui.card(c);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(18));

        // Cover edge is the screen width minus a margin, capped at a fixed maximum, so it stays
        // square on narrow and wide screens.
        int cover = Math.min(c.getResources().getDisplayMetrics().widthPixels - Ui.dp(80), Ui.dp(360));
        ImageView art = Ui.cover(c, 22);
        art.setImageResource(R.drawable.app_logo);
        card.addView(art, Ui.lp(cover, cover, 0, 0, 0, 16));
        String a = h.art();
        // The app logo stays as placeholder when the host has no cover URL.
        if (!a.isEmpty()) h.image(a, art);

        LinearLayout badge = Ui.hbox(c);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.addView(Ui.liveBadge(c), Ui.lp(-2, -2, 0, 0, 8, 0));
        TextView where = Ui.eyebrow(c, h.stationName(), Ui.accent);
        badge.addView(where);
        Ui.Equalizer eq = new Ui.Equalizer(c);
        eq.setColor(Ui.accent);
        eq.setPlaying(h.playing());
        badge.addView(eq, Ui.lp(Ui.dp(22), Ui.dp(16), 10, 0, 0, 0));
        card.addView(badge, Ui.lp(-2, -2, 0, 0, 0, 10));

        // An empty title shows "Live-Stream"; the same text is treated as "no song" by checkLyrics
        // and checkVideo.
        TextView ti = Ui.text(c, h.title().isEmpty() ? "Live-Stream" : h.title(), 24, Ui.TEXT, 2);
        ti.setGravity(Gravity.CENTER);
        card.addView(ti, Ui.lp(-1, -2));
        TextView ar = Ui.text(c, h.artist().isEmpty() ? h.stationName() : h.artist(), 17, Ui.TEXT_2, 1);
        ar.setGravity(Gravity.CENTER);
        card.addView(ar, Ui.lp(-1, -2, 0, 4, 0, 0));

        // Fortschritt – nur wenn der Stream Songgrenzen meldet.
        progress = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(Ui.accent));
        progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Ui.LINE));
        progress.setVisibility(View.GONE);
        card.addView(progress, Ui.lp(-1, Ui.dp(6), 0, 16, 0, 0));
        remaining = Ui.text(c, "", 12.5f, Ui.MUTED, 0);
        remaining.setGravity(Gravity.CENTER);
        remaining.setVisibility(View.GONE);
        card.addView(remaining, Ui.lp(-1, -2, 0, 6, 0, 0));

        body.addView(card, Ui.lp(-1, -2));
    }

    // ── Songtext (über vr_songtext, Quelle wird angezeigt) ───────────────────
    private float shift() {
        // Persönlicher Wert schlägt den Standard aus dem CMS.
        if (h.prefs().contains("vr_sync_trim"))
            return h.prefs().getFloat("vr_sync_trim", 0f);
        return defaultShift;
    }

    private void setShift(float s) {
        // Rounds to one decimal and clamps to ±30 s; for example 30.26 rounds to 30.3 and is then
        // clamped to 30.0.
        s = Math.max(-30f, Math.min(30f, Math.round(s * 10f) / 10f));
        h.prefs().edit().putFloat("vr_sync_trim", s).apply();
        paintShift();
        // Forces updateLyrics to repaint even if the highlighted index stays the same.
        lyricCur = -2;
        update();
    }

    private void paintShift() {
        if (shiftLabel == null) return;
        float s = shift();
        // German locale prints a decimal comma: 1.5 shows as "+1,5 s", -0.5 as "-0,5 s", 0 as "0,0
        // s".
        shiftLabel.setText((s > 0 ? "+" : "") + String.format(Locale.GERMANY, "%.1f", s) + " s");
    }

    /**
     * Builds one TextView per lyric line; lyricViews index i always matches lyricLines index i,
     * which updateLyrics relies on.
     */
    private void renderLyrics() {
        LinearLayout card = Ui.card(c);
        card.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(14));

        LinearLayout top = Ui.hbox(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.eyebrow(c, label("songtext"), Ui.accent), Ui.lpW(1));
        lyricMode = Ui.text(c, "", 11.5f, Ui.MUTED, 0);
        top.addView(lyricMode);
        card.addView(top, Ui.lp(-1, -2, 0, 0, 0, 8));

        lyricScroll = new ScrollView(c);
        lyricScroll.setVerticalScrollBarEnabled(false);
        LinearLayout lines = Ui.vbox(c);
        // Top and bottom padding lets the first and last line scroll to the middle of the box.
        lines.setPadding(0, Ui.dp(80), 0, Ui.dp(80));

        // If lyricLines is null the list stays empty, and update() re-renders once lines arrive.
        if (lyricLines != null) for (int i = 0; i < lyricLines.length(); i++) {
            JSONObject l = lyricLines.optJSONObject(i);
            // leere Zeilen als Leerzeichen, damit der Abstand bleibt
            String t = l == null ? "" : l.optString("x", "");
            TextView ln = Ui.text(c, t.isEmpty() ? " " : t, 17, Ui.MUTED, 0);
            ln.setGravity(Gravity.CENTER);
            ln.setPadding(Ui.dp(6), Ui.dp(5), Ui.dp(6), Ui.dp(5));
            lines.addView(ln, Ui.lp(-1, -2));
            lyricViews.add(ln);
        }
        lyricScroll.addView(lines);
        card.addView(lyricScroll, Ui.lp(-1, Ui.dp(340), 0, 0, 0, 0));

        // Hand-Korrektur des Timings
        LinearLayout shiftRow = Ui.hbox(c);
        shiftRow.setGravity(Gravity.CENTER);
        TextView minus = Ui.chip(c, "− 0,5 s", false);
        minus.setOnClickListener(v -> setShift(shift() - 0.5f));
        shiftLabel = Ui.text(c, "", 13, Ui.TEXT_2, 1);
        shiftLabel.setGravity(Gravity.CENTER);
        shiftLabel.setMinWidth(Ui.dp(64));
        TextView plus = Ui.chip(c, "+ 0,5 s", false);
        plus.setOnClickListener(v -> setShift(shift() + 0.5f));
        TextView reset = Ui.chip(c, "↺", false);
        // Removing the preference lets shift() fall back to the CMS default instead of storing 0.
        reset.setOnClickListener(v -> {
            h.prefs().edit().remove("vr_sync_trim").apply();
            paintShift(); lyricCur = -2; update();
        });
        shiftRow.addView(minus);
        shiftRow.addView(shiftLabel);
        shiftRow.addView(plus, Ui.lp(-2, -2, 0, 0, 8, 0));
        shiftRow.addView(reset);
        card.addView(shiftRow, Ui.lp(-1, -2, 0, 10, 0, 0));
        paintShift();

        // Quellenangabe für LRCLIB.
        if ("LRCLIB".equals(lyricSource)) {
            TextView cr = Ui.text(c, "Quelle: LRCLIB · Rechte beim Urheber", 11, Ui.MUTED, 0);
            cr.setGravity(Gravity.CENTER);
            card.addView(cr, Ui.lp(-1, -2, 0, 8, 0, 0));
        }
        body.addView(card, Ui.lp(-1, -2));
    }

    /**
     * Requests lyrics once per artist|title; clears the old lines at once so no stale text is
     * highlighted for the new song.
     */
    private void checkLyrics() {
        if (!songtextOn) return; // Songtext aus → kein Abruf
        String a = h.artist(), t = h.title();
        String key = a + "|" + t;
        if (key.equals(lyricKey)) return;
        lyricKey = key;
        lyricLines = null;
        lyricSource = "";
        // Without artist or title there is nothing to search; rebuildTabs hides the songtext tab
        // because lyricLines is now null.
        if (a.isEmpty() || t.isEmpty() || "Live-Stream".equals(t)) {
            // Kein Song erkennbar → Songtext-Tab ausblenden
            rebuildTabs();
            return;
        }

        long st = h.songStart(), en = h.songEnd();
        // Duration in whole seconds sent as a search hint, e.g. start and end 215 000 ms apart
        // gives dur=215; unknown boundaries omit the parameter.
        long dur = (st > 0 && en > st) ? (en - st) / 1000 : 0;
        h.io(() -> {
            try {
                JSONObject p = h.json(h.site()
                    + "/cms/packs/priletix-radio/vr-api.php?action=vr_songtext"
                    + "&artist=" + java.net.URLEncoder.encode(a, "UTF-8")
                    + "&title=" + java.net.URLEncoder.encode(t, "UTF-8")
                    + (dur > 0 ? "&dur=" + dur : ""));
                JSONObject raw = "ok".equals(p.optString("status")) ? p.optJSONObject("text") : null;
                h.ui(() -> {
                    // The song changed while the request ran; the newer request owns lyricKey, so
                    // this result is dropped.
                    if (!key.equals(lyricKey)) return; // Song hat gewechselt
                    JSONArray lines = raw == null ? null : raw.optJSONArray("lines");
                    if (lines != null && lines.length() > 0) {
                        lyricLines = lines;
                        lyricSynced = raw.optBoolean("synced", false);
                        lyricSource = raw.optString("source", "");
                    } else {
                        lyricLines = null;
                    }
                    // Also removes the tab when nothing was found; rebuildTabs then falls back to
                    // "song", which the next update() renders.
                    rebuildTabs(); // Tab nur zeigen, wenn ein Text da ist
                    // The lyric list was built from the previous lines, so the scene is rebuilt
                    // when it is showing.
                    if ("songtext".equals(scene)) { render(); update(); }
                });
            } catch (Exception ignored) {}
        });
    }

    /** 1 Hz: aktuelle Zeile hervorheben und mitscrollen. */
    private void updateLyrics() {
        // Only runs when the songtext scene has built its line views; without a known start there
        // is no position to compute.
        if (lyricLines == null || lyricViews.isEmpty()) return;
        long st = h.songStart(), en = h.songEnd();
        if (st <= 0) return;

        // Position im Song abzüglich persönlichem Shift und fester Verzögerung von 14,3 s.
        double t = (System.currentTimeMillis() - st) / 1000.0 - (shift() + 14.3f);
        int cur = -1;
        if (lyricSynced) {
            for (int i = 0; i < lyricLines.length(); i++) {
                JSONObject l = lyricLines.optJSONObject(i);
                if (l == null || l.isNull("s")) continue;
                // Keeps the last line whose start is at or before t; lines with no "s" are
                // skipped, and -1 remains when no line has started.
                if (l.optDouble("s") <= t) cur = i;
            }
        } else if (en > st) {
            // Ohne Zeitmarken anteilig zur Songlänge mitscrollen.
            double frac = Math.max(0, Math.min(1, t / ((en - st) / 1000.0)));
            cur = (int) Math.min(lyricLines.length() - 1, Math.floor(frac * lyricLines.length()));
        }
        if (lyricMode != null)
            lyricMode.setText(lyricSynced ? "läuft mit" : "scrollt mit dem Song");
        // Repainting all line views is skipped while the highlighted index is unchanged.
        if (cur == lyricCur) return;
        lyricCur = cur;

        for (int i = 0; i < lyricViews.size(); i++) {
            TextView v = lyricViews.get(i);
            boolean here = (i == cur);
            // Current line in accent, passed lines dimmed, upcoming lines in secondary text
            // colour.
            v.setTextColor(here ? Ui.accent : (i < cur ? Ui.alpha(Ui.MUTED, 140) : Ui.TEXT_2));
            v.setTextSize(here ? 20 : 17);
            v.setTypeface(v.getTypeface(), here ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (cur >= 0 && lyricScroll != null) {
            TextView v = lyricViews.get(cur);
            ScrollView sv = lyricScroll;
            // Posted so getTop() and getHeight() read laid-out values; the scroll target centres
            // the line and never goes below 0.
            sv.post(() -> sv.smoothScrollTo(0,
                Math.max(0, v.getTop() - sv.getHeight() / 2 + v.getHeight() / 2)));
        }
    }

    // ── Sendungen ────────────────────────────────────────────────────────────
    private void renderShow() {
        // Shows the station's current and next show from the flat schedule, or a placeholder while
        // the plan for this station is not loaded.
        LinearLayout card = Ui.card(c);
        card.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(16));
        body.addView(card, Ui.lp(-1, -2));

        card.addView(Ui.eyebrow(c, h.stationName(), Ui.accent));

        // No plan yet, or a plan for another station: start loading and show a placeholder.
        // loadSchedule renders again when done if the scene is still "show".
        if (schedule == null || !h.stationId().equals(scheduleStation)) {
            // Starts a load (no-op if one runs); loadSchedule renders again when done if the scene
            // is still "show".
            loadSchedule();
            card.addView(Ui.text(c, scheduleLoading ? "Sendeplan wird geladen …"
                : "Zu diesem Sender gibt es keinen Sendeplan.", 15, Ui.TEXT_2, 0),
                Ui.lp(-1, -2, 0, 8, 0, 0));
            return;
        }

        // Jetzt/Danach in Wochenminuten (Berlin); (DAY_OF_WEEK + 5) % 7 ergibt 0 = Montag.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        // Minutes since Monday 00:00 in Berlin time; DAY_OF_WEEK is 1 for Sunday, so Sunday gives
        // (1+5)%7 = 6 and Monday gives 0.
        int now = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 * 24 * 60
                + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        JSONObject cur = null, nxt = null;
        int curLen = 0, curMin = 0, nxtMin = Integer.MAX_VALUE;
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject s = schedule.optJSONObject(i);
            if (s == null) continue;
            int day = dayIndex(s.optString("day"));
            if (day < 0) continue;
            int hour = s.optInt("hour");
            int endHour = s.optInt("end_time");
            // Length in minutes; an end of 0 means midnight, and an end at or before the start
            // wraps into the next day: 22–2 gives 4 h, 20–0 gives 4 h, 10–12 gives 2 h, and 5–5
            // gives 24 h.
            int len = (endHour <= hour ? (endHour == 0 ? 24 - hour : (endHour + 24) - hour) : (endHour - hour)) * 60;
            int start = day * 24 * 60 + hour * 60;
            // Minutes since this slot's start, taken modulo one week (10 080) and kept positive;
            // e.g. now Monday 00:30 = 30, slot Sunday 22:00 = 9960 gives elapsed 150, inside a
            // 240-minute slot.
            int elapsed = ((now - start) % (7 * 24 * 60) + 7 * 24 * 60) % (7 * 24 * 60);
            // If several slots cover now, the last one in the list wins.
            if (elapsed < len) { cur = s; curMin = len - elapsed; curLen = len; }
            else {
                // Minutes until this slot starts next, also wrapped over the week; the smallest
                // positive value picks "next".
                int ahead = ((start - now) % (7 * 24 * 60) + 7 * 24 * 60) % (7 * 24 * 60);
                if (ahead > 0 && ahead < nxtMin) { nxt = s; nxtMin = ahead; }
            }
        }

        if (cur != null) {
            card.addView(Ui.text(c, "Jetzt", 12, Ui.MUTED, 1), Ui.lp(-2, -2, 0, 12, 0, 0));
            card.addView(Ui.text(c, cur.optString("name"), 22, Ui.TEXT, 2),
                Ui.lp(-1, -2, 0, 2, 0, 0));
            card.addView(Ui.text(c, range(cur) + " · noch " + hm(curMin), 13.5f, Ui.TEXT_2, 0),
                Ui.lp(-1, -2, 0, 4, 0, 0));
            ProgressBar bar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // Per-mille done: 90 minutes left of 240 gives 1000 - 375 = 625; max(1, curLen) guards
            // a zero divisor.
            bar.setProgress(Math.max(0, Math.min(1000,
                1000 - (curMin * 1000 / Math.max(1, curLen)))));
            bar.setProgressTintList(android.content.res.ColorStateList.valueOf(Ui.accent));
            bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Ui.LINE));
            card.addView(bar, Ui.lp(-1, Ui.dp(6), 0, 10, 0, 0));
            String desc = cur.optString("description").trim();
            if (!desc.isEmpty())
                card.addView(Ui.text(c, desc, 14, Ui.TEXT_2, 0), Ui.lp(-1, -2, 0, 10, 0, 0));
        } else {
            card.addView(Ui.text(c, "Jetzt läuft der Nonstop-Mix ohne feste Sendung.",
                16, Ui.TEXT, 1), Ui.lp(-1, -2, 0, 12, 0, 0));
        }

        if (nxt != null) {
            card.addView(Ui.text(c, "Danach", 12, Ui.MUTED, 1), Ui.lp(-2, -2, 0, 18, 0, 0));
            card.addView(Ui.text(c, nxt.optString("name"), 17, Ui.TEXT, 2),
                Ui.lp(-1, -2, 0, 2, 0, 0));
            card.addView(Ui.text(c, range(nxt) + " · in " + hm(nxtMin), 13.5f, Ui.TEXT_2, 0),
                Ui.lp(-1, -2, 0, 4, 0, 0));
        }
    }

    /**
     * Maps the CMS day key to 0 = Monday … 6 = Sunday; unknown keys give -1 and the slot is
     * skipped.
     */
    private static int dayIndex(String d) {
        for (int i = 0; i < DAYS.length; i++) if (DAYS[i].equals(d)) return i;
        return -1;
    }

    /**
     * An end hour of 0 prints as 24, so a show ending at midnight reads "20:00–24:00 Uhr".
     */
    private static String range(JSONObject s) {
        int hour = s.optInt("hour"), endHour = s.optInt("end_time");
        return String.format(Locale.GERMANY, "%02d:00–%02d:00 Uhr", hour, endHour == 0 ? 24 : endHour);
    }

    /**
     * 1500 min gives "1 Tg. 1 Std.", 75 gives "1 Std. 15 Min.", and anything under one minute
     * shows as "1 Min.".
     */
    private static String hm(int min) {
        if (min >= 24 * 60)
            return (min / (24 * 60)) + " Tg. " + ((min % (24 * 60)) / 60) + " Std.";
        if (min >= 60) return (min / 60) + " Std. " + (min % 60) + " Min.";
        return Math.max(1, min) + " Min.";
    }

    /**
     * A single load runs at a time; the station id is captured so the result is stored for the
     * station it was requested for.
     */
    private void loadSchedule() {
        if (scheduleLoading) return;
        scheduleLoading = true;
        String sid = h.stationId();
        h.io(() -> {
            JSONArray out = null;
            try {
                // Sendeplan als flache Liste über MainActivity.flattenSchedule
                JSONObject raw = h.json(h.site()
                    + "/cms/api.php?action=schedule&station="
                    + URLEncoder.encode(sid, "UTF-8"));
                // MainActivity.flattenSchedule receives the raw JSON text; the entries read here
                // use day, hour, end_time, name and description.
                out = MainActivity.flattenSchedule(raw.toString(), sid);
            } catch (Exception ignored) {}
            JSONArray res = out;
            h.ui(() -> {
                scheduleLoading = false;
                // A failed load stores an empty array for the station, so renderShow shows the
                // no-show text instead of loading again on every render.
                schedule = res != null ? res : new JSONArray();
                scheduleStation = sid;
                if ("show".equals(scene)) render();
            });
        });
    }

    // ── Hinweisleiste ────────────────────────────────────────────────────────
    private void showBanner(String kicker, String main, String sub, long ms) {
        // Cancels any pending hide first, so an earlier timer cannot hide the new hint; ms of 0
        // keeps the banner until another hide.
        h.cancel(bannerHide);
        bannerKicker.setText(kicker.toUpperCase(Locale.GERMAN));
        bannerMain.setText(main);
        bannerSub.setText(sub);
        bannerSub.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
        // Cancelling a running fade-out keeps its end action from setting GONE after the new
        // banner appears.
        banner.animate().cancel();
        banner.setVisibility(View.VISIBLE);
        banner.setAlpha(0f);
        banner.setTranslationX(-Ui.dp(28));
        banner.animate().alpha(1f).translationX(0).setDuration(550).start();
        if (ms > 0) h.uiDelayed(bannerHide, ms);
    }

    private void hideBanner() {
        // Fades and slides out, and only sets GONE once the animation ends.
        banner.animate().cancel();
        banner.animate().alpha(0f).translationX(-Ui.dp(28)).setDuration(450)
            .withEndAction(() -> banner.setVisibility(View.GONE)).start();
    }

    /** Songende erreicht → kurzer Hinweis, dass es weitergeht. */
    private void checkOver() {
        // Shows "song over" once per artist|title when the song end plus the same delay used for
        // lyrics has passed; only with video enabled and a known end.
        long en = h.songEnd();
        String key = h.artist() + "|" + h.title();
        if (!videoEnabled || en <= 0) return;
        if (System.currentTimeMillis() < en + (long) ((shift() + 14.3f) * 1000)) return;
        if (key.equals(overFor)) return;
        overFor = key;
        showBanner("Song vorbei", "Gleich geht’s weiter …", "", 0);
    }

    /** Für Vergleiche: ohne Akzente, klein, nur a–z und 0–9. */
    private static String norm(String s) {
        // NFKD splits accented letters so the marks can be stripped; ß does not split and is
        // replaced separately. E.g. "Straße Nº 1" becomes "strasse" + "no" + "1".
        return java.text.Normalizer.normalize(s == null ? "" : s, java.text.Normalizer.Form.NFKD)
            .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
            .replace("ß", "ss").replaceAll("[^a-z0-9]+", "");
    }

    /** Jingle, Senderkennung oder Sendername statt eines echten Songs? */
    private boolean isStationElement(String artist, String title) {
        artist = artist == null ? "" : artist;
        title = title == null ? "" : title;
        String raw = (artist + " " + title).toLowerCase(Locale.ROOT);
        // The word must stand alone, bounded by start, end, space, hyphen, dash or colon, so
        // "jingles" inside another word does not match.
        if (raw.matches("(?s).*(^|[\\s\\-–:])(station[\\s-]?id|jingle|sweeper|senderkennung)($|[\\s\\-–:]).*"))
            return true;
        String[] metas = { norm(artist), norm(title), norm(artist + " " + title) };
        String[] stations = { h.stationId(), h.stationName() };
        for (String station : stations) {
            String rawNorm = norm(station);
            String coreNorm = norm(station == null ? "" :
                station.replaceAll("(?i)\\b(radio|webradio|web|fm|the|der|die|das|sender|live|stream)\\b", " "));
            String[] candidates = { rawNorm, coreNorm };
            for (String candidate : candidates) {
                // Names shorter than four characters after normalisation are ignored, as they
                // would match too many titles.
                if (candidate.length() < 4) continue;
                for (String meta : metas) if (!meta.isEmpty() && meta.contains(candidate)) return true;
            }
        }
        return false;
    }

    /**
     * Reads the comma-separated history of shown clip ids; entries not matching px, pb or lb
     * followed by 1–12 digits are dropped.
     */
    private List<String> seenIds() {
        // Nur gültige Clip-IDs übernehmen
        List<String> ids = new ArrayList<>();
        String raw = h.prefs().getString("vr_vv_seen", "");
        for (String id : raw.split(","))
            if (id.matches("(px|pb|lb)\\d{1,12}")) ids.add(id);
        return ids;
    }

    /**
     * Moves the id to the end and keeps the newest 30; e.g. with 30 stored, adding a new id drops
     * the oldest one.
     */
    private void markSeen(String id) {
        List<String> ids = seenIds();
        ids.remove(id);
        ids.add(id); // jüngste hinten, höchstens 30 behalten
        if (ids.size() > 30) ids = ids.subList(ids.size() - 30, ids.size());
        h.prefs().edit().putString("vr_vv_seen", TextUtils.join(",", ids)).apply();
    }

    // ── Videos: Pool laden, im Takt wechseln ─────────────────────────────────
    private void checkVideo() {
        if (!videoEnabled) return;
        String a = h.artist(), t = h.title();
        String key = h.stationId() + "|" + a + "|" + t;
        // Nothing is loaded for an empty title or the "Live-Stream" placeholder.
        if (key.equals(vvKey) || t.isEmpty() || "Live-Stream".equals(t)) return;
        vvKey = key;
        loadPalette();
        clips.clear();
        clipIdx = -1;
        // With clipIdx -1, showClip fades both video layers out and stops them.
        showClip(); // blendet das alte Video aus

        // Hinweis zum Songbeginn samt Verzögerung.
        long st = h.songStart();
        // Time until the song is heard, using the song start plus the same delay as lyrics; e.g.
        // start 5 s ago with shift 0 gives about 9.3 s.
        long delay = st > 0 ? st + (long) ((shift() + 14.3f) * 1000) - System.currentTimeMillis() : 0;
        if (delay > 400) {
            // The hint is only shown if the song key is still the same when the delay ends.
            h.uiDelayed(() -> {
                if (key.equals(vvKey))
                    showBanner("Jetzt läuft", t, a, 8000);
            }, delay);
        } else {
            showBanner("Jetzt läuft", t, a, 8000);
        }

        // While an earlier load runs, no second request starts; the running load notices the
        // changed key on return.
        if (clipsLoading) return;
        clipsLoading = true;
        String exclude = TextUtils.join(",", seenIds());
        h.io(() -> {
            List<JSONObject> found = new ArrayList<>();
            try {
                JSONObject p = h.json(h.site()
                    + "/cms/packs/priletix-radio/vr-api.php?action=vr_visual&n=4"
                    + "&station=" + URLEncoder.encode(h.stationId(), "UTF-8")
                    + "&artist=" + URLEncoder.encode(a, "UTF-8")
                    + "&title=" + URLEncoder.encode(t, "UTF-8")
                    + "&exclude=" + URLEncoder.encode(exclude, "UTF-8"));
                // nur Clips mit https-Quelle übernehmen
                JSONArray items = "ok".equals(p.optString("status")) ? p.optJSONArray("items") : null;
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject cl = items.optJSONObject(i);
                    if (cl != null && cl.optString("src", "").startsWith("https://")) found.add(cl);
                }
            } catch (Exception ignored) {}
            h.ui(() -> {
                clipsLoading = false;
                // A result for an older song clears vvKey, so the next tick's checkVideo requests
                // clips for the current song.
                if (!key.equals(vvKey)) { vvKey = ""; return; }
                clips.clear();
                clips.addAll(found);
                // Resets the 30 s timer so the first clip gets a full slot.
                clipIdx = clips.isEmpty() ? -1 : 0;
                clipSwitchedAt = System.currentTimeMillis();
                // Ohne Clips oder Einwilligung zeigt die Bühne die Visualisierung voll.
                setViz(clips.isEmpty() || !consent());
                if (clipIdx >= 0) markSeen(clips.get(clipIdx).optString("id"));
                showClip();
            });
        });
    }

    /** Palette zum Songcover holen; ohne Farben → Standard. */
    private void loadPalette() {
        String art = h.art();
        // Ohne https-Cover oder bei Senderelementen: Standardverlauf
        if (isStationElement(h.artist(), h.title()) || art == null || !art.startsWith("https://")) {
            palC1 = 0xFF53E1FA; palC2 = 0xFF8A4DFF; palC3 = 0xFFFF4FA3; return;
        }
        h.io(() -> {
            int a = 0, b = 0;
            try {
                JSONObject p = h.json(h.site()
                    + "/cms/packs/priletix-radio/vr-api.php?action=vr_palette&url="
                    + URLEncoder.encode(art, "UTF-8"));
                JSONObject pal = p.optJSONObject("palette");
                if (pal != null) {
                    a = Color.parseColor(pal.optString("c1"));
                    b = Color.parseColor(pal.optString("c2"));
                }
            } catch (Exception ignored) {}
            int ca = a, cb = b;
            h.ui(() -> {
                // A colour of 0 means no usable palette; c1 is reused as the third stop, so the
                // gradient runs c1 → c2 → c1.
                if (ca != 0) { palC1 = ca; palC2 = cb; palC3 = ca; }
                else { palC1 = 0xFF53E1FA; palC2 = 0xFF8A4DFF; palC3 = 0xFFFF4FA3; }
            });
        });
    }

    /** Einwilligung für externe Loops. */
    private boolean consent() {
        return h.prefs().getBoolean("vr_video_ok", false);
    }

    /** 1 Hz: alle 30 s nächster Clip oder Visualisierung. */
    private void tickVideo() {
        if (!videoEnabled || vvStage == null) return;
        if (System.currentTimeMillis() - clipSwitchedAt <= 30_000) return;
        clipSwitchedAt = System.currentTimeMillis();
        vvStep++;
        // Jeder dritte Takt gehört der Visualisierung; ohne Clips oder Einwilligung immer.
        if (clips.isEmpty() || !consent() || vvStep % 3 == 2) { setViz(true); return; }
        setViz(false);
        clipIdx = (clipIdx + 1) % clips.size();
        markSeen(clips.get(clipIdx).optString("id"));
        showClip();
    }

    /** Visualisierung voll (Vordergrund) oder als Streifen über dem Clip. */
    private void setViz(boolean front) {
        if (viz == null) return;
        viz.full = front;
        viz.setVisibility(View.VISIBLE);
        viz.start();
        if (front) {
            for (VideoView v : new VideoView[]{ vvA, vvB })
                if (v != null) v.animate().alpha(0f).setDuration(600).start();
            if (vvCredit != null) vvCredit.setVisibility(View.GONE);
        }
    }

    /**
     * New layers start transparent; on API 26 and above they request no audio focus; the error
     * listener returns true, so a broken clip reports no error dialog.
     */
    private VideoView newVideoView() {
        VideoView v = new VideoView(c);
        v.setAlpha(0f);
        if (Build.VERSION.SDK_INT >= 26)
            v.setAudioFocusRequest(android.media.AudioManager.AUDIOFOCUS_NONE);
        v.setOnErrorListener((mp, a, b) -> true); // ein kaputtes Video bricht nichts ab
        return v;
    }

    /**
     * Loads the current clip into the hidden layer and cross-fades once it is prepared; returns
     * early while the visualisation fills the stage.
     */
    private void showClip() {
        if (vvStage == null || (viz != null && viz.full)) return; // Visualisierung im Vordergrund
        if (vvCredit != null) { vvCredit.setVisibility(View.GONE); vvCredit.setOnClickListener(null); }
        // No valid clip or no consent: both layers fade out and stop, and no layer is front.
        if (clipIdx < 0 || clipIdx >= clips.size() || !consent()) {
            for (VideoView v : new VideoView[]{ vvA, vvB }) if (v != null) {
                v.animate().alpha(0f).setDuration(600).start();
                try { v.stopPlayback(); } catch (Exception ignored) {}
            }
            vvFront = null;
            return;
        }
        JSONObject cl = clips.get(clipIdx);
        VideoView front = vvFront;
        // The layer not in front receives the new clip; on the first call front is null, so vvA is
        // used.
        VideoView back = front == vvA ? vvB : vvA;

        // Erst ausblenden, wenn das neue Bild steht.
        back.setOnPreparedListener(mp -> {
            try { mp.setVolume(0, 0); mp.setLooping(true); } catch (Exception ignored) {}
            back.start();
            back.animate().alpha(1f).setDuration(900).start();
            if (front != null) front.animate().alpha(0f).setDuration(900)
                .withEndAction(() -> { try { front.stopPlayback(); } catch (Exception ignored) {} })
                .start();
        });
        try {
            back.setVideoURI(Uri.parse(cl.optString("src")));
        } catch (Exception ignored) { return; }
        // Becomes front at once, before it is prepared, so the next switch loads into the other
        // layer.
        vvFront = back;

        if (vvCredit != null) {
            // The credit names the clip source and, on tap, opens its page URL or the home value
            // from the clip.
            String home = cl.optString("home", "https://radio.example/");
            vvCredit.setText("Video: " + cl.optString("by", cl.optString("provider"))
                + " auf " + cl.optString("provider") + " ↗");
            vvCredit.setVisibility(View.VISIBLE);
            vvCredit.setOnClickListener(vv -> {
                try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cl.optString("page", home)));
                      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(i); }
                catch (Exception ignored) {}
            });
        }
    }

    // ── Sendungs-Chip ────────────────────────────────────────────────────────
    private int nxShown = 0; // 0 ausgeblendet · 1 läuft · 2 danach
    /**
     * Last progress value animated into nxFill; -1 ensures the first value is always applied.
     */
    private float nxP = -1f;

    // ── Bühne ────────────────────────────────────────────────────────────────
    private void renderVisual() {
        boolean club = "club".equals(cfgStylePack);
        boolean retro = "retro".equals(cfgStylePack);
        boolean vinyl = "vinyl".equals(cfgStylePack);
        int chromeLine = club ? 0xFF53E1FA : 0x38ABD9FA;
        float chromeLw = club ? 2f : 1f;

        LinearLayout card = Ui.card(c);
        card.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(16));

        // ── Bühnenmaß aus der echten Breite ──────────────────────────────────
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Stage width is the screen width minus a margin, capped; compact stages use 3:2 and
        // others 16:9, e.g. 600 units wide gives 337 high.
        int stageW = Math.min(dm.widthPixels - Ui.dp(60), Ui.dp(760));
        boolean compact = stageW < Ui.dp(520);          // Telefon / schmale Karte
        boolean wide = stageW >= Ui.dp(560);            // Platz für Seitenkarte in der Bühne
        int stageH = compact ? (stageW * 2 / 3) : (stageW * 9 / 16);
        // On compact stages the cover, show chip and clock go below the stage instead of over it.
        List<View> floats = new ArrayList<>(); // kompakt: Elemente unter der Bühne
        this.stageW = stageW;

        // ── Die Bühne: Loop + Visualisierung + Einblendungen darüber.
        //    Kompakt stapeln sich Cover, Chip und Uhr unter dem Bild.
        FrameLayout stage = new FrameLayout(c);
        stage.setBackgroundColor(0xFF05122B);
        if (retro) {
            final float stageRad = Ui.dp(22);
            stage.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(View v, android.graphics.Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), stageRad);
                }
            });
            stage.setClipToOutline(true);
        }
        // Hintergrund: drei halbtransparente Farbwolken, die langsam hin und her ziehen.
        stopStageAnims();
        int[] sky = { 0xFF25B6E2, 0xFF8A4DFF, 0xFFFF4FA3 };
        for (int i = 0; i < 3; i++) {
            View cloud = new View(c);
            GradientDrawable cl = new GradientDrawable();
            cl.setShape(GradientDrawable.OVAL);
            cl.setColor(sky[i]);
            cloud.setBackground(cl);
            cloud.setAlpha(0.45f);
            // Each cloud is 60% of the stage width and drifts 15% sideways (alternating direction)
            // and 10% down, over 9, 13 and 17 s.
            int cd = stageW * 6 / 10;
            stage.addView(cloud, new FrameLayout.LayoutParams(cd, cd,
                i == 1 ? Gravity.END | Gravity.CENTER_VERTICAL
                    : i == 2 ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
                    : Gravity.START | Gravity.TOP));
            float dx = stageW * 0.15f * (i % 2 == 0 ? 1 : -1);
            ObjectAnimator a1 = ObjectAnimator.ofFloat(cloud, "translationX", 0, dx);
            ObjectAnimator a2 = ObjectAnimator.ofFloat(cloud, "translationY", 0, stageW * 0.10f);
            for (ObjectAnimator a : new ObjectAnimator[]{ a1, a2 }) {
                a.setDuration(9000 + i * 4000); a.setRepeatMode(ObjectAnimator.REVERSE);
                a.setRepeatCount(ObjectAnimator.INFINITE); a.start();
                stageAnims.add(a);
            }
        }
        vvA = newVideoView();
        vvB = newVideoView();
        vvFront = null;
        stage.addView(vvA, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(vvB, new FrameLayout.LayoutParams(-1, -1));
        viz = new VizView(c);
        // Pack „Equalizer": höhere Balken im Streifen
        viz.stripK = "equalizer".equals(cfgStylePack) ? 0.72f : 0.34f;
        viz.clubBeat = club;       // pulst nur im Club-Pack
        stage.addView(viz, new FrameLayout.LayoutParams(-1, -1));
        beatView = null;
        if (club) {
            // Club-Pack: Farbfläche, deren Deckkraft den Bassbändern folgt
            beatView = new View(c);
            beatView.setBackgroundColor(0xFFFF4FA3);
            beatView.setAlpha(0f);
            stage.addView(beatView, new FrameLayout.LayoutParams(-1, -1));
        }

        // ── Cover-Insel ──────────────────────────────────────────────────────
        LinearLayout cov = Ui.hbox(c);
        // Kept so VizView.pulse can scale the cover card with the bass.
        covCard = cov;
        cov.setGravity(Gravity.CENTER_VERTICAL);
        cov.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(12), Ui.dp(8));
        cov.setBackground(Ui.rect(0xE60B1F3C, 12, chromeLine, chromeLw));
        int cs = Ui.dp(compact ? 56 : 72);
        // Vinyl-Pack: das Cover als Platte – rund, Mittelloch, dreht sich
        ImageView art = Ui.cover(c, 8);
        View covView = art;
        art.setImageResource(R.drawable.app_logo);
        String artUrl = h.art();
        // Bei Senderelementen bleibt das App-Logo stehen
        if (!isStationElement(h.artist(), h.title()) && !artUrl.isEmpty()) h.image(artUrl, art);
        if (vinyl) {
            art.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(View v, android.graphics.Outline o) {
                    o.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
            art.setClipToOutline(true);
            FrameLayout disc = new FrameLayout(c);
            disc.addView(art, new FrameLayout.LayoutParams(-1, -1));
            View hole = new View(c);
            hole.setBackground(Ui.rect(0xFF0C0C10, 50, 0x55FFFFFF, 1));
            disc.addView(hole, new FrameLayout.LayoutParams(Math.max(Ui.dp(8), cs / 7),
                Math.max(Ui.dp(8), cs / 7), Gravity.CENTER));
            // The vinyl disc turns once every 6 s with a linear interpolator, so speed stays
            // constant; destroyVideo cancels it.
            spinAnim = ObjectAnimator.ofFloat(disc, "rotation", 0f, 360f);
            spinAnim.setDuration(6000); spinAnim.setInterpolator(new LinearInterpolator());
            spinAnim.setRepeatCount(ObjectAnimator.INFINITE); spinAnim.start();
            covView = disc;
        }
        cov.addView(covView, Ui.lp(cs, cs, 0, 0, 10, 0));
        LinearLayout covTxt = Ui.vbox(c);
        // Titel und Interpret laufen bei Überlänge als Lauftext
        mqTitle = new MarqueeText(c, 15.5f, Ui.TEXT, true);
        mqTitle.set(h.title().isEmpty() ? h.stationName() : h.title());
        covTxt.addView(mqTitle, new LinearLayout.LayoutParams(-1, -2));
        mqArtist = null;
        if (!h.artist().isEmpty()) {
            mqArtist = new MarqueeText(c, 12.5f, Ui.TEXT_2, false);
            mqArtist.set(h.artist());
            covTxt.addView(mqArtist, Ui.lp(-1, -2, 0, 2, 0, 0));
        }
        // ── Songleiste: Restzeit des laufenden Songs ────────────────────────
        sbWrap = null; sbFill = null; sbLab = null; sbSig = "";
        if (cfgSongBar) {
            sbWrap = Ui.hbox(c);
            sbWrap.setVisibility(View.GONE);
            FrameLayout sbTrack = new FrameLayout(c);
            sbTrack.setBackground(Ui.rect(0x33FFFFFF, 3, 0, 0));
            sbFill = new View(c);
            sbFill.setBackground(Ui.rect(Ui.accent, 3, 0, 0));
            sbFill.setPivotX(0);
            sbFill.setScaleX(0f);
            sbTrack.addView(sbFill, new FrameLayout.LayoutParams(-1, -1));
            sbWrap.addView(sbTrack, new LinearLayout.LayoutParams(0, Ui.dp(4), 1));
            sbLab = Ui.text(c, "", 11, Ui.TEXT_2, 1);
            sbWrap.addView(sbLab, Ui.lp(-2, -2, 8, 0, 0, 0));
            covTxt.addView(sbWrap, Ui.lp(-1, -2, 0, 6, 0, 0));
        }
        cov.addView(covTxt, new LinearLayout.LayoutParams(0, -2, 1));
        // Cover card takes 44% of wide, 62% of compact and 50% of other stages, capped at the
        // stage width minus a margin; the 190-unit minimum is applied last and wins on very narrow
        // stages.
        int covW = Math.max(Ui.dp(190),
            Math.min(stageW - Ui.dp(20), (wide ? stageW * 44 : compact ? stageW * 62 : stageW * 50) / 100));
        FrameLayout.LayoutParams covP = new FrameLayout.LayoutParams(covW, -2, Gravity.BOTTOM | Gravity.START);
        // Bottom margin keeps the card above the ticker strip at the stage bottom.
        covP.setMargins(Ui.dp(10), 0, Ui.dp(10), Ui.dp(58));
        if (compact) floats.add(cov); else stage.addView(cov, covP);

        // ── Oben links: LIVE + Sender ────────────────────────────────────────
        LinearLayout live = Ui.hbox(c);
        live.setGravity(Gravity.CENTER_VERTICAL);
        live.setPadding(Ui.dp(6), Ui.dp(5), Ui.dp(12), Ui.dp(5));
        live.setBackground(Ui.rect(0xE60B1F3C, 14, chromeLine, chromeLw));
        TextView lb = Ui.text(c, "LIVE", 10, Color.WHITE, 2);
        lb.setPadding(Ui.dp(7), Ui.dp(2), Ui.dp(7), Ui.dp(2));
        lb.setBackground(Ui.rect(0xFFE0243C, 4, 0, 0));
        live.addView(lb, Ui.lp(-2, -2, 0, 0, 8, 0));
        live.addView(Ui.text(c, h.stationName(), 13, Ui.TEXT, 2));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        lp.setMargins(Ui.dp(10), Ui.dp(10), 0, 0);
        stage.addView(live, lp);

        // ── Sendungs-Chip: „läuft" und „danach" im Wechsel ──────────────────
        nxChip = new FrameLayout(c);
        nxChip.setPadding(Ui.dp(8), Ui.dp(5), Ui.dp(12), Ui.dp(6));
        nxChip.setBackground(Ui.rect(0xE60B1F3C, 12, chromeLine, chromeLw));
        nxChip.setVisibility(View.GONE);
        // Zustand für die neue Bühne zurücksetzen
        nxShown = 0; nxP = -1f;
        nxLive = Ui.vbox(c);
        LinearLayout nxHead = Ui.hbox(c);
        TextView lbl1 = Ui.text(c, "LÄUFT", 9.5f, Color.WHITE, 2);
        lbl1.setPadding(Ui.dp(6), Ui.dp(2), Ui.dp(6), Ui.dp(2));
        lbl1.setBackground(Ui.rect(0xFFE0243C, 4, 0, 0));
        nxHead.addView(lbl1, Ui.lp(-2, -2, 0, 0, 6, 0));
        nxLiveName = Ui.text(c, "", 12.5f, Ui.TEXT, 2);
        Ui.ellipsize(nxLiveName, 1);
        nxHead.addView(nxLiveName, new LinearLayout.LayoutParams(0, -2, 1));
        nxLive.addView(nxHead, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout nxBar = Ui.hbox(c);
        FrameLayout nxTrack = new FrameLayout(c);
        nxTrack.setBackground(Ui.rect(0x33FFFFFF, 3, 0, 0));
        nxFill = new View(c);
        nxFill.setBackground(Ui.rect(0xFFE0243C, 3, 0, 0));
        nxFill.setPivotX(0);
        nxFill.setScaleX(0f);
        nxTrack.addView(nxFill, new FrameLayout.LayoutParams(-1, -1));
        nxBar.addView(nxTrack, new LinearLayout.LayoutParams(0, Ui.dp(4), 1));
        nxLiveLab = Ui.text(c, "", 11, Ui.TEXT_2, 1);
        nxBar.addView(nxLiveLab, Ui.lp(-2, -2, 8, 0, 0, 0));
        nxLive.addView(nxBar, Ui.lp(-1, -2, 0, 5, 0, 0));
        nxLive.setVisibility(View.GONE);
        // danach
        nxNext = Ui.vbox(c);
        LinearLayout nxHead2 = Ui.hbox(c);
        TextView lbl2 = Ui.text(c, "DANACH", 9.5f, Color.WHITE, 2);
        lbl2.setPadding(Ui.dp(6), Ui.dp(2), Ui.dp(6), Ui.dp(2));
        lbl2.setBackground(Ui.rect(0xFF2A6FD6, 4, 0, 0));
        nxHead2.addView(lbl2, Ui.lp(-2, -2, 0, 0, 6, 0));
        nxNextName = Ui.text(c, "", 12.5f, Ui.TEXT, 2);
        Ui.ellipsize(nxNextName, 1);
        nxHead2.addView(nxNextName, new LinearLayout.LayoutParams(0, -2, 1));
        nxNext.addView(nxHead2, new LinearLayout.LayoutParams(-1, -2));
        nxNextLab = Ui.text(c, "", 11, Ui.TEXT_2, 1);
        Ui.ellipsize(nxNextLab, 1);
        nxNext.addView(nxNextLab, Ui.lp(-1, -2, 0, 5, 0, 0));
        nxNext.setVisibility(View.GONE);

        nxChip.addView(nxLive, new FrameLayout.LayoutParams(-1, -2));
        nxChip.addView(nxNext, new FrameLayout.LayoutParams(-1, -2));
        // Chip width is 55% of the stage, between 150 and 250 units.
        int nxW = Math.max(Ui.dp(150), Math.min(Ui.dp(250), (stageW * 11) / 20));
        FrameLayout.LayoutParams nxP = new FrameLayout.LayoutParams(nxW, -2, Gravity.TOP | Gravity.START);
        nxP.setMargins(Ui.dp(10), Ui.dp(44), 0, 0);
        if (compact) floats.add(nxChip); else stage.addView(nxChip, nxP);

        // ── Uhr + Wetter (oben rechts) ───────────────────────────────────────
        LinearLayout clock = Ui.hbox(c);
        clock.setGravity(Gravity.CENTER_VERTICAL);
        clock.setPadding(Ui.dp(12), Ui.dp(5), Ui.dp(12), Ui.dp(5));
        clock.setBackground(Ui.rect(0xE60B1F3C, 14, chromeLine, chromeLw));
        tvDate = Ui.text(c, "", 11, Ui.TEXT_2, 1);
        tvWx = Ui.text(c, "", 12.5f, Ui.TEXT, 2);
        tvWx.setVisibility(View.GONE);
        tvClock = Ui.text(c, "", 13, Ui.TEXT, 2);
        clock.addView(tvDate, Ui.lp(-2, -2, 0, 0, 8, 0));
        clock.addView(tvWx, Ui.lp(-2, -2, 0, 0, 8, 0));
        clock.addView(tvClock);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        cp.setMargins(0, Ui.dp(10), Ui.dp(10), 0);
        if (compact) floats.add(clock); else stage.addView(clock, cp);

        // ── Logo-Mark (CMS-Schalter) ─────────────────────────────────────────
        markView = null;
        if (cfgLogoMark) {
            markView = new ImageView(c);
            markView.setImageResource(R.drawable.anmacha_mark);
            markView.setAdjustViewBounds(true);
            markView.setMaxWidth(Ui.dp(140));
            markView.setScaleType(ImageView.ScaleType.FIT_END);
            // Logo mark height is 5% of the stage width, kept between 18 and 32 units.
            int mh = Math.max(Ui.dp(18), Math.min(Ui.dp(32), (stageW * 5) / 100));
            FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(-2, mh, Gravity.TOP | Gravity.END);
            mp.setMargins(0, compact ? Ui.dp(10) : Ui.dp(44), Ui.dp(10), 0);
            stage.addView(markView, mp);
            applyMark();
        }

        // ── Ticker in der Bühne (Senderinfo · Schlagzeilen) ─────────────────
        LinearLayout tv = Ui.hbox(c);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setBackgroundColor(0xF005122B);
        TextView tag = Ui.text(c, "VISUAL RADIO", 10, Color.WHITE, 2);
        tag.setPadding(Ui.dp(10), 0, Ui.dp(10), 0);
        tag.setGravity(Gravity.CENTER_VERTICAL);
        tag.setBackgroundColor(0xFFD21D32);
        tvTick = Ui.text(c, "", 12, 0xFFE9F6FF, 2);
        tvTick.setSingleLine(true);
        tvTick.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 scrolls the ticker endlessly; setSelected(true) is needed for the
        // marquee to run.
        tvTick.setMarqueeRepeatLimit(-1);
        tvTick.setHorizontallyScrolling(true);
        tvTick.setSelected(true);
        tvTick.setPadding(Ui.dp(10), 0, Ui.dp(10), 0);
        tv.addView(tag, new LinearLayout.LayoutParams(-2, -1));
        tv.addView(tvTick, new LinearLayout.LayoutParams(0, -2, 1));
        stage.addView(tv, new FrameLayout.LayoutParams(-1, Ui.dp(30), Gravity.BOTTOM));

        // ── Video-Kredit unten rechts, klickbar → Seite des Anbieters ────────
        tvSig = "";
        vvCredit = Ui.text(c, "", 11, 0xFF72E6FF, 1);
        vvCredit.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(4));
        vvCredit.setBackground(Ui.rect(0xCC05122B, 12, 0, 0));
        vvCredit.setVisibility(View.GONE);
        FrameLayout.LayoutParams crp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        crp.setMargins(0, 0, Ui.dp(8), Ui.dp(38));
        stage.addView(vvCredit, crp);

        // ── Seitenkarte ──────────────────────────────────────────────────────
        sideScrollH = wide ? Math.max(Ui.dp(110), stageH * 40 / 100) : Ui.dp(150);
        sideBox = buildSideBox(club);
        if (wide) {
            // Breite Bühne: Seitenkarte unten rechts in der Bühne
            int sideW = Math.max(Ui.dp(190), Math.min(Ui.dp(300), (stageW * 36) / 100));
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(sideW, -2, Gravity.BOTTOM | Gravity.END);
            sp.setMargins(0, 0, Ui.dp(10), Ui.dp(66));
            stage.addView(sideBox, sp);
        }
        // ── Einblendungskarte: Hinweise, Events, Sponsoren ───────────────────
        buildTile(stage, stageW);
        // ── Retro-Pack: Scanlines und Vignette über der Bühne ────────────────
        if (retro) stage.addView(new RetroView(c),
            new FrameLayout.LayoutParams(-1, -1));
        // Set only after all stage widgets exist, because tickVideo and the stage painters in
        // update() gate on it.
        vvStage = stage; // ab jetzt greift der Takt
        // Visualisation in front unless a clip is ready and consent is given.
        setViz(clips.isEmpty() || clipIdx < 0 || !consent());

        card.addView(stage, Ui.lp(stageW, stageH, 0, 0, 0, 10));
        for (View fl : floats) card.addView(fl, Ui.lp(-1, -2, 0, 0, 0, 8));
        // On narrow stages the side card sits below the stage rather than over it.
        if (!wide) card.addView(sideBox, Ui.lp(-1, -2, 0, 0, 0, 10));

        // Offers a YouTube search for the official video; station elements and empty titles get no
        // button.
        if (!h.title().isEmpty()
            && !isStationElement(h.artist(), h.title())) {
            LinearLayout yt = Ui.button(c, "Offizielles Video auf YouTube ↗", 0, 2);
            yt.setOnClickListener(v -> {
                try {
                    String q = (h.artist() + " " + h.title() + " official video").trim();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://www.youtube.com/results?search_query=" + URLEncoder.encode(q, "UTF-8")));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(i);
                } catch (Exception ignored) {}
            });
            card.addView(yt, Ui.lp(-1, Ui.dp(46), 0, 0, 0, 8));
        }

        // Ohne Einwilligung: Schalter zum Erlauben anbieten.
        if (!consent()) {
            LinearLayout ok = Ui.button(c, "Externe Loops erlauben", 0, 1);
            // Stores consent and re-renders, so the new stage shows the consent-dependent layout.
            ok.setOnClickListener(v -> {
                h.prefs().edit().putBoolean("vr_video_ok", true).apply();
                render();
            });
            card.addView(ok, Ui.lp(-1, Ui.dp(46), 0, 0, 0, 8));
        }

        card.addView(Ui.text(c,
            "Stumme freie Loops passend zu Sender, Genre und Song – im Wechsel mit der "
            + "Echtzeit-Visualisierung. Das Albumcover gehört zum Song.",
            12, Ui.MUTED, 0));
        body.addView(card, Ui.lp(-1, -2));

        // Loads the current clip into the new layers if one is ready and the visualisation is not
        // in front.
        showClip();
    }

    private View covCard;
    private ImageView markView;

    // ── Songleiste ───────────────────────────────────────────────────────────
    private LinearLayout sbWrap;
    private View sbFill;
    private TextView sbLab;
    private String sbSig = "";

    /**
     * Cancels the running fill animator so a new song can set its own start value.
     */
    private void cancelSongAnim() {
        if (sbAnim != null) { sbAnim.cancel(); sbAnim = null; }
    }

    /** 1 Hz: Songleiste mit Restzeit; bis 30 s nach Songende sichtbar. */
    private void updateSongBar() {
        if (sbWrap == null || sbFill == null || sbLab == null) return;
        long st = h.songStart(), en = h.songEnd(), now = System.currentTimeMillis();
        if (st <= 0 || en <= st || now > en + 30_000) {
            sbWrap.setVisibility(View.GONE);
            cancelSongAnim();
            sbSig = "";
            return;
        }
        sbWrap.setVisibility(View.VISIBLE);
        // Start and end identify the song for the bar; the animator is only restarted when they
        // change.
        String sig = st + "|" + en;
        if (!sig.equals(sbSig)) {
            // neuer Song: Füllstand setzen und bis zum Ende linear animieren
            sbSig = sig;
            cancelSongAnim();
            // e.g. 50 s into a 200 s song gives 0.25, then animates to 1 over the remaining 150 s.
            float p = Math.max(0f, Math.min(1f, (float) (now - st) / (en - st)));
            sbFill.setScaleX(p);
            long left = en - now;
            if (left > 0) {
                sbAnim = ObjectAnimator.ofFloat(sbFill, "scaleX", p, 1f);
                sbAnim.setDuration(left);
                sbAnim.setInterpolator(new LinearInterpolator());
                sbAnim.start();
            }
        }
        // Remaining seconds rounded up: 61.2 s gives 62, shown as "noch 1:02".
        long sec = Math.max(0, (en - now + 999) / 1000);
        String lab = "noch " + (sec / 60) + ":" + String.format(Locale.ROOT, "%02d", sec % 60);
        // The label is only set when the text changes.
        if (!lab.contentEquals(sbLab.getText())) sbLab.setText(lab);
    }

    // ── Sendungs-Chip: laufende und nächste Sendung ──────────────────────────
    private static final class ShowInfo {
        String curName = "", nextName = "";
        long curStart = 0, curEnd = 0;       // laufende Sendung, ms-Epoche
        int nextHour = 0, nextDayOffset = 0, nextInMin = 0; // danach, relativ zu jetzt
    }

    /** Laufende und nächste Sendung nach Sendeplan (Berlin); null ohne Plan. */
    private ShowInfo showInfo() {
        if (schedule == null || !h.stationId().equals(scheduleStation)) return null;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        int now = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 * 24 * 60
                + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        long nowMs = cal.getTimeInMillis();
        long inMinute = cal.get(Calendar.SECOND) * 1000L + cal.get(Calendar.MILLISECOND);
        ShowInfo info = new ShowInfo();
        int nextAhead = Integer.MAX_VALUE;
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject s = schedule.optJSONObject(i);
            if (s == null) continue;
            int day = dayIndex(s.optString("day"));
            if (day < 0) continue;
            int hour = s.optInt("hour"), endHour = s.optInt("end_time");
            int len = (endHour <= hour ? (endHour == 0 ? 24 - hour : (endHour + 24) - hour) : (endHour - hour)) * 60;
            int start = day * 24 * 60 + hour * 60;
            int elapsed = ((now - start) % (7 * 24 * 60) + 7 * 24 * 60) % (7 * 24 * 60);
            if (elapsed < len) {
                info.curName = s.optString("name");
                // Start in ms: subtract the whole minutes elapsed and the seconds already into
                // this minute, so the slot starts exactly on the hour.
                info.curStart = nowMs - elapsed * 60_000L - inMinute;
                info.curEnd = info.curStart + len * 60_000L;
            } else {
                int ahead = ((start - now) % (7 * 24 * 60) + 7 * 24 * 60) % (7 * 24 * 60);
                if (ahead > 0 && ahead < nextAhead) {
                    info.nextName = s.optString("name");
                    info.nextHour = hour;
                    info.nextInMin = ahead;
                    // Day boundary count: now Monday 23:00 (1380) with 120 ahead gives 1500/1440 -
                    // 1380/1440 = 1, so "morgen"; Sunday to Monday gives 7 - 6 = 1 too.
                    info.nextDayOffset = (now + ahead) / (24 * 60) - now / (24 * 60);
                    nextAhead = ahead;
                }
            }
        }
        return info;
    }

    /** 1 Hz: Sendungs-Chip füllen; bei beiden Einträgen im Takt von cfgShowAlt wechseln. */
    private void updateShowChip() {
        if (nxChip == null || nxLive == null || nxNext == null) return;
        ShowInfo info = showInfo();
        // A cfgShowAlt of 0 drops the running half, leaving only the next show.
        boolean hasCur = info != null && !info.curName.isEmpty() && info.curEnd > info.curStart && cfgShowAlt > 0;
        boolean hasNext = info != null && !info.nextName.isEmpty();
        if (!hasCur && !hasNext) {
            nxChip.setVisibility(View.GONE);
            nxShown = 0;
            return;
        }
        long now = System.currentTimeMillis();
        if (hasCur) {
            nxLiveName.setText(info.curName);
            // Minutes left rounded up: 95 min gives "noch 1:35 Std.".
            long min = Math.max(0, (info.curEnd - now + 59_999) / 60_000);
            nxLiveLab.setText("noch " + (min / 60) + ":"
                + String.format(Locale.ROOT, "%02d", min % 60) + " Std.");
            float p = Math.max(0f, Math.min(1f, (float) (now - info.curStart) / (info.curEnd - info.curStart)));
            // Progress is only re-animated when it moves by more than 0.1%.
            if (Math.abs(p - nxP) > 0.001f) {
                nxP = p;
                nxFill.animate().scaleX(p).setDuration(900).start();
            }
        }
        if (hasNext) {
            String at = String.format(Locale.GERMANY, "%02d:00", info.nextHour);
            String lab;
            // Any later day reads "morgen" with the start hour, even more than one day ahead; the
            // same day shows the hour and the time until it.
            if (info.nextDayOffset > 0) lab = "morgen " + at;
            else {
                int m = info.nextInMin;
                lab = "ab " + at + (m > 0
                    ? " · in " + (m >= 60 ? m / 60 + " Std. " + m % 60 + " Min." : m + " Min.")
                    : "");
            }
            nxNextName.setText(info.nextName);
            nxNextLab.setText(lab);
        }
        // With showAlt 8, seconds 0–7 show running, 8–15 next, and so on; only one available half
        // is shown alone.
        int want = (hasCur && hasNext)
            ? ((now / 1000 / Math.max(3, cfgShowAlt)) % 2 == 0 ? 1 : 2)
            : (hasCur ? 1 : 2);
        nxChip.setVisibility(View.VISIBLE);
        if (want == nxShown) return;
        View in = want == 1 ? nxLive : nxNext;
        View out = want == 1 ? nxNext : nxLive;
        int outWant = want == 1 ? 2 : 1;
        // The first display shows the half directly; later switches cross-fade.
        boolean first = nxShown == 0;
        nxShown = want;
        in.animate().cancel();
        in.setVisibility(View.VISIBLE);
        if (first) {
            in.setAlpha(1f);
            out.setVisibility(View.GONE);
            return;
        }
        in.setAlpha(0f);
        in.animate().alpha(1f).setDuration(400).start();
        out.animate().cancel();
        out.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            // The outgoing half is only hidden if no switch back happened during its fade.
            @Override public void run() { if (nxShown != outWant) out.setVisibility(View.GONE); }
        }).start();
    }

    /**
     * View model for one side-card module; sig identifies the built content so updateSide only
     * rebuilds when it changes.
     */
    private static final class SideVm {
        String id = "", head = "", big = "", note = "", text = "", img = "", link = "", src = "", sig = "";
        final List<String[]> rows = new ArrayList<>();
        final List<String> lines = new ArrayList<>(); // Präfix "1" = aktuelle Zeile, "0" = Nachbarzeile
        int cur = -1;
        boolean full = false, approx = false, stack = false, community = false;
    }

    /**
     * Overlay for the retro pack: a dark vignette plus horizontal scanlines; not clickable, so
     * taps reach the stage below.
     */
    private static final class RetroView extends View {
        private final android.graphics.Paint linePaint = new android.graphics.Paint();
        private final android.graphics.Paint vigPaint = new android.graphics.Paint();
        RetroView(Context ctx) {
            super(ctx);
            linePaint.setColor(0x3D000000); // Scanlines
            setClickable(false);            // klickt durch
        }
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Vignette centre sits slightly above middle; radius is 62% of the larger side,
            // transparent up to 60% and dark at the edge.
            float r = Math.max(w, h) * 0.62f;
            vigPaint.setShader(new android.graphics.RadialGradient(w / 2f, h * 0.45f,
                Math.max(1f, r),
                new int[]{ 0x00000000, 0x00000000, 0xB8000000 },
                new float[]{ 0f, 0.6f, 1f }, android.graphics.Shader.TileMode.CLAMP));
        }
        @Override protected void onDraw(android.graphics.Canvas cv) {
            super.onDraw(cv);
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            cv.drawRect(0, 0, w, h, vigPaint);
            // One 1-pixel dark line every 3 density units, at least every 2 pixels.
            float step = Math.max(2f, getResources().getDisplayMetrics().density * 3);
            for (float y = 0; y < h; y += step)
                cv.drawRect(0, y, w, y + 1f, linePaint);
        }
    }

    /** Einzeiliger Text, der bei Überlänge hin und her pendelt. */
    private static final class MarqueeText extends TextView {
        private ValueAnimator anim;
        private final Runnable fitRun = new Runnable() { @Override public void run() { fit(); } };
        MarqueeText(Context ctx, float sp, int color, boolean bold) {
            super(ctx);
            setTextSize(sp);
            setTextColor(color);
            setIncludeFontPadding(false);
            setMaxLines(1);
            setHorizontallyScrolling(true);
            setEllipsize(null);
            if (bold) setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        /**
         * Measuring waits for a post, because the text width is only known after layout.
         */
        void set(CharSequence t) { setText(t); removeCallbacks(fitRun); post(fitRun); }
        void halt() {
            if (anim != null) { anim.cancel(); anim = null; }
            removeCallbacks(fitRun);
        }
        private void fit() {
            if (anim != null) { anim.cancel(); anim = null; }
            setScrollX(0);
            // Without width, layout or visibility nothing can be measured, so the text stays at
            // scroll 0.
            if (getWidth() <= 0 || getLayout() == null || getVisibility() != View.VISIBLE) return;
            int avail = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
            float line = getLayout().getLineWidth(0);
            float over = line - avail;
            if (over <= 2) return;
            int dist = Math.round(over);
            // Duration grows with overflow: 200 px over at density 2 gives 100 × 38 + 3500 = 7300
            // ms, within 7–40 s.
            long ms = (long) Math.min(40000, Math.max(7000, over / getResources().getDisplayMetrics().density * 38 + 3500));
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(ms);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    float f = (float) a.getAnimatedValue();
                    // an beiden Enden kurz stehen bleiben
                    float eased = f <= 0.14f ? 0f : (f >= 0.86f ? 1f : (f - 0.14f) / 0.72f);
                    setScrollX(Math.round(eased * dist));
                }
            });
            anim.start();
        }
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // A new size changes the overflow, so the measurement is redone.
            removeCallbacks(fitRun); post(fitRun);
        }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(fitRun); }
        @Override protected void onDetachedFromWindow() { halt(); super.onDetachedFromWindow(); }
        @Override protected void onWindowVisibilityChanged(int v) {
            super.onWindowVisibilityChanged(v);
            if (v == View.VISIBLE) post(fitRun); else halt();
        }
    }

    // ── Echtzeit-Visualisierung: gespiegelte Spektrumbalken ─────────────────
    private final class VizView extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final float[] bands = new float[32];
        private boolean running = false;
        boolean full = true;     // true: volle Höhe, false: flacher Streifen über dem Clip
        float stripK = 0.34f;    // Balkenhöhe im Streifen-Modus
        boolean clubBeat = false; // nur das Club-Pack pulst
        VizView(Context ctx) { super(ctx); setVisibility(GONE); }
        private void pulse() {
            // Bass level from the first four bands: average 0.75 gives (0.75 - 0.35) × 1.2 = 0.48,
            // clamped to 0–0.5.
            float beat = Math.max(0f, Math.min(0.5f,
                ((bands[0] + bands[1] + bands[2] + bands[3]) / 4f - 0.35f) * 1.2f));
            if (beatView != null && Math.abs(beatView.getAlpha() - beat) > 0.03f)
                beatView.setAlpha(beat);
            if (covCard != null) {
                // Das Cover weitet sich leicht mit dem Bass.
                float s = 1f + beat * 0.05f;
                if (Math.abs(covCard.getScaleX() - s) > 0.004f) {
                    covCard.setScaleX(s);
                    covCard.setScaleY(s);
                }
            }
        }
        void start() {
            running = true;
            postInvalidateOnAnimation();
        }
        void stop() { running = false; }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            if (!running) return;
            int w = getWidth(), hgt = getHeight();
            // Bars are only drawn when SpectrumTap.getBands returns true and the view is larger
            // than 10 pixels.
            if (w > 10 && hgt > 10 && SpectrumTap.getBands(bands)) {
                // Verlauf in der Senderpalette
                paint.setShader(new android.graphics.LinearGradient(0, hgt, 0, 0,
                    new int[]{ palC1, palC2, palC3 },
                    new float[]{ 0f, 0.55f, 1f }, android.graphics.Shader.TileMode.CLAMP));
                int n = bands.length;
                float k = full ? 0.92f : stripK;
                paint.setAlpha(full ? 255 : 210);
                // Each band gets half a bar slot per side: width 640 gives slot 10, bar 7.2 and
                // gap 1.4.
                float half = w / (float) (n * 2), barW = half * 0.72f;
                for (int i = 0; i < n; i++) {
                    // Squaring the band value lowers quiet bands, e.g. 0.5 gives a bar of 25% × k
                    // of the height; bars never drop below 2 pixels.
                    float bh = Math.max(2f, bands[i] * bands[i] * hgt * k);
                    float cx = w / 2f, gap = (half - barW) / 2f;
                    float lx = cx - (i + 1) * half + gap, rx = cx + i * half + gap, by = hgt - bh;
                    canvas.drawRect(rx, by, rx + barW, hgt, paint);   // rechte Flanke
                    canvas.drawRect(lx, by, lx + barW, hgt, paint);   // gespiegelt
                }
                if (clubBeat) pulse();
            }
            // Redraw continues every frame while the view is shown, whether or not bands were
            // available.
            if (isShown()) postInvalidateOnAnimation();
        }
    }

    // ── Einblendungen ────────────────────────────────────────────────────────
    /** Nur https-Adressen oder Pfade auf der eigenen Seite; sonst leer. */
    private String abs(String u) {
        String s = u == null ? "" : u.trim();
        if (s.startsWith("https://")) return s;
        if (s.startsWith("/") && !s.startsWith("//")) return h.site() + s;
        return "";
    }

    /** Logo-Mark aus den Einblendungen laden, falls gesetzt. */
    private void applyMark() {
        if (markView == null || ovMark.isEmpty()) return;
        String u = abs(ovMark);
        if (!u.isEmpty()) h.image(u, markView);
    }

    /** Links nur mit https öffnen. */
    private void openLink(String link) {
        if (link == null || !link.startsWith("https://")) return;
        try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(i); }
        catch (Exception ignored) {}
    }

    /** Einblendungen alle 10 Min. neu laden. */
    private void loadOverlays() {
        long now = System.currentTimeMillis();
        if (ovLoading || now - ovAt < 600_000) return;
        ovLoading = true;
        h.io(() -> {
            String mark = "";
            String sideMode = "rotate";
            List<JSONObject> items = new ArrayList<>();
            JSONArray sideMods = null;
            boolean got = false;
            try {
                JSONObject p = h.json(h.site() + "/cms/packs/priletix-radio/vr-api.php?action=vr_overlays");
                // nur mit Status "ok" übernehmen
                if (!"ok".equals(p.optString("status"))) throw new Exception();
                got = true;
                mark = p.optString("mark", "");
                JSONArray o = p.optJSONArray("items");
                if (o != null) for (int i = 0; i < o.length(); i++) {
                    JSONObject it = o.optJSONObject(i);
                    if (it != null) items.add(it);
                }
                JSONObject side = p.optJSONObject("side");
                if (side != null) {
                    sideMods = side.optJSONArray("modules");
                    sideMode = "single".equals(side.optString("mode")) ? "single" : "rotate";
                }
            } catch (Exception ignored) {}
            // Ohne gültige Antwort bleibt der letzte Stand.
            boolean ok = got;
            String m = mark; JSONArray sm = sideMods; String md = sideMode;
            h.ui(() -> {
                // The timestamp is set even after a failure, so the next try waits ten minutes.
                ovLoading = false; ovAt = System.currentTimeMillis();
                if (!ok) return;
                ovMark = m; ovItems.clear(); ovItems.addAll(items);
                ovSideMods = sm; ovSideMode = md;
                applyMark();
            });
        });
    }

    /** Aktive Einblendungen für diesen Sender. */
    private List<JSONObject> activeItems() {
        List<JSONObject> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        String sid = h.stationId();
        for (JSONObject o : ovItems) {
            if (o.optString("text", "").trim().isEmpty() && o.optString("name", "").trim().isEmpty()) continue;
            String of = o.optString("station", "");
            if (!of.isEmpty() && !of.equals(sid)) continue;
            // 2 Std. nach at_ts ist der Eintrag abgelaufen.
            long atS = o.optLong("at_ts", 0);
            // at_ts is in seconds; an event at 20:00 drops out at 22:00.
            if (atS > 0 && now >= (atS * 1000) + 120 * 60_000L) continue;
            out.add(o);
        }
        return out;
    }

    /**
     * 90 000 000 ms gives "Beginnt in 1 Tag 1 Std."; 30 s gives "Beginnt in 1 Min."; 0 or past
     * gives "Jetzt live!".
     */
    private static String countdown(long ms) {
        if (ms <= 0) return "Jetzt live!";
        long min = ms / 60_000, d = min / (24 * 60), hours = min % (24 * 60) / 60;
        if (d > 0) return "Beginnt in " + d + (d == 1 ? " Tag " : " Tagen ") + hours + " Std.";
        if (hours > 0) return "Beginnt in " + hours + " Std. " + (min % 60) + " Min.";
        return "Beginnt in " + Math.max(1, min) + " Min.";
    }

    private static String kindLabel(String kind) {
        return "sponsor".equals(kind) ? "SPONSOR" : ("event".equals(kind) ? "EVENT" : "HINWEIS");
    }

    /**
     * Builds the hidden overlay card centred in the stage, at most 300 units wide and leaving a
     * margin inside the stage.
     */
    private void buildTile(FrameLayout stage, int w) {
        tileUp = false; tileLink = "";
        tile = Ui.hbox(c);
        tile.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        tile.setBackground(Ui.rect(0xF00B1F3C, 14, 0x55ABD9FA, 1));
        tile.setVisibility(View.GONE);
        tileImg = new ImageView(c);
        tileImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tileImg.setVisibility(View.GONE);
        tile.addView(tileImg, Ui.lp(Ui.dp(52), Ui.dp(52), 0, 0, 12, 0));
        LinearLayout txt = Ui.vbox(c);
        tileKick = Ui.eyebrow(c, "", Ui.accent);
        tileText = Ui.text(c, "", 13.5f, Ui.TEXT, 2);
        Ui.ellipsize(tileText, 2);
        tileSub = Ui.text(c, "", 12, Ui.TEXT_2, 1);
        txt.addView(tileKick); txt.addView(tileText, Ui.lp(-1, -2, 0, 2, 0, 0));
        txt.addView(tileSub, Ui.lp(-1, -2, 0, 3, 0, 0));
        tile.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        tile.setOnClickListener(v -> openLink(tileLink));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
            Math.min(w - Ui.dp(24), Ui.dp(300)), -2, Gravity.CENTER);
        stage.addView(tile, p);
    }

    /** 1 Hz: Einblendungskarte zeigen und wieder ausblenden. */
    private void tickTile() {
        if (tile == null) return;
        long now = System.currentTimeMillis();
        if (tileUp) {
            if (now >= tileHideAt) hideTile();
            return;
        }
        if (cfgCustomEvery <= 0) return;
        // First tile after two thirds of the interval (at least 10 s): 300 s gives 200 s; later
        // tiles every full interval.
        if (tileNextAt == 0) { tileNextAt = now + Math.max(10, cfgCustomEvery * 2 / 3) * 1000L; return; }
        if (now < tileNextAt) return;
        tileNextAt = now + cfgCustomEvery * 1000L;
        List<JSONObject> act = activeItems();
        if (act.isEmpty()) return;
        // Items rotate in turn; the interval runs on even when no item is active.
        JSONObject o = act.get(tileIdx % act.size());
        tileIdx++;
        showTile(o);
    }

    /**
     * The kicker is the item name, or its kind label when there is no name; the text falls back to
     * the name.
     */
    private void showTile(JSONObject o) {
        String name = o.optString("name", "").trim();
        tileKick.setText((name.isEmpty() ? kindLabel(o.optString("kind", "info")) : name).toUpperCase(Locale.GERMAN));
        String txt = o.optString("text", "").trim();
        if (txt.isEmpty()) txt = o.optString("name", "").trim();
        tileText.setText(txt);
        String sub = "", url = "";
        long atS = o.optLong("at_ts", 0);
        if (atS > 0) sub = countdown(atS * 1000 - System.currentTimeMillis());
        url = abs(o.optString("img", ""));
        tileSub.setText(sub);
        tileSub.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
        if (url.isEmpty()) { tileImg.setVisibility(View.GONE); }
        else { tileImg.setImageDrawable(null); tileImg.setVisibility(View.VISIBLE); h.image(url, tileImg); }
        String link = o.optString("link", "").trim();
        // Only https links are kept; others leave the tile without a link.
        tileLink = link.startsWith("https://") ? link : "";
        tile.animate().cancel(); tile.setVisibility(View.VISIBLE);
        tile.setAlpha(0f); tile.setTranslationX(stageW * 0.4f);
        tile.animate().alpha(1f).translationX(0).setDuration(600).start();
        // Each tile stays for 10 s before tickTile hides it.
        tileUp = true; tileHideAt = System.currentTimeMillis() + 10_000;
    }

    /**
     * Captures the view locally so the fade end hides this tile even if the field is replaced
     * meanwhile.
     */
    private void hideTile() {
        tileUp = false;
        LinearLayout tl = tile;
        if (tl == null) return;
        tl.animate().cancel();
        tl.animate().alpha(0f).translationX(-Ui.dp(60)).setDuration(500)
            .withEndAction(new Runnable() { @Override public void run() { tl.setVisibility(View.GONE); } }).start();
    }

    // ── Seitenkarte ──────────────────────────────────────────────────────────
    private LinearLayout buildSideBox(boolean club) {
        LinearLayout box = Ui.vbox(c);
        box.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
        box.setBackground(Ui.rect(0xE60B1F3C, 12, club ? 0xFF53E1FA : 0x38ABD9FA, club ? 2f : 1f));

        LinearLayout head = Ui.hbox(c);
        sideHead = Ui.eyebrow(c, "", Ui.accent);
        head.addView(sideHead, Ui.lpW(1));
        sideToggle = Ui.text(c, "", 11.5f, Ui.accent, 1);
        sideToggle.setPadding(Ui.dp(10), Ui.dp(2), 0, Ui.dp(2));
        sideToggle.setVisibility(View.GONE);
        // Toggles between the current-line view and the full text and stores the choice; clearing
        // the signatures forces a rebuild.
        sideToggle.setOnClickListener(v -> {
            String nv = "full".equals(sideView()) ? "line" : "full";
            h.prefs().edit().putString("vr_side_view", nv).apply();
            sideSig = ""; sideLyKey = ""; updateSide();
        });
        head.addView(sideToggle);
        box.addView(head, Ui.lp(-1, -2, 0, 0, 0, 6));

        sideBody = Ui.vbox(c);
        box.addView(sideBody, new LinearLayout.LayoutParams(-1, -2));
        sideSrc = Ui.text(c, "", 10.5f, Ui.MUTED, 0);
        sideSrc.setVisibility(View.GONE);
        box.addView(sideSrc, Ui.lp(-1, -2, 0, 6, 0, 0));

        box.setVisibility(View.GONE);
        // Zustand für die neue Bühne zurücksetzen
        sideSig = ""; sideLyKey = "";
        sideScroll = null; sideLy.clear(); sideLyCur = -2; sideCur = "";
        return box;
    }

    /**
     * The stored choice wins; without it, songtext.card "full" defaults to full text and all other
     * values to line view.
     */
    private String sideView() {
        // Eigene Wahl schlägt die Voreinstellung aus songtext.card.
        String def = "full".equals(cfgCard) ? "full" : "line";
        return "full".equals(h.prefs().getString("vr_side_view", def)) ? "full" : "line";
    }

    /**
     * Unknown module ids give null and are skipped by pickSide.
     */
    private SideVm buildSide(String id) {
        switch (id) {
            case "lyrics": return sideLyrics();
            case "history": return sideHistory();
            case "community": return sideCommunity();
            case "event": return sideEvent();
            case "songinfo": return sideSongInfo();
        }
        return null;
    }

    /**
     * Collects the enabled modules that have content, in CMS order; "single" mode shows the first,
     * "rotate" moves on after each module's seconds.
     */
    private SideVm pickSide() {
        List<SideVm> vs = new ArrayList<>();
        List<Integer> secs = new ArrayList<>();
        if (ovSideMods == null) {                       // keine Module → nur Songtext
            SideVm ly = sideLyrics(); if (ly != null) { vs.add(ly); secs.add(0); }
        } else {
            for (int i = 0; i < ovSideMods.length(); i++) {
                JSONObject m = ovSideMods.optJSONObject(i);
                if (m == null || !m.optBoolean("on", false)) continue;
                SideVm v = buildSide(m.optString("id", "")); // Reihenfolge = CMS-Reihenfolge
                if (v != null) { vs.add(v); secs.add(m.optInt("sec", 15)); }
            }
        }
        if (vs.isEmpty()) { sideCur = ""; return null; }
        if ("single".equals(ovSideMode)) { sideCur = vs.get(0).id; return vs.get(0); }
        int cur = -1;
        for (int i = 0; i < vs.size(); i++) if (vs.get(i).id.equals(sideCur)) cur = i;
        long now = System.currentTimeMillis();
        if (cur < 0) { sideCur = vs.get(0).id; sideSince = now; cur = 0; }
        else if (secs.get(cur) > 0 && vs.size() > 1 && now - sideSince >= secs.get(cur) * 1000L) {
            cur = (cur + 1) % vs.size(); sideCur = vs.get(cur).id; sideSince = now;
        }
        return vs.get(cur);
    }

    /**
     * Picks a quote once per lyrics array: the first line of 12–90 characters that repeats most
     * often, or if none repeats, the line at 30% of the list.
     */
    private String quoteText() {
        if (lyricLines == null) return "";
        if (quoteSrc == lyricLines) return quoteVal;
        quoteSrc = lyricLines; quoteVal = "";
        Map<String, Integer> freq = new HashMap<>();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < lyricLines.length(); i++) {
            JSONObject o = lyricLines.optJSONObject(i);
            String x = o == null ? "" : o.optString("x", "").trim();
            if (x.length() < 12 || x.length() > 90) continue;
            lines.add(x);
            String k = x.toLowerCase(Locale.ROOT);
            freq.put(k, freq.containsKey(k) ? freq.get(k) + 1 : 1);
        }
        String best = ""; int bf = 1;                     // Refrain = wiederkehrende Zeile
        for (String x : lines) {
            int f = freq.get(x.toLowerCase(Locale.ROOT));
            if (f > bf) { bf = f; best = x; }
        }
        if (best.isEmpty() && !lines.isEmpty())
            best = lines.get((int) Math.floor(lines.size() * 0.3));
        quoteVal = best; return best;
    }

    /**
     * Returns null when the card is off, songtext is disabled or no lines are loaded; quote mode
     * shows a fixed quote, other modes follow the song position.
     */
    private SideVm sideLyrics() {
        if ("off".equals(cfgCard) || !songtextOn || lyricLines == null || lyricLines.length() == 0) return null;
        SideVm v = new SideVm();
        v.id = "lyrics"; v.head = label("songtext");
        v.src = "LRCLIB".equals(lyricSource) ? "Text: LRCLIB" : "";
        if ("quote".equals(cfgCard)) {
            v.big = quoteText();
            if (v.big.isEmpty()) return null;
            v.sig = "q|" + v.big;
            return v;
        }
        long st = h.songStart(), en = h.songEnd(), now = System.currentTimeMillis();
        // Nur mit bekanntem Songstart und höchstens 30 s über das Songende hinaus.
        if (st <= 0 || (en > st && now > en + 30_000)) return null;
        int cur = -1;
        double t = (now - st) / 1000.0 - (shift() + 14.3f);
        if (lyricSynced) {
            for (int i = 0; i < lyricLines.length(); i++) {
                JSONObject l = lyricLines.optJSONObject(i);
                if (l == null || l.isNull("s")) continue;
                if (l.optDouble("s") <= t) cur = i;
            }
        } else if (en > st) {
            double frac = Math.max(0, Math.min(1, t / ((en - st) / 1000.0)));
            cur = (int) Math.min(lyricLines.length() - 1, Math.floor(frac * lyricLines.length()));
        }
        v.cur = cur; v.approx = !lyricSynced;
        v.full = "full".equals(sideView());
        if (!v.full) {
            // Line view holds the previous, current and next lines, skipping empty ones; the "1"
            // prefix marks the current one.
            for (int i = cur - 1; i <= cur + 1; i++) {
                if (i < 0 || i >= lyricLines.length()) continue;
                JSONObject l = lyricLines.optJSONObject(i);
                String x = l == null ? "" : l.optString("x", "").trim();
                if (!x.isEmpty()) v.lines.add((i == cur ? "1" : "0") + x);
            }
        }
        // The signature changes with the highlighted index, so updateSide rebuilds the line view
        // once per line change.
        v.sig = "l|" + (v.full ? "f" : "z") + "|" + cur + "|" + lyricSynced + "|" + h.title();
        return v;
    }

    // Zuletzt gespielt (laut.fm last_songs, 60 s gültig).
    private SideVm sideHistory() {
        String sid = h.stationId();
        if (sid.isEmpty()) return null;
        long now = System.currentTimeMillis();
        if (!sid.equals(histId) || now - histAt > 60_000) {
            if (!histBusy) {
                histBusy = true;
                h.io(() -> {
                    List<String[]> rows = new ArrayList<>();
                    try {
                        JSONArray a = new JSONArray(h.text("https://api.laut.fm/station/"
                            + URLEncoder.encode(sid, "UTF-8") + "/last_songs"));
                        // At most six entries with a title are kept.
                        for (int i = 0; i < a.length() && rows.size() < 6; i++) {
                            JSONObject s = a.optJSONObject(i); if (s == null) continue;
                            String t = s.optString("title", "").trim();
                            JSONObject ar = s.optJSONObject("artist");
                            String an = ar == null ? "" : ar.optString("name", "").trim();
                            if (!t.isEmpty()) rows.add(new String[]{ t, an });
                        }
                    } catch (Exception ignored) {}
                    h.ui(() -> {
                        histBusy = false; histId = sid; histAt = System.currentTimeMillis();
                        histRows.clear(); histRows.addAll(rows);
                    });
                });
            }
        }
        // Until the first result for this station arrives, the module has no content.
        if (!sid.equals(histId)) return null;
        // der laufende Song wird übersprungen
        String cur = h.title().toLowerCase(Locale.ROOT);
        SideVm v = new SideVm(); v.id = "history"; v.head = "Zuletzt gespielt"; v.stack = true;
        StringBuilder sig = new StringBuilder("h");
        for (String[] r : histRows) {
            // Compared case-insensitively by title only.
            if (r[0].toLowerCase(Locale.ROOT).equals(cur)) continue;
            if (v.rows.size() >= 3) break;
            v.rows.add(r); sig.append('|').append(r[0]);
        }
        if (v.rows.isEmpty()) return null;
        v.sig = sig.toString();
        return v;
    }

    // Mitmachen: klickbarer Hinweis auf den Community-Bereich.
    private SideVm sideCommunity() {
        if (!h.communityOffered()) return null;
        SideVm v = new SideVm();
        v.id = "community";
        v.head = "Mitmachen";
        v.big = "Wunschlied & Voting";
        v.note = "Hier tippen – Wünsche, Abstimmungen und Gewinnspiele";
        v.community = true;
        v.sig = "c|" + h.stationId();
        return v;
    }

    /**
     * Shows one active overlay item, changing every 20 s; the countdown note updates each tick.
     */
    private SideVm sideEvent() {
        List<JSONObject> act = activeItems();
        if (act.isEmpty()) return null;
        long now = System.currentTimeMillis();
        JSONObject o = act.get((int) ((now / 20_000) % act.size()));
        SideVm v = new SideVm();
        v.id = "event";
        String name = o.optString("name", "").trim();
        v.head = name.isEmpty() ? kindLabel(o.optString("kind", "info")) : name;
        String txt = o.optString("text", "").trim();
        v.big = txt.isEmpty() ? name : txt;
        v.img = abs(o.optString("img", ""));
        long atS = o.optLong("at_ts", 0);
        v.note = atS > 0 ? countdown(atS * 1000 - now) : "";
        String link = o.optString("link", "").trim();
        v.link = link.startsWith("https://") ? link : "";
        // The note is part of the signature, so a changed countdown rebuilds the card.
        v.sig = "e|" + o.optString("id", "") + "|" + v.note;
        return v;
    }

    // ── Titelinfos (iTunes Search API, je Song einmal) ───────────────────────
    private static String baseTitle(String t) {
        t = t == null ? "" : t;
        t = t.replaceAll("\\s*[(\\[][^)\\]]*[)\\]]", " ");
        t = t.replaceAll("(?i)\\s+(feat\\.?|ft\\.?|with|mit)\\s+.*$", "");
        return norm(t);
    }
    /**
     * Shows album, year and genre for the current song; one request per song, and only the last 41
     * keys are remembered as tried.
     */
    private SideVm sideSongInfo() {
        String a = h.artist(), t = h.title();
        if (a.isEmpty() || t.isEmpty() || "Live-Stream".equals(t)) return null;
        String k = a + "|" + t;
        if (!k.equals(metaKey)) { metaKey = k; metaRows.clear(); metaBusy = false; }
        if (metaRows.isEmpty() && !metaBusy && !metaTried.contains(k)) {
            metaBusy = true;
            // Clearing the set when it exceeds 40 allows earlier songs to be asked again later.
            if (metaTried.size() > 40) metaTried.clear();
            metaTried.add(k);
            loadMeta(k, a, t);
        }
        if (metaRows.isEmpty()) return null;
        SideVm v = new SideVm();
        v.id = "songinfo"; v.head = "Song-Info"; v.src = "iTunes";
        v.rows.addAll(metaRows);
        v.sig = "i|" + k;
        return v;
    }
    private void loadMeta(String key, String artist, String title) {
        h.io(() -> {
            List<String[]> rows = new ArrayList<>();
            try {
                // erster Interpret ohne feat./&/x-Anhänge
                String primary = artist.split("(?i)\\s*(,|;|&|\\+|×|\\s+feat\\.?\\s+|\\s+ft\\.?\\s+|\\s+vs\\.?\\s+|\\s+with\\s+|\\s+mit\\s+|\\s+und\\s+|\\s+and\\s+|\\s+x\\s+)\\s*")[0];
                String an = norm(primary), ti = baseTitle(title);
                JSONObject r = h.json("https://itunes.apple.com/search?term="
                    + URLEncoder.encode(primary + " " + ti, "UTF-8")
                    + "&entity=song&limit=10");
                JSONArray res = r.optJSONArray("results");
                if (res != null && !an.isEmpty() && !ti.isEmpty())
                    for (int i = 0; i < res.length(); i++) {
                        JSONObject it = res.optJSONObject(i); if (it == null) continue;
                        String cn = baseTitle(it.optString("trackName", ""));
                        // A result counts when the cleaned titles contain one another and the
                        // artist names contain one another; the first match is used.
                        boolean tm = !cn.isEmpty() && (cn.equals(ti) || cn.contains(ti) || ti.contains(cn));
                        String ca = norm(it.optString("artistName", ""));
                        boolean am = !ca.isEmpty() && (ca.contains(an) || an.contains(ca));
                        if (!tm || !am) continue;
                        String album = it.optString("collectionName", "").trim();
                        String rel = it.optString("releaseDate", "");
                        // Year from the first four characters of releaseDate, only if they are
                        // digits.
                        String year = rel.length() >= 4
                            && rel.substring(0, 4).matches("\\d{4}") ? rel.substring(0, 4) : "";
                        String g = it.optString("primaryGenreName", "").trim();
                        if (!album.isEmpty()) rows.add(new String[]{ "Album", album });
                        if (!year.isEmpty()) rows.add(new String[]{ "Erschienen", year });
                        if (!g.isEmpty()) rows.add(new String[]{ "Genre", g });
                        break;
                    }
            } catch (Exception ignored) {}
            // metaBusy is cleared even for an old key, so the current song can start its own
            // request.
            h.ui(() -> { metaBusy = false;
                if (!key.equals(metaKey)) return;
                metaRows.clear(); metaRows.addAll(rows); });
        });
    }

    /**
     * Picks a module, sets header, toggle and source line each tick, and rebuilds the body only
     * when the module's signature changes.
     */
    private void updateSide() {
        if (sideBox == null || sideBody == null) return;
        SideVm v = pickSide();
        if (v == null) {
            if (sideBox.getVisibility() != View.GONE) sideBox.setVisibility(View.GONE);
            sideSig = ""; return;
        }
        sideBox.setVisibility(View.VISIBLE);
        boolean ly = "lyrics".equals(v.id);
        sideHead.setText(v.head.toUpperCase(Locale.GERMAN));
        boolean swap = ly && !"quote".equals(cfgCard);   // Umschalter Zeile/Komplett
        sideToggle.setVisibility(swap ? View.VISIBLE : View.GONE);
        if (swap) sideToggle.setText(v.full ? "Zeile" : "Komplett");
        String s = v.src;
        if (v.approx) s = s.isEmpty() ? "ungefähr" : "ungefähr · " + s;
        sideSrc.setText(s);
        sideSrc.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
        // Full lyrics manage their own build and highlight, bypassing the signature check.
        if (ly && v.full) { paintLyricsFull(v); return; }
        if (v.sig.equals(sideSig)) return;
        sideSig = v.sig;
        sideScroll = null; sideLy.clear(); sideLyKey = ""; sideBody.removeAllViews();
        if (!v.img.isEmpty()) {
            ImageView pic = new ImageView(c);
            pic.setScaleType(ImageView.ScaleType.FIT_START);
            sideBody.addView(pic, Ui.lp(-1, Ui.dp(40), 0, 0, 0, 8));
            h.image(v.img, pic);
        }
        if (!v.big.isEmpty()) {
            // Zitat in Anführungszeichen
            String bigTxt = "quote".equals(cfgCard) && ly
                ? "\u201E" + v.big + "\u201C" : v.big;
            sideBody.addView(Ui.text(c, bigTxt, 14, Ui.TEXT, 2), Ui.lp(-1, -2));
        }
        for (String ln : v.lines) {
            boolean here = ln.startsWith("1");
            TextView t = Ui.text(c, ln.substring(1),
                here ? 15 : 12.5f, here ? Ui.TEXT : Ui.MUTED, here ? 2 : 0);
            sideBody.addView(t, Ui.lp(-1, -2, 0, 2, 0, 2));
        }
        if (ly && v.lines.isEmpty() && v.big.isEmpty())
            sideBody.addView(Ui.text(c, "…", 14, Ui.MUTED, 0));
        if (!v.note.isEmpty())
            sideBody.addView(Ui.text(c, v.note, 12, Ui.TEXT_2, 0), Ui.lp(-1, -2, 0, 4, 0, 0));
        if (!v.text.isEmpty())
            sideBody.addView(Ui.text(c, v.text, 12.5f, Ui.TEXT_2, 0), Ui.lp(-1, -2, 0, 4, 0, 0));
        for (String[] r : v.rows) {
            if (v.stack) {                              // Titel und Interpret untereinander
                sideBody.addView(Ui.text(c, r[0], 13, Ui.TEXT, 2), Ui.lp(-1, -2, 0, 4, 0, 0));
                if (!r[1].isEmpty()) sideBody.addView(Ui.text(c, r[1], 12, Ui.TEXT_2, 0), Ui.lp(-1, -2));
            } else {                                    // Schlüssel–Wert
                LinearLayout row = Ui.hbox(c);
                TextView k = Ui.text(c, r[0], 12, Ui.MUTED, 0);
                k.setMinWidth(Ui.dp(76));              // Werte bündig
                row.addView(k);
                row.addView(Ui.text(c, r[1], 13, Ui.TEXT, 1),
                    new LinearLayout.LayoutParams(0, -2, 1));
                sideBody.addView(row, Ui.lp(-1, -2, 0, 3, 0, 0));
            }
        }
        // Community cards open the community area; other cards open their https link or become
        // unclickable.
        if (v.community) {
            sideBox.setOnClickListener(vv -> h.go("community"));
        } else {
            if (!v.link.isEmpty()) sideBox.setOnClickListener(vv -> openLink(v.link));
            else { sideBox.setOnClickListener(null); sideBox.setClickable(false); }
        }
    }

    // Komplettansicht: der ganze Text, scrollbar und mitlaufend.
    private void paintLyricsFull(SideVm v) {
        if (!"lf".equals(sideSig)) {                // einmal aufbauen
            sideSig = "lf";
            sideBody.removeAllViews();
            sideScroll = null; sideLy.clear(); sideLyKey = "";
            sideBox.setOnClickListener(null); sideBox.setClickable(false);
        }
        String lk = h.artist() + "|" + h.title();
        // Rebuilt when the song changes or no list exists yet.
        if (sideScroll == null || !lk.equals(sideLyKey)) {   // Song-Wechsel oder erster Bau
            sideBody.removeAllViews();
            sideLy.clear();
            sideLyKey = lk; sideLyCur = -2;
            sideScroll = new ScrollView(c);
            sideScroll.setVerticalScrollBarEnabled(false);
            LinearLayout ls = Ui.vbox(c);
            // A third of the box height as padding lets the first and last lines reach the middle.
            ls.setPadding(0, sideScrollH / 3, 0, sideScrollH / 3);   // Polster oben und unten
            for (int i = 0; i < lyricLines.length(); i++) {
                JSONObject l = lyricLines.optJSONObject(i);
                String t = l == null ? "" : l.optString("x", "");
                TextView ln = Ui.text(c, t.isEmpty() ? " " : t, 13, Ui.TEXT_2, 0);
                ln.setPadding(0, Ui.dp(3), 0, Ui.dp(3));
                ls.addView(ln, new LinearLayout.LayoutParams(-1, -2));
                sideLy.add(ln);
            }
            sideScroll.addView(ls);
            sideBody.addView(sideScroll, new LinearLayout.LayoutParams(-1, sideScrollH));
        }
        if (v.cur != sideLyCur) {                   // aktuelle Zeile hervorheben
            sideLyCur = v.cur;
            for (int i = 0; i < sideLy.size(); i++) {
                TextView ln = sideLy.get(i);
                boolean here = i == v.cur;
                ln.setTextColor(here ? Ui.TEXT : (i < v.cur ? Ui.alpha(Ui.MUTED, 140) : Ui.TEXT_2));
                ln.setTextSize(here ? 14.5f : 13f);
                ln.setTypeface(ln.getTypeface(), here ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (v.cur >= 0 && v.cur < sideLy.size()) {
                TextView ln = sideLy.get(v.cur);
                ScrollView sv = sideScroll;
                sv.post(() -> sv.smoothScrollTo(0,
                    Math.max(0, ln.getTop() - sv.getHeight() / 2 + ln.getHeight() / 2)));
            }
        }
    }

    // ── Begleitleisten: Sendeplan · Nachrichten · Wetter ─────────────────────
    private void loadTvInfo() {
        if (tvLoading) return;
        long now = System.currentTimeMillis();
        if (schedule == null || !h.stationId().equals(scheduleStation)) loadSchedule();
        if (now - tvNewsAt < 300_000 && now - tvWxAt < 600_000) return;
        tvLoading = true;
        h.io(() -> {
            JSONArray news = null;
            String wt = null, wc = null;
            try {
                news = h.json(h.site() + "/cms/packs/priletix-radio/vr-api.php?action=vr_news")
                    .optJSONArray("articles");
            } catch (Exception ignored) {}
            try {
                JSONObject w = h.json(h.site() + "/cms/packs/priletix-radio/vr-api.php?action=vr_weather")
                    .optJSONObject("weather");
                if (w != null) { wt = w.optString("temp"); wc = w.optString("cond"); }
            } catch (Exception ignored) {}
            JSONArray n = news; String t2 = wt, c2 = wc;
            h.ui(() -> {
                // Both timestamps are set after every attempt, so a failed fetch waits like a
                // successful one; failed parts keep their old values.
                tvLoading = false; tvNewsAt = tvWxAt = System.currentTimeMillis();
                if (n != null) tvNews = n;
                if (t2 != null) { wxTemp = t2; wxCond = c2 == null ? "" : c2; }
                tvSig = ""; updateTv();
            });
        });
    }

    /** Jetzt/Danach nach Sendeplan (Berlin). */
    private String[] nowNext() {
        if (schedule == null || !h.stationId().equals(scheduleStation)) return new String[]{ "", "" };
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        int now = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 * 24 * 60
                + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        String cur = "", nxt = "";
        int nextAhead = Integer.MAX_VALUE;
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject s = schedule.optJSONObject(i);
            if (s == null) continue;
            int day = dayIndex(s.optString("day"));
            if (day < 0) continue;
            int hour = s.optInt("hour"), endHour = s.optInt("end_time");
            int len = (endHour <= hour ? (endHour == 0 ? 24 - hour : (endHour + 24) - hour) : (endHour - hour)) * 60;
            int start = day * 24 * 60 + hour * 60;
            int elapsed = ((now - start) % (7 * 24 * 60) + 7 * 24 * 60) % (7 * 24 * 60);
            if (elapsed < len) cur = s.optString("name");
            else {
                int ahead = ((start - now) % (7 * 24 * 60) + 7 * 24 * 60) % (7 * 24 * 60);
                if (ahead > 0 && ahead < nextAhead) { nextAhead = ahead; nxt = s.optString("name"); }
            }
        }
        return new String[]{ cur, nxt };
    }

    /**
     * Checked in order, so "Gewitter mit Regen" gets the thunder icon before the rain icon.
     */
    private String wxIcon() {
        String cn = wxCond.toLowerCase(Locale.GERMAN);
        if (cn.contains("gewitter")) return "⛈ ";
        if (cn.contains("schnee")) return "❄ ";
        if (cn.contains("nebel")) return "🌫 ";
        if (cn.contains("regen")) return "🌧 ";
        if (cn.contains("klar") || cn.contains("sonn")) return "☀ ";
        if (cn.contains("wolk")) return "☁ ";
        return "🌤 ";
    }

    /**
     * Updates clock, date and weather every tick; ticker text is rebuilt each tick but only
     * written when it changes.
     */
    private void updateTv() {
        if (tvClock == null || tvTick == null) return;
        Date now = new Date();
        DateFormat hm = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        hm.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        DateFormat day = new SimpleDateFormat("EEE, d. MMM", Locale.GERMANY);
        day.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        tvClock.setText(hm.format(now));
        tvDate.setText(day.format(now));
        if (wxTemp.isEmpty()) tvWx.setVisibility(View.GONE);
        else { tvWx.setText(wxIcon() + wxTemp); tvWx.setVisibility(View.VISIBLE); }

        String[] nn = nowNext();
        StringBuilder sb = new StringBuilder();
        sb.append("SENDERINFO ").append(h.stationName())
            .append("   ★   SENDERINFO Jetzt: ").append(nn[0].isEmpty() ? "Live-Radio" : nn[0]);
        if (!nn[1].isEmpty()) sb.append("   ★   SENDERINFO Danach: ").append(nn[1]);

        List<JSONObject> news = new ArrayList<>();
        for (int i = 0; i < tvNews.length(); i++) {
            JSONObject a = tvNews.optJSONObject(i);
            if (a != null && !a.optString("title").isEmpty() && !a.optString("slug").isEmpty())
                news.add(a);
        }
        // neueste zuerst
        Collections.sort(news, (x, y) -> y.optString("published_at",
            y.optString("publishedAt", y.optString("date")))
            .compareTo(x.optString("published_at",
                x.optString("publishedAt", x.optString("date")))));
        if (news.isEmpty()) sb.append("   ★   MAGAZIN Aktuelle Beiträge im Magazin entdecken");
        for (int i = 0; i < Math.min(3, news.size()); i++)
            sb.append("   ★   SCHLAGZEILE ").append(news.get(i).optString("title").trim());

        String s = sb.toString();
        // Toggling selected restarts the marquee from the start for the new text.
        if (!s.equals(tvSig)) {
            tvSig = s;
            tvTick.setText(s);
            tvTick.setSelected(false);   // Lauftext neu anstoßen
            tvTick.setSelected(true);
        }
    }

    /**
     * Cloud animators of the current stage; they repeat endlessly, so they are cancelled on each
     * new stage and on teardown.
     */
    private final List<ObjectAnimator> stageAnims = new ArrayList<>();

    private void stopStageAnims() {
        for (ObjectAnimator a : stageAnims) a.cancel();
        stageAnims.clear();
    }

    /**
     * Stops every animator and video and nulls all stage references; the stage painters check
     * these for null, so they stop until renderVisual runs again.
     */
    private void destroyVideo() {
        stopStageAnims();
        if (spinAnim != null) { spinAnim.cancel(); spinAnim = null; }
        cancelSongAnim();
        if (mqTitle != null) mqTitle.halt();
        if (mqArtist != null) mqArtist.halt();
        mqTitle = null; mqArtist = null;
        sbWrap = null; sbFill = null; sbLab = null; sbSig = "";
        covCard = null; beatView = null; markView = null;
        nxChip = null; nxLive = null; nxNext = null; nxFill = null; nxShown = 0;
        if (tile != null) tile.animate().cancel();
        tile = null; tileUp = false;
        sideBox = null; sideBody = null; sideScroll = null; sideLy.clear(); sideSig = ""; sideLyKey = "";
        tvTick = null; tvClock = null; tvWx = null; tvDate = null;
        for (VideoView v : new VideoView[]{ vvA, vvB }) if (v != null) {
            try { v.stopPlayback(); } catch (Exception ignored) {}
        }
        if (viz != null) viz.stop();
        viz = null; vvFront = null; vvB = null; vvA = null; vvStage = null;
        vvCredit = null;
    }

    private MarqueeText mqTitle, mqArtist;

    // ── 1-Hz-Takt ────────────────────────────────────────────────────────────
    private void update() {
        String key = songKey();
        // Neuer Song: Song- und Video-Ansicht neu aufbauen
        if (!key.equals(shownKey) && ("song".equals(scene) || "video".equals(scene))) render();
        else if (!key.equals(shownKey)) shownKey = key;

        checkLyrics();
        checkVideo();
        tickVideo();
        if (videoEnabled && "video".equals(scene) && tvTick != null) { loadTvInfo(); updateTv(); }
        if (videoEnabled && "video".equals(scene) && vvStage != null) {
            loadOverlays();
            updateSongBar();
            updateShowChip();
            updateSide();
            tickTile();
        }
        checkOver();

        if ("songtext".equals(scene)) {
            // Text nachträglich geladen → Ansicht neu aufbauen
            if (lyricViews.isEmpty() && lyricLines != null) render();
            updateLyrics();
        }

        if ("song".equals(scene) && progress != null) {
            long st = h.songStart(), en = h.songEnd();
            if (st > 0 && en > st) {
                long now = System.currentTimeMillis();
                long total = en - st;
                long done = Math.max(0, Math.min(total, now - st));
                progress.setVisibility(View.VISIBLE);
                progress.setProgress((int) (done * 1000 / total));
                remaining.setVisibility(View.VISIBLE);
                // Seconds left rounded down, e.g. 61.8 s shows "noch 1:01 Min."
                long left = Math.max(0, (en - now) / 1000);
                remaining.setText("noch " + (left / 60) + ":"
                    + String.format(Locale.ROOT, "%02d", left % 60) + " Min.");
            } else {
                progress.setVisibility(View.GONE);
                remaining.setVisibility(View.GONE);
            }
        }
        // Sendungsansicht einmal pro Minute auffrischen
        if ("show".equals(scene) && schedule != null && h.stationId().equals(scheduleStation)
            && System.currentTimeMillis() % 60_000 < 1000) render();
    }
}
