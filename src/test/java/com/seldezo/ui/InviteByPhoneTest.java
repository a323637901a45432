package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ibnux.banten.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.core2.AppState;
import app.ui.AppGlobals;
import com.seldezo.platform.plugins.PlugInActivity;
import com.seldezo.plugininvite.SeldezoCountryCodePicker;
import stubs.server.StandIns;

/**
 * A work account's users tab button opens the invite plug-in's screen; its SMS tab joins the
 * picked country's code and the typed number into digits, which go to the invitation service.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviteByPhoneTest {
    private StandIns standIns;
    private ActivityController<MainActivity> home;
    private ActivityController<PlugInActivity> invite;

    @After
    public void tearDown() {
        if (invite != null) {
            invite.destroy();
        }
        home.pause().stop().destroy();
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void phoneInviteGoesToInvitationService() throws Exception {
        PlugInActivity screen = openInvite();

        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        ((EditText) screen.findViewById(R.id.nameEdit)).setText("Erin Lee");
        ((SeldezoCountryCodePicker) screen.findViewById(R.id.countryPicker)).setCountryForNameCode("FI");
        ((EditText) screen.findViewById(R.id.codeEdit)).setText("40 123 4567");
        screen.findViewById(R.id.nextButton).performClick();

        SignedInApp.waitFor(() -> !standIns.side().invitations().isEmpty());
        Map<String, Object> sent = standIns.side().invitations().get(0);
        assertEquals("bob", sent.get("from"));
        assertEquals(List.of("358401234567"), sent.get("to"));
        // Sent: the form is cleared for the next invitation.
        SignedInApp.waitFor(() -> ((EditText) screen.findViewById(R.id.nameEdit)).getText().length() == 0);
    }

    /**
     * A phone-book contact picked from the invite screen: its picker button opens the address book
     * as a contact picker (InviteController), and the contact's one number, his invite button
     * pressed, is invited.
     */
    @Test
    public void phoneBookContactIsInvited() throws Exception {
        PlugInActivity screen = openInvite();
        Robolectric.setupContentProvider(ImportUsersTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        screen.findViewById(R.id.cancelButton).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ImportUsersActivity> book = Robolectric.buildActivity(ImportUsersActivity.class, picker).setup();
        ListView list = book.get().findViewById(android.R.id.list);
        SignedInApp.waitFor(() -> list.getAdapter().getCount() == 2);

        ImportUsersTest.row(list, "Erin Example").findViewById(R.id.invite_btn).performClick();
        SignedInApp.waitFor(() -> !standIns.side().invitations().isEmpty());
        assertEquals(List.of("+1 555 0100 200"), standIns.side().invitations().get(0).get("to"));
        book.destroy();
    }

    /** Bob, a work network's administrator, signed in; the invite screen as his Contacts tab's button opens it. */
    private PlugInActivity openInvite() throws Exception {
        // The invitation URL names no port: 443 of this run's own loopback address.
        standIns = SignedInApp.start(SignedInApp.ownHttps("bob", "secret2"));
        // The network's administrators may invite coworkers.
        standIns.lt().setAdmin("bob");
        // A work network's config names its realm: the account's session is verified.
        String sn = "\"127.0.0.1:" + standIns.ltPort() + "\"";
        AppGlobals.getCustomizations().setServerConfig("{\"network\":\"standin\",\"web\":\"https://standin.workhost.example/\","
                + "\"domain\":\"standin.workhost.example\",\"realm\":\"standin\",\"supernodes\":[" + sn + "],\"logins\":[" + sn + "],"
                + "\"use_auth_tokens\":false}");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("bob", "secret2", "standin.workhost.example");

        home = Robolectric.buildActivity(MainActivity.class).setup();
        String label = AppState.getLanguageManager().getString("invite_coworkers_button");
        View[] fab = new View[1];
        // The Contacts tab, whose button is the invite plug-in's.
        View[] tabs = new View[1];
        SignedInApp.waitFor(() -> (tabs[0] = textView(home.get().findViewById(R.id.main_home), AppState.getLanguageManager().getString("contacts_users"))) != null);
        View tab = tabs[0];
        while (!tab.isClickable()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        SignedInApp.waitFor(() -> (fab[0] = AddUserTest.viewDescribed(home.get().findViewById(R.id.main_home), label)) != null);
        fab[0].performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        invite = Robolectric.buildActivity(PlugInActivity.class, next).setup();
        return invite.get();
    }

    /** The view under v that shows the text. */
    private static View textView(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = textView(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
