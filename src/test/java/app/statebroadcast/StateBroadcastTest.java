package app.statebroadcast;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.StandIns;

/**
 * The master app the device's settings name hears the app's state: a sign-in is in the sticky
 * app-state broadcast sent to its package.
 */
@RunWith(RobolectricTestRunner.class)
public class StateBroadcastTest {
    private static final String MASTER = "com.partner.example";
    private StandIns standIns;

    @After
    public void tearDown() {
        // The broadcaster is process-wide: later tests run with no master app.
        StateBroadcaster.clearPackageName(MASTER);
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void signInIsBroadcastToTheMasterApp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a");
        SignedInApp.waitFor(AppState::isReady);
        AppState.getConfig().putString("masterPackage", MASTER);
        SignedInApp.signIn("alice", "secret-a");

        // As the master app reads the sticky state.
        IntentFilter filter = new IntentFilter(AppState.getContext().getPackageName() + ".APP_STATE");
        SignedInApp.waitFor(() -> appState(filter) != null && appState(filter).getBooleanExtra("STATE_SIGNED_IN", false));
        Intent state = appState(filter);
        assertEquals(MASTER, state.getPackage());
        assertEquals("alice", state.getStringExtra("STATE_USERNAME"));
    }

    private static Intent appState(IntentFilter filter) {
        return AppState.getContext().registerReceiver(null, filter);
    }
}
