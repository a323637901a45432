package com.seldezo.onboarding.api

/** Body of the change-e-mail call. */
data class OnboardingEmailChangeRequest(val email: String)
