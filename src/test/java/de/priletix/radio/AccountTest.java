/*
 * Drives the account flow from the main screen: signing in on the account screen, then using the
 * account menu to sync favorites, sign out, submit a magazine article, and create and share a
 * station card. The helpers must run in order. linked launches the app and signs in, and menu then
 * opens the account menu and taps a row by its label. Checks go through await because results
 * arrive from background work.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account, magazine article, station card. */
public class AccountTest extends AppTestBase {
    static void accountButton(MainActivity a) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on content description, not visible text, and clicks the first view found.
        a.getWindow().getDecorView().findViewsWithText(found, "Konto", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /** Signs in through the account screen the account button opens. */
    static MainActivity linked() {
        MainActivity a = launch();
        accountButton(a);
        // Under Robolectric the account button only records the started intent, so the test builds
        // the AccountActivity itself from that intent.
        Intent account = shadowOf(a).getNextStartedActivity();
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
        View root = screen.getWindow().getDecorView();
        click(root, "Mit Google anmelden");
        // Sign-in counts as done once the account name appears on the screen.
        await(() -> shows(root, "Anna Beispiel"));
        return a;
    }

    /** Opens the account menu and taps the row starting with label; returns the menu. */
    static AlertDialog menu(MainActivity a, String label) {
        accountButton(a);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Matching uses contains, so a label may be only part of a row. The first matching row is
        // clicked, and the error lists all rows if none match.
        List<CharSequence> items = List.of(shadowOf(menu).getItems());
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).toString().contains(label)) {
                shadowOf(menu).clickOnItem(i);
                return menu;
            }
        throw new AssertionError(label + " not in " + items);
    }

    @Test
    public void linkMenuSyncAndUnlink() {
        MainActivity a = linked();
        CloudSync sync = CloudSync.get(a);
        assertTrue(sync.linked());
        // Stores one local favorite before the first sync, so the account then holds it.
        a.prefs().edit().putString("games_fav", "[{\"id\":\"anmacha-kart\",\"title\":\"Kart\",\"own\":true}]").apply();
        AlertDialog m = menu(a, "Jetzt abgleichen");
        View header = shadowOf(m).getCustomTitleView();
        // Once the sync data is in, the menu header shows the account name and a daily wishes
        // line.
        await(() -> shows(header, "Anna Beispiel") && shows(header, "Wünsche heute"));
        // Replacing the local favorites with a different game checks that the next sync merges
        // rather than overwrites. The earlier game must come back, and the local one must stay
        // ahead of it.
        a.prefs().edit().putString("games_fav", "[{\"id\":\"anmacha-snake\",\"title\":\"Snake\",\"own\":true}]").apply();
        menu(a, "Jetzt abgleichen");
        await(() -> a.prefs().getString("games_fav", "").contains("anmacha-kart"));
        assertTrue(a.prefs().getString("games_fav", "").indexOf("anmacha-snake")
                < a.prefs().getString("games_fav", "").indexOf("anmacha-kart"));

        menu(a, "Abmelden");
        // Signing out asks for confirmation, and only the positive button unlinks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !sync.linked());
        assertEquals("", sync.accountName());
        accountButton(a);
        // Once unlinked, the account button opens the sign-in screen again instead of the menu.
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void articleIsCheckedThenSubmitted() {
        MainActivity a = linked();
        menu(a, "Magazin-Beitrag schreiben");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View box = d.getWindow().getDecorView();
        EditText title = first(box, EditText.class);
        // The body field is taken as child 2 of the title field's parent, so this depends on that
        // layout order.
        List<EditText> fields = List.of(title, (EditText) ((android.view.ViewGroup) title.getParent()).getChildAt(2));
        // Four characters fail the five-character minimum for the title.
        fields.get(0).setText("Kurz");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Der Titel ist zu kurz (mindestens 5 Zeichen).", ShadowToast.getTextOfLatestToast());
        // A long enough title with surrounding spaces is accepted, so this time the body fails its
        // 80-character minimum.
        fields.get(0).setText("  Mein Konzertabend  ");
        fields.get(1).setText("Zu kurz.");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Der Beitrag ist zu kurz (mindestens 80 Zeichen).", ShadowToast.getTextOfLatestToast());
        // A body above 80 characters passes, and the dialog closes itself once submission
        // finishes.
        fields.get(1).setText("Gestern Abend war ich beim Konzert im Stadtpark, und die Stimmung war vom ersten Ton an großartig.");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !d.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Danke! Dein Beitrag liegt jetzt als Entwurf"));
    }

    @Test
    public void stationCardIsDrawnAndShared() {
        MainActivity a = linked();
        menu(a, "Meine Sendercard");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View box = d.getWindow().getDecorView();
        // Sharing before the card exists is refused with a hint.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Bitte zuerst die Karte erstellen.", ShadowToast.getTextOfLatestToast());
        click(box, "Karte erstellen");
        // The preview is child 4 of the parent of the view whose text contains "erstell".
        ImageView preview = (ImageView) ((android.view.ViewGroup) find(box, "erstell").getParent()).getChildAt(4);
        await(() -> preview.getVisibility() == View.VISIBLE);
        // The drawn card is 720px wide.
        assertEquals(720, ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // The neutral button saves the card to the pictures folder.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("In Bilder/PrileTix gespeichert.", ShadowToast.getTextOfLatestToast());
        first(box, Spinner.class).setSelection(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The share goes through a wrapping intent, as with a chooser, so the real send intent is
        // read from the started intent's EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://de.priletix.radio.updates/shared/sendercard.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("#priletix-radio"));
        // The shared station id is also kept in prefs.
        assertEquals("priletix-radio", a.prefs().getString("sendercard_id", ""));
    }
}
