package com.seldezo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;
import com.seldezo.ui.overlay.OverlayButton;
import com.seldezo.ui.overlay.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Floating talk buttons: a work account whose server turns overlays on, the overlay permission
 * granted. A screen coming to the front starts the overlay service; the talk screen's actions
 * menu puts the contact's floating button over the screen, and a tap on it talks to him (his
 * client gets the message). Without the permission, the menu item asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    @Test
    public void floatingButtonTalksToItsContact() throws Exception {
        SignedInApp.freshButtonManager();
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().setting("alice", "enableOverlays", true);
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // The host binds the service it creates.
        ServiceController<OverlayService> overlays = Robolectric.buildService(OverlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OverlayService.class),
                new ComponentName(app, OverlayService.class), overlays.get().onBind(new Intent()));
        ActivityController<MainActivity> main = null;
        boolean created = false;
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SessionManager client = SignedInApp.signIn("alice", "secret-a", "standin.workhost.example");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            Contact contact = client.getContacts().findUser("bob");
            main = Robolectric.buildActivity(MainActivity.class).setup();
            assertFalse(shadowOf(app).getAllStartedServices().stream()
                    .noneMatch(i -> new ComponentName(app, OverlayService.class).equals(i.getComponent())));
            overlays.create();
            created = true;

            MainActivity home = main.get();
            home.openContact(contact, 1);
            SignedInApp.popupItem(home.findViewById(R.id.details_button_actions), R.id.details_menu_create_overlay).performClick();
            OverlayButton[] button = new OverlayButton[1];
            SignedInApp.waitFor(() -> (button[0] = floatingButton(overlays.get())) != null);

            long now = SystemClock.uptimeMillis();
            button[0].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            button[0].dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            SignedInApp.awaitOn(bob, "message");
        } finally {
            if (created) {
                overlays.destroy();
            }
            if (main != null) {
                main.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** The permission not granted: the talk screen's floating button item explains it, with a link to learn more. */
    @Test
    public void missingPermissionIsAskedForWithALearnMoreLink() throws Exception {
        SignedInApp.freshButtonManager();
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().setting("alice", "enableOverlays", true);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> main = null;
        try {
            SessionManager client = SignedInApp.signIn("alice", "secret-a", "standin.workhost.example");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            main = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity home = main.get();
            home.openContact(client.getContacts().findUser("bob"), 1);
            SignedInApp.popupItem(home.findViewById(R.id.details_button_actions), R.id.details_menu_create_overlay).performClick();
            SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.endsWith(" Learn more"));
        } finally {
            if (main != null) {
                main.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** The floating button among the windows the service added. */
    private static OverlayButton floatingButton(Context service) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof OverlayButton) {
                return (OverlayButton) v;
            }
        }
        return null;
    }
}
