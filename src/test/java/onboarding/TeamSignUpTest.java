package onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.FeatureFlags;
import com.ibnux.banten.R;
import com.seldezo.platform.plugins.PlugInActivity;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.WelcomeActivity;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * Team sign-up from the welcome screen (teams on): create team, a new code sent again, the code
 * confirms the e-mail, the team API creates the team and the app signs its creator in.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TeamSignUpTest {
    private StandIns standIns;
    private SideServices flags;
    private ActivityController<WelcomeActivity> welcome;
    private ActivityController<PlugInActivity> onboarding;

    @After
    public void tearDown() {
        onboarding.destroy();
        welcome.destroy();
        AppState.getClient().signOut();
        SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isTeamsEnabled(), "enable_teams");
        standIns.stop();
    }

    @Test
    public void createdTeamSignsInItsCreator() throws Exception {
        standIns = SignedInApp.startWorkNetwork("acme", "teams.example");
        flags = SignedInApp.fetchFlags(() -> FeatureFlags.getInstance().isTeamsEnabled(), "enable_teams", true);

        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.signUpButton).performClick();
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        onboarding = Robolectric.buildActivity(PlugInActivity.class, next).setup();
        PlugInActivity screen = onboarding.get();
        screen.findViewById(R.id.flow_choice_team).performClick();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.team_creation_submit) != null);
        type(screen, R.id.team_creation_name, "Ann Lee");
        type(screen, R.id.team_creation_email, "ann@acme.example");
        type(screen, R.id.team_creation_team, "Acme");
        screen.findViewById(R.id.team_creation_submit).performClick();

        SignedInApp.waitFor(() -> screen.findViewById(R.id.email_confirmation_resend) != null);
        String first = standIns.side().teamCode("ann@acme.example");
        screen.findViewById(R.id.email_confirmation_resend).performClick();
        SignedInApp.waitFor(() -> !first.equals(standIns.side().teamCode("ann@acme.example")));
        type(screen, R.id.email_confirmation_code, standIns.side().teamCode("ann@acme.example"));
        screen.findViewById(R.id.email_confirmation_confirm).performClick();

        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.isSignedIn() && "ann@acme.example".equals(client.getUsername()));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
