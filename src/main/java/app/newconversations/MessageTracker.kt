/*
 * Declares a tracker that combines contact, app state and status listening with total and unread
 * counts, each readable directly or as an Observable. Its shouldNotify is what
 * ConversationItemFactory checks before alerting.
 */
package app.newconversations

import app.avatar.ContactUpdateListener
import app.message.BaseMessage
import app.tracker.AppStateListener
import app.ui.StatusObserver
import io.reactivex.rxjava3.core.Observable

interface MessageTracker : ContactUpdateListener, AppStateListener, StatusObserver {
  val totalCount: Int

  val unreadCount: Int

  fun shouldNotify(message: BaseMessage): Boolean

  fun clear()

  fun isMuted(contactId: String?): Boolean

  fun removeContact(name: String)

  fun setActiveContact(contactId: String)

  fun observeUnreadCount(): Observable<Int>

  fun observeTotalCount(): Observable<Int>

  fun markAllRead()
}
