/*
 * Builds the app's game list from a bundled JSON index and from downloaded catalog entries,
 * assigns each game to one of a fixed set of categories, and renders cover images. load parses
 * games/games.json, read through GameUpdater, into Game records; fromCatalog builds one Game from
 * a single catalog object. Both derive the category with catOf, from either the stored genre or a
 * genre that guessGenre picks from the title and description. CATS supplies category keys, labels
 * and their genres, but catShort and catColor keep their own key lists. playUrl, installed and
 * folder use the bundled flag to choose between the local copy and the web address.
 */
package de.priletix.radio;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Spielekatalog: liest games.json und OTA-Katalogeinträge, ordnet Kategorien zu, liefert
 * Anleitungen und lädt Titelbilder (SVG über androidsvg oder Rasterbilder). */
final class GameCatalog {

    /** Kategorien in Anzeige-Reihenfolge (Schlüssel, Titel, Genres daraus). */
    static final String[][] CATS = {
            {"abenteuer", "Abenteuer & Rollenspiel", "adventure"},
            {"action", "Action & Geschick", "arcade", "runner", "racing", "sport"},
            {"denken", "Denken & Puzzle", "puzzle", "memory", "match-3", "word", "strategy"},
            {"quiz", "Quiz & Shows", "trivia"},
            {"sim", "Simulation & Kreativ", "simulation", "kids"},
            {"tisch", "Tisch, Karten & Glück", "board", "card", "casino", "casual"},
            {"musik", "Musik & Rhythmus", "music"}};
    /**
     * Key for games whose genre appears in no CATS row; catLabel, catShort and catColor have no
     * row for it and return their fallbacks.
     */
    static final String MORE = "mehr";

    /**
     * Only static members, so no instances are created.
     */
    private GameCatalog() {}

    /** Kategorie zum Genre; zwei Spiele sind über ihren Verzeichnisnamen fest zugeordnet,
     * unbekannte Genres landen in MORE. */
    static String catOf(String genre, String url) {
        String u = url == null ? "" : url.replaceAll("/+$", "");
        String slug = u.substring(u.lastIndexOf('/') + 1);
        if (slug.equals("anmacha-koffer-dealer")) return "quiz";
        if (slug.equals("anmacha-tower-defense")) return "denken";
        // Genres start at index 2 because index 0 is the key and index 1 the title; a null or
        // empty genre matches nothing and falls through to MORE.
        for (String[] c : CATS)
            for (int i = 2; i < c.length; i++)
                if (c[i].equals(genre)) return c[0];
        return MORE;
    }

    /**
     * Linear scan of CATS, so any key not in the table, MORE included, gets the fallback label.
     */
    static String catLabel(String key) {
        for (String[] c : CATS) if (c[0].equals(key)) return c[1];
        return "Weitere Spiele";
    }

    /** Kurzschreibung der Kategorie. */
    static String catShort(String key) {
        // Keys are repeated here rather than read from CATS, so a category added to CATS also
        // needs a line here or it shows as "Weitere".
        if ("abenteuer".equals(key)) return "Abenteuer";
        if ("action".equals(key)) return "Action";
        if ("denken".equals(key)) return "Puzzle";
        if ("quiz".equals(key)) return "Quiz";
        if ("sim".equals(key)) return "Simulation";
        if ("tisch".equals(key)) return "Tisch";
        if ("musik".equals(key)) return "Musik";
        return "Weitere";
    }

    /** Akzentfarbe der Kategorie (ARGB); 0 für unbekannte Kategorien. */
    static int catColor(String key) {
        // The fallback 0 is fully transparent in ARGB.
        if ("abenteuer".equals(key)) return 0xFFFF9F43;
        if ("action".equals(key)) return 0xFFFF4D6D;
        if ("denken".equals(key)) return 0xFF9B7BFF;
        if ("quiz".equals(key)) return 0xFF2CC7FF;
        if ("sim".equals(key)) return 0xFF3DDC84;
        if ("tisch".equals(key)) return 0xFFFFC53D;
        if ("musik".equals(key)) return 0xFFFF5CB0;
        return 0;
    }

    /** Kennung ohne das Präfix "anmacha-". */
    static String idKey(String id) {
        // The ^ anchor removes only one leading prefix, e.g. "anmacha-anmacha-x" becomes
        // "anmacha-x".
        return id == null ? "" : id.replaceFirst("^anmacha-", "");
    }

    /** Regeln, um das Genre aus Titel plus Beschreibung zu raten (erster Treffer gewinnt). */
    private static final String[][] GENRE_RULES = {
            {"rhythmus|musik|beat|klang", "music"},
            {"rollenspiel|abenteuer|drache|kapitel", "adventure"},
            {"quiz|show|umfrage|ratespiel|wissen", "trivia"},
            {"puzzle|memory|match|buchstaben|rätsel|schiebe", "puzzle"},
            {"strategie|tower|defense|artillerie", "strategy"},
            {"simulat|sandbox|kinderspiel|baust", "simulation"},
            {"karten|brett|slot|dealer|casino|würfel", "board"},
            {"rennen|kart|fußball|flipper|runner|arcade", "arcade"}};

    /**
     * Lowercasing with Locale.ROOT keeps matching independent of the device language; rules run in
     * table order, so "Musik-Quiz" becomes "music" before the trivia rule is tried, and text
     * matching no rule becomes "arcade", which catOf files under "action".
     */
    private static String guessGenre(String hay) {
        String t = hay == null ? "" : hay.toLowerCase(Locale.ROOT);
        for (String[] r : GENRE_RULES)
            if (Pattern.compile(r[0]).matcher(t).find()) return r[1];
        return "arcade";
    }

    /** Ein Spiel im Katalog. */
    static final class Game {
        /**
         * cat always holds a CATS key or MORE because it is set only through catOf.
         */
        String id, title, shortTitle, desc, meta, cover, entry, url, info, genre, cat;
        /** Trailer- und Titelbild-URL aus dem OTA-Katalog, sonst leer. */
        String trailer = "", coverUrl = "";
        String anleitung;
        List<String> steuerung = new ArrayList<>();
        List<String> tipps = new ArrayList<>();
        List<String> modes = new ArrayList<>();
        /** Downloads je Eintrag: {label, url}. */
        List<String[]> downloads = new ArrayList<>();
        /**
         * Set from games.json only when kind is "bundled" and entry is non-empty; catalog games
         * always keep false.
         */
        boolean bundled;
    }

    /** Baut ein Spiel aus einem OTA-Katalogeintrag, Pfade relativ zu base.
     * null bei ungültigem Eintrag. */
    static Game fromCatalog(JSONObject o, String base) {
        // optString returns "" for missing keys, so the emptiness checks also reject absent
        // fields.
        String id = o.optString("id"), title = o.optString("title"), path = o.optString("path");
        // path must be one directory segment ending in a slash, e.g. "snake/" passes while "a/b/"
        // fails because the character class has no slash.
        if (id.isEmpty() || title.isEmpty()
                || !path.matches("[A-Za-z0-9_.-]+/")) return null; // nur Verzeichnisnamen
        Game g = new Game();
        g.id = id;
        g.title = title;
        g.shortTitle = title;
        g.desc = o.optString("desc");
        // Catalog games get an empty cover and entry, so cover() returns null for them and their
        // image is only reachable through coverUrl.
        g.meta = "Eigenes Spiel";
        g.cover = "";
        String img = o.optString("img");                    // nur relative Datei, kein Pfadausbruch
        // An img value failing these checks leaves coverUrl at its default "".
        if (!img.isEmpty() && !img.startsWith("/") && !img.contains(".."))
            g.coverUrl = base + img;
        g.entry = "";
        g.url = base + path;
        g.info = "";
        // Genre aus Titel und Beschreibung geraten.
        g.genre = guessGenre(title + " " + g.desc);
        // g.url ends with the slash from path; catOf strips it, so the slug is the directory name.
        g.cat = catOf(g.genre, g.url);
        JSONObject gd = o.optJSONObject("guide");
        if (gd != null) {
            g.anleitung = gd.optString("anleitung", "");
            strings(gd.optJSONArray("steuerung"), g.steuerung);
            strings(gd.optJSONArray("tipps"), g.tipps);
        }
        JSONObject mo = o.optJSONObject("modes");
        if (mo != null) {
            // Here modes is an object of flags and only keys whose value is true are kept, in the
            // object's key order; games.json instead stores modes as an array.
            Iterator<String> it = mo.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (mo.optBoolean(k)) g.modes.add(k);
            }
        }
        g.trailer = trailerOf(o, base);
        g.bundled = false;
        return g;
    }

    /** Trailer-URL aus dem Eintrag (v16, sonst v9); nur Dateien unter promo/ werden
     * angenommen, sonst leer. */
    static String trailerOf(JSONObject o, String base) {
        JSONObject t = o.optJSONObject("trailer");
        // v16 is preferred; the v9 default is used only when v16 is missing.
        String v16 = t == null ? "" : t.optString("v16", t.optString("v9", ""));
        // Example: "promo/intro.mp4" becomes base + "promo/intro.mp4", while "promo/sub/x.mp4" or
        // a .webm file yields "".
        return v16.matches("promo/[A-Za-z0-9_.-]+\\.mp4") ? base + v16 : "";
    }

    /**
     * Appends trimmed, non-empty entries to the existing list; a null array leaves it unchanged.
     */
    private static void strings(JSONArray a, List<String> into) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) into.add(s);
        }
    }

    /** Spiele aus games/games.json, in umgekehrter Reihenfolge. */
    static List<Game> load(Context ctx) {
        List<Game> list = new ArrayList<>();
        try {
            // Any exception, such as a missing file or broken JSON, stops the loop; games already
            // added are still reversed and returned.
            JSONObject root = new JSONObject(
                    GameUpdater.readText(ctx, "games/games.json"));
            JSONArray arr = root.optJSONArray("games");
            if (arr == null) return list;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Game g = new Game();
                g.id = o.optString("id");
                g.title = o.optString("title");
                // Falls back to the full title when no short title is given.
                g.shortTitle = o.optString("short", g.title);
                g.desc = o.optString("desc");
                g.meta = o.optString("meta");
                g.cover = o.optString("cover");
                g.entry = o.optString("entry");
                g.url = o.optString("url");
                g.info = o.optString("info", "");
                g.genre = o.optString("genre", "");
                g.cat = catOf(g.genre, g.url);
                JSONObject gd = o.optJSONObject("guide");
                if (gd != null) {
                    g.anleitung = gd.optString("anleitung", "");
                    strings(gd.optJSONArray("steuerung"), g.steuerung);
                    strings(gd.optJSONArray("tipps"), g.tipps);
                }
                strings(o.optJSONArray("modes"), g.modes);
                g.bundled = "bundled".equals(o.optString("kind")) && !g.entry.isEmpty();
                JSONArray dls = o.optJSONArray("downloads");
                if (dls != null)
                    for (int j = 0; j < dls.length(); j++) {
                        JSONObject d = dls.optJSONObject(j);
                        if (d != null)
                            g.downloads.add(new String[]{d.optString("label"), d.optString("url")});
                    }
                if (g.id.isEmpty() || g.title.isEmpty()
                        || !(g.bundled || g.url.startsWith("https://"))) continue;
                list.add(g);
            }
        } catch (Exception e) {
            // Bis dahin gelesene Spiele bleiben erhalten.
        }
        Collections.reverse(list);
        return list;
    }

    /** Ordner des gebündelten Spiels, sonst leer. */
    static String folder(Game g) {
        return g.bundled ? GameUpdater.folderOf(g.entry) : "";
    }

    static boolean installed(Context ctx, Game g) {
        return g.bundled && GameUpdater.isInstalled(ctx, folder(g));
    }

    /** Adresse fürs WebView: die lokale Kopie über die Asset-Domäne, wenn das gebündelte Spiel
     * installiert ist oder keine https-Adresse hat; sonst die Web-Adresse. */
    static String playUrl(Context ctx, Game g) {
        // Example: a bundled game that is not installed but has an https url opens the web
        // address; one with an empty url opens the local asset path; a non-bundled game always
        // opens g.url.
        if (g.bundled && (installed(ctx, g) || !g.url.startsWith("https://")))
            return "https://appassets.local/games/" + g.entry;
        return g.url;
    }

    /** Titelbild in der Größe size (null wenn es fehlt). SVG rendert androidsvg quadratisch,
     * Rasterbilder werden verkleinert geladen. */
    static Bitmap cover(Context ctx, Game g, int size) {
        // Catalog games have an empty cover and return null here.
        if (g.cover == null || g.cover.isEmpty() || size <= 0) return null;
        try (InputStream is = GameUpdater.open(ctx, "games/" + g.cover)) {
            if (g.cover.toLowerCase(Locale.ROOT).endsWith(".svg")) {
                // Turns off internal entity expansion in the SVG parser before each parse.
                SVG.setInternalEntitiesEnabled(false);
                SVG svg = SVG.getFromInputStream(is);
                // Setting both document sizes to size makes the SVG fill the square bitmap.
                svg.setDocumentWidth(size);
                svg.setDocumentHeight(size);
                Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                svg.renderToCanvas(new Canvas(bmp));
                return bmp;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // The stream is read into memory once because the bytes are decoded twice: a bounds
            // probe, then the real decode.
            byte[] data = readAll(is);
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled and no bitmap is
            // allocated.
            BitmapFactory.decodeByteArray(data, 0, data.length, probe);
            while (probe.outWidth / (opts.inSampleSize * 2) >= size) opts.inSampleSize *= 2;
            // The sample size doubles while the result would stay at least size wide, e.g. width
            // 1000 and size 200: 2 (500), 4 (250), then 8 would give 125, so 4 is used and the
            // bitmap is 250 wide; only width is considered.
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            // Any read or decode failure is treated like a missing cover.
            return null;
        }
    }

    /**
     * Reads a whole asset and decodes it as UTF-8 text.
     */
    private static String readAsset(AssetManager am, String path) throws Exception {
        try (InputStream in = am.open(path)) {
            return new String(readAll(in), "UTF-8");
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns 0 or -1; the stream is not closed here, since
     * callers own it.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) bos.write(chunk, 0, n);
        return bos.toByteArray();
    }
}
