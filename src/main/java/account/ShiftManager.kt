/*
 * Coordinates starting and ending a shift for the active account, and reports progress through one
 * stored result callback. applyShift checks the shift's display name and photo requirement, stores
 * the shift, and signs in once no shift end is in progress. Incoming events then record the start
 * time, apply the shift's name and tokens to the profile, or report errors. trackEvent ends a
 * shift with up to four asynchronous steps, each setting a flag in a shared EndShiftPrerequisites
 * under its lock. Only the callback that completes the set records the end time and logs the
 * event. All results go through deliverResult, which skips repeats and can clear the callback,
 * last result and current shift.
 */
package account

import account.session.AuthMode
import account.session.SignInType
import analytics.AnalyticsEvent
import analytics.AuthEvent
import app.channel.AdhocChat
import app.channel.ChatEntry
import app.contacts.model.Contact
import app.controls.ButtonType
import app.core.ServerClock
import app.messages.ChatItem
import app.profile2.UserProfile
import app.request.PendingAction
import app.request.ToggleEvent
import app.settings2.SettingEntry
import app.ui.StatusObserver
import events.Event

/**
 * Registers itself for events, message storage and message filtering on construction. The host
 * must be a DelegatingComponent, or the cast in init throws ClassCastException.
 */
class ShiftManager(private val host: AccountComponent)
    : ShiftRepository, StatusObserver {

    /**
     * The current scheduled shift.
     * If null, either a shift was not yet scheduled or the shift has ended.
     */
    private var currentShift: AccountData? = null

    /**
     * True while a shift request of the business account is pending.
     */
    private var shiftStarted = false

    /**
     * Current result callback for the shift manager.
     */
    private var resultCallback: ((ShiftRepository.ShiftResult) -> Unit)? = null

    /**
     * The last result reported to the result callback.
     */
    private var lastResult: ShiftRepository.ShiftResult? = null

    /**
     * Notifies when shift end is in progress.
     */
    private val updateSubject = io.reactivex.rxjava3.subjects.BehaviorSubject
        .create<Boolean>().apply { onNext(false) }

    /**
     * The cast runs first, so a host of the wrong type fails before any registration happens.
     */
    init {
        val context = host as DelegatingComponent
        context.session.addObserver(this)
        context.messages.setShiftRepository(this)
        context.registerHandler(ShiftMessageFilter(this))
    }

    // StatusObserver implementation.

    override fun onStatusChanged(oldContact: Contact?, newContact: Contact?) {}

    /**
     * With isMainThread true the call is reposted to host.mainRunner and re-entered with false, so
     * the callback always runs there. The same result is never reported twice in a row.
     * removeCallbacks also drops the callback and current shift, so a later identical result is
     * delivered again.
     */
    private fun deliverResult(result: ShiftRepository.ShiftResult,
                              isMainThread: Boolean,
                              removeCallbacks: Boolean) {
        // The posted call passes false, so the second pass takes the delivery branch below instead
        // of posting again.
        if (isMainThread) {
            host.mainRunner.post {
                deliverResult(result, false, removeCallbacks)
            }
            return
        }
        // A repeat is judged with !=, so a result that compares equal to the last one is not
        // delivered a second time.
        if (lastResult != result) {
            resultCallback?.invoke(result)
            lastResult = result
        }
        // Once lastResult is cleared, startShift returns null until another result arrives.
        if (removeCallbacks) {
            resultCallback = null
            lastResult = null
            currentShift = null
        }
    }

    /**
     * elapsedTime reads this value back, and isReady compares it with shift_start.
     */
    private fun setShiftEndTime(time: Long) {
        host.accountsEnv.setLong("shift_end", time)
    }

    /**
     * It returns early until all four flags are set, so the finishing work runs in whichever
     * callback completes the set.
     */
    private fun tryFinishEndShift(prerequisites: EndShiftPrerequisites,
                              method: AuthEvent.TriggerSource) {
        if (!prerequisites.isReady())
            return

        // Writing the end time first makes isReady false: with shift_start 1000 and an end of
        // 1500, 1500 is not below 1000.
        setShiftEndTime(ServerClock.getDeviceTime())

        // Delivering the error posts ErrorResult(6) and clears the callback, while the steps below
        // still run.
        if (prerequisites.isError()) {
            deliverResult(
                ShiftRepository.ShiftResult.ErrorResult(6),
                true,
                true
            )
        }

        // Emitting false releases any applyShift that is waiting for the shift end to finish
        // before it signs in.
        updateSubject.onNext(false)

        host.preferences.logEvent(
            AuthEvent(
                AnalyticsEvent("shift_ended").apply {
                    putValue("method", method.value)
                }
            )
        )

        host.preferences2.onShiftEnded()
    }

    /**
     * The flags are set from different callbacks and threads, and each access in this class
     * happens inside synchronized(prerequisites).
     */
    private data class EndShiftPrerequisites(
        private var profileUpdated: Boolean = false,
        private var recentsCleared: Boolean = false,
        private var historyCleared: Boolean = false,
        private var subscribed: Boolean = false,
        private var error: Boolean = false
    ) {
        fun isError() = error

        /**
         * The error flag is not part of readiness; the subscription step sets it together with
         * subscribed, so it is settled by the time the set is ready.
         */
        fun isReady(): Boolean {
            return profileUpdated && recentsCleared && historyCleared && subscribed
        }

        fun setError() {
            error = true
        }

        fun setHistoryCleared() {
            historyCleared = true
        }

        fun setProfileUpdated() {
            profileUpdated = true
        }

        fun setRecentsCleared() {
            recentsCleared = true
        }

        fun setSubscribed() {
            subscribed = true
        }
    }

    // ShiftRepository implementation

    override val state: AccountComponent
        get() = host

    /**
     * Returns -1 when no start time has been stored.
     */
    override val timestamp: Long
        get() = host.accountsEnv.getLong("shift_start", -1L)

    override val elapsedTime: Long
        get() = host.accountsEnv.getLong("shift_end", -1L)

    override fun isActive(): Boolean {
        val controller = host.businessAccount ?: return false
        return controller.isReady()
    }

    /**
     * Example: if enabled, with shift_start 1000 and shift_end -1, the result is true; after reset
     * writes 1001, it is false.
     */
    override fun isReady(): Boolean {
        return observeEnabled().value && timestamp != -1L && elapsedTime < timestamp
    }

    /**
     * Returns true if the name is not empty and, when a full name is required,
     * contains at least two words.
     */
    override fun isNameKnown(name: CharSequence): Boolean {
        // matches needs the whole string to fit, so two or more words with no leading or trailing
        // whitespace pass: "Ann Lee" and "Ann Lee Roe" pass, "Ann" fails.
        return !(name.isEmpty() || (host.logger.requireNameToStartShiftEntry().value ==true
                && !name.matches("\\S+(\\s+\\S+)+".toRegex())))
    }

    /**
     * The entry returned here is the same photo requirement entry that applyShift also reads
     * directly.
     */
    override fun observeAlerts(): SettingEntry<Boolean> {
        return host.logger.requirePhotoToStartShiftEntry()
    }

    override fun observeEnabled(): SettingEntry<Boolean> {
        return host.accounts.getActiveAccount().getBoolState()
    }

    /**
     * deliverResult runs on the calling thread here, delivering StartedResult and then dropping
     * the callback and current shift.
     */
    override fun prepare() {
        // Cancels a pending sign-in or signs out.
        if (host.preferences2.isSigningIn())
            host.preferences2.cancelSignIn("shift")
        else if (host.preferences2.isSignedIn())
            host.preferences2.signOut()

        currentShift = null
        shiftStarted = false
        deliverResult(ShiftRepository.ShiftResult.StartedResult, false, true)
    }


    /**
     * The ad hoc chat is created before the lookup, so it is still created when the contact has no
     * last message and nothing is discarded.
     */
    override fun registerContact(contact: ChatEntry,
                                 lastKnownDisplayName: String) {
        val contacts = host.conversation
        val adhoc = contacts?.createContactChat(contact, lastKnownDisplayName)
        val item = host.historyStore.findLastMessage(contact) ?: return
        val error = ChatItem(
            32768,
            contact.id,
            item.time,
            true,
            null,
            contact.kind,
            contact.name,
            lastKnownDisplayName,
            adhoc?.id
        )
        // Status and delete time are set on the item before it is handed to discard.
        error.setStatus(0, error.time)
        error.setDeleteTime(ServerClock.getDeviceTime())
        error.setMedia(contact)
        host.historyStore.discard(error)
    }

    override fun reset() {
        // Marks the shift as ended right after its start time.
        val timestamp = timestamp
        // A start time of zero or below, including the unset -1, leaves the end time untouched.
        if (timestamp > 0) {
            setShiftEndTime(timestamp + 1)
        }
    }

    /**
     * onResult is attached only when a result is pending; otherwise null is returned and the
     * stored callback is kept.
     */
    override fun startShift(onResult: (ShiftRepository.ShiftResult) -> Unit): ShiftRepository.ShiftResult? {
        val status = lastResult
        if (status != null) {
            resultCallback = onResult
        }
        return status
    }

    override fun stop() {
        // A business account that is not muted, or that is missing, leads to ErrorResult(45) being
        // posted and the callback being cleared.
        shiftStarted = host.businessAccount?.isMuted == true
        if (!shiftStarted)
            deliverResult(ShiftRepository.ShiftResult.ErrorResult(45), true, true)
    }

    override fun trackEvent(
        analyticsMethod: AuthEvent.TriggerSource,
        onResult: ((ShiftRepository.ShiftResult) -> Unit)?
    ) {
        // Storing true keeps applyShift's sign-in waiting until tryFinishEndShift emits false.
        resultCallback = onResult
        updateSubject.onNext(true)

        val account = host.accounts.getActiveAccount()
        // With no conversation, the history step counts as done, because the markAllRead callback
        // below cannot run.
        val prerequisites = EndShiftPrerequisites(historyCleared = host.conversation == null)
        host.conversation?.markAllRead(-1, false) {
            synchronized(prerequisites) {
                prerequisites.setHistoryCleared()
                tryFinishEndShift(prerequisites, analyticsMethod)
            }
        }

        val mailbox = host.historyStore
        host.backgroundRunner.post {
            mailbox.clear()
            synchronized(prerequisites) {
                prerequisites.setRecentsCleared()
                tryFinishEndShift(prerequisites, analyticsMethod)
            }
        }

        // The update works on a clone, and the live profile copies it only in the callback;
        // ResultCallback's Boolean is ignored, so a failed update still counts as done.
        val finalProfile = account.getProfile().clone() as UserProfile
        finalProfile.setLabel("")
        host.stateStore.update(
            finalProfile,
            null,
            null,
            true,
            ResultCallback { _ ->
                account.getProfile().copyFrom(finalProfile)
                synchronized(prerequisites) {
                    prerequisites.setProfileUpdated()
                    tryFinishEndShift(prerequisites, analyticsMethod)
                }
            }
        )

        // isStopped is read inside the posted block; a stopped subscription sets the error but
        // still counts as subscribed, so the end can finish.
        host.integrations.subscribe(false, false).apply {
            post {
                synchronized(prerequisites) {
                    if (isStopped) {
                        prerequisites.setError()
                    }
                    prerequisites.setSubscribed()
                    tryFinishEndShift(prerequisites, analyticsMethod)
                }
            }
        }
    }

    override fun pause() {
        host.businessAccount?.let { if (it.isActive) true else null }
    }



    override fun queryState(onResult: (ShiftRepository.ShiftResult) -> Unit) {
        // The flag is set before the request, so events 1, 22 and 152 treat a start as requested;
        // with no business account the method returns with the flag still set.
        shiftStarted = true
        resultCallback = onResult
            // Requests the shift start from the business account.
        host.businessAccount?.handleButton(ButtonType.SHIFT_START, null) ?: return
    }

    override fun applyShift(shift: AccountData,
                   onResult: (ShiftRepository.ShiftResult) -> Unit) {
        this.resultCallback = onResult
        // The checks run in this order, empty name, full-name rule, photo rule, and each failure
        // clears the callback and the shift; for example, "Ann" with a full name required gives
        // ErrorResult(44).
        if (shift.displayName.isEmpty()) {
            deliverResult(ShiftRepository.ShiftResult.ErrorResult(28), false, true)
            return
        }

        if (host.logger.requireNameToStartShiftEntry().value == true && !shift.displayName.matches("\\S+(\\s+\\S+)+".toRegex())) {
            deliverResult(ShiftRepository.ShiftResult.ErrorResult(44), false, true)
            return
        }

        // observeAlerts returns the same photo entry, so this case reduces to a photo being
        // required and the shift having no tokens.
        if (observeAlerts().value && !shift.hasTokens() && host.logger.requirePhotoToStartShiftEntry().value) {
            deliverResult(ShiftRepository.ShiftResult.ErrorResult(46), false, true)
            return
        }

        // The shift is stored before StoppedResult, so events arriving afterwards see currentShift
        // set.
        currentShift = shift
        deliverResult(
            ShiftRepository.ShiftResult.StoppedResult,
            false,
            false
        )

        // Signs in once no shift end is in progress.
        updateSubject.filter { inProgress -> !inProgress }.firstOrError()
            .subscribe { _, _ ->
                signInWithCurrentAccount(this)
            }
    }

    // Events subscription

    override fun onEventReceived(event: Event) {
        // Branches 0 and 2 are ignored unless a shift is stored or a start was requested.
        when (event.type) {
            0 -> {
                if (currentShift == null && !shiftStarted) return
                // The result is posted without clearing, so the callback keeps receiving later
                // results.
                deliverResult(ShiftRepository.ShiftResult.StoppedResult, true, false)
            }

            1 -> {
                // The start time is recorded only after queryState has requested a start.
                if (shiftStarted) {
                    val time = ServerClock.getDeviceTime()
                    host.accountsEnv.setLong("shift_start", time)
                }
            }

            2 -> {
                if (currentShift == null && !shiftStarted) return
                event.let {
                    val e = it.arg
                    // Args 1, 2 and 50 are skipped; any other arg is delivered as an ErrorResult
                    // with the same code. For example, arg 7 while not signing in gives
                    // ErrorResult(7) and clears the callback.
                    if (e !in 1..2 && e != 50) {
                        deliverResult(ShiftRepository.ShiftResult.ErrorResult(e), true, !host.preferences2.isSigningIn())
                    }
                }
            }

            21 -> {
                val result = event as? PendingAction
                val policy = result?.handler

                if (!isReady()) return
                val type = policy?.signInType ?: return
                // Because && binds tighter than ||, the end runs either for a signed-out type with
                // end-on-exit enabled, or for any migrating type.
                val isPermitted = (type is AuthMode.SignedOut
                        && host.logger.endShiftOnAppExitEntry().value == true
                        || type is AuthMode.Migrating)
                if (!isPermitted)
                    return

                // Only an idle or error result runs the completion and then hands the pending
                // account to onAccountSelected.
                trackEvent(AuthEvent.TriggerSource.OTHER) check@ {
                    if (it is ShiftRepository.ShiftResult.IdleResult
                        || it is ShiftRepository.ShiftResult.ErrorResult
                    ) {
                        (event as? PendingAction)?.completion?.run()

                        val decision = (event as? PendingAction)?.observer ?: return@check
                        host.preferences2.onAccountSelected(decision.account, decision.session, decision.params)
                    }
                }
            }

            22 -> {
                // This branch applies only with no stored shift; if a start was requested it
                // records the end time and reports StartedResult, otherwise IdleResult.
                if (currentShift != null) return
                if (shiftStarted) {
                    setShiftEndTime(ServerClock.getDeviceTime())
                    deliverResult(ShiftRepository.ShiftResult.StartedResult, true, true)
                } else {
                    deliverResult(ShiftRepository.ShiftResult.IdleResult, true, true)
                }
            }

            35 -> {
                // The callback is kept, so later results still reach it.
                if (currentShift != null)
                    deliverResult(
                        ShiftRepository.ShiftResult.ReconnectNeededResult(host.preferences2.lastError()),
                        true,
                        false
                    )
            }

            67 -> {
                // Applies the stored shift: start time, contacts reset, profile label, analytics,
                // a profile update with the tokens, and clearing of recents.
                val shift = currentShift ?: return
                val time = ServerClock.getDeviceTime()
                host.accountsEnv.setLong("shift_start", time)

                // Resets the contacts.
                host.contactStore.onStatusChanged(2, false)

                // Applies business profile.
                val profile = host.accounts.getActiveAccount().getProfile()
                profile.setLabel(shift.displayName)
                if (profile.name.isNullOrEmpty()) {
                    profile.title = host.accounts.getActiveAccount().getDisplayName()
                }
                host.session.onContactUpdated(Event(166))

                val name = shift.displayName
                val hasPhoto = shift.firstToken != null || shift.secondToken != null
                host.preferences.logEvent(
                    AuthEvent(
                        AnalyticsEvent("shift_started").apply {
                            // Example: "Ann Lee" logs full, while " Ann " trims to "Ann" and logs
                            // single.
                            putValue("name", if (name.trim().contains(" ")) "full" else "single")
                            putValue("photo", if (hasPhoto) 1 else 0)
                        }
                    )
                )

                host.stateStore.update(
                    profile,
                    shift.firstToken,
                    shift.secondToken,
                    shift.run { firstToken == null && secondToken == null },
                    ResultCallback(NoOpBooleanCallback)
                )

                // Notifies about the ad hoc channels in recents.
                val adhoc = host.historyStore.getAllPending()
                    .toList().filterIsInstance<AdhocChat>().toList()
                for (chat in adhoc) {
                    host.client2?.onAdhocUpdated(chat)
                }

                val recents = host.historyStore
                host.backgroundRunner.post { recents.clear() }
                host.conversation?.markAllRead(-1, false) {}

                // IdleResult clears the callback and currentShift, ending this shift's
                // application.
                deliverResult(ShiftRepository.ShiftResult.IdleResult, true, true)
            }

            152 -> {
                if (!shiftStarted) return
                // The flag is reset before reporting; a non-ToggleEvent or a disabled toggle gives
                // ErrorResult(6).
                shiftStarted = false
                val toggleEvent = event as? ToggleEvent
                if (toggleEvent?.enabled ==true) {
                    deliverResult(ShiftRepository.ShiftResult.IdleResult, true, true)
                } else {
                    deliverResult(ShiftRepository.ShiftResult.ErrorResult(6), true, true)
                }
            }

            163 ->        // Ends the active shift automatically, if enabled.
                if (host.logger.endShiftOnAppExitEntry().value == true
                    && observeEnabled().value
                    && isReady()) {
                    // The end is posted to the main runner and reuses whatever callback is stored
                    // when it runs.
                    host.mainRunner.post { endShiftAutomatically(this) }
                }
        }
    }

    companion object {
        @JvmStatic
        fun signInWithCurrentAccount(manager: ShiftManager) {
            val account = manager.host.accounts.getActiveAccount()
            // Builds a channel for a new-account sign-in of the active account and selects it with
            // no session.
            val params = manager.host.channelFactory.createChannel(SignInType.NewAccount(account))
            manager.host.preferences2.onAccountSelected(account, null, params)
        }

        @JvmStatic
        fun endShiftAutomatically(manager: ShiftManager) {
            // The currently stored callback is passed on, so whoever stored it last receives the
            // end results.
            manager.trackEvent(AuthEvent.TriggerSource.AUTOMATIC, manager.resultCallback)
        }
    }
}
