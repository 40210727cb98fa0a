/*
 * Checks the rules of GameCatalog and GameUpdater: how genre and path map to a category, which
 * catalog entries and trailers are accepted, where a game is played from, and how installs,
 * uninstalls, checksum failures and state left by an earlier app version are handled. The updater
 * tests work on real files under games-ota in the app's files dir and take the site base from
 * R.string.site_base.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules of the games catalog and of the game updater. */
public class CatalogRulesTest extends AppTestBase {
    private static final String BASE = "https://games.example/easygames/";

    @Test
    public void categoriesFollowGenreWithTwoFixedGames() {
        // Two paths override their genre. The koffer-dealer path gives quiz although its genre is
        // board, and the tower-defense path, even with a doubled trailing slash, gives denken
        // instead of arcade's category.
        assertEquals("quiz", GameCatalog.catOf("board", "https://x.example/anmacha-koffer-dealer/"));
        assertEquals("denken", GameCatalog.catOf("arcade", "https://x.example/anmacha-tower-defense//"));
        assertEquals("action", GameCatalog.catOf("runner", "https://x.example/a"));
        // A null path still maps by genre. A null or unlisted genre gives MORE.
        assertEquals("tisch", GameCatalog.catOf("casino", null));
        assertEquals(GameCatalog.MORE, GameCatalog.catOf(null, "https://x.example/a"));
        assertEquals(GameCatalog.MORE, GameCatalog.catOf("bowling", ""));
    }

    @Test
    public void catalogEntriesAreCheckedAndTheirGenreGuessed() throws Exception {
        // An entry is rejected when its path has two segments or when it has no id.
        assertNull(GameCatalog.fromCatalog(new JSONObject("{\"id\":\"a\",\"title\":\"A\",\"path\":\"a/b/\"}"), BASE));
        assertNull(GameCatalog.fromCatalog(new JSONObject("{\"title\":\"A\",\"path\":\"a/\"}"), BASE));
        // An img of "../x.png" leads to an empty cover, and this title is assigned the genre
        // trivia. modes keeps only online, because multi is false and pad holds a string rather
        // than true.
        GameCatalog.Game g = GameCatalog.fromCatalog(new JSONObject("{\"id\":\"q\",\"title\":\"Großes Ratespiel\","
                + "\"path\":\"quiz/\",\"img\":\"../x.png\",\"modes\":{\"online\":true,\"multi\":false,\"pad\":\"yes\"}}"), BASE);
        assertEquals(BASE + "quiz/", g.url);
        assertEquals("", g.coverUrl);
        assertEquals("trivia", g.genre);
        assertEquals("quiz", g.cat);
        assertEquals(java.util.List.of("online"), g.modes);
        assertFalse(g.bundled);
        GameCatalog.Game h = GameCatalog.fromCatalog(new JSONObject("{\"id\":\"h\",\"title\":\"Hüpfen\",\"path\":\"h/\",\"img\":\"h/c.png\"}"), BASE);
        // A plain relative img resolves against BASE, and this entry's genre comes out as arcade.
        assertEquals(BASE + "h/c.png", h.coverUrl);
        assertEquals("arcade", h.genre);
    }

    @Test
    public void trailersOnlyFromPromo() throws Exception {
        // Only a file directly under promo/ is used. A v16 trailer outside promo/ gives an empty
        // result even though v9 points into promo/. A nested promo path is refused, and an entry
        // without a trailer gives an empty string.
        assertEquals(BASE + "promo/a.mp4", GameCatalog.trailerOf(new JSONObject("{\"trailer\":{\"v9\":\"promo/a.mp4\"}}"), BASE));
        assertEquals("", GameCatalog.trailerOf(new JSONObject("{\"trailer\":{\"v16\":\"x/a.mp4\",\"v9\":\"promo/a.mp4\"}}"), BASE));
        assertEquals("", GameCatalog.trailerOf(new JSONObject("{\"trailer\":{\"v16\":\"promo/sub/a.mp4\"}}"), BASE));
        assertEquals("", GameCatalog.trailerOf(new JSONObject("{}"), BASE));
    }

    @Test
    public void playUrlPrefersTheLocalCopy() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, GameCatalog.Game> games = new HashMap<>();
        for (GameCatalog.Game g : GameCatalog.load(app)) games.put(g.id, g);
        // anmacha-snake is the first game loaded. Snake and memo play from local assets, while
        // quiz and ricopoly load from the website. folder is empty for ricopoly, which has no
        // local copy.
        assertEquals("anmacha-snake", GameCatalog.load(app).get(0).id);
        assertEquals("https://appassets.local/games/anmacha-snake/index.html", GameCatalog.playUrl(app, games.get("anmacha-snake")));
        assertEquals("https://www.priletix-radio.de/spiele/anmacha-quiz/", GameCatalog.playUrl(app, games.get("anmacha-quiz")));
        assertEquals("https://appassets.local/games/anmacha-memo/index.html", GameCatalog.playUrl(app, games.get("anmacha-memo")));
        assertEquals("https://www.priletix-radio.de/spiele/ricopoly/", GameCatalog.playUrl(app, games.get("ricopoly")));
        assertEquals("anmacha-memo", GameCatalog.folder(games.get("anmacha-memo")));
        assertEquals("", GameCatalog.folder(games.get("ricopoly")));
    }

    @Test
    public void uninstallKeepsDependenciesOtherGamesStillNeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String site = app.getString(R.string.site_base);
        long[] last = {0, 0};
        // The progress callback's last report must have done equal to total, with total above
        // zero.
        GameUpdater.install(app, site, "anmacha-memo", (done, total) -> { last[0] = done; last[1] = total; });
        assertTrue(last[1] > 0);
        assertEquals(last[1], last[0]);
        GameUpdater.install(app, site, "anmacha-quiz", null);
        // After both installs the shared sounds unit counts as removable, but the snake game does
        // not. The quiz script read through readText contains window.beep.
        assertTrue(GameUpdater.isRemovable(app, "sounds"));
        assertFalse(GameUpdater.isRemovable(app, "anmacha-snake"));
        File sounds = new File(app.getFilesDir(), "games-ota/games/sounds/sounds.js");
        assertTrue(sounds.isFile());
        assertTrue(GameUpdater.readText(app, "games/anmacha-quiz/game.js").contains("window.beep"));

        // Removing memo keeps sounds because quiz still needs it. Removing quiz as well deletes
        // sounds and its file, while snake stays installed throughout.
        GameUpdater.uninstall(app, "anmacha-memo");
        assertFalse(GameUpdater.isInstalled(app, "anmacha-memo"));
        assertTrue(GameUpdater.isInstalled(app, "sounds"));
        GameUpdater.uninstall(app, "anmacha-quiz");
        assertFalse(GameUpdater.isInstalled(app, "sounds"));
        assertFalse(sounds.exists());
        assertTrue(GameUpdater.isInstalled(app, "anmacha-snake"));
    }

    @Test
    public void aDamagedDownloadInstallsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // With StubServer.damaged set to memo's game.js, install must throw with the checksum
        // message naming that file.
        de.priletix.radio.stubs.StubServer.damaged = "anmacha-memo/game.js";
        try {
            GameUpdater.install(app, app.getString(R.string.site_base), "anmacha-memo", null);
            throw new AssertionError("installed");
        } catch (Exception e) {
            assertEquals("Prüfsumme stimmt nicht: game.js", e.getMessage());
        }
        // A failed install leaves behind neither the game, its sounds dependency, nor any written
        // file.
        assertFalse(GameUpdater.isInstalled(app, "anmacha-memo"));
        assertFalse(GameUpdater.isInstalled(app, "sounds"));
        assertFalse(new File(app.getFilesDir(), "games-ota/games/anmacha-memo/index.html").exists());
    }

    @Test
    public void afterAnAppUpdateOnlyDownloadedGamesKeepTheirFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "games-ota");
        for (String[] f : new String[][]{{"anmacha-snake/game.js", "alt"}, {"anmacha-memo/index.html", "geladen"}}) {
            File file = new File(root, "games/" + f[0]);
            file.getParentFile().mkdirs();
            java.nio.file.Files.writeString(file.toPath(), f[1]);
        }
        // The state says apk 1 and has file entries for both games, but lists only memo as
        // installed and chosen.
        java.nio.file.Files.writeString(new File(root, "state.json").toPath(), "{\"apk\":1,\"files\":"
                + "{\"anmacha-snake/game.js\":\"a\",\"anmacha-memo/index.html\":\"b\"},"
                + "\"installed\":[\"anmacha-memo\"],\"chosen\":[\"anmacha-memo\"]}");
        // memo keeps its downloaded content. snake's leftover file is not used and gets deleted,
        // so readText returns the bundled script instead.
        assertEquals("geladen", GameUpdater.readText(app, "games/anmacha-memo/index.html"));
        assertTrue(GameUpdater.readText(app, "games/anmacha-snake/game.js").contains("setInterval(step, 140)"));
        assertFalse(new File(root, "games/anmacha-snake/game.js").exists());
        // The rewritten state still lists memo's file.
        assertTrue(new JSONObject(java.nio.file.Files.readString(new File(root, "state.json").toPath()))
                .getJSONObject("files").has("anmacha-memo/index.html"));
    }

    @Test
    public void installRefusesUnknownGamesAndBadNames() {
        Application app = RuntimeEnvironment.getApplication();
        String site = app.getString(R.string.site_base);
        // Both a path-like name and an id the server lacks must be refused, and either error
        // message is accepted for each.
        for (String unit : new String[]{"../games", "nicht-da"}) {
            try {
                GameUpdater.install(app, site, unit, null);
                throw new AssertionError(unit);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().equals("Unbekanntes Spiel") || e.getMessage().equals("Spiel nicht auf dem Server"));
            }
        }
        // For sizeLabel, 0 gives an empty label and 1000 bytes gives "< 1 MB". 5_242_880 bytes
        // gives one decimal with a comma, and 15_300_000 gives a whole number.
        assertEquals("", GameUpdater.sizeLabel(0));
        assertEquals("< 1 MB", GameUpdater.sizeLabel(1000));
        assertEquals("5,0 MB", GameUpdater.sizeLabel(5_242_880));
        assertEquals("15 MB", GameUpdater.sizeLabel(15_300_000));
    }
}
