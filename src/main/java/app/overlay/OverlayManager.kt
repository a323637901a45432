/*
 * Runs the overlay service and the dialogs around it. start starts the service and binds to it
 * through one shared connection, whose callback stores the bound instance in the service field.
 * isContactShown queries that instance, and stop unbinds, stops and clears it. createOverlay
 * checks eligibility first, then permission, then shows a one-time tips dialog before submitting a
 * ContactSelectedEvent. isEnabled and hasOverlayPermission feed OverlayController.onResume, which
 * decides whether start runs.
 */
package app.overlay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.DeadObjectException
import android.os.IBinder
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import account.DefaultShiftRepository
import scope.ApplicationScope
import app.channel.Channel2
import app.contacts.model.Contact
import app.core.LightThemeChecker
import app.core2.DeviceInfo2
import app.core2.FeatureFlags
import events.Event
import com.ibnux.banten.R
import com.seldezo.ui.Clickify
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.overlay.OverlayService

class OverlayManager(private val host: OverlayEnvironment) : OverlayController {
    /**
     * Null until the bind completes, and null again after stop or a disconnect; while null,
     * isContactShown answers false.
     */
    private var service: OverlayService? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to the overlay service: keep its instance.
            val binder = service as OverlayService.LocalBinder
            // The binder is taken as the service's LocalBinder, and the instance it exposes is
            // stored.
            this@OverlayManager.service = binder.boundService
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Android calls this when the service dies unexpectedly, not on unbind; stop clears
            // the field itself.
            this@OverlayManager.service = null
        }
    }

    private val context get(): Context {
        // Binding, starting and stopping all use the application context, so the binding is not
        // tied to any activity's lifetime.
        return SeldezoBaseApplication.getInstance().applicationContext
    }

    @SuppressLint("InlinedApi")
    override fun showOverlayTips(activity: Activity) {
        val title = this.host.theme.getString("overlay_tips_title")
        val message = this.host.theme.getString("overlay_tips_explain")
        val tips = this.host.theme.getString("overlay_tips_ok")
        // The dialog style follows whether the activity uses a light theme.
        val builder: AlertDialog.Builder = if (LightThemeChecker.hasLightTheme(activity)) AlertDialog.Builder(activity, R.style.Dialog_White) else AlertDialog.Builder(activity, R.style.Dialog_Black)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(tips, NoOpClickListener.instance)
        builder.create().show()
    }

    override fun isEligible(contact: Contact?): Boolean {
        if (contact != null) {
            // Only guest contacts qualify, and a Channel2 must also not be privileged, so a
            // privileged guest channel gives false.
            return if (contact is Channel2) {
                if (contact.isPrivileged()) {
                    false
                } else contact.isGuest
            } else contact.isGuest
        }
        return false
    }

    override fun bindOverlayService(activity: Activity?) {
        activity ?: return
        // Binds only when the service already exists. The bind flags lack BIND_AUTO_CREATE, so
        // binding would not create it; startService in start does that.
        if (OverlayService.isInitialized()) {
            ApplicationScope.submit(Event(172))
            try {
                this.context.bindService(Intent(SeldezoBaseApplication.getInstance(), OverlayService::class.java), this.connection, Context.BIND_ALLOW_OOM_MANAGEMENT)
            } catch (e: DeadObjectException) {
                this.host.logger.error("(OVERLAYS) Trying to bind into a dead object", e)
            }
        }
    }

    @SuppressLint("InlinedApi")
    override fun createOverlay(activity: Activity, contact: Contact?) {
        this.host.logger.warn("(OVERLAYS) Create overlay")
        contact ?: return
        if (!isEligible(contact)) return
        // Permission is checked only after eligibility, so ineligible contacts never prompt.
        // Without permission the settings dialog shows and no event is sent.
        if (!this.hasOverlayPermission()) {
            this.showPermissionDialog(activity)
            return
        }
        // The tips show once: the preference is set right after the first showing and is never
        // cleared here.
        if (!this.host.preferences.getBoolean("key_overlay_tip_shown", false)) {
            this.showOverlayTips(activity)
            this.host.preferences.setBoolean("key_overlay_tip_shown", true)
        }
        ApplicationScope.submit(ContactSelectedEvent(contact.getId()))
    }

    override fun isServiceRunning(): Boolean {
        return OverlayService.isInitialized()
    }

    @SuppressLint("InlinedApi")
    override fun showPermissionDialog(activity: Activity) {
        val title = this.host.theme.getString("overlay_permission_title")

        val learn = this.host.theme.getString("overlay_permission_learn_more")
        val message = this.host.theme.getString("overlay_permission_explain")
        val learnMore = Clickify.formatSpan(message, "%link%", learn, Clickify.UrlHandler(this.host.theme.getString("overlay_permission_url")))
        val settings = this.host.theme.getString("overlay_permission_settings")
        val notNow = this.host.theme.getString("overlay_permission_not_now")
        val dialogBuilder: AlertDialog.Builder = if (LightThemeChecker.hasLightTheme(activity)) {
            AlertDialog.Builder(
                activity,
                R.style.Dialog_White
            )
        } else AlertDialog.Builder(activity, R.style.Dialog_Black)
        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(learnMore)
        // Not now has no listener, so it only closes the dialog; the positive button opens the
        // overlay-permission page through SettingsClickListener.
        dialogBuilder.setNegativeButton(notNow, null)
        dialogBuilder.setPositiveButton(settings, SettingsClickListener(activity))
        val dialog = dialogBuilder.create()
        // The listener gets the dialog itself so it can reach the message view once the views
        // exist.
        dialog.setOnShowListener(DialogShowListener(dialog))
        dialog.show()
    }

    override fun sendContactEvent(contact: Contact?) {
        // A null contact or a null id sends nothing.
        val id = contact?.getId() ?: return
        ApplicationScope.submit(ContactRemovedEvent(id))
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun hasOverlayPermission(): Boolean {
        // From API 23 drawing overlays needs a permission the user grants in settings; before that
        // it is granted at install, so the answer is true.
        return if (Build.VERSION.SDK_INT >= 23) Settings.canDrawOverlays(this.context) else true
    }

    override fun isEnabled(): Boolean {
        // When the shift repository's enabled flag is true, overlays are off whatever the other
        // settings say.
        if (DefaultShiftRepository.observeEnabled().value) return false
        // When connected the host settings' overlay entry decides; otherwise the local feature
        // flag does.
        return if (host.getIsConnected()) {
            this.host.settings.enableOverlaysEntry().value
        } else {
            FeatureFlags.getInstance().isOverlaysEnabled
        }
    }

    override fun start() {
        // Devices without a touchscreen never start the service.
        if (!DeviceInfo2.hasTouchscreen()) {
            this.host.logger.warn("(OVERLAYS) Not starting (no touchscreen)")
            return
        }
        this.host.logger.warn("(OVERLAYS) Start")
        try {
            // From API 26 starting a service while the app is in the background throws
            // IllegalStateException; it is logged and the bind below is still tried.
            context.startService(Intent(context, OverlayService::class.java))
        } catch (t: IllegalStateException) {
            host.logger.error("(OVERLAYS) Attempted to start service in background", t)
        }
        try {
            // Without BIND_AUTO_CREATE this connects only once the started service exists;
            // onServiceConnected then fills the service field.
            context.bindService(Intent(context, OverlayService::class.java), this.connection, Context.BIND_ALLOW_OOM_MANAGEMENT)
        } catch (e: DeadObjectException) {
            this.host.logger.error("(OVERLAYS) Trying to bind into a dead object", e)
        }
    }

    override fun stop() {
       // A service that is both started and bound is destroyed only once it is stopped and has no
       // bindings, so both steps are needed.
       this.context.unbindService(this.connection)
        this.host.logger.warn("(OVERLAYS) Stop")
        try {
            context.stopService(Intent(context, OverlayService::class.java))
        } catch (t: IllegalStateException) {
            this.host.logger.error("(OVERLAYS) Bad attempt to stop service", t)
        } catch (t: SecurityException) {
            this.host.logger.error("(OVERLAYS) No permission to stop service", t)
        }
        // onServiceDisconnected is not called for an explicit unbind, so the field is cleared
        // here.
        this.service = null
    }

    override fun isContactShown(contact: Contact?): Boolean {
        val id = contact?.getId() ?: return false
        // Answers false for a null contact or id, or while no service is bound.
        return this.service?.hasOverlay(id) ?: false
    }
}
