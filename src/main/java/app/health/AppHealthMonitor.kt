/*
 * Turns the states of a list of aspect sources into "app_health" analytics events. Each report
 * request goes through one subject, which lets through the latest request at most once a minute. A
 * request is dropped when its aspects equal the previous one. start subscribes to the aspects'
 * change streams so that any change publishes snapshots. A heartbeat task also republishes current
 * states at each interval. stop tears down the subscription, the aspects and the heartbeat, in
 * that order.
 */
package app.health

import accounts.Account2
import androidx.annotation.MainThread
import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.PropertySink
import app.analytics.core.hashedUserId
import app.crypto.Session
import app.ui.SyncController
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class AppHealthMonitor(
    private val analytics:PropertySink,
    account:Account2,
    private val network:String?,
    crypto:Session,
    private val powerManager:SyncController,
    private val aspects:List<AspectSource>
) {
    // Six hours.
    private val heartbeatIntervalMs:Long = 6L * 60 * 60 * 1000
    /**
     * Computed once, so a report always carries the account the monitor was built for.
     */
    private val userId = hashedUserId(account.getUsername(), null, crypto)
    private val reportSubject = PublishSubject.create<AppHealthReportRequest>()
    private var subscription:Disposable? = null
    // Set while snapshots are collected so that change notifications are ignored.
    private var suppressed = false
    /**
     * A value of -1 means no heartbeat task is pending; task ids are taken as non-negative.
     */
    private var heartbeatTask:Long = -1L

    init {
        // throttleLatest passes the first request at once, then at most one per minute, keeping
        // only the newest in between.
        val throttled = reportSubject.throttleLatest(1, TimeUnit.MINUTES)
        // Reports whose aspects did not change are dropped.
        throttled.distinctUntilChanged { previous, next -> previous.aspects == next.aspects }
            .subscribe { r -> reportHealth(r) }
    }

    /**
     * The common properties come first; each aspect then adds its own in list order.
     */
    private fun reportHealth(r:AppHealthReportRequest){
        val e = DefaultAnalyticsEvent("app_health")
        e.addFlags(1)
        e.addProperty("state", 0L)
        e.addProperty("username_id", r.userId)
        e.addProperty("network", network)
        for(a in r.aspects) a.contribute(e)
        analytics.logEvent(e)
    }

    private fun publishCurrentStates(){
        // Rescheduling first keeps the heartbeat chain going, because each heartbeat runs this
        // method.
        scheduleHeartbeat()
        val r = ArrayList<HealthAspect>(aspects.size)
        for(a in aspects) r.add(a.getCurrent())
        reportSubject.onNext(AppHealthReportRequest(r, userId))
    }

    fun publishSnapshots(){
        // getSnapshot may make aspects emit changes, and the filter in start drops them while this
        // flag is set. Without it, each snapshot would set off another.
        suppressed = true

        val r = ArrayList<HealthAspect>(aspects.size)
        for(a in aspects) r.add(a.getSnapshot())

        suppressed = false
        reportSubject.onNext(AppHealthReportRequest(r, userId))
    }

    private fun shouldPublish():Boolean = !suppressed

    @MainThread
    private fun scheduleHeartbeat(){
        if(heartbeatTask >= 0){
            powerManager.isComplete(heartbeatTask)
            heartbeatTask = -1L
        }
        // A negative interval would turn heartbeats off; the six-hour value always schedules one.
        if(heartbeatIntervalMs < 0L) return
        // The returned id is kept so that the next reschedule or stop can hand it back to the
        // controller.
        heartbeatTask = powerManager.submit(heartbeatIntervalMs, object : SyncController.ProgressListener {
            override fun onProgress(generation: Long) = publishCurrentStates()
            override fun onComplete(generation: Long) {}
        }, "app health heartbeat")
    }

    @MainThread
    fun start(){
        // Disposing the old subscription stops a second start from publishing twice for every
        // change.
        subscription?.dispose()
        val list = ArrayList<Observable<out HealthAspect>>(aspects.size)
        // Any aspect change publishes a snapshot unless snapshots are being collected. Changes are
        // dropped as the aspects publish them: combineLatest would hand them on only after the
        // collection, and each would start another.
        for(a in aspects) list.add(a.observe().filter { shouldPublish() })
        // combineLatest emits only after every aspect stream has emitted once. The combined values
        // are ignored, since publishSnapshots reads the aspects itself.
        val combined = Observable.combineLatest(list) { args -> args }
        subscription = combined
            .subscribe { publishSnapshots() }
        scheduleHeartbeat()
    }

    @MainThread
    fun stop(){
        subscription?.dispose()
        subscription = null
        // Aspects are stopped after the subscription is disposed, so their completion doesn't
        // reach a live subscriber.
        for(a in aspects) a.stop()
        if(heartbeatTask >= 0){
            powerManager.isComplete(heartbeatTask)
            heartbeatTask = -1L
        }
    }
}
