/*
 * Tracks whether the signed-in account stays the same, publishing flag bit 0, which starts set. A
 * sign-in completion clears the bit when the repository's current account equals the account
 * captured at construction, and sets it otherwise. A sign-out start always sets it. stop runs the
 * base stop and then disposes both subscriptions.
 */
package app.health2

import accounts.Account2
import app.health.AspectBase
import app.health.FlagEventUpdater
import app.health.HealthAspect
import app.ui.AccountRepository
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class AccountSignalMonitor(signInCompletions: Observable<*>, signOutStarts: Observable<*>, accounts: AccountRepository) : AspectBase<HealthAspect>(FlagEventUpdater(1L shl 0, true)) {

    private val disposables: CompositeDisposable

    init {
        // The account is read once here, so each later check compares against it and not against
        // the previous sign-in. With A current at construction and B signed in later, every
        // completion sets the bit while B stays current.
        val account = accounts.getCurrentAccount()
        val signInMonitor = signInCompletions.subscribe { onAccountCheck(accounts, account) }
        val signOutMonitor = signOutStarts.subscribe { onSignOut() }
        disposables = CompositeDisposable(signInMonitor, signOutMonitor)
    }

    fun onAccountCheck(accounts: AccountRepository, account: Account2?) {
        val current = accounts.getCurrentAccount()
        if (current != account) {
            reportSignedOut()
        } else {
            (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 0, false))
        }
    }

    fun onSignOut() {
        reportSignedOut()
    }

    private fun reportSignedOut() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 0, true))
    }

    override fun stop() {
        super.stop()
        disposables.dispose()
    }

    override fun getSnapshot(): HealthAspect = getCurrent()
}
