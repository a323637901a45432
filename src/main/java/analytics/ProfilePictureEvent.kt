/*
 * Builds a "profile_picture_added" auth event from the photo source, a new-photo flag stored as
 * type 1 or 0, and the sign-up origin.
 */
package analytics

import app.analytics.core.PhotoSource
import app.analytics.core.SignUpSource

class ProfilePictureEvent(source: PhotoSource?, isNew: Boolean, from: SignUpSource): AuthEvent(
    AnalyticsEvent("profile_picture_added")
        .putValue("source", source?.value)
        .putValue("type", if (isNew) {1} else {0})
        .putValue("from", from.value))
{
    // isEnabled returns false when the source is null or DELETED.
    private val valid = source != PhotoSource.DELETED && source != null

    override fun isEnabled() = valid
}
