/*
 * Builds a "display_name_added" event whose properties are all set at construction: the
 * sign-on-link method, an ADD action, and the given name hashed through hashedUserId with the
 * AppServices proxy.
 */
package analytics

import app.analytics.core.ChangeType
import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.SignUpSource
import app.analytics.core.hashedUserId
import app.chat.AppServices

class DisplayNameAddedEvent(name: String): DefaultAnalyticsEvent("display_name_added") {
    init {
        val source: SignUpSource = SignUpSource.FROM_SIGN_ON_LINK
        val action: ChangeType = ChangeType.ADD
        addProperty("method", source.value)
        addProperty("name_id", hashedUserId(name, null, AppServices.getProxy()))
        addProperty("action", action.value)
    }
}
