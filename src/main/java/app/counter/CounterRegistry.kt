/*
 * Keeps a list of count sources and publishes the sum of their latest counts through one
 * BehaviorSubject. Each registration rebuilds a single combined subscription over all sources, and
 * unregisterAll refreshes, unsubscribes and forgets them.
 */
package app.counter

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import kotlin.jvm.JvmStatic

object CounterRegistry {

    private val sources: MutableList<CountSource> = mutableListOf()
    private var subscription: Disposable? = null

    /**
     * Seeded with 0, so subscribers get a value before any source emits.
     */
    val countSubject: Subject<Int> = BehaviorSubject.create<Int>().apply { onNext(0) }

    @JvmStatic
    fun register(manager: CountSource) {
        sources.add(manager)
        // The old subscription covers only the earlier sources, so it is dropped and one combining
        // every source is made.
        subscription?.dispose()

        val flow = sources.map { it.countFlow }
        // combineLatest emits only once every source has emitted; counts 2 and 3 give 5, and
        // repeats of 5 are dropped.
        val subscription = Observable.combineLatest(flow, SumReducer)
            .distinctUntilChanged()
            .subscribe(countSubject::onNext)

        this.subscription = subscription
    }

    @JvmStatic
    fun unregisterAll() {
        // Each source is refreshed before the subscription and list are cleared.
        sources.forEach { it.refresh() }
        subscription?.dispose()
        subscription = null
        sources.clear()
    }

    /**
     * Reads each source's current count directly, apart from the subject.
     */
    val totalCount:Int
        get() = sources.map { it.count }.sum()

}
