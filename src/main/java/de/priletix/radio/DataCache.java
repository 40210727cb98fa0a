/*
 * Fetches text over HTTP and writes each response that passes the caller's check into a file under
 * the app's files directory, named after a sanitized key. When the request fails or the check
 * rejects the body, fetch returns the last stored copy marked not fresh, and throws only when no
 * copy exists.
 */
package de.priletix.radio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

/** Lädt Texte aus dem Netz und hält die letzte gültige Fassung für den Offline-Fall vor. */
final class DataCache {
    private DataCache() {}

    static final class Result {
        final String text;
        /** false, wenn der Server nicht lieferte und die zwischengespeicherte Fassung kommt. */
        final boolean fresh;

        Result(String text, boolean fresh) {
            this.text = text;
            this.fresh = fresh;
        }
    }

    /** Frische Antwort, wenn sie check besteht; sonst die gespeicherte; ohne beide eine Ausnahme. */
    static Result fetch(Context ctx, String key, String url, String accept, Predicate<String> check)
            throws Exception {
        // Characters other than letters, digits, underscore, dot and hyphen become underscores,
        // e.g. key "a/b c" is stored as "a_b_c".
        File file = new File(new File(ctx.getFilesDir(), "datacache"), key.replaceAll("[^A-Za-z0-9_.-]", "_"));
        Exception failure;
        try {
            String body = httpGet(url, accept);
            if (check.test(body)) {
                // Creates the cache folder on first write; each accepted body overwrites the file
                // in full.
                file.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                return new Result(body, true);
            }
            // A rejected body is neither stored nor returned; it only becomes the exception thrown
            // when no cached copy exists.
            failure = new IOException("Ungültige Antwort");
        } catch (Exception e) {
            failure = e;
        }
        // The cached text is returned however old it is; the false fresh flag lets callers tell.
        if (file.isFile()) return new Result(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), false);
        throw failure;
    }

    static String httpGet(String url, String accept) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Accept", accept);
            // Any status other than 200 throws, which fetch handles like a network error.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            }
            return b.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
