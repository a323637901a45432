/*
 * Reads the required, non-null email navigation argument out of a Bundle into a value object.
 */
package com.seldezo.onboarding.view

import android.os.Bundle
import androidx.navigation.NavArgs

data class EmailConfirmationFragmentArgs(
        val email: String
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): EmailConfirmationFragmentArgs {
            bundle.classLoader = EmailConfirmationFragmentArgs::class.java.classLoader
            val email : String
            // A missing key and a present-but-null value both throw IllegalArgumentException with
            // separate messages, so callers always get a non-null email.
            if (bundle.containsKey("email")) {
                email = bundle.getString("email") ?:
                    throw IllegalArgumentException("Argument \"email\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"email\" is missing and does not have an android:defaultValue")
            }
            return EmailConfirmationFragmentArgs(email)
        }
    }
}
