/*
 * Builds the main screen in code: a header with logo, station name and account button, three tab
 * chips switching three scroll pages, and a season effect layer drawn over everything. It also
 * acts as host for the home carousel, Visual Radio and the games screen, giving them a four-thread
 * pool for network work, a main-thread handler for UI updates, and the current station and song
 * state. Background results are posted back through ui and, in most loaders, checked against alive
 * or the current station, because the activity or station can change meanwhile. Now-playing data
 * is polled every 15 seconds until onDestroy.
 */
package de.priletix.radio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Start der App: Kopfzeile, Tabs Start / Visual Radio / Spiele, Player und Saison-Effekte. */
public class MainActivity extends Activity implements HomeHero.Host, VisualRadio.Host, GamesScreen.Host {
    /**
     * Name of the main preferences file; the chosen station, season settings and the favourites
     * synced by CloudSync are kept here.
     */
    static final String PREFS = "priletix_radio";
    private static final String[] TABS = {"Start", "Visual Radio", "Spiele"};
    /**
     * Keys of the schedule JSON in output order, Monday first.
     */
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /**
     * Runs io tasks; shut down in onDestroy, after which io drops new work.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private boolean alive, resumed;
    private int tab;

    private String station, stationName;
    /**
     * Written on the UI thread; volatile so reads from other threads see the latest value.
     */
    private volatile String title = "", artist = "", art = "";
    /**
     * Song start and end in milliseconds, converted from the seconds the now API sends.
     */
    private volatile long songStart, songEnd;
    /**
     * Starts empty so welcome and the podcast lookup work before the first load finishes.
     */
    private JSONObject home = new JSONObject();
    private boolean community;
    private MediaPlayer player;

    private final List<TextView> tabChips = new ArrayList<>();
    private final ScrollView[] pages = new ScrollView[3];
    /**
     * nowView stays null until a hero registers a title view through nowLine.
     */
    private TextView stationLabel, nowView;
    private LinearLayout heroBox, wishBox, voteBox, gamesBox;
    private HomeHero hero;
    private VisualRadio visual;
    private GamesScreen games;
    private boolean gamesStarted;
    private SeasonFx fx;
    private Seasons.Event season;

    /**
     * Re-posts itself after each run; it stops once alive is false or onDestroy clears the
     * handler.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!alive) return;
            loadNow();
            main.postDelayed(this, 15_000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        alive = true;
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A system animation scale of 0 is taken as a wish for reduced motion.
        Ui.reduceMotion = Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        // Falls back to the first own station when none has been saved.
        station = prefs.getString("station", Stations.OWN[0]);
        stationName = Stations.prettyName(station);

        FrameLayout root = new FrameLayout(this);
        LinearLayout column = Ui.vbox(this);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = Ui.hbox(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(12), Ui.dp(8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo);
        top.addView(logo, Ui.lp(Ui.dp(36), Ui.dp(36), 0, 0, 10, 0));
        stationLabel = Ui.text(this, stationName, 18, Ui.TEXT, 2);
        Ui.ellipsize(stationLabel, 1);
        top.addView(stationLabel, Ui.lpW(1));
        LinearLayout account = Ui.button(this, "Konto", R.drawable.ic_account, 1);
        account.setContentDescription("Konto");
        account.setOnClickListener(v -> AccountMenu.show(this, v, null, () -> showTab(2),
                () -> openPage("Impressum", "/impressum"), () -> openPage("Datenschutz", "/datenschutz")));
        top.addView(account, Ui.lp(-2, -2));
        column.addView(top, Ui.lp(-1, -2));

        LinearLayout chips = Ui.hbox(this);
        chips.setPadding(Ui.dp(16), 0, Ui.dp(16), Ui.dp(10));
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            TextView chip = Ui.chip(this, TABS[i], i == 0);
            chip.setOnClickListener(v -> showTab(index));
            tabChips.add(chip);
            chips.addView(chip, Ui.lp(-2, -2, 0, 0, 8, 0));
        }
        column.addView(chips, Ui.lp(-1, -2));

        FrameLayout body = new FrameLayout(this);
        // Height 0 with weight 1 lets the body take all space left by header and chips.
        column.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout[] boxes = new LinearLayout[3];
        for (int i = 0; i < 3; i++) {
            boxes[i] = Ui.vbox(this);
            boxes[i].setPadding(Ui.dp(16), 0, Ui.dp(16), Ui.dp(24));
            pages[i] = new ScrollView(this);
            pages[i].addView(boxes[i]);
            // Only the Start page shows at launch, matching tab 0 and the first chip being
            // selected.
            pages[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            body.addView(pages[i], new FrameLayout.LayoutParams(-1, -1));
        }
        heroBox = Ui.vbox(this);
        boxes[0].addView(heroBox, Ui.lp(-1, -2));
        wishBox = Ui.vbox(this);
        boxes[0].addView(wishBox, Ui.lp(-1, -2, 0, 16, 0, 0));
        visual = new VisualRadio(this);
        boxes[1].addView(visual.view(), Ui.lp(-1, -2));
        voteBox = Ui.vbox(this);
        // Records which station the vote box belongs to; surprise updates it on a station change.
        voteBox.setTag(station);
        boxes[1].addView(voteBox, Ui.lp(-1, -2, 0, 12, 0, 0));
        gamesBox = boxes[2];
        games = new GamesScreen(this);
        gamesBox.addView(games.view(), Ui.lp(-1, -2));

        fx = new SeasonFx(this);
        // Added after the content column, so the effect layer is drawn on top.
        root.addView(fx, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // Uses the season stored earlier; buildHero reads it again after loadHome.
        season = Seasons.cached(prefs);
        if (Seasons.fxOn(prefs, season)) fx.start(season);
        loadHome();
        loadStation();
        main.post(poll);
        Wunschstunde.attach(this, wishBox, station, stationName);
        Wunschstunde.attachVote(this, voteBox, station);
        // Rebuilds the games tab on the UI thread whenever game files change; onDestroy removes
        // this hook.
        GameUpdater.onChanged = () -> ui(this::rebuildGames);
        GameUpdater.checkAsync(this, site());
    }

    private void showTab(int index) {
        tab = index;
        for (int i = 0; i < 3; i++) {
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            Ui.setChipSelected(tabChips.get(i), i == index);
        }
        // The games screen starts only on the first visit to its tab; rebuildGames keeps that
        // state.
        if (index == 2 && !gamesStarted) {
            gamesStarted = true;
            games.start();
        }
        syncVisual();
    }

    /** Visual Radio läuft nur, solange sein Tab zu sehen ist und die Activity vorne ist. */
    private void syncVisual() {
        // Stopping first means start is never stacked, and Visual Radio runs only while tab 1
        // shows and the activity is resumed.
        visual.stop();
        if (tab == 1 && resumed) visual.start();
    }

    private void rebuildGames() {
        if (!alive) return;
        gamesBox.removeAllViews();
        games = new GamesScreen(this);
        gamesBox.addView(games.view(), Ui.lp(-1, -2));
        if (gamesStarted) games.start();
    }

    private void loadHome() {
        io(() -> {
            DataCache.Result r = null;
            try {
                // The check accepts only bodies that parse as a JSON object, so a broken reply
                // falls back to the last stored copy.
                r = DataCache.fetch(this, "home", site() + "/cms/api.php?action=home", "application/json", b -> {
                    try {
                        new JSONObject(b);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                });
            } catch (Exception ignored) {}
            DataCache.Result got = r;
            ui(() -> {
                if (!alive) return;
                try {
                    if (got != null) home = new JSONObject(got.text);
                } catch (Exception ignored) {}
                // Season data is stored only from a fresh reply and only when Seasons.due allows;
                // a cached copy never overwrites it.
                if (got != null && got.fresh && Seasons.due(prefs)) Seasons.store(prefs, home.optJSONObject("season"));
                buildHero();
            });
        });
    }

    private void buildHero() {
        heroBox.removeAllViews();
        // A new hero each time, so station and season changes show up.
        hero = new HomeHero(this);
        heroBox.addView(hero.view(), Ui.lp(-1, -2));
        season = Seasons.cached(prefs);
        if (Seasons.fxOn(prefs, season)) fx.start(season); else fx.stop();
        hero.setEventSlide(season, prefs, on -> {
            prefs.edit().putBoolean(Seasons.PREF_FX, on).apply();
            // Re-evaluates with the saved switch, so turning it off stops the effect at once.
            if (Seasons.fxOn(prefs, season)) fx.start(season); else fx.stop();
        });
    }

    private void loadStation() {
        // Called only so the header name gets updated; the callback ignores the result.
        stationInfo(station, (name, image) -> {});
        // Copied so the background task uses the station of this call even if surprise changes it.
        String id = station;
        io(() -> {
            JSONObject info = CloudSync.get(this).wish("wish_info&station=" + id, null, false);
            // Community is offered when wishes are enabled, allowed at any time, or WishVote.on
            // accepts the info; a failed request gives false.
            boolean on = info != null && (info.optBoolean("enabled") || info.optBoolean("anytime") || WishVote.on(info));
            ui(() -> community = on);
        });
    }

    private void loadNow() {
        String id = station;
        io(() -> {
            try {
                JSONObject n = json(site() + "/cms/api.php?action=now&station=" + id);
                ui(() -> {
                    // Drops the reply if the station changed while it was loading, so no stale
                    // song appears.
                    if (!id.equals(station)) return;
                    title = n.optString("title");
                    artist = n.optString("artist");
                    art = n.optString("art");
                    // A missing field gives 0.
                    songStart = n.optLong("start") * 1000L;
                    songEnd = n.optLong("end") * 1000L;
                    if (nowView != null) nowView.setText(nowText());
                });
            } catch (Exception ignored) {}
        });
    }

    private String nowText() {
        // An empty title, e.g. before the first poll or right after a station switch, shows the
        // generic live label.
        if (title.isEmpty()) return "Live-Stream";
        return artist.isEmpty() ? title : artist + " – " + title;
    }

    private void openPage(String name, String path) {
        startActivity(GameActivity.intent(this, name, site() + path));
    }

    /** Sendeplan des CMS als flache Liste {day, hour, end_time, name, description}, Montag zuerst. */
    static JSONArray flattenSchedule(String json, String stationId) {
        JSONArray out = new JSONArray();
        try {
            // getJSONObject throws when schedule is missing, which ends in the empty array below.
            JSONObject schedule = new JSONObject(json).getJSONObject("schedule");
            for (String day : DAYS) {
                JSONArray entries = schedule.optJSONArray(day);
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    JSONObject e = entries.optJSONObject(i);
                    if (e == null) continue;
                    String owner = e.optString("station", "");
                    // Entries tagged with another station are skipped and untagged ones are kept
                    // for every station, e.g. {hour:20, station:"a"} is kept for "a" and dropped
                    // for "b".
                    if (!owner.isEmpty() && !owner.equals(stationId)) continue;
                    out.put(new JSONObject().put("day", day).put("hour", e.optInt("hour"))
                            .put("end_time", e.optInt("end_time")).put("name", e.optString("name"))
                            .put("description", e.optString("description")));
                }
            }
        } catch (Exception e) {
            // Any parse error discards entries already collected and returns an empty array.
            return new JSONArray();
        }
        return out;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        syncVisual();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Stopped directly, since resumed is already false.
        visual.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        alive = false;
        // Removes the pending poll and every posted UI task, so none of them runs after destroy.
        main.removeCallbacksAndMessages(null);
        stopPlayer();
        fx.stop();
        GameUpdater.onChanged = null;
        // Interrupts running downloads; io ignores later tasks.
        pool.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Wunschstunde.onPermissionResult(requestCode, grantResults);
    }

    private void stopPlayer() {
        SpectrumTap.release();
        if (player != null) {
            // release may throw; the reference is cleared either way so listen can start a new
            // player.
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    // ── gemeinsame Host-Teile ─────────────────────────────────────────────────
    @Override public android.content.Context ctx() { return this; }
    @Override public Activity act() { return this; }
    @Override public String site() { return getString(R.string.site_base); }
    @Override public SharedPreferences prefs() { return prefs; }
    /**
     * Reports false as soon as finishing begins, before onDestroy clears alive.
     */
    @Override public boolean alive() { return alive && !isFinishing(); }
    /**
     * Checking isShutdown keeps execute from throwing RejectedExecutionException after onDestroy.
     */
    @Override public void io(Runnable r) { if (!pool.isShutdown()) pool.execute(r); }
    @Override public void ui(Runnable r) { main.post(r); }
    @Override public void uiDelayed(Runnable r, long delayMs) { main.postDelayed(r, delayMs); }
    @Override public void cancel(Runnable r) { main.removeCallbacks(r); }

    /**
     * Plain GET with 10 s connect and 15 s read timeouts; any status other than 200 throws and the
     * body comes back as raw bytes.
     */
    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            }
            return b.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    @Override public String text(String url) throws Exception { return new String(fetch(url), "UTF-8"); }
    @Override public JSONObject json(String url) throws Exception { return new JSONObject(text(url)); }

    @Override public void image(String url, ImageView target) {
        // Null and non-https addresses leave the target unchanged.
        if (url == null || !url.startsWith("https://")) return;
        io(() -> {
            try {
                byte[] data = fetch(url);
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Data that can't be decoded gives a null bitmap and is skipped.
                if (b != null) ui(() -> target.setImageBitmap(b));
            } catch (Exception ignored) {}
        });
    }

    @Override public void loadImage(String url, ImageView view) { image(url, view); }

    // ── HomeHero ─────────────────────────────────────────────────────────────
    @Override public String stationId() { return station; }
    @Override public boolean hasDirectory() { return getResources().getBoolean(R.bool.has_directory); }
    @Override public boolean gamesEnabled() { return true; }
    @Override public String brandName() { return getString(R.string.app_name); }

    @Override public String[] welcome() {
        JSONObject w = home.optJSONObject("welcome");
        if (w == null || w.optString("title").isEmpty()) return null;
        return new String[]{w.optString("eyebrow"), w.optString("title"), w.optString("slogan")};
    }

    @Override public int slideWidthPx() {
        return Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(32), Ui.dp(560));
    }

    @Override public void listen() {
        // A player that is playing or still preparing is kept; switching streams needs stopPlayer
        // first.
        if (player != null) return;
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setDataSource("https://stream.laut.fm/" + station);
            mp.setOnPreparedListener(p -> {
                p.start();
                // The spectrum tap attaches only once playback has started, using the player's
                // audio session.
                SpectrumTap.attach(p.getAudioSessionId());
            });
            mp.setOnErrorListener((p, what, extra) -> {
                // On any playback error the player is released, so playing reports false and
                // listen can start again.
                stopPlayer();
                return true;
            });
            player = mp;
            // Prepares asynchronously so connecting to the stream doesn't block the UI thread.
            mp.prepareAsync();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    @Override public void surprise() {
        // Cycles through the owned stations: with own = [a, b, c] and station c the index is
        // (2+1)%3 = 0, giving a; a station not in the list gives indexOf -1 and thus the first
        // entry.
        List<String> own = Stations.owned(this, prefs);
        String next = own.get((own.indexOf(station) + 1) % own.size());
        stopPlayer();
        station = next;
        stationName = Stations.prettyName(next);
        stationLabel.setText(stationName);
        prefs.edit().putString("station", next).apply();
        // Clears the previous station's song so it isn't shown until loadNow answers.
        title = artist = art = "";
        songStart = songEnd = 0;
        voteBox.setTag(next);
        loadStation();
        loadNow();
        buildHero();
        Wunschstunde.attach(this, wishBox, station, stationName);
        Wunschstunde.attachVote(this, voteBox, station);
        listen();
    }

    @Override public void openDirectory() { openPage("Radioverzeichnis", "/radios/"); }
    @Override public void openGames() { showTab(2); }

    @Override public void loadPodcast(Consumer<JSONArray> cb) {
        JSONArray feed = home.optJSONArray("podcast");
        // A missing or empty podcast list is passed on as null.
        cb.accept(feed == null || feed.length() == 0 ? null : feed);
    }

    @Override public void openPodcast() { openPage("Podcast", "/podcast/"); }

    @Override public void loadMusicTeaser(Consumer<String[]> cb) {
        io(() -> {
            String[] teaser = null;
            try {
                RrwMusic.Lib lib = RrwMusic.parse(RrwMusic.fetchLib(this).text);
                RrwMusic.Release newest = null;
                // Picks the release whose date compares greatest.
                for (RrwMusic.Release r : lib.rels) if (newest == null || r.date.compareTo(newest.date) > 0) newest = r;
                if (newest != null) teaser = new String[]{newest.title, RrwMusic.cover(newest.cover),
                        RrwMusic.shareRelease(site(), newest)};
            } catch (Exception ignored) {}
            String[] t = teaser;
            // The callback runs on the UI thread, with null when loading failed.
            ui(() -> cb.accept(t));
        });
    }

    @Override public void openMusic(String page) { startActivity(GameActivity.intent(this, "Unsere Musik", page)); }

    @Override public void loadNews(Consumer<JSONArray> cb) {
        io(() -> {
            JSONArray a = null;
            try {
                a = json(site() + "/cms/packs/priletix-radio/vr-api.php?action=vr_news").optJSONArray("articles");
            } catch (Exception ignored) {}
            JSONArray feed = a;
            ui(() -> cb.accept(feed == null || feed.length() == 0 ? null : feed));
        });
    }

    @Override public void openNews(JSONObject item) {
        openPage(item.optString("title", "Magazin"), "/magazin/" + item.optString("slug"));
    }

    @Override public void stationInfo(String id, BiConsumer<String, String> cb) {
        io(() -> {
            String name = null, logo = null;
            try {
                JSONObject s = json("https://api.laut.fm/station/" + id);
                name = s.optString("display_name", s.optString("name"));
                JSONObject images = s.optJSONObject("images");
                int best = 0;
                // Keeps the station_NNNx image key with the largest number, e.g. station_120x120
                // and station_640x640 give the 640 one; without images the logo stays null.
                for (Iterator<String> it = images == null ? null : images.keys(); it != null && it.hasNext(); ) {
                    String key = it.next();
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("station_(\\d+)x").matcher(key);
                    if (m.find() && Integer.parseInt(m.group(1)) > best) {
                        best = Integer.parseInt(m.group(1));
                        logo = images.optString(key);
                    }
                }
            } catch (Exception ignored) {}
            String n = name, l = logo;
            ui(() -> {
                // The header only takes a non-empty name that belongs to the still-selected
                // station.
                if (id.equals(station) && n != null && !n.isEmpty()) {
                    stationName = n;
                    stationLabel.setText(n);
                }
                // Gets null values when the request failed.
                cb.accept(n, l);
            });
        });
    }

    @Override public void nowLine(String id, TextView titleView) {
        // Kept so each later poll can update this view.
        nowView = titleView;
        titleView.setText(nowText());
    }

    @Override public void haptic(View v) { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }

    // ── VisualRadio ──────────────────────────────────────────────────────────
    @Override public String stationName() { return stationName; }
    @Override public String title() { return title; }
    @Override public String artist() { return artist; }
    @Override public String art() { return art; }
    @Override public long songStart() { return songStart; }
    @Override public long songEnd() { return songEnd; }
    /**
     * A preparing player already counts, because player is set before prepareAsync finishes.
     */
    @Override public boolean playing() { return player != null; }
    @Override public boolean communityOffered() { return community; }

    @Override public void go(String scene) {
        // schedule switches to the Visual Radio tab and previews its show scene; unknown scene
        // names do nothing.
        if ("schedule".equals(scene)) { showTab(1); visual.preview("show"); }
        else if ("news".equals(scene)) openPage("Magazin", "/magazin/");
        else if ("stations".equals(scene)) openDirectory();
        else if ("community".equals(scene)) Wunschstunde.open(this, station, stationName);
    }
}
