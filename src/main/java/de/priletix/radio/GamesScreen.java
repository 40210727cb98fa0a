/*
 * Builds a scrollable games browser as one vertical view tree: a daily pick carousel, a search
 * field, category tiles, rails for favourites, recent plays and trailers, themed horizontal rows,
 * filter chips and a filtered card grid with a status line. Every section is drawn from the
 * mutable game list `own`, which is loaded locally in the constructor and extended by a remote
 * catalog fetch started from start(). The search text and the chosen filter are shared state that
 * renderGrid reads on every change, and renderGrid also rebuilds the themed rows. Favourites and
 * recent plays are kept as JSON arrays in the host's preferences and re-read whenever a rail or
 * heart is drawn. Playing a bundled game that is not installed goes through install dialogs, and
 * after install or uninstall the chips, grid and rails are rebuilt.
 */
package de.priletix.radio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views and `own` are changed only in UI listeners or in host.ui callbacks; work handed to host.io
 * only fetches, installs or uninstalls and passes its results back through host.ui.
 */
final class GamesScreen {

    /**
     * Supplies everything the screen needs from outside: context, site base, preferences, JSON
     * fetching, image loading, and two runners. io takes blocking work and ui takes view work.
     * alive() is checked before views are touched after async work.
     */
    interface Host {
        Context ctx();
        String site();
        SharedPreferences prefs();
        JSONObject json(String url) throws Exception;
        void image(String url, ImageView target);
        void io(Runnable r);
        void ui(Runnable r);
        boolean alive();
    }

    /**
     * Used both for the catalog URL and as the base passed to GameCatalog.fromCatalog.
     */
    private static final String EG_BASE = "https://games.example/easygames/";

    /**
     * One entry shown in the grid, a rail or a stored list. `game` is set for catalog games, and
     * key() compares entries by id alone, so favourites and recent plays are deduplicated per
     * game.
     */
    private static final class Item {
        String id, title, image, url, desc;
        GameCatalog.Game game;
        String key() { return "own:" + id; }
    }

    /**
     * Preference keys whose values are JSON arrays written by writeList and parsed by readList.
     */
    private static final String FAV_KEY = "games_fav";
    private static final String RECENT_KEY = "games_recent";
    /**
     * How many of the last entries of `own` get the "NEU" badge in isNew.
     */
    private static final int NEW_COUNT = 6;
    /**
     * Game ids in display order for the "Beliebte Spiele" row. They are matched through
     * GameCatalog.idKey, ids with no match are skipped, and the row appears only if at least three
     * match.
     */
    private static final String[] POPULAR = {
            "anmacha-quiz", "anmacha-kart", "anmacha-radio-surfer",
            "anmacha-klotzfunk", "riftzone", "anmacha-showdown",
            "bunte-insel", "anmacha-snake", "kiko-sterneninseln",
            "ricorail", "ricolife", "ricopoly"
    };

    private final Host host;
    private final Context c;
    private final LinearLayout root;

    /**
     * Order matters: isNew and the "Neue Spiele" row treat the tail as newest, and loadCatalog
     * appends remote additions at the end.
     */
    private final List<GameCatalog.Game> own;

    private EditText search;
    private LinearLayout chipRow, gridHost, railHost, rowsHost;
    private TextView status, allTitle;

    /**
     * Trimmed, lower-cased with Locale.ROOT, and compared with an equally lower-cased search text
     * in renderGrid; empty means no search.
     */
    private String query = "";
    /**
     * Empty for no filter, "multi" or "device" for the pseudo-filters, otherwise a category id
     * compared with Game.cat.
     */
    private String genreFilter = "";

    /**
     * The whole view tree is built here from the local catalog; the remote fetch waits until
     * start().
     */
    GamesScreen(Host host) {
        this.host = host;
        this.c = host.ctx();
        this.root = Ui.vbox(c);
        this.own = GameCatalog.load(c);
        build();
    }

    View view() { return root; }

    /**
     * Renders the grid again and then starts the catalog fetch, whose result may extend `own`
     * later.
     */
    void start() {
        renderGrid();
        loadCatalog();
    }

    private static String noSlash(String u) {
        return u == null ? "" : u.replaceAll("/+$", "");
    }

    /**
     * Fetches the remote catalog in host.io, collecting games not yet known and trailer URLs.
     * Results go back through host.ui, which gives trailers to existing games, appends the new
     * games and refreshes the sections. Any exception drops the whole result, and nothing is
     * posted.
     */
    private void loadCatalog() {
        final Set<String> haveIds = new HashSet<>();
        final Set<String> haveUrls = new HashSet<>();
        // The known ids and URLs are snapshotted before host.io so the io work never iterates
        // `own` while the UI may change it.
        for (GameCatalog.Game g : own) { haveIds.add(GameCatalog.idKey(g.id)); haveUrls.add(noSlash(g.url)); }
        host.io(() -> {
            List<GameCatalog.Game> added = new ArrayList<>();
            Map<String, String> trailers = new HashMap<>();
            try {
                JSONObject doc = host.json(EG_BASE + "sync/catalog.json");
                JSONArray arr = doc.optJSONArray("games");
                if (arr == null) return;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.optJSONObject(i);
                    if (it == null) continue;
                    GameCatalog.Game g = GameCatalog.fromCatalog(it, EG_BASE);
                    // Trailers are recorded before the duplicate check, so a remote entry for a
                    // game already in `own` can still give that game its trailer. They are stored
                    // under both the id key and the slash-free URL.
                    if (g != null && !g.trailer.isEmpty()) {
                        trailers.put(GameCatalog.idKey(g.id), g.trailer);
                        trailers.put(noSlash(g.url), g.trailer);
                    }
                    // A remote game counts as a duplicate if either its id key or its URL is
                    // already known.
                    if (g == null || haveIds.contains(GameCatalog.idKey(g.id)) || haveUrls.contains(noSlash(g.url))) continue;
                    // Adding to the sets also skips repeats within the remote list itself.
                    haveIds.add(GameCatalog.idKey(g.id));
                    haveUrls.add(noSlash(g.url));
                    added.add(g);
                }
            } catch (Exception ignored) { return; }
            // Nothing is posted when there is neither a new game nor a trailer to apply.
            if (!added.isEmpty() || !trailers.isEmpty()) host.ui(() -> {
                // The host may be gone by the time this runs, and then no views are touched.
                if (!host.alive()) return;
                // Each existing game looks up its trailer by id key first and falls back to its
                // URL.
                for (GameCatalog.Game g : own) {
                    String tr = trailers.get(GameCatalog.idKey(g.id));
                    if (tr == null) tr = trailers.get(noSlash(g.url));
                    if (tr != null) g.trailer = tr;
                }
                // Chips and grid are rebuilt only when games were added, while the rails are
                // always rebuilt because the trailer rail depends on the trailers just applied.
                if (!added.isEmpty()) {
                    own.addAll(added);
                    allTitle.setText("Alle Spiele (" + own.size() + ")");
                    buildChips();
                    renderGrid();
                }
                renderRails();
            });
        });
    }

    private int cols() {
        return Ui.columns(c, 150, 4);
    }

    /**
     * Returns null when no game has a cover, a single card as-is, or a horizontally snapping
     * carousel of up to five cards.
     */
    private View dailyHero() {
        List<GameCatalog.Game> have = new ArrayList<>();
        for (GameCatalog.Game g : own) if (g.cover != null && !g.cover.isEmpty()) have.add(g);
        if (have.isEmpty()) return null;
        // Picks rotate once per day
        int day = (int) (System.currentTimeMillis() / 86_400_000L);
        List<GameCatalog.Game> picks = new ArrayList<>();
        // The day number counts whole days since the epoch in UTC, so the picks change at UTC
        // midnight. The picks walk the pool in steps of 7 from that day and skip repeats. With 10
        // covered games and day 20000 the indices are 0, 7, 4, 1, 8. With 14 games the step only
        // reaches two indices, so just two picks result.
        for (int k = 0; k < have.size() && picks.size() < 5; k++) {
            GameCatalog.Game g = have.get(Math.abs(day + k * 7) % have.size());
            if (!picks.contains(g)) picks.add(g);
        }
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < picks.size(); i++) {
            // The first pick gets the "game of the day" badge and the rest "recommended". heroCard
            // can return null, which drops that pick.
            View cv = heroCard(picks.get(i), i == 0 ? "SPIEL DES TAGES" : "EMPFOHLEN");
            if (cv != null) cards.add(cv);
        }
        if (cards.isEmpty()) return null;
        if (cards.size() == 1) return cards.get(0);

        int gapPx = Ui.dp(10);
        // A card is at most 560dp wide and leaves 56dp of screen width free, so the next card
        // peeks in.
        int pageW = Math.min(Ui.dp(560), c.getResources().getDisplayMetrics().widthPixels - Ui.dp(56));

        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout track = Ui.hbox(c);
        scroll.addView(track);
        for (View cv : cards) {
            // The snap math below assumes each card takes pageW plus gapPx, so this spacing and
            // gapPx must stay equal.
            track.addView(cv, Ui.lp(pageW, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10f, 0));
        }
        // Snap to the nearest card after the finger is lifted
        scroll.setOnTouchListener((v, ev) -> {
            int a = ev.getAction();
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                scroll.postDelayed(() -> {
                    // The page is scrollX divided by the card stride, rounded and clamped to the
                    // card range. With pageW 1000px and gap 30px, scrollX 1600 gives 1.55, so page
                    // 2 at 2060px.
                    int page = Math.max(0, Math.min(cards.size() - 1,
                            Math.round((float) scroll.getScrollX() / (pageW + gapPx))));
                    scroll.smoothScrollTo(page * (pageW + gapPx), 0);
                }, 90);
            }
            // Returning false leaves the touch to the scroll view, so normal dragging and flinging
            // still work and the snap only adjusts afterwards.
            return false;
        });
        return scroll;
    }

    /**
     * Builds one large card with cover, badge, short title, description and play and details
     * buttons. It returns null when the play URL is not https, so such games never appear in the
     * carousel.
     */
    private View heroCard(GameCatalog.Game g, String badge) {
        final Item item = ownItem(g);
        if (item.url == null || !item.url.startsWith("https://")) return null;

        LinearLayout card = Ui.vbox(c);
        card.setBackground(Ui.surface(20));
        card.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(14));
        card.setClickable(true); card.setFocusable(true);
        Ui.tvFocus(card);

        ImageView img = Ui.cover(c, 14);
        // Only the locally available cover at 960 is tried here; unlike loadCover there is no
        // remote fallback, so the image can stay empty.
        Bitmap cv = GameCatalog.cover(c, g, 960);
        if (cv != null) img.setImageBitmap(cv);
        card.addView(img, new LinearLayout.LayoutParams(-1, Ui.dp(170)));

        card.addView(Ui.text(c, badge, 11, Ui.CYAN, 2),
                Ui.lp(-1, -2, 0, 12, 0, 0));
        // The title is cut at the first spaced en dash, e.g. "Name – Subtitle" shows "Name".
        String ttl = g.title == null ? "" : g.title.split(" \\u2013 ")[0];
        card.addView(Ui.text(c, ttl, 20, Ui.TEXT, 2),
                Ui.lp(-1, -2, 0, 2, 0, 0));
        String d = g.desc == null ? "" : g.desc.trim();
        if (!d.isEmpty()) {
            TextView dt = Ui.text(c, d, 13, Ui.TEXT_2, 0);
            dt.setMaxLines(3); dt.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(dt, Ui.lp(-1, -2, 0, 4, 0, 0));
        }

        LinearLayout row = Ui.hbox(c);
        LinearLayout play = Ui.button(c, "Jetzt spielen", R.drawable.ic_play, 0);
        play.setOnClickListener(v -> play(item));
        row.addView(play, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout info = Ui.button(c, "Details", R.drawable.ic_info, 2);
        info.setOnClickListener(v -> showInfo(g));
        row.addView(info, Ui.lp(-2, -2, 8, 0, 0, 0));
        card.addView(row, Ui.lp(-1, -2, 0, 12, 0, 0));

        card.setOnClickListener(v -> showInfo(g));
        return card;
    }

    /**
     * Maps a category id to the emoji shown on its tile and in row titles, with a controller emoji
     * for unknown ids.
     */
    private static String catEmoji(String id) {
        switch (id) {
            case "action": return "⚡";
            case "quiz": return "❓";
            case "denken": return "🧩";
            case "sim": return "🏗️";
            case "abenteuer": return "🧭";
            case "tisch": return "🎲";
            case "musik": return "🎵";
            default: return "🎮";
        }
    }

    /**
     * Builds one tile per category in GameCatalog.CATS order. Categories with no game in `own` are
     * skipped.
     */
    private View collections() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (GameCatalog.Game g : own) {
            counts.put(g.cat, (counts.containsKey(g.cat) ? counts.get(g.cat) : 0) + 1);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(c);
        scroll.addView(row);
        for (String[] cat : GameCatalog.CATS) {
            if (!counts.containsKey(cat[0])) continue;
            int tint = GameCatalog.catColor(cat[0]);

            LinearLayout tile = Ui.vbox(c);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setClickable(true); tile.setFocusable(true);
            Ui.tvFocus(tile);

            TextView icon = Ui.text(c, catEmoji(cat[0]), 26, Ui.TEXT, 0);
            icon.setGravity(Gravity.CENTER);
            // The circle uses the category colour at alpha 70 for the fill and alpha 160 for the
            // border.
            icon.setBackground(Ui.rect(Color.argb(70, Color.red(tint),
                    Color.green(tint), Color.blue(tint)), 34,
                    Color.argb(160, Color.red(tint), Color.green(tint),
                            Color.blue(tint)), 2));
            tile.addView(icon, new LinearLayout.LayoutParams(Ui.dp(68), Ui.dp(68)));

            TextView cap = Ui.text(c, GameCatalog.catShort(cat[0]), 12, Ui.TEXT, 1);
            cap.setGravity(Gravity.CENTER);
            tile.addView(cap, Ui.lp(Ui.dp(76), -2, 0, 6, 0, 0));

            tile.setOnClickListener(v -> {
                // Tapping the tile of the active category clears the filter, unlike the chips,
                // which always set theirs; the chips are rebuilt so their highlight matches.
                genreFilter = genreFilter.equals(cat[0]) ? "" : cat[0];
                buildChips();
                renderGrid();
            });
            row.addView(tile, Ui.lp(-2, -2, 0, 0, 10, 0));
        }
        return scroll;
    }

    /**
     * Adds the sections top to bottom: hero, search, category tiles, rails, themed rows, chips,
     * "all games" header, grid and status. The host fields must be assigned before renderRails and
     * renderGrid run, since both return early while their host is null.
     */
    private void build() {
        search = new EditText(c);
        search.setHint("Spiele suchen …");
        search.setHintTextColor(Ui.MUTED);
        search.setTextColor(Ui.TEXT);
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(Ui.rect(Ui.SURFACE, 14, Ui.LINE, 1));
        search.setPadding(Ui.dp(14), Ui.dp(11), Ui.dp(14), Ui.dp(11));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int cc) {}
            public void onTextChanged(CharSequence s, int a, int b, int cc) {}
            public void afterTextChanged(Editable s) {
                // Every edit re-filters at once; no debounce, so each keystroke rebuilds the rows
                // and the grid.
                query = s.toString().trim().toLowerCase(Locale.ROOT);
                renderGrid();
            }
        });

        View hero = dailyHero();
        if (hero != null) root.addView(hero, Ui.lp(-1, -2, 0, 0, 0, 14));

        root.addView(search, Ui.lp(-1, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        root.addView(collections(), Ui.lp(-1, -2, 0, 0, 0, 14));
        railHost = Ui.vbox(c);
        root.addView(railHost, Ui.lp(-1, -2, 0, 0, 0, 6));
        rowsHost = Ui.vbox(c);
        root.addView(rowsHost, Ui.lp(-1, -2, 0, 0, 0, 6));

        HorizontalScrollView fscroll = new HorizontalScrollView(c);
        fscroll.setHorizontalScrollBarEnabled(false);
        chipRow = Ui.hbox(c);
        fscroll.addView(chipRow);
        root.addView(fscroll, Ui.lp(-1, -2, 0, 0, 0, 14));

        buildChips();

        LinearLayout allHeader = (LinearLayout) Ui.sectionHeader(c, "Alle Spiele (" + own.size() + ")", null, null);
        // The count in the header is later updated through this view, which assumes the header's
        // first child is its title TextView.
        allTitle = (TextView) allHeader.getChildAt(0);
        root.addView(allHeader, Ui.lp(-1, -2, 0, 18, 0, 10));
        gridHost = Ui.vbox(c);
        root.addView(gridHost, Ui.lp(-1, -2));
        status = Ui.text(c, "", 13, Ui.MUTED, 0);
        status.setGravity(Gravity.CENTER);
        root.addView(status, Ui.lp(-1, -2, 0, 10, 0, 6));

        renderRails();
        renderGrid();
    }

    /**
     * Known genre ids get fixed labels; any other non-empty id is shown with its first letter
     * upper-cased, e.g. "platformer" becomes "Platformer".
     */
    private static String genreLabel(String g) {
        switch (g) {
            case "arcade": return "Arcade";
            case "casino": return "Slot (Spielgeld)";
            case "casual": return "Show";
            case "sport": return "Sport";
            case "simulation": return "Simulation";
            case "word": return "Wörter";
            case "runner": return "Lauf & Geschick";
            case "kids": return "Kinder";
            case "memory": return "Memory";
            case "match-3": return "Match-3";
            case "music": return "Rhythmus";
            case "trivia": return "Quiz & Raten";
            case "card": return "Karten";
            case "board": return "Brettspiele";
            case "puzzle": return "Puzzle";
            case "strategy": return "Strategie";
            case "adventure": return "Abenteuer";
            case "racing": return "Rennen";
            default:
                if (g.isEmpty()) return "";
                return g.substring(0, 1).toUpperCase(Locale.ROOT) + g.substring(1);
        }
    }

    /**
     * Counts as multiplayer if any of the pad, online or multi modes is present; the "friends" row
     * in renderRows leaves out pad-only games.
     */
    private static boolean isMulti(GameCatalog.Game g) {
        return g.modes.contains("pad") || g.modes.contains("online") || g.modes.contains("multi");
    }

    /**
     * Resolves the two pseudo-filters itself and leaves category ids to GameCatalog.catLabel.
     */
    private static String filterLabel(String f) {
        if ("multi".equals(f)) return "Mehrspieler";
        if ("device".equals(f)) return "Auf dem Gerät";
        return GameCatalog.catLabel(f);
    }

    /**
     * A category colour of 0 means no colour of its own, so the default chip selection style is
     * used. Otherwise an active chip is filled solid, and an inactive one gets the colour at alpha
     * 40 with an alpha 130 border.
     */
    private static void styleChip(TextView chip, String cat, boolean active) {
        int col = GameCatalog.catColor(cat);
        if (col == 0) { Ui.setChipSelected(chip, active); return; }
        chip.setTextColor(active ? Ui.ON_ACCENT : Ui.TEXT);
        Drawable bg = active
                ? Ui.rect(col, 17, 0, 0)
                : Ui.rect(Color.argb(40, Color.red(col), Color.green(col), Color.blue(col)), 17,
                          Color.argb(130, Color.red(col), Color.green(col), Color.blue(col)), 1);
        chip.setBackground(Ui.ripple(bg, 17));
    }

    /**
     * Rebuilds the filter chips from scratch. `keys` and `chips` are parallel lists, so index k
     * ties a chip to the filter value it sets.
     */
    private void buildChips() {
        chipRow.removeAllViews();
        Map<String, Integer> counts = new LinkedHashMap<>();
        int multi = 0;
        for (GameCatalog.Game g : own) {
            counts.put(g.cat, (counts.containsKey(g.cat) ? counts.get(g.cat) : 0) + 1);
            if (isMulti(g)) multi++;
        }
        List<TextView> chips = new ArrayList<>();
        List<String> keys = new ArrayList<>();

        // The "all" chip always comes first and maps to the empty filter.
        keys.add("");
        chips.add(Ui.chip(c, "Alle " + own.size(), genreFilter.isEmpty()));

        List<String> order = new ArrayList<>();
        for (String[] cat : GameCatalog.CATS) order.add(cat[0]);
        order.add(GameCatalog.MORE);
        for (String cat : order) {
            // Categories come in CATS order followed by GameCatalog.MORE, and only those with at
            // least one game get a chip.
            if (!counts.containsKey(cat)) continue;
            keys.add(cat);
            TextView chip = Ui.chip(c, filterLabel(cat) + " " + counts.get(cat), genreFilter.equals(cat));
            styleChip(chip, cat, genreFilter.equals(cat));
            chips.add(chip);
        }
        // The multiplayer chip appears only when some game qualifies, while the on-device chip is
        // always added, even with a count of 0.
        if (multi > 0) {
            keys.add("multi");
            chips.add(Ui.chip(c, "Mehrspieler " + multi, genreFilter.equals("multi")));
        }
        // Installed state is checked for every game on every rebuild, which is why install and
        // uninstall call buildChips to refresh this count.
        int devCount = 0;
        for (GameCatalog.Game g : own) if (GameCatalog.installed(c, g)) devCount++;
        keys.add("device");
        chips.add(Ui.chip(c, "Auf dem Gerät " + devCount, genreFilter.equals("device")));

        for (int k = 0; k < chips.size(); k++) {
            TextView chip = chips.get(k);
            int idx = k;
            chip.setOnClickListener(v -> {
                // The chips are only restyled in place rather than rebuilt, so their counts stay
                // as they were.
                genreFilter = keys.get(idx);
                for (int j = 0; j < chips.size(); j++) {
                    styleChip(chips.get(j), keys.get(j), j == idx);
                }
                renderGrid();
            });
            chipRow.addView(chip, Ui.lp(-2, -2, 0, 0, 8, 0));
        }
    }

    /**
     * Builds the availability and play mode line; `full` picks the long wording for the info
     * dialog and the short one for cards. A bundled game not installed, with size "12 MB" and the
     * pad mode, gives "⬇ 12 MB · 📱 Pads" in short form.
     */
    private String modeLine(GameCatalog.Game g, boolean full) {
        List<String> parts = new ArrayList<>();
        // Non-bundled games are online only, bundled ones are either installed or show their
        // download size. An empty size label falls back to plain wording.
        if (!g.bundled) {
            parts.add("Online");
        } else if (GameCatalog.installed(c, g)) {
            parts.add(full ? "✓ Auf dem Gerät – offline spielbar" : "✓ Offline");
        } else {
            String size = GameUpdater.sizeLabel(GameUpdater.downloadSize(c, GameCatalog.folder(g)));
            parts.add(full ? "Zum Laden" + (size.isEmpty() ? "" : " (" + size + ")") + " – danach offline spielbar"
                    : "⬇ " + (size.isEmpty() ? "Laden" : size));
        }
        if (g.modes.contains("pad")) parts.add(full ? "📱 Handys als Controller" : "📱 Pads");
        if (g.modes.contains("online")) parts.add(full ? "🌐 Online-Mehrspieler" : "🌐 Online");
        if (g.modes.contains("multi")) parts.add(full ? "👥 Mehrspieler an einem Gerät" : "👥 Mehrspieler");
        if (g.modes.contains("tvParam")) parts.add(full ? "📺 TV-Modus" : "📺 TV");
        return TextUtils.join(" · ", parts);
    }

    /**
     * Wraps a catalog game: the meta line becomes desc, and the play URL is computed now from the
     * current install state.
     */
    private Item ownItem(GameCatalog.Game g) {
        Item item = new Item();
        item.id = g.id; item.title = g.title; item.desc = g.meta;
        item.url = GameCatalog.playUrl(c, g);
        item.game = g;
        return item;
    }

    /**
     * Lays items out in rows of cols() cards, each weighted 1 so the columns share the width
     * equally; a new row starts every cols items, and only the first has no top margin.
     */
    private void addGrid(LinearLayout host, List<Item> items) {
        final int cols = cols();
        LinearLayout row = null;
        int i = 0;
        for (Item item : items) {
            int col = i % cols;
            if (col == 0) {
                row = Ui.hbox(c);
                host.addView(row, Ui.lp(-1, -2, 0, i == 0 ? 0 : 10, 0, 0));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (col != 0) lp.leftMargin = Ui.dp(10);
            row.addView(card(item), lp);
            i++;
        }
        // With 3 columns and 7 items the rows hold 3, 3 and 1 cards, so the last row gets 2
        // invisible fillers.
        if (row != null) {
            int filled = i % cols;
            // Pad an incomplete last row so its cards keep the column width
            if (filled != 0) {
                for (int k = filled; k < cols; k++) {
                    View fill = new View(c);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1);
                    lp.leftMargin = Ui.dp(10);
                    row.addView(fill, lp);
                }
            }
        }
    }

    /**
     * Prefers the local cover bitmap at 640 and only then asks the host to load coverUrl. Items
     * without a game get no image.
     */
    private void loadCover(Item item, ImageView target) {
        if (item.game != null) {
            Bitmap b = GameCatalog.cover(c, item.game, 640);
            if (b != null) { target.setImageBitmap(b); return; }
            if (!item.game.coverUrl.isEmpty()) host.image(item.game.coverUrl, target);
        }
    }

    /**
     * Builds a grid card: cover overlays (heart top right, info top left, "NEU" bottom right,
     * category tag bottom left), title, meta, mode line and a play or download button.
     */
    private View card(Item item) {
        LinearLayout card = Ui.vbox(c);
        card.setBackground(Ui.surface(20));
        card.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(12));
        card.setClickable(true); card.setFocusable(true);
        Ui.tvFocus(card);

        FrameLayout shot = new FrameLayout(c);
        SquareImage img = new SquareImage(c, 14);
        loadCover(item, img);
        shot.addView(img, new FrameLayout.LayoutParams(-1, -2));

        // The favourite state sits in a one-element array so the click listener can update it.
        // After each toggle it is re-read from preferences rather than simply flipped.
        final boolean[] fav = {isFav(item)};
        ImageView heart = Ui.iconButton(c, fav[0] ? R.drawable.ic_heart : R.drawable.ic_heart_outline,
                fav[0] ? Ui.LIVE : 0xFFFFFFFF, Color.argb(150, 0, 0, 0), 34, "Favorit");
        heart.setOnClickListener(v -> {
            toggleFav(item);
            fav[0] = isFav(item);
            heart.setImageResource(fav[0] ? R.drawable.ic_heart : R.drawable.ic_heart_outline);
            heart.setColorFilter(fav[0] ? Ui.LIVE : 0xFFFFFFFF);
            // Only the rails are rebuilt, so the favourites rail updates while the grid and this
            // card stay in place.
            renderRails();
        });
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(Ui.dp(34), Ui.dp(34), Gravity.TOP | Gravity.END);
        hp.topMargin = Ui.dp(6); hp.rightMargin = Ui.dp(6);
        shot.addView(heart, hp);

        if (item.game != null) {
            ImageView info = Ui.iconButton(c, R.drawable.ic_info, 0xFFFFFFFF,
                    Color.argb(150, 0, 0, 0), 34, "Beschreibung und Anleitung");
            info.setOnClickListener(v -> showInfo(item.game));
            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(Ui.dp(34), Ui.dp(34), Gravity.TOP | Gravity.START);
            ip.topMargin = Ui.dp(6); ip.leftMargin = Ui.dp(6);
            shot.addView(info, ip);
        }
        if (item.game != null && isNew(item.game)) addNewBadge(shot, Gravity.BOTTOM | Gravity.END);

        if (item.game != null && item.game.cat != null) {
            int catCol = GameCatalog.catColor(item.game.cat);
            TextView tag = Ui.text(c, GameCatalog.catShort(item.game.cat), 11, 0xFFFFFFFF, 2);
            tag.setSingleLine(true);
            tag.setPadding(Ui.dp(9), Ui.dp(3), Ui.dp(9), Ui.dp(3));
            tag.setBackground(Ui.rect(Color.argb(205, 8, 12, 34), 12,
                    catCol == 0 ? 0xFFFFFFFF : catCol, 1.5f));
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
            tp.bottomMargin = Ui.dp(6);
            tp.leftMargin = Ui.dp(6);
            shot.addView(tag, tp);
        }

        card.addView(shot, new LinearLayout.LayoutParams(-1, -2));

        TextView name = Ui.text(c, item.title, 14, Ui.TEXT, 2);
        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(name, Ui.lp(-1, -2, 0, 10, 0, 0));

        if (item.game != null) {
            // A leading "Eigenes Spiel ·" prefix is stripped from the meta text; if nothing
            // remains, the line is left out.
            String meta = item.game.meta == null ? "" : item.game.meta.replaceFirst("^Eigenes Spiel\\s*·\\s*", "");
            if (!meta.isEmpty()) {
                TextView m = Ui.text(c, meta, 12, Ui.TEXT_2, 0);
                m.setMaxLines(2); m.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(m, Ui.lp(-1, -2, 0, 3, 0, 0));
            }
            TextView mode = Ui.text(c, modeLine(item.game, false), 11, Ui.MUTED, 0);
            mode.setMaxLines(2); mode.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(mode, Ui.lp(-1, -2, 0, 3, 0, 0));
        }

        // The button reads "Laden" with a download icon only for bundled games that are not
        // installed; play() makes the same check.
        boolean needsDl = item.game != null && item.game.bundled
                && !GameCatalog.installed(c, item.game);
        LinearLayout play = Ui.button(c,
                needsDl ? "Laden" : "Jetzt spielen",
                needsDl ? R.drawable.ic_download : R.drawable.ic_play, 1);
        play.setOnClickListener(v -> play(item));
        card.addView(play, Ui.lp(-1, -2, 0, 10, 0, 0));

        // Tapping the card body opens details, while the button starts play or download.
        card.setOnClickListener(v -> details(item));
        return card;
    }

    /**
     * Uses the item's game, or finds one in `own` by id key. With a game it opens the info dialog,
     * otherwise it tries to play the item directly.
     */
    private void details(Item item) {
        GameCatalog.Game g = item.game;
        if (g == null && item.id != null) {
            for (GameCatalog.Game x : own) {
                if (GameCatalog.idKey(x.id).equals(GameCatalog.idKey(item.id))) { g = x; break; }
            }
        }
        if (g != null) { showInfo(g); return; }
        play(item);
    }

    /**
     * Bundled games that are not installed go to the install prompt instead.
     */
    private void play(Item item) {
        if (item.game != null && item.game.bundled && !GameCatalog.installed(c, item.game)) {
            askInstall(item);
            return;
        }
        // The URL is recomputed at launch rather than using the one stored when the card was
        // built, so install state changes since then are honoured.
        if (item.game != null) item.url = GameCatalog.playUrl(c, item.game);
        // Launches only https URLs; anything else returns silently without touching the recent
        // list.
        if (item.url == null || !item.url.startsWith("https://")) return;
        // Stores the game at the front of the recent list, capped at 12, before the activity
        // starts.
        pushList(RECENT_KEY, item, 12);
        renderRails();
        c.startActivity(GameActivity.intent(c, item.title, item.url));
    }

    /**
     * Offers to download the game, and to play it online when its catalog URL is https.
     */
    private void askInstall(final Item item) {
        final GameCatalog.Game g = item.game;
        String size = GameUpdater.sizeLabel(GameUpdater.downloadSize(c, GameCatalog.folder(g)));
        boolean canOnline = g.url != null && g.url.startsWith("https://");
        AlertDialog.Builder b = new AlertDialog.Builder(c,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(g.title)
                .setMessage("Lade das Spiel einmal aufs Gerät"
                        + (size.isEmpty() ? "" : " (" + size + ")")
                        + ". Danach läuft es auch ohne Internet und aktualisiert sich bei Verbindung automatisch.")
                .setPositiveButton("Laden und spielen", (d, w) -> install(item, true))
                .setNegativeButton("Abbrechen", null);
        if (canOnline) {
            // Online play launches g.url directly, not playUrl, and still records the game as
            // recently played.
            b.setNeutralButton("Online spielen", (d, w) -> {
                pushList(RECENT_KEY, item, 12);
                renderRails();
                c.startActivity(GameActivity.intent(c, item.title, g.url));
            });
        }
        AlertDialog dialog = b.create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(Ui.rect(Ui.SURFACE, 22, Ui.LINE, 1));
        }
    }

    /**
     * Shows a progress dialog and installs the game's folder in host.io, reporting progress
     * through host.ui. The dialog cannot be cancelled, but "Im Hintergrund" sets a flag so that
     * completion shows a toast instead of launching the game.
     */
    private void install(final Item item, final boolean launchAfter) {
        final GameCatalog.Game g = item.game;

        LinearLayout box = Ui.vbox(c);
        box.setPadding(Ui.dp(22), Ui.dp(18), Ui.dp(22), Ui.dp(8));
        TextView cap = Ui.text(c, g.title, 17, Ui.TEXT, 2);
        box.addView(cap);
        final TextView prog = Ui.text(c, "Verbinde …", 13, Ui.TEXT_2, 0);
        box.addView(prog, Ui.lp(-1, -2, 0, 6, 0, 10));
        final ProgressBar bar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // The bar runs in permille. It stays indeterminate until the first report with a positive
        // total.
        bar.setMax(1000);
        bar.setIndeterminate(true);
        box.addView(bar, Ui.lp(-1, -2));

        final boolean[] backgrounded = {false};
        final AlertDialog dialog = new AlertDialog.Builder(c,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(box)
                .setNegativeButton("Im Hintergrund", (d, w) -> backgrounded[0] = true)
                .setCancelable(false)
                .create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(Ui.rect(Ui.SURFACE, 22, Ui.LINE, 1));
        }

        final String folder = GameCatalog.folder(g);
        final String site = host.site();
        host.io(() -> {
            String error = null;
            try {
                GameUpdater.install(c, site, folder, (done, total) -> host.ui(() -> {
                    if (total <= 0) return;
                    bar.setIndeterminate(false);
                    // With done 3 MB and total 12 MB the bar is set to 250 and the text ends "25
                    // %".
                    bar.setProgress((int) (done * 1000 / total));
                    // A done size shown as "< 1 MB" is rewritten to "0 MB" so the text reads
                    // naturally at the start of the download.
                    prog.setText(GameUpdater.sizeLabel(done).replace("< 1 MB", "0 MB") + " von "
                            + GameUpdater.sizeLabel(total) + " · " + (done * 100 / total) + " %");
                }));
            } catch (Exception e) {
                // Only whether an error happened is used later; its text does not reach the user.
                error = e.toString();
            }
            final String err = error;
            // Closing the dialog and all further steps run through host.ui, whether or not the
            // install failed.
            host.ui(() -> {
                try { dialog.dismiss(); } catch (Exception ignored) {}
                // The chips, grid and rails are rebuilt even after a failure, so partly changed
                // install state is shown.
                if (!host.alive()) return;
                buildChips();
                renderGrid();
                renderRails();
                // The game launches only if the install succeeded, a launch was requested and the
                // user did not send it to the background; play() then finds it installed.
                if (err != null) {
                    Toast.makeText(c, "„" + g.shortTitle + "“ konnte nicht geladen werden – "
                            + "bitte mit Internet erneut versuchen.", Toast.LENGTH_LONG).show();
                } else if (launchAfter && !backgrounded[0]) {
                    play(item);
                } else {
                    Toast.makeText(c, "„" + g.shortTitle + "“ ist geladen und offline spielbar.",
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Asks for confirmation, uninstalls in host.io, then rebuilds the sections through host.ui and
     * runs `after`, if given, once the host is still alive.
     */
    private void askUninstall(final GameCatalog.Game g, final Runnable after) {
        AlertDialog dialog = new AlertDialog.Builder(c,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(g.shortTitle + " entfernen?")
                .setMessage("Das Spiel wird vom Gerät gelöscht und kann jederzeit neu geladen werden. "
                        + "Spielstände bleiben erhalten.")
                .setPositiveButton("Entfernen", (d, w) -> host.io(() -> {
                    GameUpdater.uninstall(c, GameCatalog.folder(g));
                    host.ui(() -> {
                        if (!host.alive()) return;
                        buildChips();
                        renderGrid();
                        renderRails();
                        if (after != null) after.run();
                    });
                }))
                .setNegativeButton("Abbrechen", null)
                .create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(Ui.rect(Ui.SURFACE, 22, Ui.LINE, 1));
        }
    }

    /**
     * Returns until build has created railHost. Otherwise it rebuilds the favourites, recent and
     * trailer rails in that order; addRail and addTrailerRail skip rails with no entries.
     */
    private void renderRails() {
        if (railHost == null) return;
        railHost.removeAllViews();
        addRail("Meine Lieblingsspiele", readList(FAV_KEY));
        addRail("Zuletzt gespielt", readList(RECENT_KEY));
        addTrailerRail();
    }

    /**
     * `items` and `trailers` are parallel lists of every game with a trailer.
     */
    private void addTrailerRail() {
        List<Item> items = new ArrayList<>();
        List<String> trailers = new ArrayList<>();
        for (GameCatalog.Game g : own) {
            if (g.trailer == null || g.trailer.isEmpty()) continue;
            items.add(ownItem(g));
            trailers.add(g.trailer);
        }
        if (items.isEmpty()) return;
        // The header gets less top space when it is the first child of the rail host.
        railHost.addView(Ui.sectionHeader(c, "🎬 Trailer", null, null),
                Ui.lp(-1, -2, 0, railHost.getChildCount() == 0 ? 4 : 18, 0, 10));
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(c);
        scroll.addView(row);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            final String url = trailers.get(i);
            LinearLayout tile = Ui.vbox(c);
            tile.setClickable(true); tile.setFocusable(true);
            Ui.tvFocus(tile);
            SquareImage img = new SquareImage(c, 14);
            loadCover(item, img);
            tile.addView(img, new LinearLayout.LayoutParams(Ui.dp(112), Ui.dp(112)));
            TextView name = Ui.text(c, "▶ " + item.title, 12, Ui.TEXT_2, 1);
            name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(name, Ui.lp(Ui.dp(112), -2, 0, 6, 0, 0));
            tile.setOnClickListener(v -> openTrailer(url));
            row.addView(tile, Ui.lp(Ui.dp(112), -2, 0, 0, 10, 0));
        }
        railHost.addView(scroll, Ui.lp(-1, -2));
    }

    /**
     * Tries the in-app trailer player first and falls back to any app that can view the URL; if
     * both fail, nothing happens.
     */
    private void openTrailer(String url) {
        try {
            TrailerActivity.start(c, url);
        } catch (Exception e) {
            try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Tiles here open details, not play, so bundled games still go through the info dialog.
     */
    private void addRail(String title, List<Item> items) {
        if (items.isEmpty()) return;
        railHost.addView(Ui.sectionHeader(c, title, null, null),
                Ui.lp(-1, -2, 0, railHost.getChildCount() == 0 ? 4 : 18, 0, 10));
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(c);
        scroll.addView(row);
        for (Item it : items) {
            LinearLayout tile = Ui.vbox(c);
            tile.setClickable(true); tile.setFocusable(true);
            Ui.tvFocus(tile);
            SquareImage img = new SquareImage(c, 14);
            loadCover(it, img);
            tile.addView(img, new LinearLayout.LayoutParams(Ui.dp(112), Ui.dp(112)));
            TextView name = Ui.text(c, it.title, 12, Ui.TEXT_2, 1);
            name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(name, Ui.lp(Ui.dp(112), -2, 0, 6, 0, 0));
            tile.setOnClickListener(v -> details(it));
            row.addView(tile, Ui.lp(Ui.dp(112), -2, 0, 0, 10, 0));
        }
        railHost.addView(scroll, Ui.lp(-1, -2));
    }

    private SharedPreferences prefs() { return host.prefs(); }

    /**
     * Parses the stored JSON array into items. Only entries flagged "own" whose id exactly equals
     * a game in `own` are kept, with the URL recomputed from that game; entries lacking an id or
     * title are skipped. Malformed JSON ends parsing and returns whatever was read so far.
     */
    private List<Item> readList(String key) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs().getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.id = o.optString("id"); it.title = o.optString("title");
                it.image = o.optString("image"); it.url = o.optString("url");
                if (o.optBoolean("own")) {
                    for (GameCatalog.Game g : own) {
                        // The loop does not stop at a match, so if several games share an id, the
                        // last one wins.
                        if (g.id.equals(it.id)) { it.game = g; it.url = GameCatalog.playUrl(c, g); }
                    }
                    if (it.game != null && !it.id.isEmpty() && !it.title.isEmpty()) out.add(it);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    private void writeList(String key, List<Item> items) {
        JSONArray arr = new JSONArray();
        for (Item it : items) {
            try {
                JSONObject o = new JSONObject();
                o.put("id", it.id); o.put("title", it.title);
                o.put("image", it.image == null ? "" : it.image);
                // The URL is stored only for items without a game, since catalog games get their
                // URL again from playUrl when read.
                o.put("url", it.game == null && it.url != null ? it.url : "");
                o.put("own", it.game != null);
                arr.put(o);
            } catch (Exception ignored) {}
        }
        prefs().edit().putString(key, arr.toString()).apply();
    }

    /**
     * Puts the item first, drops its earlier copy by key and keeps at most `max` entries. Pushing
     * B onto [A, B, C] gives [B, A, C], and with max 2 gives [B, A].
     */
    private void pushList(String key, Item item, int max) {
        List<Item> l = readList(key);
        List<Item> next = new ArrayList<>();
        next.add(item);
        for (Item x : l) {
            if (!x.key().equals(item.key()) && next.size() < max) next.add(x);
        }
        writeList(key, next);
    }

    /**
     * Re-reads and parses the stored favourites on each call, and every grid card calls this once.
     */
    private boolean isFav(Item item) {
        for (Item f : readList(FAV_KEY)) if (f.key().equals(item.key())) return true;
        return false;
    }

    /**
     * Removes every stored copy of the item if present, otherwise puts it first. The list is cut
     * to the first 100, so the oldest favourites drop off.
     */
    private void toggleFav(Item item) {
        List<Item> l = readList(FAV_KEY);
        List<Item> next = new ArrayList<>();
        boolean removed = false;
        for (Item f : l) {
            if (f.key().equals(item.key())) { removed = true; continue; }
            next.add(f);
        }
        if (!removed) next.add(0, item);
        writeList(FAV_KEY, next.size() > 100 ? next.subList(0, 100) : next);
    }

    @SuppressWarnings("deprecation")
    private CharSequence html(String s) {
        // From API 24 the compact mode with line-break list separators is used; older versions
        // fall back to the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST);
        }
        return Html.fromHtml(s);
    }

    /**
     * Adds a titled paragraph, or nothing when the text is null or blank.
     */
    private void section(LinearLayout box, String title, String text) {
        if (text == null || text.trim().isEmpty()) return;
        box.addView(Ui.text(c, title, 15, Ui.TEXT, 2),
                Ui.lp(-1, -2, 0, 16, 0, 6));
        TextView tv = Ui.text(c, text, 14, Ui.TEXT_2, 0);
        tv.setLineSpacing(0, 1.15f);
        box.addView(tv, Ui.lp(-1, -2));
    }

    /**
     * Adds a titled bullet list, or nothing when the list is empty; the list itself must not be
     * null.
     */
    private void bullets(LinearLayout box, String title, List<String> items) {
        if (items.isEmpty()) return;
        box.addView(Ui.text(c, title, 15, Ui.TEXT, 2),
                Ui.lp(-1, -2, 0, 16, 0, 6));
        for (String s : items) {
            TextView tv = Ui.text(c, "•  " + s, 14, Ui.TEXT_2, 0);
            tv.setLineSpacing(0, 1.15f);
            box.addView(tv, Ui.lp(-1, -2, 0, 0, 0, 6));
        }
    }

    /**
     * Builds the info dialog: cover, title, genre, mode line, play, trailer, favourite, share and
     * remove buttons, then description, instructions, controls, tips, extra HTML info and download
     * links.
     */
    private void showInfo(final GameCatalog.Game g) {
        final Item item = ownItem(g);

        LinearLayout box = Ui.vbox(c);
        box.setPadding(Ui.dp(18), Ui.dp(14), Ui.dp(18), Ui.dp(6));

        SquareImage cover = new SquareImage(c, 16);
        loadCover(item, cover);
        box.addView(cover, new LinearLayout.LayoutParams(Ui.dp(180), Ui.dp(180)));

        box.addView(Ui.text(c, g.title, 20, Ui.TEXT, 2),
                Ui.lp(-1, -2, 0, 12, 0, 0));
        if (g.genre != null && !g.genre.isEmpty()) {
            box.addView(Ui.text(c, GameCatalog.catLabel(g.cat) + " · " + genreLabel(g.genre), 13, Ui.CYAN, 1),
                    Ui.lp(-1, -2, 0, 2, 0, 0));
        }
        box.addView(Ui.text(c, modeLine(g, true), 12, Ui.MUTED, 0),
                Ui.lp(-1, -2, 0, 6, 0, 8));

        // Here a game that needs a download goes straight to install() with a launch afterwards,
        // without the askInstall prompt.
        final boolean needsDl = g.bundled && !GameCatalog.installed(c, g);
        LinearLayout play = Ui.button(c,
                needsDl ? "Laden und spielen" : "Jetzt spielen",
                needsDl ? R.drawable.ic_download : R.drawable.ic_play, 0);
        box.addView(play, Ui.lp(-1, -2, 0, 4, 0, 6));

        if (g.trailer != null && !g.trailer.isEmpty()) {
            LinearLayout trailerBtn = Ui.button(c, "Trailer ansehen", R.drawable.ic_play, 1);
            final String tsrc = g.trailer;
            trailerBtn.setOnClickListener(v -> openTrailer(tsrc));
            box.addView(trailerBtn, Ui.lp(-1, -2, 0, 0, 0, 6));
        }

        LinearLayout row = Ui.hbox(c);
        LinearLayout fav = Ui.button(c, isFav(item) ? "Favorit ✓" : "Favorit",
                isFav(item) ? R.drawable.ic_heart : R.drawable.ic_heart_outline, 1);
        LinearLayout share = Ui.button(c, "Link teilen", R.drawable.ic_open, 1);
        row.addView(fav, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams shp = new LinearLayout.LayoutParams(0, -2, 1);
        shp.leftMargin = Ui.dp(8);
        row.addView(share, shp);
        box.addView(row, Ui.lp(-1, -2));

        LinearLayout removeBtn = null;
        // The remove button appears only for bundled games that GameUpdater reports as removable.
        if (g.bundled && GameUpdater.isRemovable(c, GameCatalog.folder(g))) {
            removeBtn = Ui.button(c, "Vom Gerät entfernen", R.drawable.ic_delete, 1);
            box.addView(removeBtn, Ui.lp(-1, -2, 0, 8, 0, 0));
        }

        section(box, "Worum geht's?", g.desc);
        section(box, "Spielweise", g.anleitung);
        bullets(box, "Steuerung", g.steuerung);
        bullets(box, "Tipps", g.tipps);
        // The HTML info text is shown only when there are no instructions, so the two never appear
        // together.
        if (g.info != null && !g.info.isEmpty() && (g.anleitung == null || g.anleitung.isEmpty())) {
            TextView info = Ui.text(c, html(g.info), 13, Ui.TEXT_2, 0);
            info.setLineSpacing(0, 1.15f);
            box.addView(info, Ui.lp(-1, -2, 0, 12, 0, 6));
        }
        // Each entry is a pair of label and URL, opened with any app that can view it; failures
        // are ignored.
        for (String[] dl : g.downloads) {
            LinearLayout db = Ui.button(c, dl[0] + " herunterladen", R.drawable.ic_open, 1);
            db.setOnClickListener(v -> {
                try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dl[1]))); }
                catch (Exception ignored) {}
            });
            box.addView(db, Ui.lp(-1, -2, 0, 10, 0, 6));
        }

        ScrollView sv = new ScrollView(c);
        sv.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(c,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(sv)
                .setPositiveButton("Schließen", null)
                .create();

        // The listeners are set after create() because they must dismiss this dialog.
        play.setOnClickListener(v -> {
            dialog.dismiss();
            if (needsDl) install(item, true); else play(item);
        });
        if (removeBtn != null) removeBtn.setOnClickListener(v -> {
            dialog.dismiss();
            askUninstall(g, null);
        });
        // Toggling closes and reopens the dialog so the favourite label and icon match, and
        // rebuilds the rails and grid so their hearts do too.
        fav.setOnClickListener(v -> {
            toggleFav(item);
            dialog.dismiss();
            renderRails();
            renderGrid();
            showInfo(g);
        });
        // The shared text is the title and g.url joined by a dash.
        share.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, g.title)
                        .putExtra(Intent.EXTRA_TEXT, g.title + " – " + g.url);
                c.startActivity(Intent.createChooser(i, "Teilen"));
            } catch (Exception ignored) {}
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(Ui.rect(Ui.SURFACE, 22, Ui.LINE, 1));
        }
    }

    // The last NEW_COUNT entries of the catalog count as new
    private boolean isNew(GameCatalog.Game g) {
        // With 20 games the entries at indices 14 to 19 are new; with 6 or fewer games all are
        // new. A game not in `own` gives -1 and is never new.
        int i = own.indexOf(g);
        return i >= 0 && i >= own.size() - NEW_COUNT;
    }

    /**
     * Adds the "NEU" badge to a cover frame at the given corner, with a 6dp margin on every side.
     */
    private void addNewBadge(FrameLayout parent, int gravity) {
        TextView badge = Ui.text(c, "NEU", 10, 0xFFFFFFFF, 2);
        badge.setPadding(Ui.dp(8), Ui.dp(2), Ui.dp(8), Ui.dp(2));
        badge.setBackground(Ui.rect(Ui.LIVE, 10, Ui.LIVE, 0));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        bp.setMargins(Ui.dp(6), Ui.dp(6), Ui.dp(6), Ui.dp(6));
        parent.addView(badge, bp);
    }

    /**
     * Builds a compact 132dp tile for the themed rows; unlike grid cards it has no play button and
     * always opens details.
     */
    private View rowTile(final GameCatalog.Game g) {
        final Item item = ownItem(g);
        LinearLayout tile = Ui.vbox(c);
        tile.setClickable(true); tile.setFocusable(true);
        Ui.tvFocus(tile);
        FrameLayout shot = new FrameLayout(c);
        SquareImage img = new SquareImage(c, 16);
        loadCover(item, img);
        shot.addView(img, new FrameLayout.LayoutParams(-1, -2));
        if (isNew(g)) addNewBadge(shot, Gravity.TOP | Gravity.END);
        tile.addView(shot, new LinearLayout.LayoutParams(Ui.dp(132), -2));
        int catCol = GameCatalog.catColor(g.cat);
        // The category tag uses the category colour as text colour, or cyan when there is none.
        TextView tag = Ui.text(c, GameCatalog.catShort(g.cat), 11, catCol == 0 ? Ui.CYAN : catCol, 2);
        tag.setSingleLine(true);
        tile.addView(tag, Ui.lp(Ui.dp(132), -2, 0, 6, 0, 0));
        String t = g.title == null ? "" : g.title.split(" \\u2013 ")[0];
        TextView name = Ui.text(c, t, 13, Ui.TEXT, 2);
        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(name, Ui.lp(Ui.dp(132), -2, 0, 1, 0, 0));
        tile.setOnClickListener(v -> details(item));
        return tile;
    }

    private void addRow(String title, List<GameCatalog.Game> games) {
        // Rows with fewer than three games are not shown at all.
        if (games.size() < 3) return;
        rowsHost.addView(Ui.sectionHeader(c, title, null, null), Ui.lp(-1, -2, 0, 16, 0, 10));
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(c);
        scroll.addView(row);
        for (GameCatalog.Game g : games) row.addView(rowTile(g), Ui.lp(-2, -2, 0, 0, 12, 0));
        rowsHost.addView(scroll, Ui.lp(-1, -2));
    }

    /**
     * Themed rows are shown only with no search and no filter. In order they are the newest 12
     * from the end of `own`, the popular ids, up to 14 online or same-device multiplayer games,
     * and one row per category.
     */
    private void renderRows() {
        if (rowsHost == null) return;
        rowsHost.removeAllViews();
        if (!query.isEmpty() || !genreFilter.isEmpty()) return;

        List<GameCatalog.Game> fresh = new ArrayList<>();
        // Walks `own` backwards so the newest game comes first.
        for (int i = own.size() - 1; i >= 0 && fresh.size() < 12; i--) fresh.add(own.get(i));
        addRow("Neue Spiele", fresh);

        List<GameCatalog.Game> popular = new ArrayList<>();
        for (String id : POPULAR) {
            for (GameCatalog.Game g : own) {
                if (GameCatalog.idKey(g.id).equals(GameCatalog.idKey(id))) { popular.add(g); break; }
            }
        }
        addRow("Beliebte Spiele", popular);

        List<GameCatalog.Game> friends = new ArrayList<>();
        for (GameCatalog.Game g : own) {
            if (friends.size() < 14 && (g.modes.contains("online") || g.modes.contains("multi"))) friends.add(g);
        }
        addRow("Mit Freunden spielen", friends);

        for (String[] cat : GameCatalog.CATS) {
            List<GameCatalog.Game> line = new ArrayList<>();
            for (GameCatalog.Game g : own) {
                if (cat[0].equals(g.cat) && line.size() < 12) line.add(g);
            }
            // A category row needs at least five games and shows at most twelve, titled with its
            // emoji and the category's display name.
            if (line.size() >= 5) addRow(catEmoji(cat[0]) + " " + cat[1], line);
        }
    }

    /**
     * Rebuilds the themed rows and then the grid, keeping games that pass the filter and whose
     * search text contains the query.
     */
    private void renderGrid() {
        if (gridHost == null) return;
        renderRows();
        gridHost.removeAllViews();
        List<Item> items = new ArrayList<>();
        for (GameCatalog.Game g : own) {
            if (!genreFilter.isEmpty()) {
                if ("multi".equals(genreFilter)) {
                    if (!isMulti(g)) continue;
                } else if ("device".equals(genreFilter)) {
                    if (!GameCatalog.installed(c, g)) continue;
                } else if (!genreFilter.equals(g.cat)) {
                    continue;
                }
            }
            if (!query.isEmpty()) {
                // The search text joins title, short title, meta, description, genre label and
                // category label, lower-cased like the query.
                String hay = (g.title + " " + g.shortTitle + " " + g.meta + " " + g.desc + " "
                        + genreLabel(g.genre == null ? "" : g.genre) + " "
                        + GameCatalog.catLabel(g.cat))
                        .toLowerCase(Locale.ROOT);
                if (!hay.contains(query)) continue;
            }
            items.add(ownItem(g));
        }
        addGrid(gridHost, items);
        // No results reads "Keine Spiele gefunden." without any filter, else "Kein Treffer" plus
        // the query if there is one. Results without filter or query leave the status empty. Four
        // multiplayer results without a query read "4 Spiele · Mehrspieler".
        status.setText(items.isEmpty()
                ? (query.isEmpty() && genreFilter.isEmpty()
                    ? "Keine Spiele gefunden."
                    : "Kein Treffer" + (query.isEmpty() ? "." : " für „" + query + "“."))
                : (query.isEmpty() && genreFilter.isEmpty()
                    ? "" : items.size() + " Spiele" + (genreFilter.isEmpty() ? ""
                        : " \u00b7 " + filterLabel(genreFilter))));
    }

    /**
     * Square cover image with rounded corners: centre crop, a placeholder background, and clipping
     * to a rounded outline with the given radius in dp.
     */
    private static final class SquareImage extends ImageView {
        SquareImage(Context ctx, float corner) {
            super(ctx);
            setScaleType(ScaleType.CENTER_CROP);
            setBackgroundColor(Ui.SURFACE_2);
            // The radius is converted once here and captured by the outline provider for every
            // later layout.
            final float r = Ui.dp(corner);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
                }
            });
            setClipToOutline(true);
        }
        // Height follows width so the image stays square
        @Override protected void onMeasure(int w, int h) { super.onMeasure(w, w); }
    }
}
