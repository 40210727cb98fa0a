/*
 * Drives the games tab of MainActivity through the shared helpers click, await, shows, exact and
 * first. It covers the catalog filters, the info dialog, downloading and removing a game, and a
 * background update that rebuilds the screen. GameActivity and TrailerActivity are also built
 * directly from the intents the tab starts, to check how the web screen serves game files and
 * which video the trailer screen plays. Downloads and updates run in the background, so each step
 * that depends on them waits with await instead of asserting at once.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Games screen, download and removal, background update, web screen, trailer. */
public class GamesTest extends AppTestBase {
    /**
     * Switches to the games tab and waits until "Memo Mix" appears, which shows the catalog has
     * loaded and rendered.
     */
    static View gamesTab(MainActivity a) {
        View root = a.getWindow().getDecorView();
        click(root, "Spiele");
        await(() -> shows(root, "Memo Mix"));
        return root;
    }

    /** The game card of the grid whose title is exactly title. */
    static View card(View root, String title) {
        // Relies on the title TextView being a direct child of its card.
        TextView t = exact(root, title);
        assertNotNull(title, t);
        return (View) t.getParent();
    }

    /**
     * Reads the whole stream as UTF-8 so a served file can be compared with GameUpdater.readText.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toString("UTF-8");
    }

    @Test
    public void catalogSearchFilterDetailsAndShare() {
        MainActivity a = launch();
        View root = gamesTab(a);
        assertTrue(shows(root, "SPIEL DES TAGES"));
        assertFalse(shows(root, "Ausbruch"));
        EditText search = first(root, EditText.class);
        search.setText("memo");
        // The search ignores case: "memo" finds two games.
        assertTrue(shows(root, "2 Spiele"));
        search.setText("");
        // Filter chips carry their counts, and one game is on the device at launch.
        click(root, "Auf dem Gerät 1");
        assertTrue(shows(root, "1 Spiele · Auf dem Gerät"));
        click(root, "Alle 9");
        click(card(root, "Ricopoly – Das Brettspiel"), "Ricopoly");
        View info = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(shows(info, "Tisch, Karten & Glück · Brettspiele"));
        click(info, "Windows herunterladen");
        // The Windows download opens the zip URL as a view intent.
        assertEquals("https://www.priletix-radio.de/downloads/ricopoly.zip", shadowOf(a).getNextStartedActivity().getDataString());
        click(info, "Link teilen");
        // Sharing goes through a chooser, so the text sits on the inner intent in EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ricopoly – Das Brettspiel – https://www.priletix-radio.de/spiele/ricopoly/",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadPlayOfflineAndRemove() {
        MainActivity a = launch();
        View root = gamesTab(a);
        ((View) exact(card(root, "Anmacha Memo – Paare finden"), "Laden").getParent()).performClick();
        // Confirms the download dialog; the download then runs in the background, hence the await.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent play = shadowOf(a).getNextStartedActivity();
        // The game is started from its local appassets URL, not from the website.
        assertEquals("https://appassets.local/games/anmacha-memo/index.html", play.getStringExtra("url"));
        assertTrue(GameUpdater.isInstalled(a, "anmacha-memo"));
        // The device counter has gone from 1 to 2.
        assertTrue(texts(root).toString(), shows(root, "Auf dem Gerät 2"));
        assertTrue(shows(card(root, "Anmacha Memo – Paare finden"), "Jetzt spielen"));

        click(card(root, "Anmacha Memo – Paare finden"), "Anmacha Memo – Paare finden");
        View info = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(shows(info, "✓ Auf dem Gerät – offline spielbar"));
        click(info, "Vom Gerät entfernen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removal is confirmed in a second dialog and the counter falls back to 1.
        await(() -> shows(root, "Auf dem Gerät 1"));
        assertFalse(GameUpdater.isInstalled(a, "anmacha-memo"));
    }

    @Test
    public void backgroundUpdateServesTheNewFileAndRebuildsTheScreen() throws Exception {
        MainActivity a = launch();
        View root = gamesTab(a);
        View before = first(root, EditText.class);
        // The bundled snake uses a 140 ms step before any update.
        assertTrue(GameUpdater.readText(a, "games/anmacha-snake/game.js").contains("setInterval(step, 140)"));
        // Update checks are repeated on each await poll until the newer file with a 120 ms step is
        // served.
        await(() -> {
            GameUpdater.checkAsync(a, a.site(), 0);
            try {
                return GameUpdater.readText(a, "games/anmacha-snake/game.js").contains("setInterval(step, 120)");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Rebuilding the screen replaces the search field with a new instance, so an identity
        // change proves it was rebuilt.
        await(() -> first(root, EditText.class) != before);
        // The update does not install anmacha-quiz, which was not on the device.
        assertFalse(GameUpdater.isInstalled(a, "anmacha-quiz"));
    }

    @Test
    public void webScreenServesGameFilesFromTheUpdater() throws Exception {
        String url = "https://appassets.local/games/games.json";
        GameActivity g = Robolectric.buildActivity(GameActivity.class,
                GameActivity.intent(RuntimeEnvironment.getApplication(), "Spiele", url)).setup().get();
        WebView web = first(g.getWindow().getDecorView(), WebView.class);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Requests to appassets.local are answered from GameUpdater's files with a MIME type taken
        // from the file.
        WebResourceResponse ok = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
        assertEquals("application/json", ok.getMimeType());
        assertEquals(GameUpdater.readText(g, "games/games.json"), read(ok.getData()));
        WebResourceResponse missing = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, request("https://appassets.local/games/nope.html"));
        // A missing local file gets a 404 instead of falling through to the network.
        assertEquals(404, missing.getStatusCode());
        // Any other host gets null, so the WebView loads that URL itself.
        assertNull(shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, request("https://www.priletix-radio.de/games/games.json")));
    }

    /**
     * Minimal GET request for the main frame, enough to call shouldInterceptRequest in the test.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void trailerRailPlaysTheCatalogTrailer() {
        MainActivity a = launch();
        View root = gamesTab(a);
        // The trailer rail appears after the catalog, so it is awaited separately.
        await(() -> shows(root, "🎬 Trailer"));
        click(root, "▶ Anmacha Snake – Der Klassiker");
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals("https://games.example/easygames/promo/snake.mp4", start.getStringExtra("url"));
        // The trailer screen is built from the started intent and must stay open and load the same
        // URL.
        TrailerActivity t = Robolectric.buildActivity(TrailerActivity.class, start).setup().get();
        assertFalse(t.isFinishing());
        assertEquals("https://games.example/easygames/promo/snake.mp4",
                shadowOf(first(t.getWindow().getDecorView(), VideoView.class)).getVideoURIString());
    }
}
