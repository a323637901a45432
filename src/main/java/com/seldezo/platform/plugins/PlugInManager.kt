/*
 * Fans host calls out to registered plug-ins and merges their outputs into single streams. After
 * addPlugin calls, initialize starts each plug-in and wires its count, recipient, text,
 * visibility, title and status flows into private RxJava subjects exposed through the overriding
 * properties. Lifecycle, menu and EventSink calls are forwarded in registration order, while alert
 * queries search or concatenate the plug-ins' answers.
 */
package com.seldezo.platform.plugins

import app.ui.SignInState
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import app.dialogs.ActivityAlert
import app.dialogs.ActivityHandler
import app.dialogs.AlertProvider
import app.dialogs.CountSource
import app.dialogs.EventSink
import app.dialogs.MenuHandler
import app.dialogs.Plugin
import app.dialogs.StatusFlowSource
import app.dialogs.StatusSource
import app.message.BaseMessage
import app.message.ChatMessage
import app.message.OutgoingMessage
import app.message.VoiceInEnd
import app.message.VoiceOutEnd
import app.message.VoiceOutStart
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.ui.SeldezoActivity
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.core.Observable

/**
 * Controls PlugIn lifecycle.
 */
class PlugInManager: PlugInHost, ActivityHandler, CountSource, StatusSource,
    StatusFlowSource, EventSink, AlertProvider {

    /**
     * Read once at construction; initialize passes this same environment to every plug-in.
     */
    override val environment: PlugInEnvironment = PlugInEnvironmentHolder.environment

    /**
     * Each plug-in list is taken here once, so plug-ins added after this call are neither
     * initialized nor wired into the merged flows.
     */
    override fun initialize(onComplete: () -> Unit) {
        // Initialize plugins asynchronously.
        // Wait till all have been initialized to continue.
        var waitingFor = plugins.size
        plugins.forEach { plugin ->
            plugin.initialize(environment) {
                // Callbacks may come from any thread, so the counter drops under lock; with three
                // plug-ins it goes 3, 2, 1, 0 and only the callback reaching 0 runs onComplete.
                val completed = synchronized(lock) {
                    --waitingFor == 0
                }
                if (completed) {
                    onComplete()
                }
            }
        }

        // combineLatest emits only once every count source has emitted; until then, or with no
        // count sources, badgeCountFlow keeps its seeded 0.
        Observable.combineLatest(plugins.filterIsInstance<CountSource>().map { it.badgeCountFlow },
            IntSumCombiner).subscribe(statusSubject)

        // Recipient sets feed menuSubject the same way; it starts as an empty set.
        Observable.combineLatest(plugins.filterIsInstance<AlertProvider>().map { it.recipientsFlow },
            SetUnionCombiner).subscribe(menuSubject)

        plugins.filterIsInstance<StatusSource>().apply {
            // merge interleaves emissions as they arrive; a non-String text fails the cast, and
            // any error ends the merged stream and its subject.
            Observable.merge(map { it.textFlow }).cast(String::class.java).subscribe(talkingSubject)
            Observable.merge(map { it.visibleFlow }).subscribe(levelSubject)
            Observable.merge(map { it.titleFlow }).cast(String::class.java).subscribe(micSubject)
        }

        // notificationSubject is a PublishSubject, so statusFlow and observeState subscribers get
        // only events emitted after they join.
        Observable.merge(plugins.filterIsInstance<StatusFlowSource>().map { it.statusFlow })
            .subscribe(notificationSubject)
    }
    override fun stop() = plugins.forEach { it.stop() }
    override fun pause() = plugins.forEach { it.show() }
    override fun resume() = plugins.forEach { it.hide() }
    /**
     * Without a current SeldezoActivity, the intent starts from the environment context with the
     * request's flags left unchanged.
     */
    override fun startPlugInActivity(activityRequest: PlugInActivityRequest) {
        // createIntent copies the request's flags, which the branch below may then narrow.
        val intent = createIntent(activityRequest)

        // Try to get current SeldezoActivity.
        SeldezoActivity.getCurrent()?.apply {
            // Clear the single-top and new-task flags.
            val flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            // Clears only these two bits: a request with SINGLE_TOP, NEW_TASK and CLEAR_TOP keeps
            // CLEAR_TOP alone.
            intent.flags = intent.flags and flags.inv()

            // Start on top of the current SeldezoActivity.
            startActivity(intent)

        } ?: environment.context.startActivity(intent)
    }

    override fun createMenu(menu: Menu) {
        plugins.forEach { (it as? MenuHandler)?.prepareMenu(menu) }
    }
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Stops at the first handler returning true, so later plug-ins are not asked.
        plugins.forEach { if ((it as? MenuHandler)?.onMenuItemSelected(item) == true ) return true }
        return false
    }

    override fun addPlugin(plugin: Plugin) {
        // Registration order decides menu order, which handler wins a selection and which alert is
        // reported first.
        plugins.add(plugin)
    }

    // ActivityHandler
    override fun createIntent(activityRequest: PlugInActivityRequest): Intent {
        return Intent(environment.context, PlugInActivity::class.java).apply {
            flags = activityRequest.flags
            putExtra("extra_activity_request", activityRequest)
        }
    }

    // AlertProvider
    override val intents: Array<Intent>
        get() = plugins.filterIsInstance<AlertProvider>().flatMap { it.intents.asIterable()
        }.toTypedArray()
    /**
     * Returns the first non-null alert in registration order, or null when no provider has one;
     * intents instead concatenates every provider's array.
     */
    override val pendingAlert: ActivityAlert?
        get() = plugins.filterIsInstance<AlertProvider>().firstNotNullOfOrNull { it.pendingAlert }
    override val activeAlert: ActivityAlert?
        get() = plugins.filterIsInstance<AlertProvider>().firstNotNullOfOrNull { it.activeAlert }

    /**
     * A plug-in shows an alert (the recents tab badge flags it).
     */
    fun hasDeviceAlert(): Boolean = activeAlert != null

    /**
     * Plug-in status changes, as the home tabs watch them.
     */
    fun observeState(): Observable<Any> = statusFlow


    // StatusSource
    override val isEnabled: Boolean
        get() = plugins.filterIsInstance<StatusSource>().any { it.isEnabled }

    // StatusFlowSource
    override val statusFlow: Observable<Any>
        get() = notificationSubject

    // StatusSource, CountSource, AlertProvider
    override val textFlow: Observable<String>
        get() = talkingSubject
    override val visibleFlow: Observable<Any>
        get() = levelSubject
    override val titleFlow: Observable<String>
        get() = micSubject
    /**
     * Backed by a BehaviorSubject, so new subscribers get the latest sum at once; the text,
     * visibility, title and status flows replay nothing.
     */
    override val badgeCountFlow: Observable<Int>
        get() = statusSubject
    override val recipientsFlow: Observable<Set<SignInState>>
        get() = menuSubject as Observable<Set<SignInState>>

    // CountSource
    private val statusSubject: BehaviorSubject<Int> = BehaviorSubject.create<Int>().apply { onNext(0) }

    // StatusSource
    private val talkingSubject: PublishSubject<String> = PublishSubject.create()
    private val levelSubject: PublishSubject<Any> = PublishSubject.create()
    private val micSubject: PublishSubject<String> = PublishSubject.create()

    // StatusFlowSource
    private val notificationSubject: PublishSubject<Any> = PublishSubject.create()

    // AlertProvider
    private val menuSubject: BehaviorSubject<Any> = BehaviorSubject.create<Any>().apply { onNext(emptySet<Any>()) }

    // EventSink
    override fun onAccountChanged(start: VoiceOutStart) {
        // Each EventSink event goes to every EventSink plug-in in registration order.
        plugins.filterIsInstance<EventSink>().forEach { it.onAccountChanged(start) }
    }

    override fun onListUpdated(message: BaseMessage) {
        plugins.filterIsInstance<EventSink>().forEach { it.onListUpdated(message) }
    }

    override fun onMessageReceived(message: ChatMessage) {
        plugins.filterIsInstance<EventSink>().forEach { it.onMessageReceived(message) }
    }

    override fun onPresenceChanged(message: OutgoingMessage) {
        plugins.filterIsInstance<EventSink>().forEach { it.onPresenceChanged(message) }
        // Emitted after the plug-ins have handled the message.
        sentMessages.onNext(message)
    }

    /** The messages the user sends (onPresenceChanged), as the environment hands them on. */
    val sentMessages: PublishSubject<OutgoingMessage> = PublishSubject.create()

    override fun onRecentChanged(end: VoiceOutEnd) {
        plugins.filterIsInstance<EventSink>().forEach { it.onRecentChanged(end) }
    }

    override fun onWarningShown(end: VoiceInEnd) {
        plugins.filterIsInstance<EventSink>().forEach { it.onWarningShown(end) }
    }

    // Array of all registered plugIns.
    private val plugins = ArrayList<Plugin>()
    /**
     * Guards only the initialization countdown.
     */
    private val lock = Any()

    /**
     * Returns PlugInServices typed as Any, so callers must cast it.
     */
    companion object {
        /**
         * The shared plug-in services, which create and hold the one manager.
         */
        @JvmStatic fun getInstance(): Any = PlugInServices
    }
}
