/*
 * Base for add-ons: it subscribes to the host when constructed, calls refresh for certain event
 * types and passes host refreshes on to its registered callbacks. The callback list is locked, and
 * the connected flag changes only when a subclass calls setConnected.
 */
package app.addon

import events.Event

abstract class BaseAddOn(host: AddOnHostApi) : AddOn {
    protected val host = host
    protected val listeners = ArrayList<Callback>()
    private var connected = false

    init {
        host.subscribe(object : AddOnEvents {
            override fun onEvent(event: Event) {
                val type = event.getType()
                // Only event types 1, 21 and 72 trigger refresh; all other types are ignored.
                if (type == 1 || type == 21 || type == 72) {
                    this@BaseAddOn.refresh()
                }
            }

            override fun onRefresh() {
                notifyListeners()
            }

            override fun onReset() {
            }
        });
    }

    override fun removeListener(listener: Callback) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    override fun addListener(listener: Callback) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    /**
     * Callbacks run while the lock is held, so onChanged must not add or remove listeners.
     */
    protected fun notifyListeners() {
        synchronized(listeners) {
            for (l in listeners) {
                l.onChanged()
            }
        }
    }

    override val isConnected: Boolean
        get() = connected

    protected fun setConnected(connected: Boolean) {
        this.connected = connected;
    }
}
