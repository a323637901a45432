package com.seldezo.onboarding.api

/** Body of the team API's create-pending-team call. */
data class OnboardingTeamRequest(
    val creatorName: String,
    val email: String,
    val teamName: String
)
