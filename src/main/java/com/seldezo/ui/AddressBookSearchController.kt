/*
 * Drives an address-book contact search. startImport loads contacts on a background BaseTask and
 * arms a 5000 ms main-thread timeout that falls back to applyImportResult. onQueryChanged runs a
 * FilterContactsTask that filters matchedContacts and importedContacts through filterContacts.
 * Subclasses supply the two contact sources and openContact. Results reach the UI through a weakly
 * held Listener, so once it is collected, updates are silently dropped. restartImport cancels the
 * old task and the pending timeout before starting again; a bare startImport does not.
 */
package com.seldezo.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import emergency.ActionRunnable
import app.chat.DualDispatchRunnable
import app.chat.InvitationSender
import app.core.BaseTask
import app.core2.ArrayList2
import app.core2.AppState
import app.core2.ImageUtils
import app.core2.TimerManager
import app.dynamiclinks.PackageLinkProvider
import app.avatar.StoredItem
import app.util2.PhoneNumbers
import app.util2.SortedObjectList
import app.contacts.Contact
import com.seldezo.client.dynamiclinks.DynamicLinkHandler
import com.seldezo.client.dynamiclinks.DynamicLinkTarget
import java.lang.ref.WeakReference
import java.util.Locale

abstract class AddressBookSearchController: ActionBarController.SearchState {
    private var searchText: String? = null
    /**
     * Taken by applyImportResult so that the empty check and the replacement of matchedContacts
     * happen as one step.
     */
    internal val lock = Any()
    /**
     * These are the contacts the search filters. The timeout fallback replaces them while still
     * empty, and restartImport resets them to empty.
     */
    internal var matchedContacts: SortedObjectList = ArrayList2()
    internal var unfilteredContacts: SortedObjectList = ArrayList2()
    /**
     * startImport fills this from the cache's imported users when restore is enabled, and
     * otherwise leaves it empty.
     */
    internal var importedContacts = ArrayList2()
    internal var filteredImported: SortedObjectList = ArrayList2()
    internal var importTask: BaseTask? = null
    /**
     * This timeout is pending on handler after startImport; cancelImport removes it.
     */
    internal var importTimeout: MultiTaskRunnable? = null
    internal var filterTask: FilterContactsTask? = null
    /**
     * Every notification goes through get()?., so nothing is called once the listener is gone.
     */
    internal var listener: WeakReference<Listener?> = WeakReference(null)
    private var restoreEnabled = false
    /**
     * The main looper makes the import timeout run on the UI thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    interface Listener {
        fun onImportStarted()
        fun onContactsChanged(contacts: SortedObjectList, filteredImported: SortedObjectList)
        fun onContactUpdated()
        fun onImportFinished()
    }

    protected abstract fun loadContacts(): SortedObjectList
    protected abstract fun loadImportedContacts(): SortedObjectList
    /**
     * Search queries are limited to 64 characters.
     */
    override fun getMaxLength() = 64
    override fun getHint(): String = AppState.getLanguageManager().getString("search_in_users")
    open fun onReset() { }

    /** Runs when the import takes too long; fills the list only if nothing has been delivered yet. */
    fun applyImportResult() {
        // The load runs outside the lock, so the lock covers only the check and swap. The loaded
        // list is discarded if contacts are already present.
        val imported = loadImportedContacts()
        synchronized(lock) {
            if (matchedContacts.empty()) {
                matchedContacts = imported
                // The second argument is importedContacts as a whole, not a filtered list.
                listener.get()?.onContactsChanged(matchedContacts, importedContacts)
                listener.get()?.onImportFinished()
            }
        }
    }

    companion object {
        /** MultiTaskRunnable's call (kind 0): the import took too long. */
        @JvmStatic
        fun applyImportResult(controller: AddressBookSearchController) = controller.applyImportResult()
    }

    override fun onQueryChanged(text: String?) {
        searchText = text
        // Any running filter is cancelled before a new one starts for the latest text.
        this.filterTask?.cancel()
        this.filterTask = FilterContactsTask(text, this).also {
            it.startTask()
        }
    }

    /**
     * The search must already be lowercase. Checks run in order: name, Seldezo name for Seldezo users,
     * then phone or email for others. Each contact is added at most once, and a null list gives an
     * empty result.
     */
    internal fun filterContacts(list: SortedObjectList?, search: String): SortedObjectList {
        val filteredList = ArrayList2()
        // A null list skips the loop and returns the empty list.
        if (list != null) {
            val size = list.size
            for (i in 0 until size) {
                val contact = list.get(i) as Contact
                // A null name counts as empty. An empty search matches every contact here, because
                // "" contains "". For example, search "" over three contacts returns all three in
                // order.
                val name = ImageUtils.toLowerCaseChars(contact.name ?: "")
                if (name.contains(search)) {
                    filteredList.add(contact)
                    continue
                }
                if (contact.hasTimedNames()) {
                    val extName = (contact.latestName ?: "").lowercase(Locale.ROOT)
                    if (extName.contains(search)) {
                        filteredList.add(contact)
                        continue
                    }
                }
                // Phone and email are checked only for contacts without timed names.
                if (!contact.hasTimedNames()) {
                    val searchTextAsPhone = PhoneNumbers.normalizePhone(search)
                    val phone = contact.description
                    // Both sides are normalized before the substring check, which runs only if the
                    // normalized search is non-empty and the contact has a description.
                    if (searchTextAsPhone.isNotEmpty() && phone != null) {
                        val normalizedPhone = PhoneNumbers.normalizePhone(phone)
                        if (normalizedPhone.contains(searchTextAsPhone)) {
                            filteredList.add(contact)
                            continue
                        }
                    }
                    // Aliases are searched only when there is no description; a null alias list
                    // moves on to the next contact.
                    if (phone == null) {
                        val emails = contact.aliases ?: continue
                        val emails_size = emails.size
                        for (j in 0 until emails_size) {
                            val email = (emails.get(j) as String).lowercase(Locale.ROOT)
                            if (email.contains(search)) {
                                filteredList.add(contact)
                                // Stopping at the first matching alias keeps the contact from
                                // being added twice.
                                break
                            }
                        }
                    }
                }
            }
        }
        return filteredList
    }

    fun cancelImport() {
        this.importTask?.cancel()
        this.importTask = null
        this.importTimeout?.let { handler.removeCallbacks(it) }
        this.filterTask = null
    }

    fun deselectContact(contact: Contact, listener: Listener) {
        // The listener passed in is notified, not the stored one.
        contact.setFlagged(false)
        listener.onContactUpdated()
    }

    abstract fun openContact(context: SeldezoActivityBase, contact: Contact, listener: Listener)

    fun startImport() {
        val cache = AppState.getClient()?.getContactsCache()
        val importedUsers = cache?.getImportedUsers()

        // The cache's imported users must be an ArrayList2 for this cast to succeed.
        importedContacts = if (restoreEnabled && importedUsers != null) {
            importedUsers as ArrayList2
        } else {
            ArrayList2()
        }

        listener.get()?.onImportStarted()

        importTask = object : BaseTask("address book") {
            override fun execute() {
                try {
                    // If the load throws InterruptedException, nothing is posted and the "import
                    // users" timer task is left alone.
                    val contacts = loadContacts()
                    // The loaded contacts go to DualDispatchRunnable with kind 1 through the
                    // application's post, and then the "import users" timer task is cancelled.
                    SeldezoBaseApplication.getInstance().post(DualDispatchRunnable(this@AddressBookSearchController, this, contacts, 1))
                    TimerManager
                        .getInstance()
                        .cancelTask("import users")
                } catch (ignored: InterruptedException) {
                }
            }
        }
        importTimeout = MultiTaskRunnable(this, 0)
        TimerManager
            .getInstance()
            .removeItem("import users")
        importTask?.startTask()
        // 5000 ms after the task starts, the timeout fires on the main looper unless cancelImport
        // has removed it.
        handler.postDelayed(importTimeout!!, 5000)
    }
    fun notifyImportState() {
        // While the task runs, the listener only hears that the import started. After that it gets
        // the unfiltered contacts and the filtered imported list.
        if (importTask?.isRunning() == true) {
            listener.get()?.onImportStarted()
        } else {
            listener.get()?.onContactsChanged(unfilteredContacts, filteredImported)
        }
    }
    fun isImporting(): Boolean {
        return importTask?.isRunning() == true
    }
    fun restartImport() {
        cancelImport()
        // Emptying matchedContacts lets the timeout fallback fill it again for the new import.
        matchedContacts = ArrayList2()
        importedContacts = ArrayList2()
        startImport()
    }
    fun setListener(l: WeakReference<Listener?>) {
        listener = l
    }
    fun setRestoreEnabled(m: Boolean) {
        restoreEnabled = m
    }
    fun clearSearchText() { searchText = null }
    fun createInviteLinkCallback(context: Activity, contact: Contact, updateListener: Listener, target: DynamicLinkTarget, storedItem: StoredItem?): InvitationSender {
        // The activity is held weakly and the package name is read now, so the callbacks below do
        // not keep the activity alive.
        val e = WeakReference(context)
        val appPackageName = context.getPackageName()
        return object : InvitationSender() {
            override fun onComplete(sourceName: String?, list1: SortedObjectList?, list2: SortedObjectList?) {
                // Each completion builds a fresh DynamicLinkHandler for the captured package name.
                // It passes the lists, contact and listener on to LinkCreatedCallback.
                val dynamicLinkHandler = DynamicLinkHandler(
                    PackageLinkProvider(appPackageName)
                )
                dynamicLinkHandler.createInviteLink(
                    sourceName, target, LinkCreatedCallback(e, this@AddressBookSearchController, sourceName, list1, list2, contact, updateListener), storedItem)
            }

            override fun onFailure() {
                // ActionRunnable kind 1 runs on the UI thread, and only if the activity still
                // exists.
                e.get()?.runOnUiThread(ActionRunnable(contact, updateListener, 1))
            }
        }
    }
    fun getSearchText(): String? = searchText
    fun getMatchedContacts(): SortedObjectList = matchedContacts
    fun getImportedContacts(): ArrayList2 = importedContacts
    fun getListener() = listener
}
