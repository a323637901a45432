package app.analytics2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.AppGlobals;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.WelcomeActivity;

/**
 * The app's analytics router hands each event to the clients its flags name: the welcome screen's
 * view (the team product's flag) reaches that product's Amplitude client, and its screen view (the
 * general flag) reaches Firebase Analytics. Both clients keep what they are given in their own
 * stores until they can upload it, which here they cannot.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsClientsTest {
    private ActivityController<WelcomeActivity> welcome;

    @After
    public void tearDown() {
        if (welcome != null) {
            welcome.pause().stop().destroy();
        }
    }

    @Test
    public void welcomeScreenEventsReachTheClients() {
        SignedInApp.awaitClient();
        // Granted at install on a device.
        shadowOf((Application) AppGlobals.appContext).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();

        File amplitude = AppGlobals.appContext.getDatabasePath("com.amplitude.api_team");
        SignedInApp.waitFor(() -> stored(amplitude, "SELECT event FROM events").contains("\"welcome_screen_view\""));
        // Firebase's queue of events for its measurement service (the screen view is kept there as
        // its own "_vs" event, with the app's "screen" parameter).
        File firebase = AppGlobals.appContext.getDatabasePath("google_app_measurement_local.db");
        SignedInApp.waitFor(() -> stored(firebase, "SELECT entry FROM messages WHERE type = 0").contains("/Welcome"));
    }

    /** The rows a client stored, as text (blobs as UTF-8); "" while its store is not there. */
    private static String stored(File db, String query) {
        if (!db.exists()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = d.rawQuery(query, null)) {
            while (c.moveToNext()) {
                out.append(c.getType(0) == Cursor.FIELD_TYPE_BLOB
                        ? new String(c.getBlob(0), StandardCharsets.UTF_8) : c.getString(0));
            }
        } catch (RuntimeException e) {
            return "";
        }
        return out.toString();
    }
}
