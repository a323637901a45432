package app.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.contacts.model.Contact
import app.contacts.model.ContactBase
import app.core2.AppState
import app.history2.SavedPlace
import app.messages.ChatItem
import com.seldezo.ui.FilePickCallback
import com.seldezo.ui.GalleryActivity
import com.seldezo.ui.ImagePickActivity
import com.seldezo.ui.LocationActivity
import com.seldezo.ui.MainActivity
import com.seldezo.ui.MediaPickerView
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.UiUtils
import display.DisplayServices
import java.lang.ref.WeakReference

/**
 * The app's UiManager: follows the screens through the application's activity callbacks and
 * opens the screens that the rest of the app asks for.
 */
class UiManagerImpl(private val app: Application) : UiManager, Application.ActivityLifecycleCallbacks {
    private var startedCount = 0
    private var resumed: WeakReference<Activity>? = null
    private var current: WeakReference<Activity>? = null
    private var carModeOn = false
    private var tab: MainTab? = null
    private var locked = false
    // Window flags for the next screen that comes to the front (openUnlockScreen): unlock, wake.
    private var unlockRequest: BooleanArray? = null

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    override val isVisible: Boolean get() = startedCount > 0
    override val isMainActive: Boolean get() = resumed?.get() is MainActivity
    override val isTalking: Boolean get() = AppState.getMessaging()?.isSpeaking() ?: false
    override val isCarModeOn: Boolean get() = carModeOn
    override val currentTab: MainTab? get() = tab
    override val currentActivity: Activity? get() = current?.get()

    /**
     * Voice activation sends only while the talk tab is in front.
     */
    override fun isVoxReady(): Boolean = isVisible && tab == MainTab.TALK

    override fun isCarModeAvailable(): Boolean = AppState.getConfig()?.enableCarModeEntry()?.value ?: false

    override fun setTab(tab: MainTab?) {
        this.tab = tab
    }

    override fun setCarMode(on: Boolean) {
        carModeOn = on
    }

    /**
     * Car mode on opens the car screen; off brings the main screen back, without animation
     * unless asked.
     */
    override fun applyCarMode(on: Boolean, animate: Boolean) {
        if (on) {
            enterCarMode()
            return
        }
        val intent = mainIntent(true, false)
        if (!animate) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        SeldezoBaseApplication.tryStartActivity(app, intent)
    }

    /**
     * Opens the car screen, named as the manifest declares it.
     */
    override fun enterCarMode() {
        SeldezoBaseApplication.tryStartActivity(currentActivity ?: app, Intent().setClassName(app, "com.seldezo.ui.CarModeActivity"))
    }

    /**
     * The exit menu: the screen in front closes the app.
     */
    override fun exit() {
        (currentActivity as? SeldezoActivity)?.exitApp()
    }

    /**
     * Opens the system page of this app, where the user grants the permission that was refused.
     */
    override fun refresh(activity: Activity?) {
        if (activity != null) {
            UiUtils.openOwnAppSettings(activity)
        }
    }

    override fun openMainScreen(bringToFront: Boolean, clearTop: Boolean) {
        SeldezoBaseApplication.tryStartActivity(app, mainIntent(bringToFront, clearTop))
    }

    private fun mainIntent(bringToFront: Boolean, clearTop: Boolean): Intent {
        val intent = Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (bringToFront) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        return intent
    }

    /**
     * A recents row's image opens in the gallery.
     */
    override fun openItem(activity: Activity, item: ContactBase) {
        if (item is ChatItem) {
            openRecent(activity, GalleryActivity::class.java, item)
        }
    }

    /**
     * A recents row's location opens in a map app, else on the app's own map.
     */
    override fun openSecondaryItem(activity: Activity, item: ContactBase) {
        if (item is ChatItem) {
            UiUtils.pickMapLocation(activity, item.getContact(), null, item, true)
        }
    }

    override fun openSettings(context: Context?, callback: FilePickCallback) {
        UiUtils.pickFile(context ?: app, callback)
    }

    override fun showPictureOptions(context: Context?, callback: MediaPickerView, profileMode: Boolean) {
        ImagePickActivity.launch(context ?: app, callback, null, profileMode)
    }

    override fun showPlaceLocation(activity: Activity, contact: Contact, place: SavedPlace) {
        DisplayServices.getMediaViewer().openLocation(activity, contact, place)
    }

    override fun showRecentLocation(activity: Activity, recent: ChatItem) {
        openRecent(activity, LocationActivity::class.java, recent)
    }

    // The gallery and the map read the contact and the recents item as JSON.
    private fun openRecent(activity: Activity, screen: Class<out Activity>, recent: ChatItem) {
        val contact = recent.getContact() ?: return
        val intent = Intent(activity, screen)
            .putExtra("contact", contact.toJson().toString())
            .putExtra("recent", recent.toJson().toString())
        SeldezoBaseApplication.tryStartActivity(activity, intent)
    }

    /**
     * Brings the main screen to the front; it shows over the lock screen when unlock is set and
     * turns the screen on when wake is set.
     */
    override fun openUnlockScreen(unlock: Boolean, wake: Boolean) {
        unlockRequest = booleanArrayOf(unlock, wake)
        openMainScreen(true, false)
    }

    override fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    override fun isPending(): Boolean = locked

    override fun resume() {
        locked = false
        if (!isMainActive) {
            openMainScreen(true, false)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
        current = WeakReference(activity)
        val request = unlockRequest
        if (request != null && activity is SeldezoActivityBase) {
            unlockRequest = null
            activity.applyWindowFlags(request[0], request[1], false)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) {
            resumed = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0) {
            startedCount--
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) {
            current = null
        }
    }
}
