package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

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
    /** The home, add-channel and profile screens createRiders opens. */
    private final ActivityController<?>[] screens = new ActivityController<?>[3];

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        closeAll(screens);
        standIns.stop();
    }

    @Test
    public void createsTheChannel() throws Exception {
        standIns = SignedInApp.startWithProfileServer("erin", "secret5");
        createRiders(screens);
        ProfileActivity profile = (ProfileActivity) screens[2].get();
        // The creation screen offered the channel types by name, each with what it allows.
        Spinner types = profile.findViewById(R.id.profile_channel_type_spinner).findViewById(R.id.adapterView);
        String open = texts(types.getAdapter().getView(0, null, types));
        assertTrue(open, open.contains("Open") && open.contains("Anyone can join and talk."));
        // Created and its profile saved, the screen closes back to the main screen (result 12).
        assertEquals(12, shadowOf(profile).getResultCode());
        assertTrue(standIns.lt().contacts("erin").contains("riders"));
        // The new channel shows in the home Channels tab (3).
        MainActivity home = (MainActivity) screens[0].get();
        home.showContacts(null, 3);
        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "riders") != null);
    }

    /**
     * Signs erin in (the stand-ins started with the profile server) and creates the channel
     * "riders" as the user does: the channels tab's add action, the add-channel screen's create, and
     * the profile screen's path check and done, until that screen finishes. screens gets the home,
     * add-channel and profile screens.
     */
    static void createRiders(ActivityController<?>[] screens) throws Exception {
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("erin", "secret5");
        useThisClientForProfiles();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        screens[0] = home;
        new AddChannelAction().attach(home.get());
        ActivityController<AddChannelActivity> add = Robolectric.buildActivity(AddChannelActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        screens[1] = add;
        add.get().findViewById(R.id.add_channel_create).performClick();
        ActivityController<ProfileActivity> profileScreen = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(add.get()).getNextStartedActivity()).setup();
        screens[2] = profileScreen;
        ProfileActivity profile = profileScreen.get();
        SignedInApp.waitFor(() -> ProfileActivity.getCheckPathButton(profile) != null);
        ((LabeledModeControlledEditText) profile.findViewById(R.id.profile_name_edit)).getInputView().setText("riders");
        ((LabeledModeControlledEditText) profile.findViewById(R.id.profile_path_edit)).getInputView().setText("riders");
        ProfileActivity.getCheckPathButton(profile).performClick();
        SignedInApp.waitFor(() -> !profile.isProgressShowing());
        profile.findViewById(R.id.profile_done).performClick();
        SignedInApp.waitFor(profile::isFinishing);
    }

    /** The texts the view shows. */
    private static String texts(View v) {
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(' ').append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    /** Closes the screens a test opened, the last first. */
    static void closeAll(ActivityController<?>[] screens) {
        for (int i = screens.length - 1; i >= 0; i--) {
            if (screens[i] != null) {
                screens[i].pause().stop().destroy();
            }
        }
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
