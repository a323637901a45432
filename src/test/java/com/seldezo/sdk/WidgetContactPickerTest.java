package com.seldezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ibnux.banten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.chat.SessionManager;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.Svc;
import com.seldezo.ui.WidgetProvider;
import stubs.server.StandIns;

/**
 * The contact picker as a home screen widget opens it (its contact line): the picked contact of
 * the Users tab becomes the widget's own contact, which it shows, and the client's selection stays;
 * as another app opens it, the contact goes back to that app.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetContactPickerTest {
    @Test
    public void pickedContactBecomesTheWidgetsContact() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<Svc> svc = null;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = -1;
        try {
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            svc = Robolectric.buildService(Svc.class).create();
            id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
            int widget = id;
            SignedInApp.waitFor(() -> widgets.getViewFor(widget).findViewById(R.id.profile_wrapper).performClick()
                    && shadowOf(app).peekNextStartedActivity() != null);
            Intent pick = shadowOf(app).getNextStartedActivity();
            assertEquals(Activity.class.getName(), pick.getComponent().getClassName());

            Activity picker = Robolectric.buildActivity(Activity.class, pick).setup().get();
            // Recents, Users, Channels: a swipe to the Users tab lists the account's contacts.
            ViewPager pager = picker.findViewById(R.id.Pager);
            pager.setCurrentItem(1);
            pick(picker, 1, "bob");
            assertEquals(true, picker.isFinishing());

            TextView name = widgets.getViewFor(widget).findViewById(R.id.name);
            SignedInApp.waitFor(() -> name.getText().toString().equals("bob"));
            assertNull(client.getSelectedContact().getContact());
        } finally {
            if (id != -1) {
                widgets.getAppWidgetProviderFor(id).onDeleted(app, new int[] {id});
            }
            if (svc != null) {
                svc.destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /**
     * Another app's pick, ACTION_PICK with the tabs it offers and its callback action: the picked
     * contact comes back as the picker's result and in the callback broadcast, and is selected.
     */
    @Test
    public void anotherAppGetsThePickedContact() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        Application app = RuntimeEnvironment.getApplication();
        try {
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            Intent ask = new Intent(Intent.ACTION_PICK).setClass(app, Activity.class)
                    .putExtra("TABS", "users").putExtra("CALLBACK", "org.example.PICKED");
            Activity picker = Robolectric.buildActivity(Activity.class, ask).setup().get();
            pick(picker, 0, "bob");

            assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertEquals("bob", shadowOf(picker).getResultIntent().getStringExtra("CONTACT_NAME"));
            Intent callback = shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> "org.example.PICKED".equals(i.getAction())).findFirst().get();
            assertEquals("bob", callback.getStringExtra("CONTACT_NAME"));
            SignedInApp.waitFor(() -> client.getSelectedContact().getContact() != null);
            assertEquals("bob", client.getSelectedContact().getContact().getName());
        } finally {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** Taps the named contact's row of the picker's page, once the page lists him. */
    private static void pick(Activity picker, int page, String name) {
        ListView list = ((Activity.ContactsPage) Activity.getPages(picker).get(page)).getListView();
        int[] row = {-1};
        SignedInApp.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (com.seldezo.ui.UiUtils.getContactAt(list, i) != null
                        && name.equals(com.seldezo.ui.UiUtils.getContactAt(list, i).getName())) {
                    row[0] = i;
                }
            }
            return row[0] != -1;
        });
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
    }
}
