package app.statebroadcast;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import app.buttons.ButtonOrigin;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.message.CallManager;

import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The master app the device's settings name hears the app's state: a sign-in is in the sticky
 * app-state broadcast sent to its package, a talk in the message state, the selected contact and
 * the audio route in theirs.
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

    /** A sign-in, then its sign-out: the master app reads each from the sticky app state. */
    @Test
    public void signInAndOutAreBroadcastToTheMasterApp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a");
        SignedInApp.waitFor(AppState::isReady);
        AppState.getConfig().putString("masterPackage", MASTER);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");

        // As the master app reads the sticky state.
        IntentFilter filter = new IntentFilter(AppState.getContext().getPackageName() + ".APP_STATE");
        SignedInApp.waitFor(() -> appState(filter) != null && appState(filter).getBooleanExtra("STATE_SIGNED_IN", false));
        Intent state = appState(filter);
        assertEquals(MASTER, state.getPackage());
        assertEquals("alice", state.getStringExtra("STATE_USERNAME"));
        client.signOut();
        SignedInApp.waitFor(() -> !appState(filter).getBooleanExtra("STATE_SIGNED_IN", true));
    }

    /** A talk to bob: the master app reads it from the sticky message state, and its end. */
    @Test
    public void talkIsBroadcastToTheMasterApp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        SignedInApp.waitFor(AppState::isReady);
        AppState.getConfig().putString("masterPackage", MASTER);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", true, null, true, true, null);
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null
                    && !client.getContacts().findUser("bob").getMessages().isEmpty());
            IntentFilter filter = new IntentFilter(AppState.getContext().getPackageName() + ".MESSAGE_STATE");
            CallManager talk = AppState.getMessaging();
            talk.startFrom(ButtonOrigin.Screen, AppState.getPttButtons().getSettings(), client.getContacts().findUser("bob"), null, null);
            SignedInApp.waitFor(() -> appState(filter) != null && appState(filter).getBooleanExtra("MESSAGE_OUT", false));
            assertEquals("bob", appState(filter).getStringExtra("CONTACT_NAME"));
            assertEquals(MASTER, appState(filter).getPackage());
            talk.end();
            SignedInApp.waitFor(() -> !appState(filter).getBooleanExtra("MESSAGE_OUT", true));
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    /** The user picks bob, as a tap on him in the lists does: the master app reads the selected contact. */
    @Test
    public void selectedContactIsBroadcastToTheMasterApp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        AppState.getConfig().putString("masterPackage", MASTER);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", true, null, true, true, null);
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
        IntentFilter filter = new IntentFilter(AppState.getContext().getPackageName() + ".CONTACT_SELECTED");
        client.selectContact(client.getContacts().findUser("bob"));
        SignedInApp.waitFor(() -> appState(filter) != null && "bob".equals(appState(filter).getStringExtra("CONTACT_NAME")));
        assertEquals(MASTER, appState(filter).getPackage());
    }

    /** The user picks the speaker, as the talk screen's audio menu does: the master app reads the new audio state. */
    @Test
    public void audioRouteIsBroadcastToTheMasterApp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a");
        SignedInApp.waitFor(AppState::isReady);
        AppState.getConfig().putString("masterPackage", MASTER);
        SignedInApp.signIn("alice", "secret-a");
        IntentFilter filter = new IntentFilter(AppState.getContext().getPackageName() + ".AUDIO_STATE");
        ShadowLooper.idleMainLooper();
        Intent before = appState(filter);
        AppServices.getMediaSink().setDefaultRoute(true);
        SignedInApp.waitFor(() -> appState(filter) != null && appState(filter) != before);
        assertEquals(MASTER, appState(filter).getPackage());
        assertEquals("SP", appState(filter).getStringExtra("MODE"));
    }

    private static Intent appState(IntentFilter filter) {
        return AppState.getContext().registerReceiver(null, filter);
    }
}
