package app.overlay

import android.app.Activity
import app.contacts.model.Contact

/**
 * Overlay operations for contacts, implemented by OverlayManager and reached through
 * OverlayHolder.instance.overlay.
 */
interface OverlayController {
    fun createOverlay(context: Activity, contact: Contact?)
    fun hasOverlayPermission(): Boolean
    fun start()
    fun stop()
    fun bindOverlayService(context: Activity?)
    fun showOverlayTips(context: Activity)
    fun sendContactEvent(contact: Contact?)
    fun isServiceRunning() : Boolean
    fun showPermissionDialog(context: Activity)
    fun isEnabled(): Boolean
    fun isContactShown(contact: Contact?): Boolean
    fun isEligible(contact: Contact?): Boolean

    /** The talk menu's test: the contact has an overlay shown. */
    fun hasOverlay(contact: Contact?): Boolean = isContactShown(contact)

    /**
     * A screen came to the front: with overlays on and the overlay permission granted (back from
     * the system's settings, or a setting the server sent), starts the overlay service if it does
     * not run yet; else binds it if it runs.
     */
    fun onResume(activity: Activity) {
        if (hasOverlayPermission() && isEnabled() && !isServiceRunning()) start() else bindOverlayService(activity)
    }
}
