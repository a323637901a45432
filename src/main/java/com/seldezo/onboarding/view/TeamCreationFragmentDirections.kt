/*
 * Builds the navigation action from team creation to email confirmation, putting the email under
 * the "email" key that EmailConfirmationFragmentArgs.fromBundle requires.
 */
package com.seldezo.onboarding.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.ibnux.banten.R

object TeamCreationFragmentDirections {
    @JvmField
    val factory = TeamCreationDirectionsFactory()

    class TeamCreationDirectionsFactory {
        fun actionToEmailConfirmation(email: String): NavDirections = ActionTeamCreationFragmentToEmailConfirmationFragment(email)
    }

    private data class ActionTeamCreationFragmentToEmailConfirmationFragment(val email: String) : NavDirections {
        override val actionId: Int = R.id.action_teamCreationFragment_to_emailConfirmationFragment

        /**
         * Each read builds a new Bundle, so callers never share one instance.
         */
        override val arguments: Bundle
            get() = Bundle().apply {
                putString("email", this@ActionTeamCreationFragmentToEmailConfirmationFragment.email)
            }
    }
}
