/*
 * Unpacks the email-edit screen's arguments, expecting the "email" string written by
 * EmailConfirmationFragmentDirections.
 */
package com.seldezo.onboarding.view

import android.os.Bundle
import androidx.navigation.NavArgs

data class EmailEditFragmentArgs(
        val email: String
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): EmailEditFragmentArgs {
            // The class loader is set before any read so that parcelled contents resolve against
            // this app's classes.
            bundle.classLoader = EmailEditFragmentArgs::class.java.classLoader
            val email : String
            // An absent key and a null value both throw IllegalArgumentException.
            if (bundle.containsKey("email")) {
                email = bundle.getString("email") ?:
                    throw IllegalArgumentException("Argument \"email\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"email\" is missing and does not have an android:defaultValue")
            }
            return EmailEditFragmentArgs(email)
        }
    }
}
