package com.seldezo.team.api

/** Reply of the team session call. */
data class TeamAuthenticationResult(val sessionId: String? = null, val error: String? = null) {
    fun toResult(): Result<String> =
        if (!sessionId.isNullOrEmpty()) Result.success(sessionId)
        else Result.failure(RuntimeException(error ?: "No session in reply"))
}
