package com.seldezo.team.api

/** Signed body of the team session call: the device time in seconds. */
data class TeamAuthenticationPayload(val timestamp: Long)
