/*
 * Publishes a health flag (bit 3) that is raised when none of the repository's connectable buttons
 * reports being connected. The constructor reads all buttons, wires one combined connection stream
 * and subscribes to change events. Each change event rereads the repository and rewires only if
 * the button list really changed. updateButtons owns the combined subscription and disposes the
 * previous one before replacing it, and stop disposes both subscriptions.
 */
package app.health2

import app.buttons.ButtonBinding
import app.buttons.Connectable
import app.buttons.ConnectionState
import events.Event
import app.health.AspectBase
import app.health.FlagEventUpdater
import app.health.HealthAspect
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.ui.ButtonRepository

class ButtonStateMonitor(
        private val buttons: ButtonRepository,
        buttonChanges: Observable<Event>
) : AspectBase<HealthAspect>(FlagEventUpdater(FLAG, false)) {

    private var buttonsDisposable: Disposable? = null
    private var buttonList: List<ButtonBinding>
    private val buttonChangesSubscription: Disposable

    init {
        val list = buttons.getButtonsByType(null)
        buttonList = list.asList()
        updateButtons(list)
        // The event payload is ignored; every event triggers a fresh read through
        // onButtonsRefreshed.
        buttonChangesSubscription = buttonChanges.subscribe { onButtonsRefreshed(this) }
    }

    private fun updateButtons(list: Array<ButtonBinding>) {
        // connectable buttons
        val connectables = ArrayList<Connectable>()
        for (binding in list) {
            if (binding is Connectable) {
                connectables.add(binding)
            }
        }
        // their connection states
        val toggleList = ArrayList<ConnectionState>()
        for (c in connectables) {
            toggleList.add(c.connection)
        }
        // Dropped before rewiring so streams from old buttons stop publishing; it is a no-op on
        // the first call from init.
        buttonsDisposable?.dispose()
        // any (connected)
        if (toggleList.isEmpty()) {
            // With no connectable buttons there is nothing to combine, so the flag is cleared
            // directly.
            subject.onNext(FlagEventUpdater(FLAG, false))
        } else {
            val toggleConnections = ArrayList<Observable<Boolean>>()
            for (t in toggleList) {
                toggleConnections.add(t.observeConnected())
            }
            // combineLatest emits only after every button stream has emitted once; e.g. states
            // true and false give true, which clears the flag.
            buttonsDisposable = Observable.combineLatest(toggleConnections, AnyConnectedCombiner)
                    .subscribe { onToggleChanged(it as Boolean) }
        }
    }

    override fun getSnapshot(): HealthAspect {
        return getCurrent()
    }

    override fun stop() {
        super.stop()
        buttonsDisposable?.dispose()
        buttonChangesSubscription.dispose()
    }

    private fun onToggleChanged(connection: Boolean) {
        subject.onNext(FlagEventUpdater(FLAG, !connection))
    }

    internal companion object {

        private const val FLAG = 1L shl 3

        internal fun onButtonsRefreshed(monitor: ButtonStateMonitor) {
            val bindings = monitor.buttons.getButtonsByType(null)
            // Rebuilds when a button is added, removed or replaced by another, also at the same count.
            if (bindings.size != monitor.buttonList.size || bindings.indices.any { bindings[it] !== monitor.buttonList[it] }) {
                monitor.buttonList = bindings.asList()
                monitor.updateButtons(bindings)
            }
        }
    }
}
