/*
 * Runs under Robolectric, without the app's UI, and checks the rule helpers directly. It feeds
 * JSON wish-info objects to Wunschstunde.status and Wunschstunde.howText. It checks the voting
 * modes of WishVote. It records from a simulated microphone with WishVoice and inspects the WAV
 * header byte by byte. START and END mark one wish hour in epoch milliseconds, and HOUR is the
 * matching JSON fragment.
 */
package de.priletix.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Rules of the wish hour status, the how-to texts, voting modes and the voice message. */
@RunWith(RobolectricTestRunner.class)
public class WishRulesTest {
    // 2026-06-01 20:00 to 21:00 in Berlin (summer time).
    private static final long START = 1780336800000L, END = START + 3_600_000L;

    private static JSONObject info(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Enabled wish hour whose start and end equal START and END, shared by the status cases.
     */
    private static final String HOUR = "\"enabled\":true,\"next_start\":\"2026-06-01T20:00:00+02:00\",\"next_end\":\"2026-06-01T21:00:00+02:00\"";

    @Test
    public void statusFollowsLiveFlagsAndTheHour() throws Exception {
        // A running live show takes precedence: wishing is refused even though anytime is true.
        Object[] live = Wunschstunde.status(info("{\"live\":{\"on\":true},\"anytime\":true," + HOUR + "}"), START);
        assertEquals(false, live[0]);
        assertTrue(((String) live[1]).startsWith("Live-Sendung läuft"));
        // Status is a three-element array: whether a wish is possible now, the status text, and a
        // flag that is true here only in the running-hour case. Null info counts as disabled.
        assertArrayEquals(new Object[]{false, "Wunschstunde deaktiviert", false}, Wunschstunde.status(null, START));
        assertArrayEquals(new Object[]{true, "Wünsche jederzeit möglich", false},
                Wunschstunde.status(info("{\"anytime\":true,\"enabled\":false}"), START));
        // Times that cannot be parsed make an enabled hour count as disabled.
        assertArrayEquals(new Object[]{false, "Wunschstunde deaktiviert", false},
                Wunschstunde.status(info("{\"enabled\":true,\"next_start\":\"morgen\",\"next_end\":\"x\"}"), START));
        assertArrayEquals(new Object[]{true, "Wunschstunde läuft jetzt – bis 21:00 Uhr", true},
                Wunschstunde.status(info("{" + HOUR + "}"), START));
        // END itself already lies after the hour, so the running flag is false and the text names
        // the hour's date with the anytime note.
        Object[] after = Wunschstunde.status(info("{\"anytime\":true," + HOUR + "}"), END);
        assertEquals(false, after[2]);
        assertEquals("Wunschstunde aktiv – Mo., 01.06., 20:00–21:00 Uhr · Wünsche auch jetzt möglich", after[1]);
    }

    @Test
    public void howTextsFollowTheLimits() throws Exception {
        String guests = Wunschstunde.howText(info("{\"per_guest\":2,\"per_user\":5,\"anytime\":true}"));
        assertTrue(guests.contains("in die laufende Playlist"));
        assertTrue(guests.endsWith("Ohne Anmeldung 2 Wünsche pro Tag, mit Anmeldung bis zu 5."));
        String members = Wunschstunde.howText(info("{\"per_guest\":0,\"per_user\":0}"));
        assertTrue(members.contains("gesammelt in der Wunschstunde"));
        // A per_guest of 0 means members only, and a per_user of 0 is shown as a limit of 1.
        assertTrue(members.endsWith("Wünschen geht nur mit Anmeldung (bis zu 1 pro Tag)."));
        // Null info falls back to 1 wish for guests and 3 for members.
        assertTrue(Wunschstunde.howText(null).endsWith("Ohne Anmeldung 1 Wunsch pro Tag, mit Anmeldung bis zu 3."));

        JSONObject vote = info("{\"vote\":{\"mode\":\"vote\",\"guests\":false}}");
        assertTrue(WishVote.on(vote) && WishVote.only(vote));
        assertTrue(WishVote.howText(vote).endsWith("Eine Stimme pro Runde (nur mit Anmeldung)."));
        JSONObject both = info("{\"vote\":{\"mode\":\"both\",\"guests\":true}}");
        assertTrue(WishVote.on(both) && !WishVote.only(both));
        assertTrue(WishVote.howText(both).endsWith("Eine Stimme pro Runde."));
        // An empty mode string turns voting off.
        assertFalse(WishVote.on(info("{\"vote\":{\"mode\":\"\"}}")));
    }

    /** Microphone that delivers the given number of bytes, then ends. */
    private static void microphone(int bytes) {
        // One-element array so the anonymous source can count down the bytes left.
        int[] left = {bytes};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, left[0]);
                // Fills the buffer with the pattern 0, 1, 2 … wrapped to a byte.
                for (int i = 0; i < n; i++) data[offset + i] = (byte) i;
                left[0] -= n;
                // Returns −1 once no bytes are left, which ends the recording and fires the end
                // callback.
                return n == 0 ? -1 : n;
            }
        });
    }

    @Test
    public void voiceIsPackedAsWavAndTooShortIsDropped() throws Exception {
        WishVoice voice = new WishVoice(RuntimeEnvironment.getApplication(), 1);
        assertEquals(3, voice.max());
        microphone(40_000);
        java.util.concurrent.CountDownLatch ended = new java.util.concurrent.CountDownLatch(1);
        assertTrue(voice.start(ended::countDown));
        // The callback passed to start runs when the microphone source is exhausted, so the latch
        // opens without calling stop.
        assertTrue(ended.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(voice.stop());
        // 40,000 bytes at 32,000 bytes per second is 1.25 s, reported as 1.
        assertEquals(1, voice.seconds());
        ByteBuffer wav = ByteBuffer.wrap(Base64.decode(voice.base64(), Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte WAV header comes before the raw samples.
        assertEquals(44 + 40_000, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        assertEquals(36 + 40_000, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Format 1 is PCM, followed by one channel.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(16_000, wav.getInt(24));
        // Byte rate 32,000 = 16,000 Hz × 1 channel × 2 bytes per sample, matching 16 bits below.
        assertEquals(32_000, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(40_000, wav.getInt(40));

        // 8,000 bytes is only a quarter second, so stop returns false and no audio is kept.
        microphone(8_000);
        java.util.concurrent.CountDownLatch dropped = new java.util.concurrent.CountDownLatch(1);
        assertTrue(voice.start(dropped::countDown));
        assertTrue(dropped.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertFalse(voice.stop());
        assertEquals("", voice.base64());
    }
}
