/*
 * Queues callbacks until a plug-in is attached, then runs them with it; later onReady calls run at
 * once while the weakly held plug-in is still alive.
 */
package app.dialogs

import com.seldezo.plugins.PlugInEnvironment
import java.lang.ref.WeakReference

open class PluginHolder<T : Plugin> {
    private var _plugin: WeakReference<T>? = null
    /**
     * Set by attach before the lock is taken; reading it before any attach throws.
     */
    lateinit var environment: PlugInEnvironment
        private set
    private val pending = HashSet<(T) -> Unit>()

    fun onReady(handler: (T) -> Unit) {
        val plugin = synchronized(pending) {
            // If the plug-in has been collected, the handler waits for the next attach.
            _plugin?.get() ?: run {
                pending.add(handler)
                null
            }
        }
        if (plugin != null) {
            handler(plugin)
        }
    }

    fun attach(plugin: T, environment: PlugInEnvironment) {
        this.environment = environment
        synchronized(pending) {
            _plugin = WeakReference(plugin)
            val it = pending.iterator()
            while (it.hasNext()) {
                it.next().invoke(plugin)
            }
            pending.clear()
        }
    }
}
