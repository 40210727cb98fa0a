/*
 * Shows an account popup when CloudSync reports a linked account, and otherwise opens
 * AccountActivity without showing the list. Menu entries are built as two parallel lists, labels
 * and actions, so the item index the dialog reports selects the matching Runnable. Community and
 * account pages open full screen in GameActivity from local asset URLs. The dialog title is a
 * custom header view that is returned at once and later gains progress rows fetched on a
 * background thread.
 */
package de.priletix.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Natives Konto-Pop-up: alle Bereiche als Liste, dazu die Vorschau oben.
 */
final class AccountMenu {

    private AccountMenu() {}

    /**
     * Each of favSongs, games, impressum and datenschutz may be null, and its entry is then left
     * out of the menu.
     */
    static void show(Activity a, View anchor, Runnable favSongs,
                     Runnable games, Runnable impressum, Runnable datenschutz) {
        CloudSync sync = CloudSync.get(a);
        // Returning here means an unlinked user never sees the list and goes straight to the
        // account screen.
        if (!sync.linked()) {              // ohne Anmeldung direkt zur Kontoseite
            a.startActivity(new Intent(a, AccountActivity.class));
            return;
        }
        // Every label needs exactly one action added at the same position, because the click
        // handler runs actions.get(w) for the clicked row w.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (favSongs != null) {
            labels.add("⭐  Mein Radio – Favoriten & Songs"); actions.add(favSongs);
        }
        // Community-Bereiche direkt in der App
        labels.add("🦊  Radio-Erfolge");   actions.add(() -> open(a, "radio-erfolge", "Radio-Erfolge", ""));
        labels.add("🌐  Mein öffentliches Profil"); actions.add(() -> open(a, "radio-profil", "Mein Profil", ""));
        labels.add("👥  Nutzerliste");     actions.add(() -> open(a, "radio-profil", "Nutzerliste", "&liste=1"));
        if (games != null) {
            labels.add("🎮  Spiele");   actions.add(games);
        }
        labels.add("🪪  Meine Sendercard"); actions.add(() -> UserExtras.stationCard(a));
        labels.add("✍  Magazin-Beitrag schreiben"); actions.add(() -> UserExtras.article(a));
        // The enhanced-for variable is effectively final, so each lambda keeps its own row of
        // PAGES.
        for (String[] pg : PAGES) {
            labels.add(pg[0]); actions.add(() -> open(a, pg[1], pg[2], ""));
        }
        if (impressum != null) {
            labels.add("⚖  Impressum"); actions.add(impressum);
        }
        if (datenschutz != null) {
            labels.add("🛡  Datenschutz"); actions.add(datenschutz);
        }
        labels.add("🗑  Konto löschen"); actions.add(() -> open(a, "konto-loeschen", "Konto löschen", ""));
        // The method reference binds this sync instance when the menu is built.
        labels.add("☁  Jetzt abgleichen"); actions.add(sync::sync);
        labels.add("🐞  Fehler melden"); actions.add(() -> open(a, "bug", "Fehler melden", ""));
        labels.add("⚙  Konto & Synchronisierung");
        actions.add(() -> a.startActivity(new Intent(a, AccountActivity.class)));
        labels.add("Abmelden");
        // Sign-out is confirmed first, and unlink runs only from the positive button.
        actions.add(() -> new AlertDialog.Builder(a)
                .setTitle("Von Google abmelden?")
                .setMessage("Favoriten und Songs bleiben auf diesem Gerät und in deinem Konto "
                        + "erhalten, werden aber nicht mehr abgeglichen.")
                .setPositiveButton("Abmelden", (d, w) -> sync.unlink())
                .setNegativeButton("Abbrechen", null).show());

        // An empty account name falls back to a generic title.
        String name = sync.accountName();
        new AlertDialog.Builder(a,
                android.R.style.Theme_Material_Dialog_Alert)
                .setCustomTitle(header(a, sync, name.isEmpty() ? "Mit Google angemeldet" : name))
                .setItems(labels.toArray(new String[0]),
                        (d, w) -> actions.get(w).run())
                .setNegativeButton("Schließen", null)
                .show();
    }

    // Seite als eigenes Vollbild öffnen
    private static void open(Activity a, String page, String title, String extra) {
        a.startActivity(GameActivity.intent(a, title,
                "https://appassets.local/games/" + page + ".html?embed=1" + extra));
    }

    /**
     * Each row holds the menu label, the page name used in the URL, and the screen title.
     */
    private static final String[][] PAGES = {
        {"👤  Konto & Übersicht", "konto", "Konto"},
        {"🙂  Profil & Freunde", "profil", "Profil & Freunde"},
        {"🏅  Meine Erfolge", "erfolge", "Erfolge"},
        {"🏆  Ranglisten", "ranglisten", "Ranglisten"},
        {"🎯  Heute", "heute", "Heute"},
        {"💬  Chat", "chat", "Chat"},
    };

    // Vorschau-Kopf mit Fortschrittsbalken (im Hintergrund nachgeladen)
    private static View header(Activity a, CloudSync sync, String name) {
        // Sizes are given in dp and multiplied by density; at density 2.0 the 20 dp side padding
        // becomes 40 px.
        float d = a.getResources().getDisplayMetrics().density;
        android.widget.LinearLayout box = new android.widget.LinearLayout(a);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        int px = (int) (20 * d);
        box.setPadding(px, (int) (16 * d), px, (int) (8 * d));
        TextView n = new TextView(a);
        n.setText(name);
        n.setTextSize(18);
        n.setTextColor(0xFFFFFFFF);
        n.setTypeface(null, android.graphics.Typeface.BOLD);
        TextView sub = new TextView(a);
        sub.setText("Mit Google angemeldet");
        sub.setTextSize(12);
        sub.setTextColor(0xFFB0B8D0);
        box.addView(n);
        box.addView(sub);

        // sync.bars() runs off the UI thread, and the views are built inside runOnUiThread because
        // Android views may only be changed on the main thread.
        new Thread(() -> {
            List<String[]> bars = sync.bars();   // [name, percent, label]
            a.runOnUiThread(() -> {
                for (String[] b : bars) {
                    android.widget.LinearLayout row = new android.widget.LinearLayout(a);
                    row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                    row.setPadding(0, (int) (8 * d), 0, 0);
                    TextView lab = new TextView(a);
                    lab.setText(b[0]);
                    lab.setTextSize(12);
                    lab.setTextColor(0xFFFFFFFF);
                    TextView val = new TextView(a);
                    val.setText(b[2]);
                    val.setTextSize(12);
                    val.setTextColor(0xFFB0B8D0);
                    val.setGravity(android.view.Gravity.END);
                    // With zero widths and weights 1 and 2, the name takes one third of the row
                    // and the value text two thirds.
                    row.addView(lab, new android.widget.LinearLayout.LayoutParams(
                            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    row.addView(val, new android.widget.LinearLayout.LayoutParams(
                            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
                    android.widget.ProgressBar bar = new android.widget.ProgressBar(
                            a, null, android.R.attr.progressBarStyleHorizontal);
                    bar.setMax(100);
                    // A percent that does not parse as an integer leaves the bar at its starting
                    // progress instead of throwing.
                    try { bar.setProgress(Integer.parseInt(b[1])); } catch (NumberFormatException ignored) {}
                    box.addView(row);
                    // Each bar fills the width at a fixed 8 dp height, directly below its text
                    // row.
                    box.addView(bar, new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, (int) (8 * d)));
                }
            });
        }).start();
        // The box is returned before any bars arrive, so the header grows after the dialog is
        // already visible.
        return box;
    }
}
