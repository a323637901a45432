package app.ui

import android.app.Activity
import android.content.Context
import com.seldezo.ui.FilePickCallback
import com.seldezo.ui.MediaPickerView

/**
 * What the running UI tells the rest of the app, and the screens it opens on request.
 */
interface UiManager {
    val isVisible: Boolean
    val isMainActive: Boolean
    val isTalking: Boolean
    val isCarModeOn: Boolean
    val currentTab: MainTab?
    val currentActivity: Activity?

    fun isVoxReady(): Boolean
    fun isCarModeAvailable(): Boolean
    /** The talk screen's shown tab, or null while it is hidden; read back as currentTab. */
    fun setTab(tab: MainTab?)
    fun setCarMode(on: Boolean)
    fun applyCarMode(on: Boolean, animate: Boolean)
    fun enterCarMode()
    fun exit()
    fun refresh(activity: Activity?)
    fun openMainScreen(bringToFront: Boolean, clearTop: Boolean)

    /**
     * Opens a recents item's conversation (its primary or its secondary contact), as its tags are
     * tapped.
     */
    fun openItem(activity: Activity, item: app.contacts.model.ContactBase)

    fun openSecondaryItem(activity: Activity, item: app.contacts.model.ContactBase)
    /** Opens the file chooser; the callback gets the picked file. */
    fun openSettings(context: Context?, callback: FilePickCallback)
    /** Offers taking or choosing a picture; the callback gets the image. */
    fun showPictureOptions(context: Context?, callback: MediaPickerView, profileMode: Boolean)
    fun openUnlockScreen(unlock: Boolean, wake: Boolean)
    /** The talk screen was hidden while the device was locked (ViewUtils.isLocked). */
    fun setLocked(locked: Boolean)
    /** A screen hidden while locked waits to be shown again. */
    fun isPending(): Boolean
    /** Shows again the screen that waited for the unlock. */
    fun resume()
    /** Shows a place from the contact's history on the app's own map. */
    fun showPlaceLocation(activity: Activity, contact: app.contacts.model.Contact, place: app.history2.SavedPlace)
    /** Shows the location of a recents entry on the app's own map. */
    fun showRecentLocation(activity: Activity, recent: app.messages.ChatItem)
}
