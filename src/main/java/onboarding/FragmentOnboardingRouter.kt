/*
 * Drives onboarding navigation through the NavController of the fragment assigned to the fragment
 * property. Until that assignment, every navigation call is silently skipped. The survey steps
 * pass the question, the next screen and a progress value in a bundle. Some transitions also log
 * through OnboardingListener. Finishing and the flow choice hand the hosting activity to the
 * injected callbacks.
 */
package onboarding

import android.content.Context
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import app.qualifiers.ProviderQualifier
import app.qualifiers.ServiceQualifier
import com.ibnux.banten.R
import com.seldezo.onboarding.model.SurveyQuestion
import com.seldezo.onboarding.view.EmailConfirmationFragmentDirections
import com.seldezo.onboarding.view.OnboardingSurveyFragment
import com.seldezo.onboarding.view.TeamCreationFragmentDirections
import javax.inject.Inject
import java.lang.ref.WeakReference

class FragmentOnboardingRouter
    @Inject
    constructor(
        // Even though onChoiceCallback and onFinishCallback are the same type of parameter, a name annotation is necessary here
        @ServiceQualifier private val onChoiceCallback: (Context?) -> Unit,
        @ProviderQualifier private val onFinishCallback: (Context) -> Unit,
        private val analytics: OnboardingListener,
    ) : OnboardingRouter {
        // The fragment is held weakly, but navController is captured as a strong reference when
        // fragment is assigned.
        private var fragmentRef: WeakReference<Fragment>? = null
        private var navController: NavController? = null

        override var fragment: Fragment?
            get() = fragmentRef?.get()
            set(value) {
                // Assigning null stores a wrapped null and clears navController; findNavController
                // throws IllegalStateException if the fragment is not hosted by a NavHostFragment.
                fragmentRef = WeakReference(value)
                navController = value?.findNavController()
            }

        override fun showSignupEmail(email: String) {
            navController?.navigate(EmailConfirmationFragmentDirections.factory.actionToEmailEdit(email))
        }

        override fun finishFlow() {
            // Does nothing if the fragment is gone or detached; otherwise the activity is finished
            // first and then passed to onFinishCallback.
            fragment?.activity?.let {
                it.finish()
                onFinishCallback(it)
            }
        }

        override fun showIndustrySurvey(question: SurveyQuestion) {
            // The industry survey passes TEAM_SIZE as the following screen with progress 33, and
            // the team-size survey continues to TEAM_CREATION with 67.
            navController?.navigate(
                R.id.onboardingIndustrySurveyFragment,
                bundleOf(
                    "question_key" to question,
                    "next_screen_key" to OnboardingSurveyFragment.NextScreen.TEAM_SIZE,
                    "progress_key" to 33,
                ),
            )
        }

        override fun showTeamSizeSurvey(question: SurveyQuestion) {
            navController?.navigate(
                R.id.onboardingTeamSizeSurveyFragment,
                bundleOf(
                    "question_key" to question,
                    "next_screen_key" to OnboardingSurveyFragment.NextScreen.TEAM_CREATION,
                    "progress_key" to 67,
                ),
            )
        }

        override fun onFlowChoice() {
            analytics.onScreenShown(OnboardingListener.Screen.FLOW_CHOICE)
            // The activity may be null when the fragment is detached, which the nullable callback
            // parameter allows.
            onChoiceCallback(fragment?.activity)
        }

        override fun showTeamCreation() {
            analytics.showCreateTeam()
            navController?.navigate(R.id.teamCreationFragment)
        }

        override fun showEmailConfirmation(email: String) {
            // Skip the navigation if they're not on the team creation screen
            if (navController?.currentDestination?.id != R.id.teamCreationFragment) return
            // Placed after the guard, so the view event is logged only when navigation proceeds,
            // not for calls arriving after the user has left team creation.
            analytics.showEmailConfirmation()
            // The generated action starts from teamCreationFragment; navigate throws
            // IllegalArgumentException if the action is not reachable from the current
            // destination.
            navController?.navigate(TeamCreationFragmentDirections.factory.actionToEmailConfirmation(email))
        }
    }
