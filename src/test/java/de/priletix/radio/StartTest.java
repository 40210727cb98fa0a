package de.priletix.radio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {
    @Test
    public void startShowsHomeWithStationAndWishBox() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        android.view.View root = a.getWindow().getDecorView();
        await(() -> shows(root, "PRILETIX RADIO") && shows(root, "Wunsch"));
        System.out.println(texts(root));
        assertTrue(shows(root, "Spiele"));
    }
}
