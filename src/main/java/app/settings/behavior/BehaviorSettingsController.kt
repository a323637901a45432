/*
 * Answers the behavior settings screen's permission questions from device version, battery
 * optimization and overlay state, and reads them afresh on each property access. It also opens the
 * overlay permission dialog on the current activity. The remaining settings-environment members
 * are delegated to a SettingsEnvironmentImpl created with the controller.
 */
package app.settings.behavior

import android.os.Build
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsEnvironmentImpl
import app.chat.ConstantEntry
import app.core.BatteryOptimizationChecker
import app.core.DeviceInfo
import app.core2.AppState
import app.core2.DeviceInfo2
import app.core2.OverlayPermission
import app.overlay.OverlayHolder
import app.settings2.SettingEntry
import app.ui.AppGlobals
import com.seldezo.ui.SeldezoActivity

class BehaviorSettingsController(): BehaviorSettingsState, SettingsEnvironment by SettingsEnvironmentImpl() {

    override val isPermissionRequired: Boolean
        get() {
            // True only when isMarshmallowOrLater holds and the app is not ignoring battery
            // optimizations; otherwise no permission is required.
            if (DeviceInfo2.isMarshmallowOrLater()
                && !BatteryOptimizationChecker.isIgnoringBatteryOptimizations(AppGlobals.appContext)) {
                return true
            }
            return false
        }
    override val isPromptNeeded: Boolean
        get() {
            val client = AppState.getClient()
            // False when there is no client or it is no work account, whatever the overlay
            // permission.
            return client != null
                    && client.isSignedIn2
                    && DeviceInfo2.isMarshmallowOrLater()
                    && !OverlayPermission.hasOverlayPermission(AppGlobals.appContext)
        }

    /**
     * Whether push messaging is available on this device; fixed for the run.
     */
    fun c2dm(): SettingEntry<Boolean> = ConstantEntry(!DeviceInfo.provider.isPushDisabled())

    override fun openDialog() {
        // Does nothing when no activity is current.
        SeldezoActivity.getCurrent()?.let {
            OverlayHolder.instance.overlay.showPermissionDialog(it)
        }
    }

    override val canRunInBackground: Boolean
        get() {
            // Below Android 10 (Q), background running is always allowed; from Q on it depends on
            // the overlay permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return true
            }
            return OverlayHolder.instance.overlay.hasOverlayPermission()
        }
}
