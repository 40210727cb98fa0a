/*
 * Sends the result broadcasts of PackageInstaller straight to UpdateInstallReceiver.onReceive and
 * reads what it leaves under PREF_ERROR. Each status is expected to store a German message, with
 * the system's message appended only when it is not empty; success clears the entry. For
 * STATUS_PENDING_USER_ACTION the confirmation intent is started, and the error path is taken only
 * when that intent is absent.
 */
package de.priletix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Every PackageInstaller status the system broadcasts after an app-update install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same preference file name the receiver writes to, so PREF_ERROR can be read back.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("priletix_radio", Context.MODE_PRIVATE);

    /**
     * Leaves out the message extra when null, so the "no message" case really arrives without one.
     */
    private String receive(int status, String message) {
        Intent i = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (message != null) i.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        new UpdateInstallReceiver().onReceive(app, i);
        return prefs.getString(UpdateInstallReceiver.PREF_ERROR, null);
    }

    @Test
    public void eachStatusLeavesItsMessage() {
        assertTrue(receive(PackageInstaller.STATUS_FAILURE_ABORTED, null).startsWith("Die Installation wurde abgebrochen."));
        // The toast text equals the stored message.
        assertEquals(receive(PackageInstaller.STATUS_FAILURE_ABORTED, null), ShadowToast.getTextOfLatestToast());
        // A system message is appended in parentheses, here "(sig)".
        assertTrue(receive(PackageInstaller.STATUS_FAILURE_CONFLICT, "sig").endsWith("neu installieren. (sig)"));
        // An empty message is treated like a missing one and adds no parentheses.
        assertTrue(receive(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "").endsWith("neu installieren."));
        assertTrue(receive(PackageInstaller.STATUS_FAILURE_STORAGE, null).startsWith("Nicht genug Speicherplatz"));
        assertEquals("Die Installation ist fehlgeschlagen (kaputt).", receive(PackageInstaller.STATUS_FAILURE, "kaputt"));
        assertEquals("Die Installation ist fehlgeschlagen.", receive(PackageInstaller.STATUS_FAILURE_INVALID, null));
        // Success removes the stored error.
        assertEquals(null, receive(PackageInstaller.STATUS_SUCCESS, null));
        // An intent with no status at all counts as a generic failure.
        new UpdateInstallReceiver().onReceive(app, new Intent());
        assertEquals("Die Installation ist fehlgeschlagen.", prefs.getString(UpdateInstallReceiver.PREF_ERROR, null));
    }

    @Test
    public void userActionStartsThePromptOrStoresWhyItCannot() {
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The confirmation intent travels in EXTRA_INTENT and is started from the application
        // context, which is why it needs FLAG_ACTIVITY_NEW_TASK.
        new UpdateInstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, prompt));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(prefs.contains(UpdateInstallReceiver.PREF_ERROR));
        // Without that intent the prompt cannot be shown, so a message is stored instead.
        assertEquals("Android konnte die Installation nicht öffnen.",
                receive(PackageInstaller.STATUS_PENDING_USER_ACTION, null));
    }
}
