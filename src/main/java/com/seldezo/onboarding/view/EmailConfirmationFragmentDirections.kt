/*
 * Builds the navigation action from email confirmation to email editing, carrying the email under
 * the same "email" key that EmailEditFragmentArgs.fromBundle reads.
 */
package com.seldezo.onboarding.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.ibnux.banten.R

object EmailConfirmationFragmentDirections {
    @JvmField
    val factory = EmailConfirmationDirectionsFactory()

    class EmailConfirmationDirectionsFactory {
        fun actionToEmailEdit(email: String): NavDirections = ActionEmailConfirmationFragmentToEmailEditFragment(email)
    }

    private data class ActionEmailConfirmationFragmentToEmailEditFragment(val email: String) : NavDirections {
        override val actionId: Int = R.id.action_emailConfirmationFragment_to_emailEditFragment

        /**
         * Each read builds a fresh Bundle, so changing one returned bundle does not affect later
         * ones.
         */
        override val arguments: Bundle
            get() = Bundle().apply {
                putString("email", this@ActionEmailConfirmationFragmentToEmailEditFragment.email)
            }
    }
}
