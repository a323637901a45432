package app.valvato

import events.Event
import io.reactivex.rxjava3.functions.Consumer

// Kind 0 forwards a count to PlugInHandler.emitFirstCount; any other kind invokes the target as a function.
class DispatchConsumer(private val target: Any, private val kind: Int) : Consumer<Any> {
    override fun accept(c: Any) {
        when (kind) {
            // Target must be a PlugInHandler and the value a non-null Int, or the cast throws.
            0 -> PlugInHandler.emitFirstCount(target as PlugInHandler, c as Int)
            else -> {
                @Suppress("UNCHECKED_CAST")
                val h = target as (Event) -> Unit
                h.invoke(c as Event)
            }
        }
    }
}
