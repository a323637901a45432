/*
 * Declares adding conversations, removing them by id, and a stream of conversation updates.
 */
package app.newconversations

import io.reactivex.rxjava3.core.Observable

interface ConversationStore {
  fun addConversation(conv: Conversation)

  fun removeConversation(id: String)

  val conversationUpdates: Observable<Conversation>
}
