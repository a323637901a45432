/*
 * Records a rolling event, with 5 events in 3 hours raising flag bit 6, whenever a watched
 * connection reports a debounced change of its connected state. The watched set is built from each
 * Connectable button's connection, minus entries matched by IsMeetingFilter. A ChannelButton on
 * the session's connection is added, excluding the names of status and user entries, and
 * fallbackMonitor is added when no HeadsetConnectionMonitor is present. The set is rebuilt at
 * construction and whenever the button list changes by identity, each time replacing the single
 * merged subscription.
 */
package app.health2

import app.buttons.ButtonBinding
import app.buttons.ChannelButton
import app.buttons.Connectable
import app.buttons.ConnectionState
import app.buttons.StatusButton
import app.buttons.UserButton
import app.health.FlagEventUpdater
import app.health.HealthAspect
import app.bluetooth.ConnectionManager.Session
import app.ui.ButtonRepository
import app.ui.SyncController
import com.seldezo.pttbuttons.HeadsetConnectionMonitor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit

class HeadsetStateMonitor(
    buttons: ButtonRepository,
    private val fallbackMonitor: ConnectionState,
    observable: Observable<*>,
    private val session: Session?,
    powerManager: SyncController)
    : RollingEventMonitor2(
        powerManager,
        5,
        10800000L,
        FlagEventUpdater(1L shl 6, false)
    ) {

    private val buttons: ButtonRepository = buttons
    /**
     * Written by monitor callbacks and read by their filters, and cleared on each rebuild. After a
     * rebuild, every monitor must report connected again before its changes count.
     */
    private val connectedMonitors: MutableSet<ConnectionState> = Collections.synchronizedSet(HashSet())
    private var disposable: Disposable? = null
    private val buttonsDisposable: Disposable
    private val delay: Long = 100L
    /**
     * Kept only as a snapshot for the identity comparison in onButtonsChanged.
     */
    private var buttonList: List<ButtonBinding> = emptyList()

    init {
        buttonList = buttons.getButtonsByType(null).asList()
        rebuildMonitors()
        buttonsDisposable = observable.subscribe { onButtonsChanged() }
    }

    fun isMonitorConnected(monitor: ConnectionState) = connectedMonitors.contains(monitor)

    fun onButtonsChanged() {
        val list = buttons.getButtonsByType(null)
        // Monitors are rebuilt when a button is added, removed or replaced by another, also at the
        // same count.
        if (list.size != buttonList.size || list.indices.any { list[it] !== buttonList[it] }) {
            buttonList = list.asList()
            rebuildMonitors()
        }
    }

    /**
     * A false value never removes an entry, so a monitor stays counted until the next rebuild or
     * stop.
     */
    fun onMonitorConnected(connectionState: ConnectionState, connected: Boolean) {
        if (connected) {
            connectedMonitors.add(connectionState)
        }
    }

    companion object {
        /**
         * A monitor's connection result, as the device filter callback hands it on.
         */
        @JvmStatic
        fun onStateResult(monitor: HeadsetStateMonitor, connectionState: ConnectionState, connected: Boolean) =
            monitor.onMonitorConnected(connectionState, connected)
    }

    private fun rebuildMonitors() {
        connectedMonitors.clear()

        val blackList = mutableListOf<String>()

        // The repository is queried again here rather than reusing buttonList.
        val connectedButtons = buttons.getButtonsByType(null)
        val connectedButtonConnections = ArrayList<ConnectionState>(
            connectedButtons.filterIsInstance<Connectable>().map { it.connection }
        )

        // Status and user names are collected into the block list passed to the ChannelButton
        // added below.
        blackList += connectedButtonConnections.filterIsInstance<StatusButton>().mapNotNull { it.statusName }
        blackList += connectedButtonConnections.filterIsInstance<UserButton>().mapNotNull { it.userName }

        connectedButtonConnections.removeAll(IsMeetingFilter)

        connectedButtonConnections +=
            ChannelButton(session?.connection, addressBlackList = blackList)

        val headsets = connectedButtonConnections.filterIsInstance<HeadsetConnectionMonitor>()
        // This check also sees the ChannelButton just added, so fallbackMonitor is used only when
        // no collected connection is a HeadsetConnectionMonitor.
        if (headsets.isEmpty()) {
            connectedButtonConnections += fallbackMonitor
        }

        // The previous merged subscription is disposed before a new one is built, so only one set
        // of monitors is active.
        disposable?.dispose()

        // A monitor only reports changes once it has been seen connected
        val renewableMonitors = connectedButtonConnections.map { monitor ->
            monitor.observeConnected()
                .distinctUntilChanged()
                .doAfterNext { connected -> onMonitorConnected(monitor, connected) }
                .filter { isMonitorConnected(monitor) }
        }
        // doAfterNext runs after the filter has seen the value. After a rebuild, a monitor
        // emitting true, false, true drops the first true but marks itself connected, so the false
        // and the second true pass.
        var result: Observable<Boolean> = Observable.merge(renewableMonitors)
        if (delay > 0) {
            // Changes within 100 ms of each other collapse into the last one, giving one event per
            // burst.
            result = result.debounce(delay, TimeUnit.MILLISECONDS)
        }

        // Each debounced value records one event, whether it is true or false.
        disposable = result.subscribe { recordEvent() }
    }

    override fun stop() {
        super.stop()
        connectedMonitors.clear()
        disposable?.dispose()
        buttonsDisposable.dispose()
        disposable = null
    }

    override fun onHealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 6, false))
    }

    override fun onUnhealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 6, true))
    }
}
