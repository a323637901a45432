/*
 * Serializable value of the creator's name, email and the team name.
 */
package onboarding

import java.io.Serializable

data class TeamInformation(val creatorName: String, val creatorEmail: String, val teamName: String) :
    Serializable
