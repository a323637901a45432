/*
 * Reports whether the user's email and phone are verified, as masked event properties filled in
 * once a user info request completes. startVerify schedules the request. When the request
 * finishes, handleCallResult copies both flags and then calls the callback with this holder.
 */
package analytics

import app.analytics.core.EventPropertiesProvider
import app.analytics.core.MaskedValue
import app.chat.SessionManager
import app.chat.UserInfoRequest

class VerifiedProperties(
    val session: String,
    private val callback: (VerifiedProperties) -> Unit
) : EventPropertiesProvider {
    /**
     * Both flags start false, so properties reports "0" for each until a loaded result arrives.
     */
    private var verifiedEmail = false
    private var verifiedPhone = false

    override val properties: Map<String, Any?>
        get() {
            return mapOf(
                "verified_email" to MaskedValue(if (verifiedEmail) "1" else "0"),
                "verified_phone" to MaskedValue(if (verifiedPhone) "1" else "0")
            )
        }

    fun startVerify(client: SessionManager, username: String) {
        // Fire network request
        val request = UserInfoRequest(client, username)
        request.schedule(null) {
            handleCallResult(request, this)
        }
    }

    companion object {
        fun handleCallResult(networkCall: UserInfoRequest, propertyHolder: VerifiedProperties) {
            // A request that did not load leaves the flags as they were and skips the callback.
            if (!networkCall.isLoaded) return
            propertyHolder.verifiedPhone = networkCall.isPhoneVerified
            propertyHolder.verifiedEmail = networkCall.isEmailVerified
            // The flags are set before the callback runs, so the callback sees the updated
            // properties.
            propertyHolder.callback.invoke(propertyHolder)
        }
    }
}
