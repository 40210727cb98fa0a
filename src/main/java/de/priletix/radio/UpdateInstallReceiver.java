/*
 * Receives the status broadcasts of a PackageInstaller session for an app update. A pending user
 * action opens the system's confirmation screen. Success clears any stored error. Every other
 * status becomes a German message, stored under PREF_ERROR in the "priletix_radio" preferences and
 * shown as a toast.
 */
package de.priletix.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    static final String PREF_ERROR = "update_error";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra counts as STATUS_FAILURE and ends in the generic message.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        SharedPreferences prefs = context.getSharedPreferences("priletix_radio", Context.MODE_PRIVATE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 on, the typed getParcelableExtra is used. Older versions only have the
            // untyped one.
            Intent prompt = Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                try {
                    // A receiver's context is not an Activity, so the prompt needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception ignored) {
                    // Fällt durch: Fehler wird unten gespeichert.
                }
            }
            // Reached when the prompt intent is missing or starting it threw.
            prefs.edit().putString(PREF_ERROR, "Android konnte die Installation nicht öffnen.").apply();
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            prefs.edit().remove(PREF_ERROR).apply();
            return;
        }

        String androidMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String message;
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            message = "Die Installation wurde abgebrochen. Tippe erneut auf „Jetzt aktualisieren“, um es noch einmal zu versuchen.";
        } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
            || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            // The system's status message is appended in parentheses only when it is non-empty.
            // The aborted and storage messages never include it.
            message = "Android lehnt dieses Update ab (andere Signatur oder nicht kompatibel). "
                + "Bitte die App einmal deinstallieren und von der Download-Seite neu installieren."
                + (androidMessage != null && !androidMessage.isEmpty() ? " (" + androidMessage + ")" : "");
        } else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            message = "Nicht genug Speicherplatz für das Update. Bitte Platz schaffen und erneut versuchen.";
        } else {
            message = "Die Installation ist fehlgeschlagen"
                + (androidMessage != null && !androidMessage.isEmpty() ? " (" + androidMessage + ")." : ".");
        }
        // Stored before the toast, so the message survives even if the toast cannot be shown.
        prefs.edit().putString(PREF_ERROR, message).apply();
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            // Der Hinweis ist bereits in den Prefs gespeichert.
        }
    }
}
