package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.ibnux.banten.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.core2.AppState;

/**
 * The address book screen, as the home screen's address book row opens it: its toolbar search
 * narrows the device's contacts, and a contact's invite button invites him through the invitation
 * service, then opens the SMS app to his number with the invitation's link; a contact the server
 * knows as a user of the app is added as a contact instead.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddressBookInviteTest {
    @Rule
    public final SignedInApp.Screen<ImportUsersActivity> screen = new SignedInApp.Screen<>();

    @After
    public void tearDown() {
        // The next tests have no SMS app.
        new ShareHelper2().onHide();
    }

    @Test
    public void searchedContactIsInvitedBySms() throws Exception {
        // An SMS app; the app checks for one again, as after it was hidden.
        ComponentName smsApp = new ComponentName("org.example.sms", "org.example.sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("sms");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(smsApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(smsApp, filter);
        new ShareHelper2().onHide();
        // The invitation URL names no port: 443 of this run's own loopback address.
        screen.standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret-a"));
        ListView list = openAddressBook();

        ((ClearButtonEditText) screen.controller.get().findViewById(R.id.actionbar_search)).setText("eri");
        SignedInApp.waitFor(() -> list.getAdapter().getCount() == 1);
        ImportUsersTest.row(list, "Erin Example").findViewById(R.id.invite_btn).performClick();

        SignedInApp.waitFor(() -> !screen.standIns.side().invitations().isEmpty());
        Map<String, Object> sent = screen.standIns.side().invitations().get(0);
        assertEquals("alice", sent.get("from"));
        assertEquals(List.of("+1 555 0100 200"), sent.get("to"));
        Intent[] sms = new Intent[1];
        SignedInApp.waitFor(() -> (sms[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && "sms".equals(sms[0].getScheme()));
        assertEquals("sms:+15550100200", sms[0].getDataString());
        String body = sms[0].getStringExtra("sms_body");
        assertTrue(body, body.contains("alice") && body.contains((String) sent.get("code")));
    }

    @Test
    public void userOfTheAppIsAddedAsContact() throws Exception {
        screen.standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        // Frank's address is bob's: the server names him for it.
        screen.standIns.lt().privateInfo("bob", "frank@mail.example", null);
        ListView list = openAddressBook();

        ImportUsersTest.row(list, "Frank Example").findViewById(R.id.invite_btn).performClick();
        SignedInApp.waitFor(() -> screen.standIns.lt().contacts("alice").contains("bob"));
        SignedInApp.waitFor(() -> AppState.getClient().getContactList().findUser("bob") != null);
        assertTrue(screen.standIns.side().invitations().isEmpty());
    }

    /** Alice signs in and opens the address book screen as the home screen does; its list once read. */
    private ListView openAddressBook() {
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret-a");
        ListView list = SignedInApp.addressBook(screen, null);
        SignedInApp.waitFor(() -> list.getAdapter().getCount() == 2);
        return list;
    }
}
