package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ibnux.banten.R;
import com.seldezo.ui.consumerchannelquestionnaire.ConsumerChannelQuestionnaireActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.core2.AppState;
import app.core2.FeatureFlags;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * Under the remote flag "enable_channel_categories_survey", a channel just created asks its
 * category; the answer goes, as result 49, to the add-channel screen, which opens the user import
 * for the new channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelQuestionnaireTest {
    private static SideServices flags;
    private StandIns standIns;
    /** The home, add-channel, profile and questionnaire screens. */
    private final ActivityController<?>[] screens = new ActivityController<?>[4];

    /** The flag as an earlier start fetched and activated it. */
    @BeforeClass
    public static void flagOn() throws Exception {
        flags = SignedInApp.activateFlags("enable_channel_categories_survey", true);
    }

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        CreateChannelTest.closeAll(screens);
        SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isChannelCategoriesSurveyEnabled(), "enable_channel_categories_survey");
        standIns.stop();
    }

    @Test
    public void createdChannelAsksItsCategory() throws Exception {
        standIns = SignedInApp.startWithProfileServer("erin", "secret5");
        CreateChannelTest.createRiders(screens);
        AddChannelActivity screen = (AddChannelActivity) screens[1].get();
        ProfileActivity profile = (ProfileActivity) screens[2].get();

        // The questionnaire takes the profile screen's place as the add-channel screen's answer.
        Intent ask = shadowOf(profile).getNextStartedActivity();
        assertEquals(ConsumerChannelQuestionnaireActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("riders", ask.getStringExtra("channelName"));
        assertTrue((ask.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        ActivityController<ConsumerChannelQuestionnaireActivity> questionnaire =
                Robolectric.buildActivity(ConsumerChannelQuestionnaireActivity.class, ask).setup().visible();
        screens[3] = questionnaire;
        ShadowLooper.idleMainLooper();
        RecyclerView categories = questionnaire.get().findViewById(R.id.categoryRecyclerView);
        // The first category, local community, asks no industry.
        categories.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(49, shadowOf(questionnaire.get()).getResultCode());
        Intent answer = shadowOf(questionnaire.get()).getResultIntent();
        assertEquals("1", answer.getStringExtra("extraCategoryChoiceAnalyticsValue"));

        shadowOf(screen).callOnActivityResult(31, 49, answer);
        Intent importUsers = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImportUsersActivity.class.getName(), importUsers.getComponent().getClassName());
        assertEquals("riders", importUsers.getStringExtra("name"));
    }
}
