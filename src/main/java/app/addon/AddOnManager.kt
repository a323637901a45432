/*
 * Keeps registered add-ons in one list guarded by its own lock, returns filtered copies by type
 * and passes each menu event on to every add-on.
 */
package app.addon

import com.seldezo.ui.EventListener
import events.Event

class AddOnManager : AddOnRegistry, EventListener {
    private val addOns = ArrayList<AddOn>()

    override fun addAddOn(addOn: AddOn) {
        synchronized(addOns) {
            addOns.add(addOn)
        }
    }

    /**
     * The copy lets callers iterate without holding the lock; a type with no add-ons gives an
     * empty list.
     */
    override fun getAddOnsByType(type: AddOnType) : List<AddOn> {
        val result = ArrayList<AddOn>()
        synchronized(addOns) {
            for (o in addOns) {
                if (o.type == type) {
                    result.add(o)
                }
            }
        }

        return result
    }

    override fun removeAddOn(addOn: AddOn) {
        synchronized(addOns) {
            addOns.remove(addOn)
        }
    }

    /**
     * The interface's default handling runs before any add-on sees the event.
     */
    override fun showItem(event : Event) {
        super<AddOnRegistry>.showItem(event)
        synchronized(addOns) {
            for (o in addOns) {
                o.showItem(event)
            }
        }
    }
}
