/*
 * Routes broadcast actions to handlers kept in one map keyed by action. register stores a handler
 * and builds the matching intent from createIntent, then returns it with a Disposable that removes
 * that action, and dispatch runs the handler found for an incoming action. Every map access locks
 * on the map itself, so these calls may come from different threads.
 */
package app.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.ui.Logger
import io.reactivex.rxjava3.disposables.Disposable

abstract class BroadcastHandler(private val logTag: String) {
    private val handlers = HashMap<String, (context: Context, intent: Intent) -> Unit>()

    protected abstract fun createIntent(): Intent
    abstract fun createPendingIntent(intent: Intent): PendingIntent
    protected abstract fun getLogger(): Logger?

    fun dispatch(action: String, context: Context, intent: Intent): Boolean = synchronized(handlers) {
        val handler = handlers[action]
        if (handler != null) {
            // The handler runs while the lock is held, so register and dispose calls on other
            // threads wait until it returns.
            handler(context, intent)
            true
        } else {
            false
        }
    }

    fun register(action: String, handler: (context: Context, intent: Intent) -> Unit): Pair<Intent, Disposable> = synchronized (handlers) {
        // Registering an action that is already present replaces its handler.
        handlers[action] = handler
        val intent = createIntent().setAction(action)
        val disposable = object : Disposable {
            private var disposed = false

            override fun dispose() {
                synchronized (handlers) {
                    if (disposed) return
                    disposed = true
                    if (handlers.remove(action) != null && handlers.isEmpty()) {
                        getLogger()?.warn("$logTag All handlers cleared out")
                    }
                }
            }

            override fun isDisposed() = synchronized (handlers) {
                disposed
            }
        }
        Pair(intent, disposable)
    }
}
