package com.seldezo.onboarding.api

/** Reply of the verification call; networkHost is filled in by the client. */
data class OnboardingCreatedTeam(
    val networkName: String,
    val message: String? = null,
    var networkHost: String? = null
)
