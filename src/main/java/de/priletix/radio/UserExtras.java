/*
 * Builds two reader dialogs on top of a given Activity: one collects a title and text and hands
 * them to CloudSync.submitArticle on a worker thread, the other renders a 720×1280 station card
 * bitmap and offers it for sharing or saving. The card path runs from stationCard through the
 * build runnable to fetchLogo (network) and drawCard (drawing only) on a worker thread, then back
 * on the UI thread to show a preview and store the chosen station and line in shared preferences.
 * Share and save act only on the last drawn bitmap, held in a one-slot array that the button
 * listeners share. Both dialogs replace their button listeners after show() so that a failed check
 * keeps the dialog open.
 */
package de.priletix.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Zwei Werkzeuge für Leser:
 *  - Magazin-Beitrag schreiben: reicht Titel und Text über CloudSync als
 *    Entwurf bei der Redaktion ein.
 *  - Sendercard: zeichnet lokal eine PNG mit Senderlogo, Spruch und
 *    Empfehlung und bietet sie zum Teilen oder Speichern an.
 */
final class UserExtras {

    /**
     * Shared-preferences file that stationCard reads and writes for the last card's station id and
     * line.
     */
    private static final String PREFS = "priletix_radio";
    /**
     * All drawing coordinates in drawCard are absolute pixels on this canvas, for example the logo
     * area spanning x 79 to 641.
     */
    private static final int W = 720, H = 1280; // Teilen-Format 9:16

    private UserExtras() {}

    /**
     * Converts density-independent units to whole pixels, rounded; at density 2.0, dp(c, 20) gives
     * 40.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared builder so both dialogs use the same Material alert theme.
     */
    private static AlertDialog.Builder dlg(Activity a) {
        return new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert);
    }

    // ===================================================================
    // 1) Magazin-Beitrag – Einreichung an die Redaktion
    // ===================================================================

    static void article(Activity a) {
        // Obtained before the dialog opens and captured by the submit lambda, which calls it on a
        // worker thread.
        final CloudSync sync = CloudSync.get(a);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, 20);
        box.setPadding(pad, dp(a, 8), pad, 0);
        TextView hint = new TextView(a);
        hint.setText("Dein Beitrag geht als Entwurf an die Redaktion und wird erst nach "
                + "unserer Freigabe veröffentlicht – mit deinem Namen als Leserbeitrag.");
        hint.setTextSize(13);
        box.addView(hint);
        final EditText title = new EditText(a);
        title.setHint("Titel (mindestens 5 Zeichen)");
        title.setSingleLine(true);
        // Caps the title at 120 characters while typing; the minimum of 5 is only checked on
        // submit.
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        box.addView(title);
        final EditText body = new EditText(a);
        body.setHint("Text (mindestens 80 Zeichen, Absätze mit Leerzeile)");
        body.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        body.setMinLines(6);
        body.setGravity(Gravity.TOP);
        body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8000)});
        box.addView(body);
        ScrollView sv = new ScrollView(a);
        sv.addView(box);
        // Buttons get null listeners here; the real positive handler is attached after show(),
        // because getButton returns null before the dialog is shown, and a listener set that way
        // does not dismiss the dialog by itself.
        final AlertDialog d = dlg(a)
                .setTitle("Magazin-Beitrag schreiben")
                .setView(sv)
                .setPositiveButton("Einreichen", null)
                .setNegativeButton("Schließen", null)
                .create();
        d.show();
        final Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setOnClickListener(v -> {
            // Lengths are checked after trimming, so "  abc  " counts as 3 characters and is
            // rejected.
            String t = title.getText().toString().trim();
            String text = body.getText().toString().trim();
            if (t.length() < 5) {
                Toast.makeText(a, "Der Titel ist zu kurz (mindestens 5 Zeichen).",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (text.length() < 80) {
                Toast.makeText(a, "Der Beitrag ist zu kurz (mindestens 80 Zeichen).",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Disabled while the request runs so repeated taps cannot submit twice; re-enabled in
            // the UI callback whatever the outcome.
            ok.setEnabled(false);
            new Thread(() -> {
                // Blocking call, hence the worker thread; an empty result string means success,
                // any other text is shown to the user as the error.
                String err = sync.submitArticle(t, text);
                a.runOnUiThread(() -> {
                    ok.setEnabled(true);
                    if (err.isEmpty()) {
                        Toast.makeText(a, "Danke! Dein Beitrag liegt jetzt als Entwurf bei der "
                                + "Redaktion.", Toast.LENGTH_LONG).show();
                        // Closes only on success, so the typed text stays for another try after an
                        // error.
                        d.dismiss();
                    } else {
                        Toast.makeText(a, err, Toast.LENGTH_LONG).show();
                    }
                });
            }, "article-submit").start();
        });
    }

    // ===================================================================
    // 2) Sendercard – Bitmap auf 9:16-Leinwand
    // ===================================================================

    private static Bitmap fetchLogo(String stationId) {
        // Two requests: station metadata JSON first, then the chosen logo image; any exception in
        // either, such as a timeout or malformed JSON, yields null, which drawCard treats as no
        // logo.
        try {
            // Station-Metadaten lesen und größtes Station-Logo wählen.
            HttpURLConnection m = (HttpURLConnection) new URL(
                    "https://api.laut.fm/station/" + stationId).openConnection();
            m.setConnectTimeout(8000);
            m.setReadTimeout(10000);
            JSONObject st;
            try (InputStream i = m.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = i.read(buf)) > 0) b.write(buf, 0, n);
                st = new JSONObject(b.toString("UTF-8")).optJSONObject("images");
            }
            if (st == null) return null;
            // Picks the largest size present: the nested defaults fall back from 640 down to 120,
            // and to an empty string if none exists.
            String url = st.optString("station_640x640",
                    st.optString("station_600x600",
                            st.optString("station_240x240",
                                    st.optString("station_120x120", ""))));
            // Nur HTTPS-Logos dekodieren.
            if (!url.startsWith("https://")) return null;
            // An empty url fails the HTTPS check above and also ends with null, so this request
            // only runs for an https address.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            try (InputStream in = c.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which reaches drawCard the
                // same way as a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws text centered horizontally, wrapped to maxW pixels and cut to maxLines with an
     * ellipsis at the end; y is the top edge of the text block. For maxW = W − 80 = 640 the block
     * starts at x = (720 − 640) / 2 = 40.
     */
    private static void centered(Canvas c, String text, float size, int color, boolean bold,
                                 float y, float maxW, int maxLines) {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(color);
        tp.setTextSize(size);
        tp.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        StaticLayout sl = StaticLayout.Builder
                .obtain(text, 0, text.length(), tp, (int) maxW)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        // save and restore keep the translate from shifting later drawing on the same canvas.
        c.save();
        c.translate((W - maxW) / 2f, y);
        sl.draw(c);
        c.restore();
    }

    /** Rendert die Karte. Logo darf null sein (Fallback: großer Sendername). */
    static Bitmap drawCard(String stationName, String line,
                           String founder, Bitmap logo) {
        // Draws top to bottom: gradient background, header, rounded logo area, optional line,
        // optional recommendation, footer. It only draws onto a fresh bitmap, so the build
        // runnable calls it from its worker thread.
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Hintergrund: dunkler Verlauf
        p.setShader(new LinearGradient(0, 0, W, H,
                new int[]{0xFF071B38, 0xFF154881, 0xFF090F29},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p);
        // Clearing the shader lets the same Paint draw the logo bitmap without the gradient on
        // top.
        p.setShader(null);

        // Kopf
        centered(c, "MEIN LIEBLINGSSENDER", 25, 0xFF9DEAFF, true, 80, W - 80, 1);
        centered(c, stationName, 40, 0xFFFFFFFF, true, 140, W - 80, 2);

        // Bildfläche mit Rundung
        RectF art = new RectF(79f, 307f, 641f, 869f);
        // The art area is 562×562, centered on the 720 width (79 + 562 + 79), so a square source
        // keeps its proportions.
        Path clip = new Path();
        clip.addRoundRect(art, 20, 20, Path.Direction.CW);
        // The clip is pushed with save and removed at the restore below, so only the logo area
        // gets rounded corners.
        c.save();
        c.clipPath(clip);
        if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
            // quadratischer Ausschnitt zentriert skalieren
            int s = Math.min(logo.getWidth(), logo.getHeight());
            Rect src = new Rect((logo.getWidth() - s) / 2, (logo.getHeight() - s) / 2,
                    (logo.getWidth() + s) / 2, (logo.getHeight() + s) / 2);
            c.drawBitmap(logo, src, art, p);
        } else {
            p.setShader(new LinearGradient(art.left, art.top, art.right, art.bottom,
                    0xFF13355A, 0xFF6D318A, Shader.TileMode.CLAMP));
            c.drawRect(art, p);
            p.setShader(null);
            // Fallback name in a 500-pixel column starting at x = (720 − 500) / 2 = 110, at y 540
            // inside the art area.
            centered(c, stationName, 44, 0xFFF6FAFF, true, 540,
                    500, 2);
        }
        c.restore();

        // Lieblingssendung oder Merksatz
        if (line != null && !line.trim().isEmpty()) {
            // Positioned from the art area: y = 869 + 56 = 925; a line of only spaces is skipped.
            centered(c, line.trim(), 32, 0xFFD0EAFF, false, art.bottom + 56,
                    W - 100, 2);
        }

        // Empfehlung
        if (founder != null && !founder.isEmpty()) {
            // y = 869 + 191 = 1060; skipped for a null or empty name.
            centered(c, "Empfohlen von " + founder, 26, 0xFFFFFFFF, true,
                    art.bottom + 191, W - 100, 1);
        }

        // Fuß
        centered(c, "VISUAL RADIO", 22, 0xFF8FE8FF, true, H - 120, W - 120, 1);
        // Footer lines sit at y 1160 and 1198, measured up from the canvas bottom.
        centered(c, "priletix-radio.de", 19, 0xFFD0E2FF, false, H - 82, W - 120, 1);
        return out;
    }

    /**
     * Always writes the same file name, so each new card overwrites the previous one in the cache.
     */
    private static File save(Activity a, Bitmap b) throws Exception {
        File dir = new File(a.getCacheDir(), "shared");
        // The mkdirs result is not checked; if the directory is missing, opening the stream throws
        // and the caller catches it.
        dir.mkdirs();
        File f = new File(dir, "sendercard.png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    private static void share(Activity a, Bitmap b, String text) {
        try {
            File f = save(a, b);
            // The authority must match a FileProvider declared for the app, otherwise
            // getUriForFile throws and the toast below is shown.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".updates", f);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(send, "Sendercard teilen"));
        } catch (Exception e) {
            Toast.makeText(a, "Teilen nicht möglich.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes a copy into the shared Pictures collection through MediaStore; below Android 10 it
     * only points the user to the share path.
     */
    private static void download(Activity a, Bitmap b) {
        // Vor Android 10 gibt es keinen MediaStore-Pfad ohne Speicherrechte.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Toast.makeText(a, "Bitte über „Teilen“ → „Speichern“ sichern.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "sendercard.png");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PrileTix");
            Uri uri = a.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // insert can return null; turned into an exception so the same error toast applies.
            if (uri == null) throw new Exception("kein Ziel");
            try (OutputStream os = a.getContentResolver().openOutputStream(uri)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            Toast.makeText(a, "In Bilder/PrileTix gespeichert.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(a, "Speichern nicht möglich – bitte „Teilen“ nutzen.",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ===================================================================
    // 3) Sendercard-Dialog
    // ===================================================================

    static void stationCard(Activity a) {
        // An empty station list ends here before any dialog is built.
        final SharedPreferences prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final List<String> ids = Stations.owned(a, prefs);
        if (ids.isEmpty()) {
            Toast.makeText(a, "Keine Sender verfügbar.", Toast.LENGTH_SHORT).show();
            return;
        }
        final List<String> names = new ArrayList<>();
        for (String id : ids) names.add(Stations.prettyName(id));

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, 20);
        box.setPadding(pad, dp(a, 8), pad, 0);

        final TextView hint = new TextView(a);
        hint.setText("Wähle einen Sender, erzeuge die Karte und teile oder speichere sie. "
                + "Es bleibt immer nur deine aktuellste Karte gespeichert.");
        hint.setTextSize(13);
        box.addView(hint);

        final Spinner sp = new Spinner(a);
        // Spinner positions line up with positions in ids, since names was filled from ids in
        // order.
        sp.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, names));
        box.addView(sp);

        final EditText line = new EditText(a);
        line.setHint("Dein Spruch (optional)");
        line.setSingleLine(true);
        line.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        box.addView(line);

        final Button make = new Button(a);
        make.setText("Karte erstellen");
        box.addView(make);

        final ImageView preview = new ImageView(a);
        preview.setAdjustViewBounds(true);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(
                dp(a, 170), dp(a, 302));
        ivLp.gravity = Gravity.CENTER_HORIZONTAL;
        ivLp.topMargin = dp(a, 10);
        preview.setVisibility(View.GONE);
        box.addView(preview, ivLp);

        ScrollView sv = new ScrollView(a);
        sv.addView(box);

        // One-slot array so the lambdas below can replace the latest bitmap; null until the first
        // build finishes.
        final Bitmap[] card = new Bitmap[1];
        // Vorwahl aus der letzten Karte
        String saved = prefs.getString("sendercard_id", "");
        // A saved id no longer in the list is ignored, and the spinner stays on its first entry.
        if (ids.contains(saved)) sp.setSelection(ids.indexOf(saved));
        line.setText(prefs.getString("sendercard_line", ""));

        final AlertDialog d = dlg(a)
                .setTitle("Meine Sendercard")
                .setView(sv)
                .setPositiveButton("Teilen", null)
                .setNeutralButton("Speichern", null)
                .setNegativeButton("Schließen", null)
                .create();

        final CloudSync sync = CloudSync.get(a);
        // Same runnable serves the button and the automatic build when the dialog opens.
        final Runnable build = () -> {
            // getSelectedItemPosition returns −1 when nothing is selected; clamped to 0, the first
            // station.
            final String sid = ids.get(Math.max(0, sp.getSelectedItemPosition()));
            final String spruch = line.getText().toString().trim();
            final String pretty = names.get(ids.indexOf(sid));
            // Disabled while the worker runs so builds do not overlap.
            make.setEnabled(false);
            make.setText("Wird erstellt …");
            new Thread(() -> {
                Bitmap logo = fetchLogo(sid);
                Bitmap b = drawCard(pretty, spruch, sync.accountName(), logo);
                a.runOnUiThread(() -> {
                    // View and preference updates happen back on the UI thread; the prefs are
                    // written only once a card exists.
                    card[0] = b;
                    preview.setImageBitmap(b);
                    preview.setVisibility(View.VISIBLE);
                    prefs.edit().putString("sendercard_id", sid)
                            .putString("sendercard_line", spruch).apply();
                    make.setEnabled(true);
                    make.setText("Karte neu erstellen");
                });
            }, "sendercard").start();
        };
        make.setOnClickListener(v -> build.run());

        d.show();
        // As in article, listeners are attached after show() so a missing card keeps the dialog
        // open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (card[0] == null) {
                Toast.makeText(a, "Bitte zuerst die Karte erstellen.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The station and line of the drawn card, stored when it was built.
            String sid = prefs.getString("sendercard_id", "");
            String spruch = prefs.getString("sendercard_line", "");
            // Share text: station name, the line on its own row if present, then a link carrying
            // the station id after the hash.
            String text = names.get(ids.indexOf(sid))
                    + (spruch.isEmpty() ? "" : "\n" + spruch)
                    + "\nJetzt hören: https://www.priletix-radio.de/#" + sid;
            share(a, card[0], text);
        });
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            if (card[0] == null) {
                Toast.makeText(a, "Bitte zuerst die Karte erstellen.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Saves the same bitmap the preview shows, not a newly drawn one.
            download(a, card[0]);
        });

        // Karte der zuletzt gewählten Station direkt neu erstellen
        if (ids.contains(saved)) build.run();
    }
}
