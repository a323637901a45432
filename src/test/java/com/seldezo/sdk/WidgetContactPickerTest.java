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
 * the Users tab becomes the widget's own contact, which it shows, and the client's selection stays.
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
            ListView users = ((Activity.ContactsPage) Activity.getPages(picker).get(1)).getListView();
            int[] row = {-1};
            SignedInApp.waitFor(() -> {
                for (int i = 0; i < users.getCount(); i++) {
                    if (com.seldezo.ui.UiUtils.getContactAt(users, i) != null
                            && "bob".equals(com.seldezo.ui.UiUtils.getContactAt(users, i).getName())) {
                        row[0] = i;
                    }
                }
                return row[0] != -1;
            });
            users.performItemClick(users.getAdapter().getView(row[0], null, users), row[0], row[0]);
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
}
