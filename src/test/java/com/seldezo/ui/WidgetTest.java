package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.ibnux.banten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.ui.ScreenId;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The home screen widget with no contact of its own, while the service runs: it shows the
 * selected contact, its talk area talks to him (his client gets the message) and a second tap
 * ends it; its open button opens his talk screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void widgetFollowsTheSelectedContactAndTalksToHim() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<Svc> svc = null;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = -1;
        try (LtPeer bob = SignedInApp.contactWithBob(standIns)) {
            SessionManager client = AppState.getClient();
            Contact contact = client.getContacts().findUser("bob");
            svc = Robolectric.buildService(Svc.class).create();
            id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
            TextView name = widgets.getViewFor(id).findViewById(R.id.name);
            assertEquals(AppState.getLanguageManager().getString("not_selected"), name.getText().toString());

            client.selectContact(contact, null, null, ScreenId.None);
            SignedInApp.waitFor(() -> name.getText().toString().equals("bob"));
            widgets.getViewFor(id).findViewById(R.id.talk_group).performClick();
            SignedInApp.awaitOn(bob, "message");
            widgets.getViewFor(id).findViewById(R.id.talk_group).performClick();
            SignedInApp.awaitOn(bob, "end_message");

            widgets.getViewFor(id).findViewById(R.id.open_seldezo).performClick();
            SignedInApp.waitFor(() -> true);
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(contact.getId(), open.getStringExtra("com.seldezo.id"));
        } finally {
            // The launcher removes it: the widget manager (process-wide) forgets it.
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
