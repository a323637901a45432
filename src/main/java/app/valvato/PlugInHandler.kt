package app.valvato

import android.content.Intent
import app.contacts.model.ContactList
import app.counter.CountSource
import app.dialogs.CountSource as CountProvider
import app.dialogs.Plugin
import io.reactivex.rxjava3.kotlin.addTo
import com.seldezo.plugins.PlugInEnvironment
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

class PlugInHandler : CountSource, Plugin, CountProvider {
    private var environment: PlugInEnvironment? = null
    private var environmentDisposable: CompositeDisposable? = null
    private var accountDisposable: CompositeDisposable? = null
    private var currentAccount: ContactList? = null
    /**
     * BehaviorSubject replays its latest value, so new subscribers see 0 before any account
     * reports.
     */
    private val firstCountSub: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    val firstCount: Observable<Int>
        get() = this.firstCountSub

    private val secondCountSub: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    val secondCount: Observable<Int>
        get() = this.secondCountSub

    /**
     * countFlow mirrors the third subject and badgeCountFlow the fourth.
     */
    override val countFlow: Observable<Int>
        get() = this.thirdCountSub
    override val badgeCountFlow: Observable<Int>
        get() = this.fourthCountSub

    private val thirdCountSub: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    private val fourthCountSub: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    /**
     * Exposed as a Subject, so callers can push values into the badge count directly.
     */
    val fourthCount: Subject<Int>
        get() = this.fourthCountSub

    /**
     * The streams the home tabs refresh on: the badge count, and the first and second counts.
     */
    fun observeStatus(): Observable<Int> = badgeCountFlow

    fun observeUsers(): Observable<Int> = firstCount

    fun observeChannels(): Observable<Int> = secondCount

    override val count: Int
        get() {
        val contactList: ContactList? = this.currentAccount
        // Returns 0 when there is no account or its size is null.
        return if (contactList != null) (contactList?.getSize() ?: 0) else 0
    }

    override val launchIntent: Intent? = null
    override fun refresh() {
        this.currentAccount?.refreshList()
    }

    /**
     * Subscribes to event 142 before the first account check, so a change is not missed.
     * onComplete runs only after both.
     */
    override fun initialize(
        environment: PlugInEnvironment,
        onComplete: () -> Unit
    ) {
        this.environment = environment
        val comp = CompositeDisposable()
        // Environment event 142 triggers a re-check of the current account.
        environment.getEvents()
            .subscribeCode(142) { _ -> refreshAccount()
            }.addTo(comp)
        this.environmentDisposable = comp
        refreshAccount()
        onComplete.invoke()
    }

    override fun hide() {}

    private fun refreshAccount() {
        var account: ContactList? = null
        val environment: PlugInEnvironment? = this.environment
        if (environment != null) {
            account = environment.getAccount()?.getServer()
        }
        // Identity comparison: the same account object keeps its subscriptions, and only a
        // different object resubscribes.
        if (this.currentAccount !== account) {
            this.accountDisposable?.dispose()
            this.accountDisposable = null
            this.currentAccount = account
            if (account != null) {
                // A logged-out account gets no subscriptions, but the subjects keep their last
                // values and are not reset.
                if (account.getAccount()?.isLoggedIn() ?: false) {
                    // Each account stream feeds one subject: fourth via DispatchPredicate, third
                    // via DispatchBiConsumer, first via DispatchConsumer, second directly.
                    this.accountDisposable = CompositeDisposable(
                        account.getTotalCount()
                            .subscribe(DispatchPredicate(this, 0)),
                        account.getPendingCount()
                            .subscribe(DispatchBiConsumer(this, 0)),
                        account.getUnreadList()
                            .subscribe(DispatchConsumer(this, 0)),
                        account.getUnreadTotals()
                            .subscribe { e -> PlugInHandler.emitSecondCount(this, e) }
                    )
                }
            } else {
                // Counts reset to 0 only when no account is available.
                this.fourthCountSub.onNext(0)
                this.thirdCountSub.onNext(0)
                this.firstCountSub.onNext(0)
                this.secondCountSub.onNext(0)
            }
        }
    }

    override fun show() {}
    /**
     * Disposes all subscriptions. The subjects keep their last emitted values.
     */
    override fun stop() {
        this.environmentDisposable?.dispose()
        this.environmentDisposable = null
        this.accountDisposable?.dispose()
        this.accountDisposable = null
    }

    companion object {
        fun emitFirstCount(
            handler: PlugInHandler,
            count: Int
        ): Unit {
            handler.firstCountSub.onNext(count)
        }

        fun emitSecondCount(
            handler: PlugInHandler,
            count: Int
        ): Unit {
            handler.secondCountSub.onNext(count)
        }

        fun emitThirdCount(
            handler: PlugInHandler,
            count: Int
        ): Unit {
            handler.thirdCountSub.onNext(count)
        }

        fun emitFourthCount(
            handler: PlugInHandler,
            count: Int
        ): Unit {
            handler.fourthCountSub.onNext(count)
        }
    }
}
