/*
 * Renders the account screen inside a scroll view and rebuilds it from CloudSync's link state
 * whenever build runs. While unlinked, a Google sign-in supplies an ID token, and a background
 * thread exchanges it through CloudSync.link. While linked, the screen offers a favourites sync
 * and a sign-out.
 */
package de.priletix.radio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Kontoseite: ohne Verknüpfung die Anmeldung, sonst Name, Abgleich und Abmelden. */
public class AccountActivity extends Activity {
    /**
     * Cleared and refilled by every build call, so the screen follows the current link state.
     */
    private LinearLayout box;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        box = Ui.vbox(this);
        box.setPadding(Ui.dp(20), Ui.dp(24), Ui.dp(20), Ui.dp(24));
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        setContentView(sv);
        build();
    }

    private void build() {
        CloudSync sync = CloudSync.get(this);
        box.removeAllViews();
        box.addView(Ui.text(this, "Konto & Synchronisierung", 22, Ui.TEXT, 2));
        if (!sync.linked()) {
            box.addView(Ui.text(this, "Melde dich an, um Favoriten abzugleichen, Wünsche mit "
                    + "deinem Namen zu senden und abzustimmen.", 14, Ui.TEXT_2, 0), Ui.lp(-1, -2, 0, 8, 0, 16));
            LinearLayout signIn = Ui.button(this, "Mit Google anmelden", R.drawable.ic_account, 0);
            TextView note = Ui.text(this, "", 13, Ui.TEXT_2, 0);
            signIn.setOnClickListener(v -> {
                // Stays disabled until link returns, so repeated taps can't start parallel
                // exchanges.
                signIn.setEnabled(false);
                note.setText("Anmeldung läuft …");
                GoogleSignIn.Account acc = GoogleSignIn.signIn(this);
                // link blocks on the network, so it runs on its own thread and only the result
                // comes back to the UI thread.
                new Thread(() -> {
                    String err = sync.link(acc.idToken, acc.name);
                    runOnUiThread(() -> {
                        // The activity may have closed while the request ran; its views are then
                        // left alone.
                        if (isFinishing()) return;
                        signIn.setEnabled(true);
                        // An empty string means success, so the signed-in layout is built; any
                        // other text is the hint to show.
                        if (err.isEmpty()) build(); else note.setText(err);
                    });
                }, "account-link").start();
            });
            box.addView(signIn, Ui.lp(-1, -2));
            box.addView(note, Ui.lp(-1, -2, 0, 10, 0, 0));
            return;
        }
        TextView name = Ui.text(this, sync.accountName(), 18, Ui.TEXT, 1);
        box.addView(name, Ui.lp(-1, -2, 0, 8, 0, 0));
        box.addView(Ui.text(this, "Mit Google angemeldet", 13, Ui.TEXT_2, 0), Ui.lp(-1, -2, 0, 2, 0, 16));
        LinearLayout now = Ui.button(this, "Jetzt abgleichen", 0, 1);
        now.setOnClickListener(v -> {
            // sync returns at once and works on its own thread, so the toast confirms only the
            // start.
            sync.sync();
            Toast.makeText(this, "Abgleich gestartet.", Toast.LENGTH_SHORT).show();
        });
        box.addView(now, Ui.lp(-1, -2, 0, 0, 0, 10));
        LinearLayout out = Ui.button(this, "Abmelden", 0, 2);
        // unlink wipes the stored session and name, so the rebuild shows the sign-in layout again.
        out.setOnClickListener(v -> { sync.unlink(); build(); });
        box.addView(out, Ui.lp(-1, -2));
    }
}
