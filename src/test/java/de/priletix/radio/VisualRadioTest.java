/*
 * Tests the Visual Radio tab against the local test server. It puts a song with synced lyrics on
 * air and checks the title, artist and remaining time. It checks the lyrics sync trim and how the
 * trim is stored and reset, the show view, and the consent step before external video loops. It
 * ends by moving the playlist clock so that a song without lyrics comes on air.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.priletix.radio.stubs.StubServer;

import org.junit.Test;

/** Visual Radio: song, synced lyrics with timing correction, show, video stage. */
public class VisualRadioTest extends AppTestBase {
    /** Puts "Neonlichter" (first of the station's playlist, with synced lyrics) on air since 20 s. */
    static void neonlichterOnAir() {
        long t = System.currentTimeMillis() / 1000;
        // Chooses the shift so that (t + shift) mod 1716 is 20. The double modulo keeps the shift
        // in 0..1715 even when 20 − t mod 1716 is negative. Example: t mod 1716 = 100 gives (−80 +
        // 1716) mod 1716 = 1636, and 100 + 1636 = 1736 ≡ 20.
        StubServer.playlistShift = ((20 - t % 1716) % 1716 + 1716) % 1716;
    }

    @Test
    public void songLyricsShowAndStage() {
        neonlichterOnAir();
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        click(root, "Visual Radio");
        // The remaining-time label must start with "noch 3:", which holds only because the song
        // has been on air for just 20 seconds.
        await(() -> shows(root, "Neonlichter") && shows(root, "Die Nachtfalter") && shows(root, "noch 3:"));

        await(() -> find(root, "Songtext") != null);
        click(root, "Songtext");
        await(() -> shows(root, "Neonlichter über mir"));
        assertTrue(shows(root, "0,0 s"));
        click(root, "+ 0,5 s");
        click(root, "+ 0,5 s");
        assertTrue(shows(root, "+1,0 s"));
        // Two half-second steps are stored as one float under vr_sync_trim.
        assertEquals(1.0f, a.prefs().getFloat("vr_sync_trim", 0), 0.001);
        // Resetting removes the preference key instead of writing 0, as the contains check below
        // proves.
        click(root, "↺");
        assertTrue(shows(root, "0,0 s"));
        assertFalse(a.prefs().contains("vr_sync_trim"));

        click(root, "Sendung");
        await(() -> shows(root, "Danach"));

        click(root, "Visual Video");
        await(() -> shows(root, "Externe Loops erlauben"));
        assertTrue(shows(root, "Offizielles Video auf YouTube ↗"));
        click(root, "Externe Loops erlauben");
        // Consent is written to vr_video_ok as soon as the switch is tapped, and the prompt then
        // disappears.
        assertTrue(a.prefs().getBoolean("vr_video_ok", false));
        await(() -> shows(root, "SENDERINFO PrileTix Radio") && shows(root, "SCHLAGZEILE Die Hörercharts der Woche")
                && shows(root, "Video: Lena Licht auf Pexels ↗"));
        assertFalse(shows(root, "Externe Loops erlauben"));

        click(root, "Songtext");
        await(() -> shows(root, "Neonlichter über mir"));
        StubServer.playlistShift += 214 + 187; // "Papierflieger", which has no lyrics, comes on air
        await(() -> shows(root, "Papierflieger") && !shows(root, "Neonlichter über mir"));
    }
}
