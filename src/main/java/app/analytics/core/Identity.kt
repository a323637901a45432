@file:JvmName("Identity")

package app.analytics.core

import app.crypto.Session
import app.ui.AccountSettings
import java.security.MessageDigest
import java.util.Locale

/**
 * The network (account host) name of a configuration, trimmed and lowercased; null for none.
 */
fun normalizedIdentity(settings: AccountSettings?): String? =
    settings?.host2?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

@JvmName("normalizedIdentityOf")
fun AccountSettings.normalizedIdentity(): String? = normalizedIdentity(this)

val AccountSettings.normalizedIdentity: String? get() = normalizedIdentity(this)

/**
 * A stable id for a user name that does not reveal it: the SHA-256 of the lowercased name,
 * preceded by the network name when one is given, as text made by the session's encoding.
 */
fun hashedUserId(name: String, settings: AccountSettings?, crypto: Session): String {
    val network = normalizedIdentity(settings)
    val text = (if (network != null) "$network:" else "") + name.lowercase(Locale.ROOT)
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    return crypto.toText(digest)
}
