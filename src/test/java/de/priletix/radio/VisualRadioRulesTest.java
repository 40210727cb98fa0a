/*
 * Tests Visual Radio rules against a test host whose song, artist and schedule can be changed
 * while the screen runs. Scenes are built by VisualRadio itself, and the host answers schedule
 * requests from its own JSON, passes other requests to DataCache.httpGet and runs tasks on the
 * main looper or new threads. The cases cover which elements get a video link, finding the running
 * and next show across midnight and the week, and clamping the timing correction to ±30 s.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Rules of Visual Radio: station elements, the schedule across midnight and the week, the shift clamp. */
public class VisualRadioRulesTest extends AppTestBase {
    /**
     * Index 0 is Monday, matching the day mapping used in the schedule test.
     */
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /** A host like MainActivity's, with the song and the schedule set by the test. */
    static final class Host implements VisualRadio.Host {
        /**
         * Any plain Activity serves as the context and content host.
         */
        final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final Handler main = new Handler(Looper.getMainLooper());
        String title = "Neonlichter", artist = "Die Nachtfalter";
        JSONObject schedule = new JSONObject();
        /**
         * The song began 30 s ago and lasts 180 s, so it is mid-play when the screen starts.
         */
        final long start = System.currentTimeMillis() - 30_000;

        public Context ctx() { return a; }
        public SharedPreferences prefs() { return a.getSharedPreferences("vr", 0); }
        public String site() { return "https://www.priletix-radio.de"; }
        public String stationId() { return "priletix-radio"; }
        public String stationName() { return "PrileTix Radio"; }
        public String title() { return title; }
        public String artist() { return artist; }
        public String art() { return ""; }
        public long songStart() { return start; }
        public long songEnd() { return start + 180_000; }
        public boolean playing() { return false; }
        public boolean communityOffered() { return true; }
        public void go(String scene) {}
        public JSONObject json(String url) throws Exception {
            // Schedule requests are answered from the test's schedule; anything else goes over
            // HTTP.
            if (url.contains("action=schedule")) return new JSONObject().put("schedule", schedule);
            return new JSONObject(text(url));
        }
        public String text(String url) throws Exception { return DataCache.httpGet(url, "application/json"); }
        public void image(String url, ImageView v) {}
        public void ui(Runnable r) { main.post(r); }
        public void uiDelayed(Runnable r, long delayMs) { main.postDelayed(r, delayMs); }
        public void cancel(Runnable r) { main.removeCallbacks(r); }
        public void io(Runnable task) { new Thread(task).start(); }
        public boolean alive() { return true; }
    }

    /**
     * Puts the view on screen, starts it and waits for the "Visual Video" label, which shows the
     * scenes are built.
     */
    static VisualRadio show(Host h) {
        VisualRadio vr = new VisualRadio(h);
        h.a.setContentView(vr.view());
        vr.start();
        await(() -> shows(vr.view(), "Visual Video"));
        return vr;
    }

    @Test
    public void stationElementsGetNoVideoLink() {
        Host h = new Host();
        VisualRadio vr = show(h);
        vr.preview("video");
        assertTrue(shows(vr.view(), "Offizielles Video auf YouTube ↗"));
        // An artist equal to the station name marks a station element, so the video link
        // disappears.
        h.artist = "PrileTix Radio";
        h.title = "Sommer 2026";
        await(() -> !shows(vr.view(), "Offizielles Video"));
        // An empty artist with the title "Station-ID" also counts as a station element.
        h.artist = "";
        h.title = "Station-ID";
        await(() -> shows(vr.view(), "Station-ID"));
        assertFalse(shows(vr.view(), "Offizielles Video"));
        // "Jinglestadt" is treated as an ordinary song, so the link comes back.
        h.title = "Jinglestadt";
        await(() -> shows(vr.view(), "Offizielles Video"));
        vr.stop();
    }

    @Test
    public void scheduleFindsTheRunningShowAcrossMidnightAndTheNextAcrossTheWeek() throws Exception {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7; (d + 5) % 7 maps Monday 2 to 0 and Sunday 1 to
        // 6, matching DAYS.
        int day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7, hour = cal.get(Calendar.HOUR_OF_DAY);
        Host h = new Host();
        // Runs 24 hours from this hour (equal end), so it crosses midnight; the next starts
        // tomorrow one hour later, which is next week's Monday when today is Sunday.
        h.schedule.put(DAYS[day], new JSONArray().put(new JSONObject().put("hour", hour).put("end_time", hour == 0 ? 0 : hour)
                .put("name", "Marathon").put("description", "Den ganzen Tag.")));
        h.schedule.put(DAYS[(day + 1) % 7], new JSONArray().put(new JSONObject().put("hour", (hour + 1) % 24)
                .put("end_time", (hour + 2) % 24).put("name", "Danach-Show")));
        VisualRadio vr = show(h);
        vr.preview("show");
        await(() -> shows(vr.view(), "Marathon"));
        // An end hour of 0 is shown as 24, so a show starting at midnight reads 00:00–24:00.
        assertTrue(shows(vr.view(), String.format("%02d:00–%02d:00 Uhr · noch ", hour, hour == 0 ? 24 : hour)));
        assertTrue(shows(vr.view(), "Den ganzen Tag."));
        assertTrue(shows(vr.view(), "Danach-Show"));
        assertTrue(shows(vr.view(), "Danach"));
        vr.stop();

        Host empty = new Host();
        // The only show is three days away, so nothing runs now and the next show found is
        // "Später".
        empty.schedule.put(DAYS[(day + 3) % 7], new JSONArray().put(new JSONObject().put("hour", 5).put("end_time", 6).put("name", "Später")));
        VisualRadio none = show(empty);
        none.preview("show");
        await(() -> shows(none.view(), "Jetzt läuft der Nonstop-Mix ohne feste Sendung."));
        assertTrue(shows(none.view(), "Später"));
        none.stop();
    }

    @Test
    public void timingCorrectionIsClampedToThirtySeconds() {
        Host h = new Host();
        VisualRadio vr = show(h);
        await(() -> find(vr.view(), "Songtext") != null);
        vr.preview("songtext");
        // Sixty-one steps of +0.5 s would reach 30.5 s; the value stops at 30 and is stored under
        // vr_sync_trim.
        for (int i = 0; i < 61; i++) click(vr.view(), "+ 0,5 s");
        assertTrue(shows(vr.view(), "+30,0 s"));
        assertEquals(30f, h.prefs().getFloat("vr_sync_trim", 0), 0);
        // From +30 s, 121 steps down would reach −30.5 s, and the value stops at −30.
        for (int i = 0; i < 121; i++) click(vr.view(), "− 0,5 s");
        assertTrue(shows(vr.view(), "-30,0 s"));
        vr.stop();
    }
}
