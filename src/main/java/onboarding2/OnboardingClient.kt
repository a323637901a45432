/*
 * Drives team creation over HTTP. requestPendingTeam posts the creator and team name, then keeps
 * the returned pending team and the creator email; setPendingInfo can restore a stored pending
 * team instead. verifyTeamCode, changeEmail and requestVerification all need that pending team,
 * fail with a null message without it, and send its session id as a Session-Id header. A
 * successful verification runs a business-email check, clears the pending state and reports the
 * chosen network to the tracker. Anything thrown by the network or JSON calls becomes a failed
 * result whose message comes from TeamServer.parseServerError.
 */
package onboarding2

import android.net.Uri
import app.connection.Network
import app.json.JsonParser
import app.language.TextFormatter
import app.ui.Logger
import com.seldezo.onboarding.api.OnboardingBusinessEmailResult
import com.seldezo.onboarding.api.OnboardingCreatedTeam
import com.seldezo.onboarding.api.OnboardingEmailChangeRequest
import com.seldezo.onboarding.api.OnboardingPendingTeamInfo
import com.seldezo.onboarding.api.OnboardingTeamRequest
import javax.inject.Inject
import onboarding.OnboardingListener
import onboarding.TeamInformation
import onboarding4.StoredPendingTeam
import team.TeamServer

/** Concrete [OnboardingApi] instance using the network. */
internal class OnboardingClient
@Inject
constructor(
    private val settings: JsonParser,
    private val network: Network,
    private val tracker: OnboardingListener,
    private val tokenProvider: TextFormatter,
    private val logger: Logger
) : OnboardingApi {
    // Set by requestPendingTeam or setPendingInfo and cleared only after a successful
    // verification. Its teamId and sessionId address every later request.
    private var pendingTeam: OnboardingPendingTeamInfo? = null
    // Only requestPendingTeam sets this, and it is the address sent to the business-email check.
    private var pendingEmail: String? = null

    // Built on each access, so every request uses the current TeamServer.getApiHost().
    private val baseUrl
        get() = "https://${TeamServer.getApiHost()}/"

    override fun requestPendingTeam(info: TeamInformation):
        OnboardingApi.Result<OnboardingPendingTeamInfo> {
        // The language parameter comes from tokenProvider.shortName, and the JSON body is sent as
        // a single payload.
        val url = baseUrl + "teams?language=${tokenProvider.shortName}"
        val request = OnboardingTeamRequest(info.creatorName, info.creatorEmail, info.teamName)
        val jsonString = settings.toJson(request, OnboardingTeamRequest::class.java)
        val payloads = listOf(jsonString.toByteArray())
        // Declared outside the try so the catch can pass the reply to parseServerError; the reply
        // is still null if post itself threw.
        var response: Network.Reply? = null

        return try {
            // url, payloads, headers, content type, user agent, read body, redirect limit,
            // secure, queue
            response = network.post(
                url,
                payloads,
                emptyMap(),
                "application/json",
                "Client/Android",
                true,
                10,
                true,
                null
            )

            // Stored before response.ok is checked, so the parsed pending team is kept whatever
            // the status.
            pendingTeam = settings.fromJson(response.payloads, OnboardingPendingTeamInfo::class.java)
            pendingEmail = info.creatorEmail

            OnboardingApi.Result(response.ok, message = null, data = pendingTeam)
        } catch (_: Throwable) {
            val errorMessage = TeamServer.parseServerError(response, settings)
            OnboardingApi.Result(success = false, message = errorMessage, data = null)
        }
    }

    override fun verifyTeamCode(code: String): OnboardingApi.Result<OnboardingCreatedTeam> {
        val pendingTeam = pendingTeam ?: return OnboardingApi.Result(false, message = null, data = null)

        val url =
            baseUrl + "teams/${pendingTeam.teamId}/verification/$code?" +
            "language=${tokenProvider.shortName}"
        val headers = mapOf("Session-Id" to pendingTeam.sessionId)
        var response: Network.Reply? = null

        return try {
            response = network.post(
                url,
                null,
                headers,
                "application/json",
                "Client/Android",
                true,
                10,
                true,
                null
            )
            // A 404 gives the fixed message "not_found" instead of a parsed server error.
            if (response.code == 404) {
                return OnboardingApi.Result(
                    false,
                    message = "not_found",
                    null
                )
            }

            val createdTeam = settings.fromJson(response.payloads, OnboardingCreatedTeam::class.java)
                ?: return OnboardingApi.Result(false, message = null, data = null)

            // For example, networkName "team1" with API host "api.host" gives "team1.api.host".
            createdTeam.networkHost = "${createdTeam.networkName}.${TeamServer.getApiHost()}"

            if (response.ok) {
                var isBusinessEmail = false

                // Failures of the business-email check are only logged. In that case
                // isBusinessEmail stays false and the network is reported as a public domain.
                try {
                    val uri =
                        "https://i.company.example/check-business-email/" +
                        Uri.encode(pendingEmail)
                    val result = network.openSession(uri, "Client/Android", true, true, null)
                    val businessEmailResult = settings.fromJson(
                        result.payloads, OnboardingBusinessEmailResult::class.java
                    )
                    isBusinessEmail = businessEmailResult?.isBusiness ?: false
                } catch (t: Throwable) {
                    logger.error("(LOTUS) Failed to run a business email check test", t)
                }

                // Cleared after success, so a repeated verify, changeEmail or requestVerification
                // fails until a new pending team is set.
                this.pendingTeam = null
                pendingEmail = null

                tracker.onNetworkSelected(
                    networkName = createdTeam.networkName,
                    publicDomain = !isBusinessEmail
                )
            }

            // Returns the created team even when response.ok is false, along with the message
            // parsed from the response body.
            OnboardingApi.Result(response.ok, createdTeam.message, createdTeam)
        } catch (_: Throwable) {
            val errorMessage = TeamServer.parseServerError(response, settings)
            OnboardingApi.Result(success = false, message = errorMessage, data = null)
        }
    }

    override fun changeEmail(email: String): OnboardingApi.Result<Any?> {
        val pendingTeam = pendingTeam ?: return OnboardingApi.Result(false, message = null, data = null)

        val url = baseUrl + "teams/${pendingTeam.teamId}"
        val request = OnboardingEmailChangeRequest(email)
        val jsonString = settings.toJson(request, OnboardingEmailChangeRequest::class.java)
        val payloads = listOf(jsonString.toByteArray())
        val headers = mapOf("Session-Id" to pendingTeam.sessionId)
        var response: Network.Reply? = null

        return try {
            response = network.patch(
                url,
                payloads,
                headers,
                "application/json",
                "Client/Android",
                true,
                10,
                true,
                null
            )

            // A successful change also asks for a new verification code, and the result of that
            // call is not used.
            if (response.ok) requestVerification()

            // The message comes from parseServerError on success as well as on failure.
            val message = TeamServer.parseServerError(response, settings)
            OnboardingApi.Result(response.ok, message, data = null)
        } catch (_: Throwable) {
            val errorMessage = TeamServer.parseServerError(response, settings)
            OnboardingApi.Result(success = false, message = errorMessage, data = null)
        }
    }

    override fun requestVerification(): OnboardingApi.Result<Any?> {
        val pendingTeam = pendingTeam ?: return OnboardingApi.Result(false, message = null, data = null)

        // Posts with no body, so only the URL and the session header carry data.
        val url = "${baseUrl}teams/${pendingTeam.teamId}/verification"
        val headers = mapOf("Session-Id" to pendingTeam.sessionId)
        var response: Network.Reply? = null

        return try {
            response = network.post(
                url,
                null,
                headers,
                "application/json",
                "Client/Android",
                true,
                10,
                true,
                null
            )

            OnboardingApi.Result(response.ok, message = null, data = null)
        } catch (_: Throwable) {
            val errorMessage = TeamServer.parseServerError(response, settings)
            OnboardingApi.Result(success = false, message = errorMessage, data = null)
        }
    }

    override fun setPendingInfo(info: StoredPendingTeam) {
        // Replaces any current pending team but leaves pendingEmail unchanged.
        pendingTeam = info.toPendingTeamInfo()
    }
}
