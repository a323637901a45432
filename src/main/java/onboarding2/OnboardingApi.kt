package onboarding2

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.seldezo.onboarding.api.OnboardingCreatedTeam
import com.seldezo.onboarding.api.OnboardingPendingTeamInfo
import onboarding.TeamInformation
import onboarding4.StoredPendingTeam

/** API layer between the network and the onboarding UI. */
interface OnboardingApi {
    /**
     * success follows the reply status, while message and data are each nullable on their own.
     * data can be null even when success is true, and message may hold a key such as "not_found"
     * rather than readable text.
     */
    data class Result<T>(val success: Boolean, val message: String?, val data: T?)

    /**
     * Requests the server to create an pending team using the given input.
     *
     * When the request is completed, it's accessible via the returned [Result].
     * Note that this method does not verify the entered team name. It does not ensure that a team with the same name
     * does not already exist or that the team name meets all the requirements.
     *
     * @param info The [info][TeamInformation] to send.
     *
     * @return Returns a [Result] object containing the server response.
     */
    @WorkerThread
    fun requestPendingTeam(info: TeamInformation):
        Result<OnboardingPendingTeamInfo>

    /**
     * Sends the server a team verification code.
     *
     * @return Returns a [Result] object containing the server response.
     */
    @WorkerThread
    fun verifyTeamCode(code: String): Result<OnboardingCreatedTeam>

    /**
     * Changes the email address of the pending team.
     *
     * @return Returns a [Result] object containing the server response.
     */
    @WorkerThread

    fun changeEmail(email: String): Result<Any?>

    /**
     * Requests a verification code to be resent to their email.
     *
     * @return Returns a [Result] object containing the server response.
     */
    @WorkerThread
    fun requestVerification(): Result<Any?>

    /** Stores an existing pending team. */
    @AnyThread fun setPendingInfo(info: StoredPendingTeam)
}
