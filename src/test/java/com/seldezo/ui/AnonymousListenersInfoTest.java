package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A channel owner edits his channel profile: the allow-anonymous-listeners option's info button
 * opens the anonymous listeners info, a dialog over an invisible screen, whose Close ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnonymousListenersInfoTest {
    private StandIns standIns;
    private ActivityController<MainActivity> main;
    private ActivityController<ProfileActivity> profile;
    private ActivityController<AllowAnonymousListenersInfoActivity> info;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        for (ActivityController<?> c : new ActivityController<?>[] {info, profile, main}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        standIns.stop();
    }

    @Test
    public void infoButtonShowsTheAnonymousListenersInfo() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret1");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.openContactProfileFor(main.get(), "team", 1);
        profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ProfileActivity screen = profile.get();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.profile_channel_admin_block).isShown());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));

        View infoButton = screen.findViewById(R.id.profile_channel_allow_anonymous_listeners_check).findViewById(R.id.infoButton);
        SignedInApp.waitFor(infoButton::isShown);
        infoButton.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AllowAnonymousListenersInfoActivity.class.getName(), next.getComponent().getClassName());
        info = Robolectric.buildActivity(AllowAnonymousListenersInfoActivity.class, next).setup();
        AllowAnonymousListenersInfoActivity infoScreen = info.get();
        SignedInApp.waitFor(infoScreen::isDialogShowing);
        AlertDialog dialog = (AlertDialog) infoScreen.getCurrentDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("app-site.example"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(infoScreen::isFinishing);
    }
}
