package presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.TimeUnit;

import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import com.ibnux.banten.R;
import com.seldezo.ui.AccountsActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Presence against the LT stand-in: a contact's sign-in shows at the app, and the status the
 * user picks in the status menu reaches the contact.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        if (bob != null) {
            bob.close();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void contactSignInShowsAndChosenStatusReachesTheContact() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser bobAtAlice = client.getContactList().findUser("bob");
        SignedInApp.waitFor(bobAtAlice::isAuthorized);
        assertEquals(0, bobAtAlice.getStatus());

        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SignedInApp.waitFor(() -> bobAtAlice.getStatus() == 2);

        // Busy, the menu's third row; then a message through the menu's Change message button.
        AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        StatusMenuKt.showStatusMenu(screen, client);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        StatusMenuKt.showStatusMenu(screen, client);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.edit)).setText("On a call");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(bob.await(c -> "alice".equals(c.get("username")) && "busy".equals(c.get("status"))
                && "On a call".equals(c.get("status_message")), 10_000));
    }
}
