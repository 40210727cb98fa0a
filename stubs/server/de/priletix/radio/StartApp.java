/*
 * Start runner for this machine: does the host's part only. It starts the stand-in servers and
 * the route to them, launches MainActivity under Robolectric as the launcher does, lets the main
 * looper run a few seconds, saves a picture of the screen to target/start-<tab>.png and prints
 * the texts on screen. Run it as the README says: mvn test -Dtest=StartApp -Dtab="Visual Radio".
 */
package de.priletix.radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.priletix.radio.stubs.HttpsRoute;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpsRoute.install();
        media();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        String tab = System.getProperty("tab", "Start");
        run(2);
        TextView chip = chip(root, tab);
        if (chip == null) throw new IllegalArgumentException("Kein Tab " + tab);
        chip.performClick();
        run(Integer.getInteger("seconds", 6));

        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = "target/start-" + tab.replace(' ', '-') + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Bildschirm: " + file);
        print(root);
    }

    /**
     * Gives the media player what the device plays: the station streams, and the recorded wish
     * voice message in the cache, lasting as long as its WAV (data length over byte rate).
     */
    static void media() {
        for (String id : Stations.OWN)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://stream.laut.fm/" + id),
                    new ShadowMediaPlayer.MediaInfo(600_000, 0));
        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wish-voice.wav");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (!source.equals(DataSource.toDataSource(voice.getAbsolutePath()))) return null;
            try {
                ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(voice.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** Lets the main looper run for that many seconds while the network answers arrive. */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static TextView chip(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = chip(((ViewGroup) v).getChildAt(i), label);
                if (t != null) return t;
            }
        return null;
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
