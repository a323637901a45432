package com.seldezo.onboarding.api

/** Reply of the business e-mail check. */
data class OnboardingBusinessEmailResult(val isBusiness: Boolean = false)
