/*
 * Base for the Robolectric tests. Before each test it runs HttpsRoute.install, StubServer.reset
 * and StartApp.media. Its helpers wait on the main looper and find, read and click views by their
 * text. The search helpers walk the view tree depth first and skip views that are not VISIBLE
 * together with their children, except first, which ignores visibility.
 */
package de.priletix.radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.priletix.radio.stubs.HttpsRoute;
import de.priletix.radio.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Routes the app's https requests to the stand-in servers and helps waiting for them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void routeToStandIns() throws Exception {
        HttpsRoute.install();
        StubServer.reset();
        StartApp.media();
    }

    /** Runs the main looper until the condition holds (background answers arrive meanwhile). */
    static void await(BooleanSupplier condition) {
        // Gives up after 10 seconds of real time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Each round advances the main looper by 100ms of its clock, then sleeps 20ms of real
            // time so work on other threads can post its results.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A final idle runs the tasks queued by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // TextViews with empty text are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static boolean shows(View root, String part) {
        for (String t : texts(root)) if (t.contains(part)) return true;
        return false;
    }

    /** The visible view whose text contains part (for clicks). */
    static TextView find(View root, String part) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // Pre-order search: a matching parent wins over its children, and earlier children win
        // over later ones.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), part);
                if (t != null) return t;
            }
        return null;
    }

    /** Starts the app as the launcher does. */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static <T extends View> T first(View v, Class<T> type) {
        // Visibility is not checked here, so a hidden view of the type can be returned.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The last visible view whose text is exactly text (the grid comes after rails and rows). */
    static TextView exact(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView t = exact(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Clicks the nearest clickable ancestor of the text. */
    static void click(View root, String part) {
        View v = find(root, part);
        if (v == null) throw new AssertionError("no view with text " + part + " in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
