package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.content.Intent;

import com.ibnux.banten.R;
import com.seldezo.ui.widget.LabeledModeControlledEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core2.AppState;
import app.profile.ProfileUpdateController;
import app.profile.ProfileUpdater;
import app.profile.UpdateDependenciesImpl;
import stubs.server.StandIns;

/**
 * The channels tab's add action opens the add-channel screen, whose create button opens the
 * profile screen in channel-creation mode: the path check and the creation go to the config's
 * profile server (the LT stand-in there), which then holds the channel in the account's list; the
 * app's Channels tab lists it too.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateChannelTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;
    private ActivityController<AddChannelActivity> addController;
    private ActivityController<ProfileActivity> profileController;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (profileController != null) {
            profileController.pause().stop().destroy();
        }
        if (addController != null) {
            addController.pause().stop().destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void createsTheChannel() throws Exception {
        standIns = SignedInApp.startWithProfileServer("erin", "secret5");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("erin", "secret5");
        useThisClientForProfiles();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        new AddChannelAction().attach(controller.get());

        Intent add = shadowOf(controller.get()).getNextStartedActivity();
        addController = Robolectric.buildActivity(AddChannelActivity.class, add).setup();
        AddChannelActivity screen = addController.get();
        screen.findViewById(R.id.add_channel_create).performClick();
        profileController = Robolectric.buildActivity(ProfileActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        ProfileActivity profile = profileController.get();
        SignedInApp.waitFor(() -> ProfileActivity.getCheckPathButton(profile) != null);
        ((LabeledModeControlledEditText) profile.findViewById(R.id.profile_name_edit)).getInputView().setText("riders");
        ((LabeledModeControlledEditText) profile.findViewById(R.id.profile_path_edit)).getInputView().setText("riders");
        ProfileActivity.getCheckPathButton(profile).performClick();
        SignedInApp.waitFor(() -> !profile.isProgressShowing());

        profile.findViewById(R.id.profile_done).performClick();
        // Created and its profile saved, the screen closes back to the main screen (result 12).
        SignedInApp.waitFor(profile::isFinishing);
        assertEquals(12, shadowOf(profile).getResultCode());
        assertTrue(standIns.lt().contacts("erin").contains("riders"));
        // The new channel shows in the home Channels tab (3).
        controller.get().showContacts(null, 3);
        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(controller.get().findViewById(R.id.main_home), "riders") != null);
    }

    /**
     * ProfileUpdater (process-wide) holds the client of the first app this test JVM started; on a
     * device there is one. This test's app has its own client: the updater is pointed at it.
     */
    static void useThisClientForProfiles() throws Exception {
        Field updater = ProfileUpdater.class.getDeclaredField("updater");
        updater.setAccessible(true);
        Field deps = ProfileUpdateController.class.getDeclaredField("dependencies");
        deps.setAccessible(true);
        deps.set(updater.get(null), new UpdateDependenciesImpl(AppState.getAudioRouter(), AppState.getClient()));
    }
}
