package com.seldezo.onboarding.api

/** Reply of the create-pending-team call: the team's id (its network name) and the session for the next calls. */
data class OnboardingPendingTeamInfo(
    val teamId: String,
    val sessionId: String
)
