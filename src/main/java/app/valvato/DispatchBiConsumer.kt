package app.valvato

import account.ShiftManager
import events.Event
import io.reactivex.rxjava3.functions.BiConsumer
import io.reactivex.rxjava3.functions.Consumer

// Consumer: kind 0 forwards to PlugInHandler.emitThirdCount, any other kind invokes the target as a function.
// BiConsumer: refreshes the target ShiftManager.
class DispatchBiConsumer(private val target: Any, private val kind: Int) : Consumer<Any>, BiConsumer<Any, Any> {
    // Consumer.accept
    override fun accept(c: Any) {
        // Kind is fixed at construction, so one instance always takes the same branch.
        when (kind) {
            0 -> PlugInHandler.emitThirdCount(target as PlugInHandler, c as Int)
            else -> {
                @Suppress("UNCHECKED_CAST")
                val h = target as (Event) -> Unit
                // The cast checks only that the target is a function. A different parameter type
                // fails on invoke.
                h.invoke(c as Event)
            }
        }
    }

    // BiConsumer.accept
    override fun accept(c: Any, e: Any) = ShiftManager.signInWithCurrentAccount(target as ShiftManager)
}
