/*
 * Builds the home screen's horizontal card carousel and the row of page dots beneath it. The
 * constructor adds its fixed slides in order: welcome if the host supplies text, then live, then
 * directory if available, then the game of the day if enabled and found. It then asks the host for
 * three feeds, and each callback appends its slide when it arrives. Every slide is sized by add or
 * setEventSlide, and both rebuild the dots, so the dot count always follows the strip's child
 * count. Touch release snaps to the nearest page, and every scroll change recomputes which dot is
 * active. Slides call back into Host, except the game slide and the season dialog, which start
 * activities directly.
 */
package de.priletix.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-Hero als horizontaler Slider: Welcome-, Live-, Verzeichnis- und Spiel-Slide sowie
 * nachgeladene Feed-Slides (Podcast, Musik, News); optional eine Saison-Slide an erster
 * Stelle. Darunter Punkte, die die aktuelle Slide anzeigen.
 */
final class HomeHero {

    /**
     * Everything the carousel needs from its owner: content sources, navigation targets, image
     * loading, haptics and a liveness check. The constructor's feed callbacks call alive() before
     * they touch any views.
     */
    interface Host {
        String stationId();

        boolean hasDirectory();

        boolean gamesEnabled();

        String brandName();

        /** Eyebrow, Titel und Slogan der Welcome-Slide, null wenn nicht gepflegt. */
        String[] welcome();

        Activity act();

        /**
         * Used both as each slide's layout width and as the page step for snapping and dots. If it
         * changes after slides were added, the existing slides keep their old width while paging
         * uses the new one.
         */
        int slideWidthPx();

        void listen();

        void surprise();

        void openDirectory();

        void openGames();

        /** null bei leerem Feed. */
        void loadPodcast(Consumer<JSONArray> cb);

        void openPodcast();

        /** null bei leerem Feed. */
        void loadMusicTeaser(Consumer<String[]> cb);

        void openMusic(String embedHtml);

        /** null bei leerem Feed. */
        void loadNews(Consumer<JSONArray> cb);

        void openNews(JSONObject item);

        /** Liefert Sendername und Logo-URL. */
        void stationInfo(String id, BiConsumer<String, String> cb);

        /**
         * Receives the live slide's title view, which starts as "Live-Stream". The carousel hands
         * the view over and never updates it itself.
         */
        void nowLine(String id, TextView titleView);

        void loadImage(String url, ImageView view);

        void haptic(View v);

        /** Ob die Activity noch lebt. */
        boolean alive();
    }

    private final Host host;
    private final Activity activity;
    private final LinearLayout root;
    private final HorizontalScrollView scroll;
    private final LinearLayout strip;
    private final LinearLayout dots;
    /**
     * The season slide currently at index 0 of the strip, kept so setEventSlide can remove it
     * before inserting a replacement; null when none is shown.
     */
    private View eventSlide;

    /**
     * Fixed slide height in dp, applied identically in add and setEventSlide.
     */
    private static final int HEIGHT_DP = 214;
    /**
     * Right margin after each slide and the top margin of the dots row; one page step is
     * slideWidthPx() + dp(10).
     */
    private static final int GAP_DP = 10;

    HomeHero(Host host) {
        this.host = host;
        activity = host.act();
        root = Ui.vbox(activity);

        scroll = Ui.rail(activity, 16);
        // Holds the slides; a child's index in this strip is its page index and its dot index.
        strip = Ui.railInner(scroll);
        dots = Ui.hbox(activity);
        dots.setGravity(Gravity.CENTER);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        root.addView(dots, Ui.lp(-1, -2, 0, GAP_DP, 0, 0));

        // Nach dem Loslassen auf die naechstgelegene Slide einrasten.
        scroll.setOnTouchListener((view, event) -> {
            // Only release and cancel trigger the snap; moves while dragging are left to the
            // scroll view.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The snap runs 90 ms after release and reads the scroll position at that point,
                // not at the moment the finger lifts.
                scroll.postDelayed(() -> {
                    int step = host.slideWidthPx() + Ui.dp(GAP_DP);
                    // Example: slide width 300 px and 10 dp = 30 px at density 3 give a step of
                    // 330; scrollX 500 gives 1.515, which rounds to page 2 and scrolls to 660.
                    int page = Math.round((float) scroll.getScrollX() / step);
                    // Clamps to the last slide; with an empty strip min gives -1 and max lifts it
                    // back to 0.
                    page = Math.max(0, Math.min(strip.getChildCount() - 1, page));
                    scroll.smoothScrollTo(page * step, 0);
                }, 90);
            }
            // Returning false leaves the event unconsumed, so the scroll view still drags and
            // flings normally.
            return false;
        });
        // Keeps the wide active dot in step with every scroll movement, including the snap
        // animation.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> updateDots());

        String[] welcome = host.welcome();
        if (welcome != null) {
            // The array must hold at least three entries: eyebrow, brand title and slogan.
            add(welcomeSlide(welcome[0], welcome[1], welcome[2]));
        }
        add(liveSlide());
        if (host.hasDirectory()) {
            add(directorySlide());
        }
        if (host.gamesEnabled()) {
            View game = gameSlide();
            if (game != null) {
                add(game);
            }
        }
        host.loadPodcast(feed -> {
            // Only the newest episode, the first array entry, becomes a slide; a dead activity or
            // empty feed adds nothing.
            if (!host.alive() || feed == null || feed.length() == 0) return;
            JSONObject ep = feed.optJSONObject(0);
            if (ep == null) return;
            // A missing title falls back to "Podcast-Folge"; a missing image gives "", which makes
            // textImageSlide use the decor circle instead of a cover.
            add(textImageSlide("NEU IM PODCAST",
                    ep.optString("title", "Podcast-Folge"), ep.optString("image", ""),
                    "Anhören", R.drawable.ic_podcast, host::openPodcast));
        });
        host.loadMusicTeaser(teaser -> {
            // The teaser needs three entries: title, cover URL, and the embed HTML that is passed
            // to openMusic on tap.
            if (!host.alive() || teaser == null) return;
            add(textImageSlide("UNSERE MUSIK", teaser[0], teaser[1],
                    "Anhören", R.drawable.ic_music, () -> host.openMusic(teaser[2])));
        });
        host.loadNews(feed -> {
            if (!host.alive() || feed == null || feed.length() == 0) return;
            JSONObject article = feed.optJSONObject(0);
            if (article == null) return;
            // News reads its cover from "image_url", unlike the podcast's "image", and its title
            // falls back to an empty string.
            add(textImageSlide("NEWS & MAGAZIN",
                    article.optString("title", ""), article.optString("image_url", ""),
                    "Lesen", R.drawable.ic_news, () -> host.openNews(article)));
        });
    }

    View view() {
        return root;
    }

    /**
     * Null slides are ignored; others go to the end of the strip with fixed size and trailing gap,
     * and the dots are rebuilt.
     */
    private void add(View slide) {
        if (slide == null) return;
        LinearLayout.LayoutParams lp = Ui.lp(host.slideWidthPx(), Ui.dp(HEIGHT_DP), 0, 0, GAP_DP, 0);
        strip.addView(slide, lp);
        rebuildDots();
    }

    /** Setzt oder entfernt die Saison-Slide; sie steht als erste im Karussell.
     * {@code cb} schaltet die Saison-Effekte. */
    void setEventSlide(Seasons.Event ev,
                       SharedPreferences prefs, Consumer<Boolean> cb) {
        // Any previous season slide is removed first, so at most one sits in the strip and calling
        // with null simply removes it.
        if (eventSlide != null) {
            strip.removeView(eventSlide);
            eventSlide = null;
        }
        // Only events flagged hero get a slide; it is inserted at index 0, ahead of the welcome
        // slide.
        if (ev != null && ev.hero) {
            eventSlide = eventSlide(ev, prefs, cb);
            strip.addView(eventSlide, 0,
                    Ui.lp(host.slideWidthPx(), Ui.dp(HEIGHT_DP), 0, 0, GAP_DP, 0));
            // Jumps back to the start so the new first slide is the one shown.
            scroll.scrollTo(0, 0);
        }
        // Runs on both paths so the dot count matches the strip after removal as well as
        // insertion.
        rebuildDots();
    }

    /**
     * Creates one dot per slide; with fewer than two slides the row is hidden, because one dot
     * shows nothing.
     */
    private void rebuildDots() {
        dots.removeAllViews();
        int count = strip.getChildCount();
        if (count < 2) {
            dots.setVisibility(View.GONE);
            return;
        }
        dots.setVisibility(View.VISIBLE);
        // Dots start as bare 6 dp squares with 3 dp side margins; updateDots gives them width and
        // colour.
        for (int i = 0; i < count; i++) {
            dots.addView(new View(activity),
                    Ui.lp(Ui.dp(6), Ui.dp(6), 3, 0, 3, 0));
        }
        updateDots();
    }

    /**
     * Derives the page the same way as the snap logic but clamps by dot count. Math.max(1, step)
     * avoids division by zero if width plus gap is 0.
     */
    private void updateDots() {
        int count = dots.getChildCount();
        if (count == 0) return;
        int step = host.slideWidthPx() + Ui.dp(GAP_DP);
        int page = Math.max(0, Math.min(count - 1, Math.round((float) scroll.getScrollX() / Math.max(1, step))));
        for (int i = 0; i < count; i++) {
            View dot = dots.getChildAt(i);
            boolean active = i == page;
            ViewGroup.LayoutParams lp = dot.getLayoutParams();
            // The active dot stretches to 18 dp and the others stay at 6 dp; inactive ones use
            // Ui.alpha(-1, 60), where -1 is opaque white as a colour int.
            lp.width = Ui.dp(active ? 18 : 6);
            dot.setLayoutParams(lp);
            dot.setBackground(Ui.rect(active ? Ui.accent : Ui.alpha(-1, 60), 3, 0, 0));
        }
    }

    /** Gemeinsamer Rahmen: Verlauf from -> to, abgerundet und klickbar. */
    private FrameLayout base(int from, int to) {
        // The outline uses the same 26 dp radius as the gradient, so clipping to the outline trims
        // cover images and decor to the rounded corners.
        FrameLayout f = new FrameLayout(activity);
        f.setBackground(Ui.gradient(from, to, 26, GradientDrawable.Orientation.TL_BR));
        f.setClipToOutline(true);
        f.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(26));
            }
        });
        // Clickable and focusable so the frame takes taps and keyboard focus; its children are
        // made non-clickable so that taps land here.
        f.setClickable(true);
        f.setFocusable(true);
        Ui.pressScale(f);
        return f;
    }

    /** Lesbarkeit ueber Coverbildern: nach unten dunkler werdender Verlauf. */
    private View scrim() {
        View s = new View(activity);
        // BOTTOM_TOP puts the first colour at the bottom. Alpha falls 245, 215, 120, 0 going
        // upward, so bottom-aligned text sits on an almost opaque dark band.
        s.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.argb(245, 6, 9, 24), Color.argb(215, 6, 9, 24),
                        Color.argb(120, 6, 9, 24), Color.argb(0, 6, 9, 24)}));
        return s;
    }

    /** Dezenter Akzentkreis oben rechts als Dekor. */
    private View decorCircle(FrameLayout f) {
        // A 220 dp oval pushed out by negative margins, 90 dp up and 70 dp past the end, so only a
        // corner shows after base clips it.
        View c = new View(activity);
        c.setBackground(Ui.oval(Ui.alpha(Ui.CYAN, 20)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(220), Ui.dp(220), Gravity.END | Gravity.TOP);
        lp.setMargins(0, -Ui.dp(90), -Ui.dp(70), 0);
        f.addView(c, lp);
        return c;
    }

    /**
     * Both buttons get weight 1 and split the row evenly; a lone primary fills the whole row. The
     * height is fixed at 44 dp.
     */
    private LinearLayout buttons(View primary, View second) {
        LinearLayout row = Ui.hbox(activity);
        row.addView(primary, new LinearLayout.LayoutParams(0, Ui.dp(44), 1));
        if (second != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(44), 1);
            lp.leftMargin = Ui.dp(8);
            row.addView(second, lp);
        }
        return row;
    }

    /** Button im Button: die Slide selbst nimmt den onClick. */
    private View button(String text, int iconRes, int variant) {
        View b = Ui.button(activity, text, iconRes, variant);
        // A non-clickable button does not consume the tap, so the slide's own click listener
        // handles taps on the button as well.
        b.setClickable(false);
        return b;
    }

    /** Welcome-Slide: Eyebrow, Titel, Slogan und ein Button. */
    private View welcomeSlide(String eyebrow, String brand, String slogan) {
        FrameLayout slide = base(Ui.heroFrom, Ui.heroTo);
        decorCircle(slide);

        LinearLayout col = Ui.vbox(activity);
        col.setPadding(Ui.dp(20), Ui.dp(18), Ui.dp(20), Ui.dp(18));

        // Blank eyebrow or slogan lines are left out entirely rather than shown empty.
        if (eyebrow != null && !eyebrow.trim().isEmpty()) {
            col.addView(Ui.eyebrow(activity, eyebrow, Ui.CYAN));
        }
        TextView title = Ui.text(activity, brand, 24, -1, 2);
        Ui.ellipsize(title, 3);
        col.addView(title, Ui.lp(-1, -2, 0, 6, 0, 0));
        if (slogan != null && !slogan.trim().isEmpty()) {
            TextView sub = Ui.text(activity, slogan, 13, Ui.alpha(-1, 205), 0);
            Ui.ellipsize(sub, 3);
            col.addView(sub, Ui.lp(-1, -2, 0, 8, 0, 0));
        }
        col.addView(buttons(button("Jetzt hören", R.drawable.ic_play, 0), null),
                Ui.lp(-1, -2, 0, 14, 0, 0));

        slide.addView(col, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        slide.setOnClickListener(v -> {
            host.haptic(v);
            host.listen();
        });
        return slide;
    }

    /** Live-Slide: Live-Badge mit Sendername, aktueller Titel, ein Button und rechts das Senderlogo. */
    private View liveSlide() {
        String id = host.stationId();
        FrameLayout slide = base(Ui.heroFrom, Ui.heroTo);
        decorCircle(slide);

        // Zunaechst das App-Logo; das Senderlogo folgt, sobald stationInfo antwortet.
        ImageView vignette = Ui.cover(activity, 22);
        vignette.setImageResource(R.drawable.app_logo);
        FrameLayout.LayoutParams lpv = new FrameLayout.LayoutParams(Ui.dp(132), Ui.dp(132), Gravity.END | Gravity.CENTER_VERTICAL);
        lpv.rightMargin = Ui.dp(16);
        slide.addView(vignette, lpv);

        LinearLayout col = Ui.vbox(activity);
        // The 162 dp right padding reserves the 132 dp logo, its 16 dp margin and 14 dp of
        // spacing, so text never runs under the logo.
        col.setPadding(Ui.dp(20), Ui.dp(18), Ui.dp(162), Ui.dp(18));

        LinearLayout chips = Ui.hbox(activity);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        chips.addView(Ui.liveBadge(activity, true));
        TextView station = Ui.eyebrow(activity, "Jetzt live", Ui.CYAN);
        station.setSingleLine(true);
        station.setEllipsize(TextUtils.TruncateAt.END);
        chips.addView(station, Ui.lp(-2, -2, 8, 0, 0, 0));
        col.addView(chips);

        TextView program = Ui.text(activity, "Live-Stream", 21, -1, 2);
        Ui.ellipsize(program, 3);
        program.setLineSpacing(0, 1.06f);
        col.addView(program, Ui.lp(-1, -2, 0, 10, 0, 0));

        col.addView(button("Jetzt hören", R.drawable.ic_play, 0),
                Ui.lp(-1, Ui.dp(44), 0, 16, 0, 0));

        slide.addView(col, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_VERTICAL));
        host.stationInfo(id, (name, image) -> {
            // Empty or null values keep the placeholders "Jetzt live" and the app logo.
            // Locale.ROOT keeps upper-casing independent of the device language.
            if (name != null && !name.isEmpty()) station.setText(name.toUpperCase(Locale.ROOT));
            if (image != null && !image.isEmpty()) host.loadImage(image, vignette);
        });
        host.nowLine(id, program);
        slide.setOnClickListener(v -> {
            host.haptic(v);
            host.listen();
        });
        return slide;
    }

    /** Radioverzeichnis-Slide: Verlauf, Kreis- und Globus-Dekor, Titel, Beschreibung und Such-Zeile. */
    private View directorySlide() {
        // Fixed blue-to-teal gradient, so this slide does not follow the theme colours that the
        // other slides take from Ui.heroFrom/heroTo.
        FrameLayout slide = base(Color.rgb(6, 40, 92), Color.rgb(8, 112, 140));
        View disc = new View(activity);
        disc.setBackground(Ui.rect(0, 90, Ui.alpha(-1, 40), 2));
        FrameLayout.LayoutParams lpd = new FrameLayout.LayoutParams(Ui.dp(180), Ui.dp(180), Gravity.END | Gravity.TOP);
        lpd.setMargins(0, -Ui.dp(50), -Ui.dp(50), 0);
        slide.addView(disc, lpd);
        ImageView globe = Ui.icon(activity, R.drawable.ic_globe, Ui.alpha(-1, 90), 64);
        FrameLayout.LayoutParams lpg = new FrameLayout.LayoutParams(Ui.dp(64), Ui.dp(64), Gravity.END | Gravity.TOP);
        lpg.setMargins(0, Ui.dp(14), Ui.dp(18), 0);
        slide.addView(globe, lpg);

        LinearLayout col = Ui.vbox(activity);
        col.setPadding(Ui.dp(20), Ui.dp(18), Ui.dp(20), Ui.dp(18));
        col.addView(Ui.eyebrow(activity, "Radioverzeichnis", Ui.CYAN));
        col.addView(Ui.text(activity, "Radios aus aller Welt", 24, -1, 2), Ui.lp(-1, -2, 0, 6, 0, 0));
        TextView sub = Ui.text(activity, "Tausende Webradios von laut.fm und weltweit – suchen, reinhören, Favoriten speichern.", 13, Ui.alpha(-1, 210), 0);
        Ui.ellipsize(sub, 2);
        col.addView(sub, Ui.lp(-1, -2, 0, 8, 0, 0));
        // The search field is only a picture; it has no listener of its own, so a tap reaches the
        // slide and opens the directory.
        LinearLayout fake = Ui.hbox(activity);
        fake.setGravity(Gravity.CENTER_VERTICAL);
        fake.setPadding(Ui.dp(16), 0, Ui.dp(16), 0);
        fake.setBackground(Ui.rect(Ui.alpha(-1, 36), 24, Ui.alpha(-1, 70), 1));
        fake.addView(Ui.icon(activity, R.drawable.ic_search, Ui.alpha(-1, 210), 20));
        fake.addView(Ui.text(activity, "Lieblingssender suchen …", 14, Ui.alpha(-1, 200), 0), Ui.lp(-2, -2, 10, 0, 0, 0));
        col.addView(fake, Ui.lp(-1, Ui.dp(46), 0, 14, 0, 0));

        slide.addView(col, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_VERTICAL));
        slide.setOnClickListener(v -> {
            host.haptic(v);
            host.openDirectory();
        });
        return slide;
    }

    /** Spiel-des-Tages-Slide: taeglich wechselndes Spiel mit Cover, Scrim, Titel und zwei Buttons.
     * null ohne Spiel mit Cover oder ohne https-Link. */
    private View gameSlide() {
        // Only games with a cover qualify; any exception while loading the catalogue is swallowed
        // and yields no slide.
        List<GameCatalog.Game> games = new ArrayList<>();
        try {
            for (GameCatalog.Game g : GameCatalog.load(activity)) {
                if (g.cover != null && !g.cover.isEmpty()) games.add(g);
            }
        } catch (Exception ignored) {
        }
        if (games.isEmpty()) return null;
        // Whole days since the epoch in UTC, so the same game shows all day and the next one
        // appears at UTC midnight. Example: day 100 with 7 games picks index 100 % 7 = 2.
        long day = System.currentTimeMillis() / 86_400_000L;
        GameCatalog.Game g = games.get((int) (Math.abs(day) % games.size()));
        String url = GameCatalog.playUrl(activity, g);
        if (url == null || !url.startsWith("https://")) return null;
        FrameLayout slide = base(Ui.SURFACE_2, Ui.SURFACE);
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap art = GameCatalog.cover(activity, g, 960);
        // If no bitmap comes back, the cover view stays empty over the surface gradient and the
        // scrim.
        if (art != null) cover.setImageBitmap(art);
        slide.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        slide.addView(scrim(), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout col = Ui.vbox(activity);
        col.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(16));
        col.addView(Ui.eyebrow(activity, "Spiel des Tages", Ui.CYAN));
        // Keeps the part before the first " – ", so "Snake – Classic" becomes "Snake"; a null
        // title gives an empty heading and launch name.
        String name = g.title == null ? "" : g.title.split(" – ")[0];
        col.addView(Ui.text(activity, name, 24, -1, 2), Ui.lp(-1, -2, 0, 4, 0, 0));
        col.addView(buttons(button("Jetzt spielen", R.drawable.ic_play, 0),
                button("Alle Spiele", R.drawable.ic_gamepad, 2)), Ui.lp(-1, -2, 0, 12, 0, 0));
        slide.addView(col, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        slide.setOnClickListener(v -> {
            host.haptic(v);
            activity.startActivity(GameActivity.intent(activity, name, url));
        });
        return slide;
    }

    /** Feed-Slide: Coverbild (sonst Dekorkreis), Scrim, Eyebrow, Titel und ein Button. */
    private View textImageSlide(String eyebrow, String title, String coverUrl,
                                String buttonLabel, int iconRes, Runnable onClick) {
        FrameLayout slide = base(Ui.heroFrom, Ui.heroTo);
        // With a blank URL the decor circle takes the place of the cover; otherwise the host loads
        // the image into a full-size center-cropped view.
        if (coverUrl == null || coverUrl.trim().isEmpty()) {
            decorCircle(slide);
        } else {
            ImageView cover = new ImageView(activity);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            slide.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            host.loadImage(coverUrl, cover);
        }
        // The scrim goes in on both paths, so the slide keeps the same dark lower band even
        // without a picture.
        slide.addView(scrim(), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = Ui.vbox(activity);
        col.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(16));
        col.addView(Ui.eyebrow(activity, eyebrow, Ui.CYAN));
        TextView heading = Ui.text(activity, title, 20, -1, 2);
        Ui.ellipsize(heading, 3);
        heading.setLineSpacing(0, 1.06f);
        col.addView(heading, Ui.lp(-1, -2, 0, 5, 0, 0));
        col.addView(buttons(button(buttonLabel, iconRes, 0), null),
                Ui.lp(-1, -2, 0, 12, 0, 0));

        slide.addView(col, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        slide.setOnClickListener(v -> {
            host.haptic(v);
            onClick.run();
        });
        return slide;
    }

    /** Saison-Slide: Verlauf aus den Saisonfarben, Emoji, Titel, Zeitraum, Teaser und ein Button.
     * Tippen oeffnet die Details. */
    private View eventSlide(Seasons.Event ev,
                            SharedPreferences prefs, Consumer<Boolean> cb) {
        // Saisonfarben stark mit Nachtblau gemischt, damit weisser Text lesbar bleibt
        final int night = Color.rgb(8, 10, 30);
        // Both gradient ends come from the event's two accent colours, mixed with the same night
        // tone.
        FrameLayout slide = base(Ui.mix(ev.accent, night, .62f), Ui.mix(ev.accent2, night, .62f));

        TextView emoji = Ui.text(activity, ev.emoji, 54, -1, 0);
        FrameLayout.LayoutParams lpe = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
        lpe.setMargins(0, Ui.dp(14), Ui.dp(18), 0);
        slide.addView(emoji, lpe);

        LinearLayout col = Ui.vbox(activity);
        // The 92 dp right padding keeps the title and teaser clear of the emoji in the top-right
        // corner.
        col.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(92), Ui.dp(16));
        col.addView(Ui.eyebrow(activity, "JETZT AKTUELL", Ui.alpha(-1, 210)));
        TextView title = Ui.text(activity, ev.card.title, 22, -1, 2);
        // The title is limited to one line here; the details dialog shows it in full.
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(title, Ui.lp(-1, -2, 0, 4, 0, 0));
        // The period line is skipped when empty; period, like the other card strings, must not be
        // null.
        if (!ev.card.period.isEmpty()) {
            col.addView(Ui.text(activity, ev.card.period, 12, Ui.alpha(-1, 235), 1),
                    Ui.lp(-1, -2, 0, 3, 0, 0));
        }
        TextView teaser = Ui.text(activity, ev.card.text, 13, Ui.alpha(-1, 215), 0);
        Ui.ellipsize(teaser, 2);
        col.addView(teaser, Ui.lp(-1, -2, 0, 6, 0, 0));
        col.addView(buttons(button("Mehr erfahren", R.drawable.ic_info, 0), null),
                Ui.lp(-1, -2, 0, 12, 0, 0));

        slide.addView(col, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_VERTICAL));
        slide.setOnClickListener(v -> {
            host.haptic(v);
            showEventDetails(ev, prefs, cb);
        });
        return slide;
    }

    /** Vollstaendige Karte als Dialog: alle Fakten, der Ausblick, alle Links und der Effekt-Schalter. */
    private void showEventDetails(Seasons.Event ev,
                                  SharedPreferences prefs, Consumer<Boolean> cb) {
        // Tap handlers can fire late, so no dialog is built once the activity is gone.
        if (!host.alive()) return;
        LinearLayout col = Ui.vbox(activity);
        col.setPadding(Ui.dp(20), Ui.dp(18), Ui.dp(20), Ui.dp(12));
        col.addView(Ui.text(activity, ev.emoji + "  " + ev.card.title, 22, -1, 2));
        if (!ev.card.period.isEmpty()) {
            col.addView(Ui.text(activity, "Zeitraum: " + ev.card.period,
                    13, Ui.TEXT_2, 1), Ui.lp(-1, -2, 0, 4, 0, 0));
        }
        col.addView(Ui.text(activity, ev.card.text, 14, Ui.alpha(-1, 225), 0),
                Ui.lp(-1, -2, 0, 10, 0, 0));
        // Each fact is a pair of label and value: the label takes the remaining width through
        // weight 1, and the value sits at the right.
        for (String[] fact : ev.card.facts) {
            LinearLayout r = Ui.hbox(activity);
            r.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
            r.addView(Ui.text(activity, fact[0], 13, Ui.TEXT_2, 0),
                    new LinearLayout.LayoutParams(0, -2, 1));
            r.addView(Ui.text(activity, fact[1], 13, -1, 2));
            col.addView(r, Ui.lp(-1, -2, 0, 2, 0, 0));
        }
        // The upcoming event is mentioned only if it has a name; its start date is added through
        // Seasons.dayMonth only when nextFrom is set.
        if (!ev.card.nextName.isEmpty()) {
            col.addView(Ui.text(activity, "Als Nächstes: " + ev.card.nextEmoji
                            + " " + ev.card.nextName
                            + (ev.card.nextFrom.isEmpty() ? "" : " ab " + Seasons.dayMonth(ev.card.nextFrom)),
                    12, Ui.TEXT_2, 0), Ui.lp(-1, -2, 0, 10, 0, 0));
        }
        for (String[] ln : ev.card.links) {
            View b = Ui.button(activity, ln[0], R.drawable.ic_open, 2);
            b.setOnClickListener(v -> {
                try {
                    // Failures such as no app being able to open the URL are swallowed, and the
                    // dialog stays open.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ln[1])));
                } catch (Exception ignored) {
                }
            });
            col.addView(b, Ui.lp(-1, Ui.dp(44), 0, 10, 0, 0));
        }
        // The switch appears only when the event has effects, its preset is not "none" and reduced
        // motion is off. Its initial state reads PREF_FX, which defaults to on.
        if (ev.effects && !"none".equals(ev.preset) && !Ui.reduceMotion) {
            col.addView(Ui.switchRow(activity, "Effekte", "Schnee, Konfetti & Co. über der App",
                    prefs.getBoolean(Seasons.PREF_FX, true),
                    cb), Ui.lp(-1, -2, 0, 12, 0, 0));
        }
        // Wrapped in a ScrollView so long cards with many facts or links stay reachable on small
        // screens.
        ScrollView sv = new ScrollView(activity);
        sv.addView(col);
        // A null listener on the positive button just dismisses the dialog, which AlertDialog does
        // after any button press.
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setView(sv)
                .setPositiveButton("Schließen", null)
                .create().show();
    }
}
