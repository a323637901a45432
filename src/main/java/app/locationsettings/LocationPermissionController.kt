/*
 * Backs the location permission view model with real permission checks from AppGlobals.permissions
 * and a persisted flag in AppState channel info. requestLocationPermissions runs the main flow: it
 * needs a current activity, returns early when both permissions already hold, and otherwise either
 * opens the app settings or asks the activity for fine and background location together. A nested
 * callback measures how soon the answer comes back and opens the app's own settings when a denial
 * arrives within 200 ms. startTrackingService only asks the Svc instance, if one exists, to update
 * its voice session.
 */
package app.locationsettings

import app.core2.AppState
import android.annotation.SuppressLint
import android.os.SystemClock
import app.ui.AccountSetObserver
import app.ui.AppGlobals
import com.seldezo.ui.Svc
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.viewmodel.DefaultViewModelEnvironment

/**
 * Implements [LocationPermissionHost] needed for the [LocationPermissionViewModel].
 */
class LocationPermissionController : DefaultViewModelEnvironment(), LocationPermissionHost {
    @SuppressLint("InlinedApi")
    override fun requestLocationPermissions() {
        // Permissions can only be requested through a live activity, so without one the request is
        // dropped after logging.
        val activity = SeldezoActivity.getCurrent()
        if (activity == null) {
            AppGlobals.logSink.info("(BKLOCATION) No top activity")
            return
        }
        // Both checks must pass to skip the request; if only one holds, both permissions are still
        // requested.
        if (hasLocationPermission() && hasBackgroundLocationPermission()) {
            AppGlobals.logSink.warn("(BKLOCATION) Location permissions are granted, no need to request them")
            return
        }
        // When foreground location is missing and the accessibility check on this activity returns
        // true, no dialog is attempted and the app settings screen opens instead.
        if (!hasLocationPermission() && AppGlobals.permissions
                .isAccessibilityOn(activity)
        ) {
            AppGlobals.logSink
                .warn("(BKLOCATION) Location permission is silently denied, showing app settings")
            UiUtils.openAppSettings(activity, activity.packageName)
            return
        }
        // The flag is stored before the request goes out, so isLocationTrackingShown reports true
        // from now on even if the user denies, and updateState in the view model then marks
        // tracking as enabled.
        AppState.getChannelInfo().setBoolean("backgroundLocationTrackingShown", true)
        AppGlobals.logSink
            .warn("(BKLOCATION) Location permissions are not fully granted, requesting them")
        // Taken before the request so the callback can tell how quickly the result came back.
        val t = SystemClock.elapsedRealtime()
        // A false return is treated as the system refusing to show the dialog, which falls back to
        // the settings screen.
        if (!activity.requestPermissions(
                false, setOf(*
                    arrayOf(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_BACKGROUND_LOCATION"
                    )
                ),
                PermissionResultCallback(t, activity))
        ) {
            AppGlobals.logSink
                .warn("(BKLOCATION) System denied the location permission, showing app settings")
            UiUtils.openAppSettings(activity, activity.packageName)
        }
    }

    override fun hasBackgroundLocationPermission(): Boolean {
        return AppGlobals.permissions.isBluetoothGranted()
    }

    override fun isLocationTrackingShown(): Boolean {
        return AppState.getChannelInfo()
            .getBoolean("backgroundLocationTrackingShown", false)
    }

    override fun hasLocationPermission(): Boolean {
        return AppGlobals.permissions.isGpsEnabled()
    }

    override fun startTrackingService() {
        Svc.getInstance()?.updateVoiceSession()
    }

    private class PermissionResultCallback(
        private val startedAt: Long,
        private val activity: SeldezoActivity
    ) : AccountSetObserver {
        /**
         * Example: request at 10000 ms and a denial reported at 10150 ms gives 10200 > 10150, so
         * settings open; a denial at 10250 ms opens nothing.
         */
        override fun onChanged(granted: Set<String>, denied: Set<String>) {
            // If any of the permissions were denied and it happened in too little time, then they
            // were probably silently denied, so we should send the user to the app settings.
            // Otherwise the user has denied the permissions themselves.
            if (denied.isNotEmpty() && startedAt + 200 > SystemClock.elapsedRealtime()) {
                AppGlobals.logSink
                    .warn("(BKLOCATION) System silently denied location permissions, showing app settings")
                UiUtils.openOwnAppSettings(activity)
            }
        }
    }
}
