/*
 * Builds, restarts and tears down an AppHealthMonitor over a fixed list of aspect monitors. The
 * inputs are environment event streams and four subjects that the message callbacks feed.
 * initialize must run first, because environment is lateinit. It also rebuilds monitoring on event
 * code 142 and attaches an ActiveTimeListener to its own event codes. startMonitoring always stops
 * the current monitor. It starts no new one when the client isn't ready, the network is restricted
 * or there is no current account.
 */
package app.health

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.annotation.MainThread
import androidx.core.app.NotificationManagerCompat
import app.analytics.core.normalizedIdentity
import app.chat.LogWriter
import app.dialogs.EventSink
import app.dialogs.Plugin
import app.health2.AccountSignalMonitor
import app.health2.BatteryLevelMonitor
import app.health2.ButtonStateMonitor
import app.health2.CallModeTracker
import app.health2.ChargingMonitor
import app.health2.ConfigErrorMonitor
import app.health2.ConnectionWindowMonitor
import app.health2.HeadsetStateMonitor
import app.health2.PermissionMonitor
import app.health2.PowerSaveMonitor
import app.health2.SuppressibleMonitor
import app.health2.VolumeMonitor
import app.message.BaseMessage
import app.message.ChatMessage
import app.message.OutgoingMessage
import app.message.VoiceInEnd
import app.message.VoiceOutEnd
import app.message.VoiceOutStart
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.pttbuttons.HeadsetConnectionMonitor
import io.reactivex.rxjava3.subjects.PublishSubject

@dagger.Module
@dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
class AppHealthPlugin : Plugin, EventSink {
    private lateinit var environment:PlugInEnvironment
    /**
     * Null whenever no monitor is running.
     */
    private var monitor:AppHealthMonitor? = null
    /**
     * These subjects outlive each monitor, so every rebuilt set of aspects subscribes to the same
     * ones. Being PublishSubjects, they drop callbacks made while no monitor listens.
     */
    private val messageOutStarts = PublishSubject.create<VoiceOutStart>()
    private val messageInStarts = PublishSubject.create<app.message.ChatMessage>()
    private val messageOutEnds = PublishSubject.create<VoiceOutEnd>()
    private val messageInEnds = PublishSubject.create<VoiceInEnd>()

    @MainThread
    private fun startMonitoring(){
        if(!environment.isClientReady() || environment.networkSettings().isRestricted()){
            stop()
            return
        }
        // A rebuild replaces the monitor, so the old one must stop before its aspects are
        // recreated.
        stop()

        val account = environment.accountRepository.getCurrentAccount()
        if(account == null){
            LogWriter.logConcatenated(
                "(APP HEALTH) Unable to start app health monitoring for null account on ",
                environment.networkName(),
                " network.",
                environment.logger
            )
            // monitor stays null here, since stop already ran above.
            return
        }

        val network = normalizedIdentity(environment.networkSettings())
        // These streams are shared: signalingEvents by three aspects and buttonEvents by two. Each
        // aspect subscribes on its own.
        val signalingEvents = environment.events.observeCodes(1)
        val lifecycleEvents = environment.events.observeCodes(21, 23)

        val accountSignalAspect = AccountSignalMonitor(signalingEvents, lifecycleEvents, environment.accountRepository)
        val configErrorAspect = ConfigErrorMonitor(environment.context)

        val permissionAspect = PermissionMonitor(
            environment.permissions,
            NotificationManagerCompat.from(environment.context),
            environment.settings.geotrackingEntry(),
            environment.settings.allowImageMessageEntry()
        )
        val buttonEvents = environment.events.observeCodes(118)
        val buttonAspect = ButtonStateMonitor(environment.buttons, buttonEvents)
        val powerSaveAspect = PowerSaveMonitor(messageOutStarts, environment.powerManager)
        val headsetAspect = HeadsetStateMonitor(environment.buttons, HeadsetConnectionMonitor(), buttonEvents, environment.audioDevices(), environment.powerManager)

        // Every event observed here is cast by QualityOfServiceMapper, so each one must be a
        // ConnectionEvent.
        val networkEvents = environment.events.observeCodes(112).map(QualityOfServiceMapper)
        val connectionWindowAspect = ConnectionWindowMonitor(networkEvents, signalingEvents, environment.powerManager)
        val suppressibleAspect = SuppressibleMonitor(networkEvents, signalingEvents, environment.powerManager)
        val callModeAspect = CallModeTracker(networkEvents)
        val volumeAspect = VolumeMonitor(environment.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, messageInStarts, environment.powerManager)
        val batteryAspect = BatteryLevelMonitor(messageInEnds, environment.powerManager)
        val chargingAspect = ChargingMonitor(messageOutEnds, environment.powerManager)
        // The list order sets the order in which aspects add their properties to every event.
        val monitor = AppHealthMonitor(
            environment.analytics,
            account,
            network,
            environment.crypto,
            environment.powerManager,
            listOf(accountSignalAspect, configErrorAspect, permissionAspect, buttonAspect, powerSaveAspect, headsetAspect, connectionWindowAspect, suppressibleAspect, volumeAspect, callModeAspect, batteryAspect, chargingAspect)
        )
        monitor.start()
        // The monitor is stored only after start, so stop never sees a half-built monitor.
        this.monitor = monitor
    }

    override fun stop(){
        monitor?.stop()
        monitor = null
    }

    override val launchIntent: Intent? = null

    override fun initialize(environment: PlugInEnvironment, onComplete: () -> Unit) {
        this.environment = environment
        // Each code-142 event rebuilds monitoring from scratch, with a new monitor and new
        // aspects.
        environment.events.subscribeCode(142){ startMonitoring() }
        startMonitoring()

        // One ActiveTimeState is shared by the listener across all of its events.
        val activeState = ActiveTimeState()
        val events = setOf(35, 1, 23, 22)
        environment.events.subscribeCodes(events, ActiveTimeListener(environment, activeState))

        // All of the setup above is synchronous, so completion is signalled at once.
        onComplete()
    }

    override fun onAccountChanged(start: VoiceOutStart) {
        // This feeds PowerSaveMonitor.
        messageOutStarts.onNext(start)
    }

    override fun show() {
    }

    override fun hide() {
    }

    override fun onListUpdated(message: BaseMessage) {
    }

    override fun onMessageReceived(message: ChatMessage) {
        // This feeds VolumeMonitor.
        messageInStarts.onNext(message)
    }

    override fun onPresenceChanged(message: OutgoingMessage) {
    }

    override fun onRecentChanged(end: VoiceOutEnd) {
        // This feeds ChargingMonitor.
        messageOutEnds.onNext(end)
    }

    override fun onWarningShown(end: VoiceInEnd) {
        // This feeds BatteryLevelMonitor.
        messageInEnds.onNext(end)
    }
}
