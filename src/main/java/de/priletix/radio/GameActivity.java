/*
 * Shows one web page full screen with JavaScript and DOM storage enabled and autoplay allowed.
 * Requests to the host appassets.local under /games/ are answered by the WebView client from
 * GameUpdater.open, with a MIME type chosen by file extension, or an empty 404 when opening fails.
 * Back walks the page history before closing the activity, and the WebView is destroyed together
 * with the activity.
 */
package de.priletix.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Vollbild-WebView für Spiele und Community-Seiten. Adressen unter
 * https://appassets.local/games/ kommen aus GameUpdater.open (Update oder APK).
 */
public class GameActivity extends Activity {
    /**
     * Host name pages must use for their game files to be served locally instead of from the
     * network.
     */
    static final String HOST = "appassets.local";
    private static final String EXTRA_TITLE = "title", EXTRA_URL = "url";

    private WebView web;

    static Intent intent(Context ctx, String title, String url) {
        Intent i = new Intent(ctx, GameActivity.class).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_URL, url);
        // Starting an activity from a non-activity context requires a new task; without the flag
        // startActivity throws.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Must run before setContentView, otherwise the feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) setTitle(title);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets game audio and video start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serve(request.getUrl());
            }
        });
        setContentView(web);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Only https addresses are loaded; any other value leaves the WebView empty.
        if (url != null && url.startsWith("https://")) web.loadUrl(url);
    }

    /** Antwort für appassets.local/games/…, null für alle anderen Adressen (normal laden). */
    private WebResourceResponse serve(Uri uri) {
        String path = uri.getPath();
        // Returning null lets the WebView fetch the request normally.
        if (!HOST.equals(uri.getHost()) || path == null || !path.startsWith("/games/")) return null;
        // Drops the leading slash, e.g. /games/snake/index.html becomes games/snake/index.html.
        String asset = path.substring(1);
        try {
            InputStream in = GameUpdater.open(this, asset);
            // The WebView reads the stream.
            return new WebResourceResponse(mime(asset), "UTF-8", in);
        } catch (Exception e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    static String mime(String path) {
        // Takes the text after the last dot in lower case, e.g. games/a/Main.JS gives js; without
        // a dot the whole path is compared.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wasm": return "application/wasm";
            // Unknown extensions are served as generic binary data.
            default: return "application/octet-stream";
        }
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity goes away.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
