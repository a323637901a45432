/*
 * Builds a permission health event on each snapshot from missing runtime permissions, overlay and
 * notification settings, and device conditions reported by the helper. Each problem sets its own
 * bit in a mask that is stored in the event's duration field. Only microphone, background
 * location, storage while roaming and the contacts condition raise the event's flag. getSnapshot
 * also pushes the event to the inherited subject, and getCurrent recomputes a snapshot, so every
 * read publishes a fresh event.
 */
package app.health2

import android.Manifest
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.health.AspectBase
import app.health.HealthAspect
import app.settings2.SettingEntry
import app.ui.AppGlobals
import app.ui.PermissionHelper

class PermissionMonitor internal constructor(private val permissions: PermissionHelper
                                             , private val notificationManager: NotificationManagerCompat
                                             , private val locationTracking: SettingEntry<Boolean>
                                             , private val imageMessaging: SettingEntry<Boolean>
) : AspectBase<NoPermissionEvent>(NoPermissionEvent(false, 0)) {

    override fun getSnapshot(): NoPermissionEvent {
        var hasFlag = false
        var aspectFlags = 0L
        // The list is read once here, and each check below looks permissions up in it.
        val missing = permissions.filterMissing(permissions.missingPermissions)
        if (missing.contains(Manifest.permission.RECORD_AUDIO)) {
            aspectFlags = aspectFlags or PERMISSION_MICROPHONE
            hasFlag = hasFlag or true
        }
        if (locationTracking.value && missing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            aspectFlags = aspectFlags or PERMISSION_LOCATION
            hasFlag = hasFlag or true
        }
        // Storage sets its bit whenever it is missing but raises the flag only while roaming; e.g.
        // storage alone, not roaming, gives mask 4 with flag false.
        if (missing.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            aspectFlags = aspectFlags or PERMISSION_STORAGE
            if (permissions.isRoaming) {
                hasFlag = hasFlag or true
            }
        }
        if (imageMessaging.value && missing.contains(Manifest.permission.CAMERA)) {
            aspectFlags = aspectFlags or PERMISSION_CAMERA
        }
        // Overlay permission is checked only from API 23 (M), where canDrawOverlays exists; older
        // devices never set this bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(AppGlobals.appContext)) {
            aspectFlags = aspectFlags or PERMISSION_OVERLAY
        }
        if (missing.contains(Manifest.permission.READ_PHONE_STATE)) {
            aspectFlags = aspectFlags or PERMISSION_PHONE
        }
        if (!notificationManager.areNotificationsEnabled()) {
            aspectFlags = aspectFlags or PERMISSION_NOTIFICATIONS
        }
        if (permissions.isContactsGranted && !permissions.isNetworkAvailable || permissions.isPowerSaveMode && !permissions.isLocationEnabled) {
            aspectFlags = aspectFlags or PERMISSION_CONTACTS
            hasFlag = true
        }
        // Example: a missing microphone with notifications off gives mask 1 or 64 = 65, and flag
        // true.
        val event = NoPermissionEvent(hasFlag, aspectFlags)
        subject.onNext(event)
        return event
    }

    override fun getCurrent(): NoPermissionEvent {
        return getSnapshot()
    }

    companion object {

        private const val PERMISSION_LOCATION = 1L shl 1
        private const val PERMISSION_STORAGE = 1L shl 2
        private const val PERMISSION_CAMERA = 1L shl 3
        private const val PERMISSION_NOTIFICATIONS = 1L shl 6
        private const val PERMISSION_CONTACTS = 1L shl 7
        private const val PERMISSION_OVERLAY = 1L shl 4
        private const val PERMISSION_PHONE = 1L shl 5

        private const val PERMISSION_MICROPHONE = 1L shl 0
    }
}
