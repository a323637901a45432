/*
 * Keeps a lock-guarded set of notifications and publishes, through a BehaviorSubject, how many are
 * visible and dismissable after each add or remove. Notifications add and remove themselves from
 * setVisible and dismiss, and the factory methods hand each new one this center. refresh dismisses
 * them all.
 */
package app.dialogs

import android.app.Activity
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.core.Observable

class NotificationCenter : NotificationFactory {
    private val statusKey = "status"

    private val callAlertKey = "call_alert"

    private val lock = Any()
    private val notifications = HashSet<Notification2>()
    /**
     * Seeded with 0 so that a new subscriber gets a value at once.
     */
    private val countSubject = BehaviorSubject.create<Int>().also { it.onNext(0) }
    fun addNotification(notification: Notification2) {
        synchronized(lock) {
            notifications.add(notification)
            countSubject.onNext(count)
        }
    }

    fun removeNotification(notification: Notification2) {
        synchronized(lock) {
            notifications.remove(notification)
            countSubject.onNext(count)
        }
    }

    override fun findNotification(id: String): Notification2? {
        synchronized(lock) {
            return notifications.firstOrNull { it.id == id }
        }
    }

    override val count: Int
        get() {
            synchronized(lock) {
                // A member that is hidden or not dismissable, such as any dialog notification,
                // adds nothing.
                return notifications.count { it.isVisible && it.isDismissable }
            }
        }

    override val countFlow: Observable<Int>
        get() = countSubject

    override fun refresh() {
        // Iterating a copy is needed because each dismiss can call removeNotification, which
        // changes the set during the loop.
        val copies = synchronized(lock) {
            notifications.toTypedArray()
        }
        for (notification in copies) {
            notification.dismiss(Notification2.Dismissal.VIA_SELDEZO)
        }
        countSubject.onNext(0)
    }

    override fun createForActivity(context: Activity): Notification2 {
        return DialogNotification(this, context)
    }

    override fun createWithSound(playSound: Boolean): Notification2 {
        // true picks the call_alert channel key, false the status key.
        return StatusBarNotification(this, if (playSound) callAlertKey else statusKey)
    }
}
