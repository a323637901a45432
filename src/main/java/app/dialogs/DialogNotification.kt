/*
 * Shows a notification as a dialog activity. Making it visible registers it with
 * NotificationCenter and starts PlugInNotificationDialogActivity with a random UUID, which the
 * activity can resolve back through find. The manager and context are held by SoftReference, so
 * either may be gone: without the context, showing only sets the flag, and without the manager,
 * the activity starts unregistered.
 */
package app.dialogs

import android.content.Context
import com.seldezo.plugins.PlugInNotificationDialogActivity
import io.reactivex.rxjava3.subjects.PublishSubject
import java.lang.ref.SoftReference
import java.util.UUID
import io.reactivex.rxjava3.core.Observable

class DialogNotification(manager: NotificationCenter, context: Context) : BaseNotification() {
    private var visible: Boolean = false
    private val manager = SoftReference(manager)
    private val context = SoftReference(context)
    private val dismissSubject = PublishSubject.create<DialogNotification>()
    val dismissFlow: Observable<DialogNotification>
        get() = dismissSubject
    private val dialogId = UUID.randomUUID().toString()

    override val id: String
        get() = dialogId

    override val isVisible: Boolean
        get() = visible

    /**
     * Publishes this on dismissFlow; setVisible(false) emits it as well before dismissing.
     */
    override fun update() {
        dismissSubject.onNext(this)
    }

    override fun setVisible(visible: Boolean) {
        this.visible = visible
        if (visible) {
            val c = context.get()
            if (c != null) {
                manager.get()?.addNotification(this)
                PlugInNotificationDialogActivity.start(c, dialogId)
            }
            return
        }
        dismissSubject.onNext(this)
        // Hiding also removes it from the manager and runs onDismiss with VIA_SELDEZO.
        dismiss(Notification2.Dismissal.VIA_SELDEZO)
    }

    /**
     * Never dismissable, so NotificationCenter.count leaves dialogs out of its total.
     */
    override val isDismissable: Boolean
        get() = false

    override fun dismiss(dismissal: Notification2.Dismissal) {
        manager.get()?.removeNotification(this)
        onDismiss?.invoke(dismissal)
    }
}
