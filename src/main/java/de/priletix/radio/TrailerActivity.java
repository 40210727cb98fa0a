/*
 * Plays a trailer from an https URL, passed as an intent extra, full screen in a VideoView. start
 * builds that intent. onCreate rejects other URLs, builds a black FrameLayout with the player and
 * a spinner centered, and wires the prepared, completion and error listeners. The field pos
 * carries the playback position in ms through onPause, onResume and saved instance state, so
 * playback continues after a pause or recreation. The activity finishes when the video ends or
 * fails.
 */
package de.priletix.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Film-Trailer in der App, abgespielt über VideoView mit MediaController.
 */
public class TrailerActivity extends Activity {
    private static final String EXTRA_URL = "url";

    private VideoView video;
    private int pos;

    /**
     * A non-Activity context such as a Service or the Application cannot start an activity without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, TrailerActivity.class).putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Finishes before any view exists, so video stays null and the lifecycle methods below do
        // nothing.
        if (url == null || !url.startsWith("https://")) {
            finish();
            return;
        }
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        pos = saved == null ? 0 : saved.getInt("pos");

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The local final copy is captured by the listeners, while the field is used by the
        // lifecycle methods.
        final VideoView player = video = new VideoView(this);
        final ProgressBar loading = new ProgressBar(this);
        root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        final MediaController controller = new MediaController(this);
        controller.setAnchorView(player);
        player.setMediaController(controller);
        // Once the stream is ready, this hides the spinner, seeks to any saved position, starts
        // playback and shows the controls for 2.5 s.
        player.setOnPreparedListener(mp -> {
            loading.setVisibility(View.GONE);
            if (pos > 0) {
                player.seekTo(pos);
            }
            player.start();
            controller.show(2500);
        });
        player.setOnCompletionListener(mp -> finish());
        // Returning true marks the error as handled, so VideoView neither shows its own dialog nor
        // calls the completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(this, "Trailer lädt nicht – bitte mit dem Internet verbinden.", Toast.LENGTH_LONG).show();
            finish();
            return true;
        });
        // Tapping anywhere brings the controls back for 2.5 s.
        root.setOnClickListener(v -> controller.show(2500));
        player.setVideoURI(Uri.parse(url));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (video != null) {
            pos = video.getCurrentPosition();
            video.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a fresh start pos is 0, so playback is left to the prepared listener. After a pause,
        // playback resumes from the stored position.
        if (video != null && pos > 0) {
            video.seekTo(pos);
            video.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (video != null) {
            // pos was taken in onPause, before the surface and its position are released.
            out.putInt("pos", pos);
        }
    }
}
