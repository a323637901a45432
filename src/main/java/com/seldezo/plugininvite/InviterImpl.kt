package com.seldezo.plugininvite

import app.connection.HttpClient
import app.invite.InviteFormState
import com.seldezo.plugins.PlugInEnvironment
import invite.InviteServerApi
import invite.NotificationCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends invitations: through the team API when there is one (team accounts), otherwise through
 * the invitation service, whose reply carries the invitation code (the token) and its link.
 */
class InviterImpl(
    private val api: InviteServerApi?,
    private val environment: PlugInEnvironment
) : NotificationCallback {

    override fun invite(payload: InviteFormState, resendUser: String?, onResult: (InviteResponse) -> Unit) {
        if (api != null) {
            api.invite(payload, resendUser, onResult)
            return
        }
        // The service takes the invitee's e-mail address or phone number.
        val to = payload.getErrorMessage() ?: payload.getCountryCode()
        sendToService(listOfNotNull(to, resendUser).take(1), onResult)
    }

    /**
     * Makes an invitation link for a user, to be shared; displayName names the invitee in the
     * text.
     */
    fun sendInvite(username: String, displayName: String, onResult: (InviteResponse) -> Unit) {
        sendToService(listOf(username)) { response ->
            onResult(InviteResponse(
                token = response.token,
                code = response.code,
                error = response.error,
                title = environment.strings.getString("invite_title"),
                text = if (displayName.isEmpty()) response.link else displayName + " " + response.link,
                link = response.link
            ))
        }
    }

    private fun sendToService(to: List<String>, onResult: (InviteResponse) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = try {
                val json = JSONObject()
                json.put("from", environment.account?.getDisplayName() ?: "")
                json.put("to", JSONArray(to))
                val reply = HttpClient().post("https://invite.example", listOf(json.toString().toByteArray()), emptyMap(),
                    "application/json", "Client/Android", true, 10, true, null)
                val text = reply.payloads?.joinToString("") { String(it, Charsets.UTF_8) } ?: ""
                if (reply.ok) {
                    val body = JSONObject(text)
                    InviteResponse(token = body.optString("code"), code = reply.code, link = body.optString("url"))
                } else {
                    InviteResponse(code = reply.code, error = runCatching { JSONObject(text).optString("error") }.getOrDefault(text))
                }
            } catch (e: Exception) {
                environment.logger.info("(INVITE) invitation service request failed: $e")
                InviteResponse(error = e.message)
            }
            onResult(response)
        }
    }
}
