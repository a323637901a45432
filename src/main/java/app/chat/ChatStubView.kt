/*
 * Implements ChatListener with callbacks that do nothing. count is always 0, and countFlow gives 0
 * to each subscriber, because its subject starts at 0 and nothing here updates it.
 */
package app.chat

import app.notification.NotificationItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class ChatStubView : ChatListener {
    /**
     * Seeded at creation, so a subscriber that arrives at any time gets 0 at once instead of
     * waiting for a value.
     */
    private val countSubject: BehaviorSubject<Int> = BehaviorSubject.create<Int>().apply { onNext(0) }

    override fun onMessage(item: NotificationItem, contactName: String, accountId: String) { }
    override fun onMessageUpdate(item: NotificationItem, contactName: String, accountId: String) { }
    override fun onMessageDeleted(item: NotificationItem, toName: String?) { }
    override fun onNotice(accountId: String) { }
    override fun onStatusChanged(contactName: String, channel: Boolean, accountId: String) { }

    override fun onShow() { }
    override fun onHide() { }
    override fun dismiss() { }
    override fun refresh() { }
    override fun refresh2() { }
    override val countFlow: Observable<Int> get() = countSubject
    override val count: Int get() = 0
}
