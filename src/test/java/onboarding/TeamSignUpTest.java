package onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.FeatureFlags;
import com.ibnux.banten.R;
import com.seldezo.onboarding.viewmodel.EmailConfirmationViewModel;
import com.seldezo.platform.plugins.PlugInActivity;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.WelcomeActivity;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * Team sign-up from the welcome screen (teams on): create team, a new code sent again or the
 * address changed, a wrong code refused in words, the code confirms the e-mail, the team API
 * creates the team and the app signs its creator in; then the team's invite screen opens,
 * invites coworkers through the team API and shares the invitation.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TeamSignUpTest {
    private StandIns standIns;
    private SideServices flags;
    private ActivityController<WelcomeActivity> welcome;
    private ActivityController<PlugInActivity> onboarding;
    private ActivityController<PlugInActivity> invite;

    @After
    public void tearDown() {
        onboarding.destroy();
        if (invite != null) {
            invite.destroy();
        }
        welcome.destroy();
        AppState.getClient().signOut();
        SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isTeamsEnabled()
                && !FeatureFlags.getInstance().isAccountReady(), "enable_teams", "enable_teams_onboarding_survey");
        standIns.stop();
    }

    @Test
    public void createdTeamSignsInItsCreator() throws Exception {
        PlugInActivity screen = confirmationScreen();
        String first = standIns.side().teamCode("ann@acme.example");
        screen.findViewById(R.id.email_confirmation_resend).performClick();
        SignedInApp.waitFor(() -> !first.equals(standIns.side().teamCode("ann@acme.example")));
        // The resend's answer is read before the code goes out: the two requests share the team
        // API client's HttpClient, whose reply fields one would overwrite in the other.
        CoroutineScope scope = new ViewModelProvider(screen).get(EmailConfirmationViewModel.class).getScope();
        SignedInApp.waitFor(() -> !JobKt.getJob(scope.getCoroutineContext()).getChildren().iterator().hasNext());
        // A wrong code is refused in the language pack's words.
        String code = standIns.side().teamCode("ann@acme.example");
        type(screen, R.id.email_confirmation_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        screen.findViewById(R.id.email_confirmation_confirm).performClick();
        SignedInApp.waitFor(() -> ShadowToast.showedToast("This code is not valid. Check it and try again."));
        confirm(screen, "ann@acme.example");

        // The invite plug-in then opens the team's invite screen (InviteTeamViewModel), which stays
        // open with its words bound.
        Intent[] next = new Intent[1];
        SignedInApp.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && PlugInActivity.class.getName().equals(next[0].getComponent().getClassName()));
        invite = Robolectric.buildActivity(PlugInActivity.class, next[0]).setup();
        PlugInActivity team = invite.get();
        assertFalse(team.isFinishing());
        assertEquals("Invite to team", ((Toolbar) team.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Email address", ((EditText) team.findViewById(R.id.inputEdit)).getHint().toString());
        assertEquals("Invite", ((TextView) team.findViewById(R.id.sendButton)).getText().toString());

        // Its invitations go to the team API with the team sign-in's session: a malformed address
        // is refused in words that say so, an e-mail address is kept; the screen opened again, the
        // same address is refused (already invited) in other words, and a phone number is kept.
        invite(team, "ann@acme");
        SignedInApp.waitFor(() -> "Enter a valid email address.".equals(((TextView) team.findViewById(R.id.titleText)).getText().toString()));
        invite(team, "lee@acme.example");
        SignedInApp.waitFor(team::isFinishing);
        // The link is then shared: by e-mail to the address invited, as plain text after a phone
        // invitation.
        Intent mail = share();
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"lee@acme.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        invite.destroy();
        invite = Robolectric.buildActivity(PlugInActivity.class, next[0]).setup();
        PlugInActivity again = invite.get();
        invite(again, "lee@acme.example");
        SignedInApp.waitFor(() -> "The invitation could not be sent.".equals(((TextView) again.findViewById(R.id.titleText)).getText().toString()));
        invite(again, "+1 555 010 2030");
        SignedInApp.waitFor(() -> standIns.side().teamInvitations().size() == 2);
        assertEquals(List.of("lee@acme.example", ""), standIns.side().teamInvitations().stream().map(i -> i.get("email")).toList());
        assertEquals("+1 555 010 2030", standIns.side().teamInvitations().get(1).get("phone"));
        Intent text = share();
        assertEquals("text/plain", text.getType());
        assertNull(text.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("https://teams.example/i/" + standIns.side().teamInvitations().get(1).get("token"), text.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The intent of the next chooser the app opens. */
    private static Intent share() {
        Intent[] chooser = new Intent[1];
        SignedInApp.waitFor(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void invite(PlugInActivity screen, String address) {
        type(screen, R.id.inputEdit, address);
        screen.findViewById(R.id.sendButton).performClick();
    }

    /**
     * The confirmation screen's change of address (a PATCH of the pending team) sends the code to
     * the new address, whose account the confirmed team then signs in.
     */
    @Test
    public void changedEmailGetsTheCode() throws Exception {
        PlugInActivity screen = confirmationScreen();
        screen.findViewById(R.id.email_confirmation_change).performClick();
        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText("lee@acme.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> !dialog.isShowing() && standIns.side().teamCode("lee@acme.example") != null);
        confirm(screen, "lee@acme.example");
    }

    /**
     * With the onboarding survey on too (`enable_teams_onboarding_survey`), the team path asks the
     * industry and then the team size before the team creation screen.
     */
    @Test
    public void surveyComesBeforeTeamCreation() throws Exception {
        standIns = SignedInApp.startWorkNetwork("acme", "teams.example");
        flags = SignedInApp.fetchFlags(() -> FeatureFlags.getInstance().isTeamsEnabled()
                && FeatureFlags.getInstance().isAccountReady(), "enable_teams", true, "enable_teams_onboarding_survey", true);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.signUpButton).performClick();
        onboarding = Robolectric.buildActivity(PlugInActivity.class, shadowOf(welcome.get()).getNextStartedActivity()).setup().visible();
        PlugInActivity screen = onboarding.get();
        screen.findViewById(R.id.flow_choice_team).performClick();
        for (String question : new String[] {"onboarding_teams_survey_industry_question", "onboarding_teams_survey_team_size_question"}) {
            String text = AppState.getLanguageManager().lookupString(question);
            SignedInApp.waitFor(() -> screen.findViewById(R.id.survey_question) != null
                    && text.equals(((TextView) screen.findViewById(R.id.survey_question)).getText().toString()));
            RecyclerView choices = screen.findViewById(R.id.survey_choices);
            SignedInApp.waitFor(() -> choices.findViewHolderForAdapterPosition(0) != null);
            choices.findViewHolderForAdapterPosition(0).itemView.performClick();
        }
        SignedInApp.waitFor(() -> screen.findViewById(R.id.team_creation_submit) != null);
    }

    /** The onboarding screen once a team was created for ann@acme.example and its code e-mailed. */
    private PlugInActivity confirmationScreen() throws Exception {
        // A device's HttpURLConnection sends PATCH; the JVM's takes a fixed list of methods, in
        // which PATCH stands here in place of TRACE, which the app never sends.
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] names = (String[]) methods.get(null);
        names[names.length - 1] = "PATCH";
        standIns = SignedInApp.startWorkNetwork("acme", "teams.example");
        flags = SignedInApp.fetchFlags(() -> FeatureFlags.getInstance().isTeamsEnabled(), "enable_teams", true);

        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.signUpButton).performClick();
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        onboarding = Robolectric.buildActivity(PlugInActivity.class, next).setup();
        PlugInActivity screen = onboarding.get();
        screen.findViewById(R.id.flow_choice_team).performClick();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.team_creation_submit) != null);
        // Sent empty, the form asks for each field.
        screen.findViewById(R.id.team_creation_submit).performClick();
        assertEquals("This field is required.", String.valueOf(((TextInputLayout) screen.findViewById(R.id.team_creation_name_layout)).getError()));
        type(screen, R.id.team_creation_name, "Ann Lee");
        type(screen, R.id.team_creation_email, "ann@acme.example");
        type(screen, R.id.team_creation_team, "Acme");
        screen.findViewById(R.id.team_creation_submit).performClick();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.email_confirmation_resend) != null);
        return screen;
    }

    /** The code last e-mailed to the address confirms the team, and its creator signs in. */
    private void confirm(PlugInActivity screen, String email) {
        type(screen, R.id.email_confirmation_code, standIns.side().teamCode(email));
        screen.findViewById(R.id.email_confirmation_confirm).performClick();
        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.isSignedIn() && email.equals(client.getUsername()));
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
