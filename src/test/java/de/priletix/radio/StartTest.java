/*
 * Tests the first screen of MainActivity: the top bar, the tabs, the home carousel, the season
 * effects and the music slide. Each test launches the activity and waits until the asynchronously
 * loaded slides appear before checking them. Clicks that open pages are checked through the intent
 * the activity starts, and the season switch is checked through both the stored preference and the
 * visibility of SeasonFx.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Start, home carousel, season effects, music teaser. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsTopBarTabsAndEffects() {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        assertTrue(texts(root).containsAll(java.util.List.of("Start", "Visual Radio", "Spiele")));
        java.util.ArrayList<View> account = new java.util.ArrayList<>();
        // The account button has no text, so it is found by its content description.
        root.findViewsWithText(account, "Konto", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, account.size());
        await(() -> shows(root, "PRILETIX RADIO"));
        // The first text on the screen is the app name in the top bar.
        assertEquals("PrileTix Radio", texts(root).get(0));
        assertEquals(View.VISIBLE, first(root, SeasonFx.class).getVisibility());
        click(root, "Spiele");
        await(() -> shows(root, "Alle Spiele ("));
    }

    @Test
    public void homeCarouselHasAllSlidesAndOpensTheDirectory() {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        await(() -> shows(root, "UNSERE MUSIK") && shows(root, "NEWS & MAGAZIN") && shows(root, "PRILETIX RADIO"));
        for (String s : new String[]{"WILLKOMMEN", "PRILETIX RADIO", "RADIOVERZEICHNIS",
                "SPIEL DES TAGES", "NEU IM PODCAST", "Folge 12: Hinter den Kulissen", "Neues Studio eröffnet",
                "JETZT AKTUELL"})
            assertTrue(s, shows(root, s));
        // The live card is the grandparent of its label, and the logo image sits one level further
        // up.
        View live = (View) find(root, "PRILETIX RADIO").getParent().getParent();
        // " – " appears once the current artist and title are shown.
        await(() -> shows(live, " – "));
        ImageView logo = first((View) live.getParent(), ImageView.class);
        // The default logo is replaced by a picture once the live data arrives.
        await(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.app_logo);
        assertFalse(a.playing());
        click(root, "PRILETIX RADIO");
        // Spectrum bands become available only once audio is playing, so this wait shows that the
        // click started playback.
        await(() -> SpectrumTap.getBands(new float[32]));
        assertTrue(a.playing());
        click(root, "Radios aus aller Welt");
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), page.getComponent().getClassName());
        // The radio directory opens in GameActivity with the website page as its URL.
        assertEquals("https://www.priletix-radio.de/radios/", page.getStringExtra("url"));
    }

    @Test
    public void seasonSlideSwitchTurnsTheEffectsOff() {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        await(() -> shows(root, "Mehr erfahren"));
        // The season event is already cached by the time its slide shows "Mehr erfahren".
        assertNotNull(Seasons.cached(a.prefs()));
        click(root, "Mehr erfahren");
        Dialog d = ShadowDialog.getLatestDialog();
        View details = d.getWindow().getDecorView();
        assertTrue(shows(details, "Zeitraum: "));
        assertTrue(shows(details, "Als Nächstes: "));
        Switch sw = first(details, Switch.class);
        // The switch starts from the effects setting, which is on by default.
        assertTrue(sw.isChecked());
        sw.setChecked(false);
        assertFalse(a.prefs().getBoolean(Seasons.PREF_FX, true));
        // Turning the switch off stores false under PREF_FX and hides the effect view at once.
        assertEquals(View.GONE, first(root, SeasonFx.class).getVisibility());
    }

    @Test
    public void musicSlideShowsTheNewestReleaseAndOpensItsPage() {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        await(() -> shows(root, "UNSERE MUSIK"));
        // The music slide shows the newest release, "Leuchtturm".
        assertTrue(shows((View) find(root, "UNSERE MUSIK").getParent(), "Leuchtturm"));
        click(root, "UNSERE MUSIK");
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.priletix-radio.de/musik/mira-leuchtturm", page.getStringExtra("url"));
    }
}
