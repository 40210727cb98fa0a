/*
 * Drives the wish dialog and the voting card through the running app against the local test
 * server. The first test searches the pool, records, plays, deletes and re-records a voice
 * message, and sends a wish. A second wish then hits the daily limit of one. The voting tests cast
 * one vote per round and check two cases: that a second vote from the same address is refused even
 * after local data is cleared, and that a vote with a stale session still goes through as a guest.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Wish hour with voice message, listener voting. */
public class WishTest extends AppTestBase {
    /** Waits out the last seconds of a voting round, so the test votes in one round. */
    static void freshRound() throws InterruptedException {
        // Treats voting rounds as 300-second blocks of epoch time. If fewer than 15 s remain, it
        // sleeps just past the boundary. Example: epoch mod 300 = 290 gives left = 10 and a sleep
        // of 11 s.
        long left = 300 - System.currentTimeMillis() / 1000 % 300;
        if (left < 15) Thread.sleep((left + 1) * 1000);
    }

    static ArrayList<View> candidates(View root) {
        ArrayList<View> out = new ArrayList<>();
        // Candidate rows are found by " von " in their content description. Three are expected per
        // round.
        root.findViewsWithText(out, " von ", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out;
    }

    @Test
    public void searchWishWithVoiceMessageAndDailyLimit() {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        await(() -> shows(root, "Wunschstunde aktiv") || shows(root, "Wunschstunde läuft jetzt"));
        click(root, "Wunsch abgeben");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View box = d.getWindow().getDecorView();
        // Typing "nacht" starts the pool search, and both expected hits match it through the
        // artist name.
        first(box, EditText.class).setText("nacht");
        await(() -> shows(box, "Neonlichter\nDie Nachtfalter") && shows(box, "Kilometerweit\nDie Nachtfalter"));

        click(box, "Aufnehmen");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric shows no permission dialog, so the test grants the permission and delivers
        // the result itself with request code 83.
        a.onRequestPermissionsResult(83, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> shows(box, "Anhören"));
        click(box, "Anhören");
        assertTrue(shows(box, "Anhören beenden"));
        // Deleting the recording brings back the record button, and a new take is needed before
        // sending.
        click(box, "Löschen");
        assertTrue(shows(box, "Aufnehmen"));
        click(box, "Aufnehmen");
        await(() -> shows(box, "Anhören"));

        click(box, "Wünschen");
        await(() -> shows(box, "ist gewünscht"));
        assertTrue(shows(box, "🎙 Deine Sprachnachricht läuft direkt vor dem Wunsch. „Neonlichter“ ist gewünscht"));
        assertTrue(shows(box, "Gewünscht"));
        assertTrue(shows(box, "Aufnehmen"));
        // Guests here may send one wish per day, so the same dialog now gets the daily-limit
        // message.
        click(box, "Wünschen");
        await(() -> shows(box, "Du hast heute schon 1 Wunsch abgegeben"));
    }

    @Test
    public void oneVotePerRoundAndTheLastWinner() throws Exception {
        freshRound();
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        await(() -> candidates(root).size() == 3);
        assertTrue(shows(root, "🏆  Gewonnen – läuft als Nächstes: ") || shows(root, "🏆  Zuletzt gewonnen: "));
        assertTrue(shows(root, "0 Stimmen"));
        candidates(root).get(1).performClick();
        await(() -> shows(root, "Danke für deine Stimme!"));
        // With a single vote the chosen candidate holds 100 percent, and every row turns
        // unclickable.
        assertTrue(shows(root, "1 Stimme"));
        for (View c : candidates(root)) assertFalse(c.isClickable());
        assertTrue(candidates(root).get(1).getContentDescription().toString().endsWith("100 Prozent, deine Stimme"));

        // A second install on the same network may not vote again in this round.
        a.getSharedPreferences("wish_vote", 0).edit().clear().commit();
        click(root, "Visual Radio");
        await(() -> candidates(root).size() == 3 && candidates(root).get(0).isClickable());
        candidates(root).get(0).performClick();
        await(() -> shows(root, "Du hast in dieser Runde schon abgestimmt."));
        for (View c : candidates(root)) assertFalse(c.isClickable());
    }

    @Test
    public void voteOfAnExpiredSessionIsRetriedAsGuest() throws Exception {
        freshRound();
        // Signs in first. Resetting the test server then drops its sessions, so the app's token is
        // rejected with 401 and the vote must still succeed by being retried as a guest.
        MainActivity a = AccountTest.linked();
        de.priletix.radio.stubs.StubServer.reset();
        View root = a.getWindow().getDecorView();
        await(() -> candidates(root).size() == 3);
        candidates(root).get(0).performClick();
        await(() -> shows(root, "Danke für deine Stimme!"));
    }
}
