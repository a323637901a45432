package contacts

import app.chat.AppServices
import app.channel.Channel as BlockedChannel
import app.channel.AdhocChat
import app.channel.Channel2
import app.channel.ChannelGroup
import app.channel.ChatEntry
import app.channel.ChatUser
import app.channel.ExternalLink
import app.channel.InviteCode
import app.channel.InvitedChannel
import accounts.Account2
import com.seldezo.ui.ContactComparator
import app.core2.ArrayList2
import app.core2.ImageUtils
import app.util2.StringUtils
import app.core.BaseComparator
import app.core.ServerClock
import app.core.CounterState
import app.calls.CallQueue
import favorites.FavoritesFacade
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.subjects.BehaviorSubject
import app.ui.AppGlobals
import app.contacts.model.Contact
import app.contacts.model.FlaggedContact
import app.contacts.model.Identity
import app.contacts.model.ContactNames
import model.DisplayNameInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.util2.ProfileSettings
import app.request.SortableRequest
import app.core2.AppState
import app.tracker.AppStateListener
import app.tracker.AppVisibility
import app.util2.BooleanHolder
import app.util2.SortableEntry
import app.util2.SortedObjectList
import app.util2.ListUtils
import app.util2.SortedIndexList
import java.util.Locale
import java.util.regex.Pattern
import model.ContactList as ContactListModel
import app.contacts.model.ContactList as AppContactList

class ContactList : ContactListModel, AppContactList {
    private var active = false
    private var settings: JSONObject? = null
    private var features = 0L
    private var contactListTimestamp = 0L
    private var conversationsTimestamp = 0L
    private var newInviteCount = 0
    private var loaded = false
    private var appVersion: String? = null
    private var profileSettings: ProfileSettings? = null
    private var appStateListener: AppStateListener? = null
    private var subscriptions: CompositeDisposable? = null
    private var fullName: String? = null
    private var jobTitle: String? = null
    private var companyLogo: String? = null
    private var companyName: String? = null
    private var admin = false
    private var manager = false
    private var connectedSnapshot: ArrayList2? = null
    private var loadLevel = 0

    // Bit flags of the list sections changed since the last upload
    private var changeFlags = 0
    /**
     * Holds only bit 1, set when conversations change. It is kept apart from changeFlags so
     * hasContactChanges and hasConversationChanges report separately.
     */
    private var conversationChangeFlags = 0
    private var enterprise = false
    private var username: String? = null
    private var account: Account2? = null
    private val statusCounter = CounterState()
    private val unreadCounter = CounterState()
    private val unreadSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    private val selectedUnreadSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    private val newInviteCountSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    private val inviteCountSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    private val entries = ArrayList2()
    private val users = ArrayList2()
    private val channels = ArrayList2()
    private val flaggedChannels = ArrayList2()
    private val crosslinks = ArrayList2()
    private val ignored = SortedIndexList()
    private val muted: SortedIndexList = app.channel.MutedIndexList()
    private val blockedChannels: SortedIndexList = app.channel.BlockedChannelIndexList()
    private val incomingChannelInvites = ArrayList2()
    private val outgoingChannelInvites = ArrayList2()
    private val incomingContactInvites = ArrayList2()
    private val outgoingContactInvites = ArrayList2()
    private val knownNames = ArrayList2()
    private val displayNames = HashMap<String, DisplayNameInfo>()
    private val transientEntries = ArrayList2()

    /**
     * Both subjects start at 0 so subscribers get a value before any invite is counted.
     */
    init {
        newInviteCountSubject.onNext(0)
        inviteCountSubject.onNext(0)
    }

    private class MutedList : SortedIndexList()

    private class BlockedChannelList : SortedIndexList()

    /**
     * Writes saved users and saved channels. Groups and conversations are left out; conversations
     * are written by conversationsJson.
     */
    private fun contactsJson(): JSONArray {
        val array = JSONArray()
        synchronized(entries) {
            for (i in 0 until entries.size) {
                val entry = entries[i] as ChatEntry
                val kind = entry.kind
                if (entry.isInList && (kind == ChatEntry.KIND_USER || kind == ChatEntry.KIND_CHANNEL && !AdhocChat.isAdhocId(entry.name))) {
                    array.put(entry.toJson())
                }
            }
            return array
        }
    }

    /**
     * Builds the muted list as it stood before any local change still awaiting completion. Names
     * added but not yet confirmed are left out. Names removed but not yet confirmed are put back.
     * The result is ordered by serial.
     */
    private fun mutedJson(): JSONArray {
        val array = JSONArray()
        synchronized(muted) {
            val hasRemovals = muted.hasRetiredItems()
            if (!muted.isEmpty() || hasRemovals) {
                val sorted = ArrayList2()
                val size = muted.size
                // Capacity covers the current entries plus the pending removals that are appended
                // below.
                sorted.ensureCapacity(size + if (hasRemovals) muted.getRetiredItems().size else 0)
                val hasAdditions = muted.hasPendingItems()
                for (index in 0 until muted.size) {
                    val entry = muted[index] as SortableEntry
                    // pendingAdditions is searched with byName, so it must stay sorted by name;
                    // mute and revertPending keep it that way.
                    if (!hasAdditions || ListUtils.getExisting(SortableEntry.getNameComparator(), muted.getPendingItems(), entry) == null) {
                        sorted.add(entry)
                    }
                }
                if (hasRemovals) {
                    for (index in 0 until muted.getRetiredItems().size) {
                        sorted.add(muted.getRetiredItems()[index])
                    }
                }
                // Serial order is the order names were added in. Entries restored by revertPending
                // carry Long.MIN_VALUE and come first.
                sorted.sortWith(SortableEntry.getValueComparator())
                for (index in 0 until sorted.size) {
                    array.put((sorted[index] as SortableEntry).name)
                }
            }
            return array
        }
    }

    private fun updateSelectedUnread() {
        val contact = AppState.getClient().getSelection().getContact()
        if (contact == null) {
            selectedUnreadSubject.onNext(0)
            return
        }
        selectedUnreadSubject.onNext(contact.getUnread())
    }

    /**
     * Sorts the list by comparator and drops entries that compare equal to their neighbour. If
     * limitComparator is given, it then cuts the list to limit entries. Every drop sets flag in
     * changeFlags. Dropped items are added to removed only when loadLevel > 1 and removed is
     * non-null, so a first load reports nothing.
     */
    private fun <T> dedupeAndTrim(
        list: SortedObjectList?,
        comparator: BaseComparator,
        limitComparator: BaseComparator?,
        limit: Int,
        flag: Int,
        removeAll: Boolean,
        removed: MutableList<T>?
    ) {
        if (list != null && !list.empty()) {
            if (!list.empty()) {
                list.sortWith(comparator)
                var index = 1
                // Duplicates sit next to each other after the sort, so each pass compares an item
                // with the one before it. For [a, a, b] the second a is removed and the scan
                // carries on at the same index.
                outer@ while (true) {
                    var duplicate = false
                    while (index < list.size) {
                        val item = list[index]
                        val previous = index - 1
                        if (comparator.compare(item, list[previous]) == 0) {
                            if (loadLevel > 1 && removed != null) {
                                @Suppress("UNCHECKED_CAST")
                                removed.add(list[index] as T)
                            }
                            changeFlags = changeFlags or flag
                            list.removeAt(index)
                            duplicate = true
                            continue
                        }
                        // With removeAll, a key that appeared more than once is dropped entirely:
                        // once the run of copies ends, the surviving first copy goes too. For [a,
                        // a, b] the result is [b]. Only the extra copies reach removed; this first
                        // copy is not reported.
                        if (duplicate && removeAll) {
                            list.removeAt(previous)
                            // Restarting the outer loop resets duplicate and keeps index, which
                            // now points at the item after the dropped survivor.
                            continue@outer
                        }
                        index++
                        continue@outer
                    }
                    // Handles a duplicated run at the very end of the list, where no later item
                    // triggers the removal above. For [a, b, b] with removeAll the result is [a].
                    if (duplicate && removeAll) {
                        list.removeAt(list.size - 1)
                    }
                    break
                }
            }
            // The limit pass sorts by limitComparator and removes from the front, so the entries
            // that sort lowest go first. With bySerial and a limit of 1000, a list of 1003 loses
            // its three lowest serials.
            if (limitComparator != null && !list.empty() && list.size > limit) {
                list.sortWith(limitComparator)
                val excess = list.size - limit
                for (n in 0 until excess) {
                    if (loadLevel > 1 && removed != null) {
                        @Suppress("UNCHECKED_CAST")
                        removed.add(list[0] as T)
                    }
                    changeFlags = changeFlags or flag
                    list.removeAt(0)
                }
                // Restores the comparator order, because callers look entries up by binary search
                // under that comparator.
                list.sortWith(comparator)
            }
        }
    }

    private fun applyOwners(array: JSONArray?, list: SortedObjectList): Boolean {
        if (array != null) {
            var changed = false
            for (i in 0 until array.length()) {
                try {
                    val name = array.getJSONObject(i).getString("name")
                    val channel = ListUtils.getExisting(idComparator(), list, ChatEntry.makeId(name, 1)) as Channel2?
                    if (channel != null) {
                        if (!channel.setOwner(username) && !changed) {
                            changed = false
                        } else {
                            changed = true
                        }
                    }
                } catch (e: JSONException) {
                }
            }
            return changed
        }
        return false
    }

    /**
     * With no conversations json, the current conversations are kept as they are. Otherwise each
     * loaded conversation goes into list. One that already exists is also copied onto the existing
     * entry, and a change sets the conversations bit. A new one is reported through added.
     */
    private fun loadConversations(json: JSONObject?, list: SortedObjectList, added: SortedObjectList?) {
        if (json == null) {
            synchronized(entries) {
                for (i in 0 until entries.size) {
                    val entry = entries[i] as ChatEntry
                    if (entry.kind == ChatEntry.KIND_ADHOC) {
                        list.add(entry)
                    }
                }
            }
        } else {
            conversationsTimestamp = json.optLong("cts")
            val array = json.optJSONArray("conversations")
            if (array != null) {
                for (i in 0 until array.length()) {
                    val entry: ChatEntry? = AdhocChat.fromJson2(array.optJSONObject(i))
                    var existing: AdhocChat? = null
                    if (entry != null) {
                        val name = entry.name
                        if (AdhocChat.isAdhocId(name)) {
                            existing = getContactByNameAndType(name, 4) as AdhocChat?
                        }
                        if (existing != null) {
                            if (!existing.isSameState(entry)) {
                                conversationChangeFlags = conversationChangeFlags or 1
                            }
                            entry.copyPendingTo(existing)
                        } else if (added != null) {
                            added.add(entry)
                        }
                    }
                    if (entry != null) {
                        list.add(entry)
                    }
                }
            }
        }
    }

    /**
     * Builds Channel, User and, in enterprise, Group entries from array into result. Each contact
     * is matched by name against the existing entry, which it inherits from and updates. Any item
     * that is skipped sets bit 1, so the saved list gets rewritten without it.
     */
    private fun loadContacts(array: JSONArray, crosslinkList: SortedObjectList?, result: SortedObjectList) {
        // Groups are appended after all the contacts, so result is not in id order; load sorts it
        // afterwards.
        val groups = ArrayList2()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            if (!ImageUtils.isEmpty(item.optString("name", ""))) {
                val entry: ChatEntry?
                if (item.optBoolean("channel")) {
                    val name = item.optString("name", "")
                    // Channels named like a conversation are not taken from the contact list;
                    // conversations load separately.
                    if (!ImageUtils.isEmpty(name) && !AdhocChat.isAdhocId(name)) {
                        var sharedWith: SortedObjectList? = null
                        var crosslink: ExternalLink? = null
                        if (crosslinkList != null) {
                            val shared = item.optJSONArray("shared_with")
                            if (shared != null) {
                                // shared_with takes precedence: the single crosslink field is read
                                // only when shared_with is absent. Ids not among the loaded
                                // crosslinks are ignored.
                                for (j in 0 until shared.length()) {
                                    val link = synchronized(crosslinkList) {
                                        ListUtils.getExisting(ExternalLink.getComparator(), crosslinkList, shared.optString(j)) as ExternalLink?
                                    }
                                    if (link != null) {
                                        if (sharedWith == null) {
                                            sharedWith = ArrayList2(link)
                                        } else {
                                            sharedWith.add(link)
                                        }
                                    }
                                }
                            } else {
                                val crosslinkName = item.optString("crosslink", "")
                                if (!ImageUtils.isEmpty(crosslinkName)) {
                                    crosslink = synchronized(crosslinkList) {
                                        ListUtils.getExisting(ExternalLink.getComparator(), crosslinkList, crosslinkName) as ExternalLink?
                                    }
                                }
                            }
                        }
                        val channelFullName = StringUtils.collapseWhitespace(item.optString("full_name", ""))
                        val channel = Channel2(name, channelFullName, false, true, 1)
                        val previous = findPlainChannel(name)
                        previous?.copyStateLight(channel)
                        if (item.has("passwordonlyhash")) {
                            channel.setPasswordHash(item.optString("passwordonlyhash"))
                        }
                        if (!enterprise) {
                            previous?.copyStateLight(channel)
                            channel.isAllowImages = item.optBoolean("images", true)
                            channel.isAllowTextMessages = item.optBoolean("allow_text_messages", true)
                            channel.isIgnoreUntrusted = item.optBoolean("ignore_untrusted", false)
                            channel.setOwner(item.optString("owner", channel.owner))
                            if (previous != null) {
                                previous.isAllowImages = channel.isAllowImages
                                previous.isAllowTextMessages = channel.isAllowTextMessages
                                previous.isIgnoreUntrusted = channel.isIgnoreUntrusted
                            }
                        }
                        channel.setCrosslink(crosslink)
                        channel.setSharedWith(sharedWith)
                        // The existing entry is updated in place as well, so holders of the old
                        // object see the new values.
                        if (previous != null) {
                            if (!previous.isSameState(channel)) {
                                changeFlags = changeFlags or 1
                            }
                            channel.copyPendingTo(previous)
                        }
                        // connected is applied after copyFrom, so the existing entry keeps its own
                        // connected state.
                        if (!enterprise && item.has("connected")) {
                            channel.isConnected = item.optBoolean("connected", true)
                        }
                        entry = channel
                    } else {
                        entry = null
                    }
                } else {
                    val name = item.optString("name", "")
                    if (!ImageUtils.isEmpty(name)) {
                        val user = ChatUser(name, if (item.isNull("full_name")) null else item.optString("full_name", ""), 0)
                        val previous = findUser(name)
                        previous?.copyStateLight(user)
                        if (item.optString("awaiting_auth") == "true") {
                            if (!user.isAuthorized()) {
                                user.setAuthorized(false)
                            } else {
                                changeFlags = changeFlags or 1
                            }
                        }
                        user.setJobTitle(StringUtils.collapseWhitespace(item.optString("job_title", "")))
                        val tags = item.optJSONArray("tags")
                        if (tags != null && tags.length() > 0) {
                            // In enterprise, tags become groups rather than user tags. groups
                            // stays sorted by name so each tag is resolved with one binary search.
                            if (enterprise) {
                                for (j in 0 until tags.length()) {
                                    val tag = tags.opt(j)
                                    var group: ChannelGroup?
                                    if (tag != null) {
                                        val tagName: String? = when (tag) {
                                            is JSONObject -> tag.optString("name")
                                            is String -> tag
                                            else -> null
                                        }
                                        if (!ImageUtils.isEmpty(tagName)) {
                                            val index = groups.findIndex(nameComparator(), tagName)
                                            group = if (index >= 0 && index < groups.size) {
                                                groups[index] as ChannelGroup
                                            } else {
                                                null
                                            }
                                            if (group != null && nameComparator().compare(tagName, group) != 0) {
                                                group = null
                                            }
                                            // An existing group is reused with its members
                                            // cleared. A missing one is created. In both cases the
                                            // current user is added as a member, and so is every
                                            // user that carries the tag.
                                            if (group == null && index >= 0 && index <= groups.size) {
                                                group = findGroup(tagName)
                                                if (group == null) {
                                                    group = ChannelGroup(tagName)
                                                } else {
                                                    group.clearItems()
                                                    group.source = 1
                                                }
                                                groups.insertAt(group, index)
                                                group.addItem(ChatUser(username))
                                            }
                                        } else {
                                            group = null
                                        }
                                    } else {
                                        group = null
                                    }
                                    if (group != null) {
                                        group.addItem(user)
                                    }
                                }
                            } else {
                                user.setTags(tags)
                            }
                        }
                        if (previous != null) {
                            if (!previous.isSameState(user)) {
                                changeFlags = changeFlags or 1
                            }
                            user.copyPendingTo(previous)
                        }
                        entry = user
                    } else {
                        entry = null
                    }
                }
                if (entry != null) {
                    result.add(entry)
                } else {
                    changeFlags = changeFlags or 1
                }
            } else {
                changeFlags = changeFlags or 1
            }
        }
        (result as ArrayList2).addAllFrom(groups)
    }

    /**
     * Existing ExternalLink objects are updated in place and reused, so entries holding them stay
     * current. Returns the result sorted and deduplicated by id, or null when no item has an id.
     */
    private fun loadCrosslinks(array: JSONArray?): SortedObjectList? {
        if (array == null) {
            return null
        }
        var list: ArrayList2? = null
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            var crosslink: ExternalLink? = null
            if (item != null) {
                val id = item.optString("id", "")
                if (!ImageUtils.isEmpty(id)) {
                    crosslink = synchronized(crosslinks) {
                        ListUtils.getExisting(ExternalLink.getComparator(), crosslinks, id) as ExternalLink?
                    }
                    if (crosslink != null) {
                        crosslink.fromJson(item)
                    } else {
                        crosslink = ExternalLink.fromJson3(item)
                    }
                }
            }
            if (crosslink != null) {
                if (list == null) {
                    list = ArrayList2()
                }
                list.add(crosslink)
            }
        }
        if (list != null) {
            list.sortWith(ExternalLink.getComparator())
            ListUtils.removeAdjacentDuplicates(ExternalLink.getComparator(), list)
        }
        return list
    }

    /**
     * Keys are lowercased with Locale.ROOT so the result does not depend on the device locale.
     * getDisplayName lowercases the same way. A later item with the same name replaces an earlier
     * one.
     */
    private fun loadDisplayNames(map: MutableMap<String, DisplayNameInfo>, array: JSONArray?) {
        map.clear()
        if (array == null) {
            return
        }
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            var displayName: DisplayNameInfo? = null
            if (item != null) {
                val name = item.optString("name")
                if (name != null && name.isNotEmpty()) {
                    val displayFullName = item.optString("full_name")
                    val displayJobTitle = item.optString("job_title")
                    displayName = DisplayNameInfo(name, displayFullName, displayJobTitle)
                }
            }
            if (displayName != null) {
                map[displayName.name.lowercase(Locale.ROOT)] = displayName
            }
        }
    }

    private fun conversationsJson(): JSONArray {
        val array = JSONArray()
        synchronized(entries) {
            for (i in 0 until entries.size) {
                val entry = entries[i] as ChatEntry
                if (entry.kind == ChatEntry.KIND_ADHOC) {
                    array.put(entry.toJson())
                }
            }
            return array
        }
    }

    /**
     * Same rule as mutedJson: unconfirmed blocks are left out, unconfirmed unblocks are included,
     * and the result is ordered by serial.
     */
    private fun blockedJson(): JSONArray {
        val array = JSONArray()
        synchronized(blockedChannels) {
            val hasRemovals = blockedChannels.hasRetiredItems()
            if (!blockedChannels.isEmpty() || hasRemovals) {
                val sorted = ArrayList2()
                val size = blockedChannels.size
                sorted.ensureCapacity(size + if (hasRemovals) blockedChannels.getRetiredItems().size else 0)
                val hasAdditions = blockedChannels.hasPendingItems()
                for (index in 0 until blockedChannels.size) {
                    val entry = blockedChannels[index] as BlockedChannel
                    if (!hasAdditions || ListUtils.getExisting(SortableEntry.getNameComparator(), blockedChannels.getPendingItems(), entry) == null) {
                        sorted.add(entry)
                    }
                }
                if (hasRemovals) {
                    for (index in 0 until blockedChannels.getRetiredItems().size) {
                        sorted.add(blockedChannels.getRetiredItems()[index])
                    }
                }
                sorted.sortWith(SortableEntry.getValueComparator())
                for (index in 0 until sorted.size) {
                    array.put((sorted[index] as BlockedChannel).toJson())
                }
            }
            return array
        }
    }

    /**
     * Same rule for the ignore list, with one difference: entries are plain names with no serial,
     * so current names come first and pending removals follow, with no re-sort.
     */
    private fun ignoredJson(): JSONArray {
        val array = JSONArray()
        synchronized(ignored) {
            val hasAdditions = ignored.hasPendingItems()
            for (index in 0 until ignored.size) {
                val name = ignored[index] as String
                if (!hasAdditions || !ListUtils.containsIgnoreCaseSorted(ignored.getPendingItems(), name)) {
                    array.put(JSONObject().put("name", name))
                }
            }
            if (ignored.hasRetiredItems()) {
                for (index in 0 until ignored.getRetiredItems().size) {
                    array.put(JSONObject().put("name", ignored.getRetiredItems()[index] as String))
                }
            }
            return array
        }
    }

    fun conversationsToJson(): JSONObject {
        val json = JSONObject()
        try {
            val timestamp = conversationsTimestamp
            if (timestamp != 0L) {
                json.put("cts", timestamp)
            }
            json.put("conversations", conversationsJson())
        } catch (e: JSONException) {
        }
        return json
    }

    /**
     * Conversation names never match. In enterprise, a name with no plain channel falls back to
     * the group of that name.
     */
    fun findChannel(name: String?): Channel2? {
        if (ImageUtils.isEmpty(name)) {
            return null
        }
        if (AdhocChat.isAdhocId(name)) {
            return null
        }
        val channel = findPlainChannel(name)
        return if (channel == null && enterprise) findGroup(name) else channel
    }

    fun contactListToJson(): JSONObject {
        val json = JSONObject()
        try {
            val timestamp = contactListTimestamp
            if (timestamp != 0L) {
                json.put("clts", timestamp)
            }
            json.put("contact_list", contactsJson())
            json.put("muted_list", mutedJson())
            json.put("ignore_list", ignoredJson())
            json.put("blocked_channels_list", blockedJson())
            val invites = JSONArray()
            synchronized(incomingChannelInvites) {
                for (i in 0 until incomingChannelInvites.size) {
                    invites.put((incomingChannelInvites[i] as InvitedChannel).toJson())
                }
            }
            json.put("invite_list", invites)
            val outgoingInvites = JSONArray()
            synchronized(outgoingChannelInvites) {
                for (i in 0 until outgoingChannelInvites.size) {
                    outgoingInvites.put((outgoingChannelInvites[i] as InvitedChannel).toJson())
                }
            }
            json.put("outgoing_channel_invite_list", outgoingInvites)
            val incomingContacts = JSONArray()
            synchronized(incomingContactInvites) {
                for (i in 0 until incomingContactInvites.size) {
                    incomingContacts.put((incomingContactInvites[i] as InviteCode).toJson())
                }
            }
            json.put("incoming_contact_invite_list", incomingContacts)
            val outgoingContacts = JSONArray()
            synchronized(outgoingContactInvites) {
                for (i in 0 until outgoingContactInvites.size) {
                    outgoingContacts.put((outgoingContactInvites[i] as InviteCode).toJson())
                }
            }
            json.put("outgoing_contact_invite_list", outgoingContacts)
            // The server's settings and features of the account, which load reads back.
            json.put("settings", settings)
            json.put("features", features)
            // The account's favourites, which the account's next load reads back.
            FavoritesFacade.writeToJson(json)
            if (!ImageUtils.isEmpty(appVersion)) {
                json.put("app_version", appVersion)
            }
        } catch (e: JSONException) {
        }
        return json
    }

    override fun resetChangeFlags() {
        if (isInitialized()) {
            changeFlags = 0
        }
    }

    override fun findChannelOrConversation(name: String?): Channel2? {
        if (ImageUtils.isEmpty(name)) {
            return null
        }
        if (AdhocChat.isAdhocId(name)) {
            return getContactByNameAndType(name, 4) as AdhocChat?
        }
        val channel = findPlainChannel(name)
        return if (channel == null && enterprise) findGroup(name) else channel
    }

    override fun getContactByNameAndType(name: String?, type: Int): ChatEntry? {
        if (ImageUtils.isEmpty(name)) {
            return null
        }
        return getContactById(ChatEntry.makeId(name, type))
    }

    /**
     * The list's entry for this contact, found by its id; null when the list holds none.
     */
    fun getEntry(contact: Contact?): ChatEntry? = contact?.let { getContactById(it.getId()) }

    /** The entry with this contact id (a button's stored contact, an intent's id). */
    fun getEntry(id: String?): ChatEntry? = getContactById(id)

    override fun filterContacts(query: String, flaggedOnly: Boolean): List<Contact> {
        val list = ArrayList<Contact>()
        val pattern = Pattern.compile(Pattern.quote(query.lowercase(Locale.ROOT)))
        synchronized(channels) {
            for (i in 0 until channels.size) {
                val entry = channels[i] as ChatEntry
                if (entry.name != null && (!flaggedOnly || entry is Channel2 && entry.isFlagged()) &&
                    pattern.matcher(entry.name!!.lowercase(Locale.ROOT)).find()
                ) {
                    list.add(entry)
                }
            }
            return list
        }
    }

    /**
     * Resolves a block started by blockChannel(). It follows the same rules as completeMute, using
     * bit 8 of changeFlags.
     */
    fun completeChannelBlock(name: String?, succeeded: Boolean, holder: BooleanHolder?, trimmed: SortedObjectList?): Boolean {
        val initialized = isInitialized()
        var result = false
        if (initialized && !ImageUtils.isEmpty(name)) {
            synchronized(blockedChannels) {
                var modified: Boolean
                if (trimmed != null && blockedChannels.hasRetiredItems()) {
                    modified = false
                    for (index in 0 until trimmed.size) {
                        val entry = ListUtils.removeExisting(SortableEntry.getNameComparator(), blockedChannels.getRetiredItems(), trimmed[index]) as BlockedChannel?
                        if (entry != null) {
                            if (succeeded) {
                                changeFlags = changeFlags or 8
                            } else {
                                modified = modified or ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), blockedChannels, entry)
                            }
                        }
                    }
                } else {
                    modified = false
                }
                if (blockedChannels.hasPendingItems() &&
                    ListUtils.removeExisting(SortableEntry.getNameComparator(), blockedChannels.getPendingItems(), name) != null
                ) {
                    holder?.setFlag(true)
                    if (!succeeded) {
                        ListUtils.removeExisting(SortableEntry.getNameComparator(), blockedChannels, name)
                    } else {
                        changeFlags = changeFlags or 8
                    }
                    result = true
                } else if (succeeded) {
                    val index = blockedChannels.findIndex(SortableEntry.getNameComparator(), name)
                    if (index >= 0 && index <= blockedChannels.size &&
                        (index == blockedChannels.size || SortableEntry.getNameComparator().compare(name, blockedChannels[index]) != 0)
                    ) {
                        val list = blockedChannels
                        list.insertAt(BlockedChannel(name, list.getSequence()), index)
                        val serialList = blockedChannels
                        serialList.setSequence(serialList.getSequence() + 1L)
                        changeFlags = changeFlags or 8
                        result = true
                        modified = true
                    }
                }
                if (modified) {
                    blockedChannels.onCompacted()
                }
            }
        }
        return result
    }

    override fun resetConversationChanges() {
        if (isInitialized()) {
            conversationChangeFlags = 0
        }
    }

    /**
     * Blocks locally and records the entry in pendingAdditions. The list is capped at 100 by
     * serial, and any trimmed entries become pending removals.
     */
    fun blockChannel(name: String?, trimmed: SortedObjectList?): BlockedChannel? {
        if (isInitialized() && !ImageUtils.isEmpty(name)) {
            synchronized(blockedChannels) {
                if (!blockedChannels.hasRetiredItems() ||
                    ListUtils.getExisting(SortableEntry.getNameComparator(), blockedChannels.getRetiredItems(), name) == null
                ) {
                    val entry = BlockedChannel(name, blockedChannels.getSequence())
                    if (ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), blockedChannels, entry)) {
                        blockedChannels.setSequence(entry.getValue() + 1L)
                        blockedChannels.onCompacted()
                        ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), blockedChannels.getPendingItems(), entry)
                        ListUtils.trimTo(SortableEntry.getValueComparator(), blockedChannels, 100, trimmed)
                        // trimmed must be non-null: it is read even when nothing was trimmed.
                        val list = trimmed!!
                        for (i in 0 until list.size) {
                            ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), blockedChannels.getRetiredItems(), list[i])
                        }
                        return entry
                    }
                }
            }
        }
        return null
    }

    /** A copy of the entries, taken under the list's lock (the same as getEntries). */
    val contactSnapshot: List<ChatEntry>
        get() = getEntries()

    fun getEntries(): List<ChatEntry> {
        val list = ArrayList<ChatEntry>()
        synchronized(entries) {
            for (i in 0 until entries.size) {
                list.add(entries[i] as ChatEntry)
            }
            return list
        }
    }

    /**
     * Resolves ignores started by ignore(). resolved must be non-null if any name had a pending
     * addition. Returns the names newly ignored by a succeeded outside change, or null.
     */
    fun completeIgnore(names: List<String>?, succeeded: Boolean, resolved: SortedObjectList?): SortedObjectList? {
        val initialized = isInitialized()
        var added: SortedObjectList? = null
        if (initialized && names != null && !names.isEmpty()) {
            for (i in names.indices) {
                val name = names[i]
                if (!ImageUtils.isEmpty(name)) {
                    synchronized(ignored) {
                        // Each name takes the lock separately, so other threads can act on the
                        // list between names.
                        if (ignored.hasPendingItems() && ListUtils.removeIgnoreCaseSorted(ignored.getPendingItems(), name)) {
                            resolved!!.add(name)
                            if (!succeeded) {
                                ListUtils.removeIgnoreCaseSorted(ignored, name)
                            } else {
                                changeFlags = changeFlags or 4
                            }
                        } else if (succeeded && ListUtils.addIgnoreCaseToSorted(ignored, name)) {
                            if (added == null) {
                                added = ArrayList2()
                            }
                            added!!.add(name)
                            changeFlags = changeFlags or 4
                        }
                    }
                }
            }
        }
        return added
    }

    /**
     * Ignores names locally and records them in pendingAdditions. Names that are empty, already
     * ignored, or have an unignore pending are skipped. Returns the names actually added, or null.
     */
    fun ignore(names: List<String>?): List<String>? {
        val initialized = isInitialized()
        var added: MutableList<String>? = null
        if (initialized && names != null && !names.isEmpty()) {
            synchronized(ignored) {
                for (i in names.indices) {
                    val name = names[i]
                    if (!ImageUtils.isEmpty(name) &&
                        (!ignored.hasRetiredItems() || !ListUtils.containsIgnoreCaseSorted(ignored.getRetiredItems(), name)) &&
                        ListUtils.addIgnoreCaseToSorted(ignored, name)
                    ) {
                        val pending = ignored.getPendingItems()
                        ListUtils.addUniqueToSorted(StringUtils.naturalOrderComparator(), pending, name)
                        if (added == null) {
                            added = ArrayList()
                        }
                        added!!.add(name)
                    }
                }
                return added
            }
        }
        return null
    }

    override fun forEachContact(action: (Contact) -> Unit) {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                action(entries[i] as ChatEntry)
            }
        }
    }

    /**
     * Resolves a mute started by mute(). On failure the local mute is undone. On success the muted
     * bit (2) is set in changeFlags. holder is set only when the name was pending. Returns true if
     * the list's confirmed state changed.
     */
    fun completeMute(name: String?, succeeded: Boolean, holder: BooleanHolder?, trimmed: SortedObjectList?): Boolean {
        val initialized = isInitialized()
        var result = false
        if (initialized && !ImageUtils.isEmpty(name)) {
            synchronized(muted) {
                var modified: Boolean
                // Names that mute() trimmed out are resolved first. On success their removal
                // stands. On failure they are put back into the list.
                if (trimmed != null && muted.hasRetiredItems()) {
                    modified = false
                    for (i in 0 until trimmed.size) {
                        val entry = ListUtils.removeExisting(SortableEntry.getNameComparator(), muted.getRetiredItems(), trimmed[i]) as SortableEntry?
                        if (entry != null) {
                            if (succeeded) {
                                changeFlags = changeFlags or 2
                            } else {
                                modified = modified or ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), muted, entry)
                            }
                        }
                    }
                } else {
                    modified = false
                }
                if (muted.hasPendingItems() && ListUtils.removeExisting(SortableEntry.getNameComparator(), muted.getPendingItems(), name) != null) {
                    holder?.setFlag(true)
                    if (!succeeded) {
                        ListUtils.removeExisting(SortableEntry.getNameComparator(), muted, name)
                    } else {
                        changeFlags = changeFlags or 2
                    }
                    result = true
                } else if (succeeded) {
                    val index = muted.findIndex(SortableEntry.getNameComparator(), name)
                    if (index >= 0 && index <= muted.size &&
                        (index == muted.size || SortableEntry.getNameComparator().compare(name, muted[index]) != 0)
                    ) {
                        val list = muted
                        list.insertAt(SortableEntry(name, list.getSequence()), index)
                        val serialList = muted
                        serialList.setSequence(serialList.getSequence() + 1L)
                        changeFlags = changeFlags or 2
                        result = true
                        modified = true
                    }
                }
                // markModified is raised only when list contents changed, not when only a flag
                // changed.
                if (modified) {
                    muted.onCompacted()
                }
            }
        }
        return result
    }

    override fun getGroup(id: String): ExternalLink? {
        synchronized(crosslinks) {
            return ListUtils.getExisting(ExternalLink.getComparator(), crosslinks, id) as ExternalLink?
        }
    }

    /**
     * Mutes locally at once and records the entry in pendingAdditions until completeMute reports
     * the outcome. Returns false when the name is empty, already muted, or still has an unmute
     * pending.
     */
    fun mute(name: String?, trimmed: SortedObjectList?): Boolean {
        val initialized = isInitialized()
        if (initialized && !ImageUtils.isEmpty(name)) {
            synchronized(muted) {
                // A name with an unmute in flight cannot be muted again until that unmute
                // completes.
                if (!muted.hasRetiredItems() || ListUtils.getExisting(SortableEntry.getNameComparator(), muted.getRetiredItems(), name) == null) {
                    val entry = SortableEntry(name, muted.getSequence())
                    if (ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), muted, entry)) {
                        muted.setSequence(entry.getValue() + 1L)
                        muted.onCompacted()
                        ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), muted.getPendingItems(), entry)
                        // The list is capped at 1000 by serial, so the oldest mutes are dropped.
                        // Each dropped entry becomes a pending removal, and its name goes into
                        // trimmed.
                        if (muted.size > 1000) {
                            val removed = ArrayList2()
                            ListUtils.trimTo(SortableEntry.getValueComparator(), muted, 1000, removed)
                            for (i in 0 until removed.size) {
                                val old = removed[i] as SortableEntry
                                ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), muted.getRetiredItems(), old)
                                val oldName = old.name
                                // trimmed must be non-null whenever the list is over 1000.
                                trimmed!!.add(oldName)
                            }
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun <T> fold(initial: T, operation: (Contact, T) -> T): T {
        var result = initial
        synchronized(entries) {
            for (i in 0 until entries.size) {
                result = operation(entries[i] as ChatEntry, result)
            }
            return result
        }
    }

    fun revertPendingChanges(
        entriesReverted: BooleanHolder,
        mutedReverted: BooleanHolder,
        ignoredReverted: BooleanHolder,
        blockedReverted: BooleanHolder
    ) {
        if (isInitialized()) {
            var reverted = false
            synchronized(entries) {
                for (i in 0 until entries.size) {
                    val entry = entries[i] as ChatEntry
                    val change = entry.pendingChange
                    val undone: Boolean
                    if (change != null) {
                        entry.pendingChange = null
                        change.revert(entry)
                        undone = true
                    } else {
                        undone = false
                    }
                    reverted = reverted or undone
                }
            }
            entriesReverted.setFlag(reverted)
            if (revertPending(muted, mutedReverted)) {
                changeFlags = changeFlags and 2.inv()
            }
            if (revertPending(ignored, ignoredReverted)) {
                changeFlags = changeFlags and 4.inv()
            }
            if (revertPending(blockedChannels, blockedReverted)) {
                changeFlags = changeFlags and 8.inv()
            }
        }
    }

    override fun markConversationsChanged() {
        if (isInitialized()) {
            conversationChangeFlags = conversationChangeFlags or 1
        }
    }

    fun getInviteCount(): Int {
        synchronized(incomingChannelInvites) {
            return incomingChannelInvites.size
        }
    }

    /**
     * Resolves an unblock. On failure the entry goes back into the list. On success bit 8 is set.
     * A succeeded unblock that was not pending removes the name directly.
     */
    fun completeChannelUnblock(name: String?, succeeded: Boolean, holder: BooleanHolder?): Boolean {
        if (isInitialized() && !ImageUtils.isEmpty(name)) {
            synchronized(blockedChannels) {
                if (blockedChannels.hasRetiredItems()) {
                    val entry = ListUtils.removeExisting(SortableEntry.getNameComparator(), blockedChannels.getRetiredItems(), name) as BlockedChannel?
                    if (entry != null) {
                        holder?.setFlag(true)
                        if (!succeeded) {
                            if (ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), blockedChannels, entry)) {
                                blockedChannels.onCompacted()
                            }
                        } else {
                            changeFlags = changeFlags or 8
                        }
                        return true
                    }
                }
                if (succeeded && ListUtils.removeExisting(SortableEntry.getNameComparator(), blockedChannels, name) != null) {
                    changeFlags = changeFlags or 8
                    return true
                }
            }
        }
        return false
    }

    /**
     * Unblocks locally and records the entry in pendingRemovals. A name whose block is still
     * pending is refused. Returns the removed entry.
     */
    fun unblockChannel(name: String?): BlockedChannel? {
        if (isInitialized() && !ImageUtils.isEmpty(name)) {
            synchronized(blockedChannels) {
                if (!blockedChannels.hasPendingItems() ||
                    ListUtils.getExisting(SortableEntry.getNameComparator(), blockedChannels.getPendingItems(), name) == null
                ) {
                    val entry = ListUtils.removeExisting(SortableEntry.getNameComparator(), blockedChannels, name) as BlockedChannel?
                    if (entry != null) {
                        ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), blockedChannels.getRetiredItems(), entry)
                        return entry
                    }
                }
            }
        }
        return null
    }

    /**
     * Only a newer timestamp is taken, and it marks the conversations as changed.
     */
    override fun updateConversationsTimestamp(timestamp: Long) {
        if (conversationsTimestamp < timestamp) {
            conversationsTimestamp = timestamp
            markConversationsChanged()
        }
    }

    /**
     * Resolves names, records or users into User objects. A limit of zero or less means no limit.
     * Existing contacts come back as clones with inList true; other names come back as new users
     * with inList false. Null items, other types and empty names are skipped and do not count
     * toward the limit.
     */
    fun toUsers(list: List<*>?, limit: Int): List<ChatUser> {
        val result = ArrayList<ChatUser>()
        if (list == null) {
            return result
        }
        var index = 0
        while (index < list.size && (limit <= 0 || limit != result.size)) {
            val item = list[index]
            if (item != null) {
                var record: ContactRecord? = null
                var name: String? = null
                if (item is ContactRecord) {
                    record = item
                    name = record.getName()
                } else if (item is String) {
                    name = item
                } else if (item is ChatUser) {
                    name = item.name
                }
                if (!ImageUtils.isEmpty(name)) {
                    val existing = findUser(name)
                    val user: ChatUser
                    if (existing != null) {
                        user = existing.clone() as ChatUser
                        user.isInList = true
                    } else {
                        user = ChatUser(name)
                        user.isInList = false
                    }
                    if (record == null) {
                        record = ContactRecord.fromName(name)
                    }
                    user.setRecord(record)
                    result.add(user)
                }
            }
            index++
        }
        return result
    }

    /**
     * Mirror of completeIgnore for removals. On failure the name is re-added to the list.
     */
    fun completeUnignore(names: List<String>?, succeeded: Boolean, resolved: SortedObjectList?): SortedObjectList? {
        val initialized = isInitialized()
        var removed: SortedObjectList? = null
        if (initialized && names != null && !names.isEmpty()) {
            for (i in names.indices) {
                val name = names[i]
                if (!ImageUtils.isEmpty(name)) {
                    synchronized(ignored) {
                        if (ignored.hasRetiredItems() && ListUtils.removeIgnoreCaseSorted(ignored.getRetiredItems(), name)) {
                            resolved!!.add(name)
                            if (!succeeded) {
                                ListUtils.addIgnoreCaseToSorted(ignored, name)
                            } else {
                                changeFlags = changeFlags or 4
                            }
                        } else if (succeeded && ListUtils.removeIgnoreCaseSorted(ignored, name)) {
                            if (removed == null) {
                                removed = ArrayList2()
                            }
                            removed!!.add(name)
                            changeFlags = changeFlags or 4
                        }
                    }
                }
            }
        }
        return removed
    }

    /**
     * Mirror of ignore(): names with an ignore pending are skipped.
     */
    fun unignore(names: List<String>?): List<String>? {
        val initialized = isInitialized()
        var removed: MutableList<String>? = null
        if (initialized && names != null && !names.isEmpty()) {
            synchronized(ignored) {
                for (i in names.indices) {
                    val name = names[i]
                    if (!ImageUtils.isEmpty(name) &&
                        (!ignored.hasPendingItems() || !ListUtils.containsIgnoreCaseSorted(ignored.getPendingItems(), name)) &&
                        ListUtils.removeIgnoreCaseSorted(ignored, name)
                    ) {
                        val pending = ignored.getRetiredItems()
                        ListUtils.addUniqueToSorted(StringUtils.naturalOrderComparator(), pending, name)
                        if (removed == null) {
                            removed = ArrayList()
                        }
                        removed!!.add(name)
                    }
                }
                return removed
            }
        }
        return null
    }

    override fun findContact(predicate: (Contact) -> Boolean): Contact? {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                val entry = entries[i] as ChatEntry
                if (predicate(entry)) {
                    return entry
                }
            }
            return null
        }
    }

    /**
     * Resolves an unmute started by unmute(). On failure the entry is re-inserted with its old
     * serial. If nothing was pending but the unmute succeeded, the name is removed directly.
     */
    fun completeUnmute(name: String?, succeeded: Boolean, holder: BooleanHolder?): Boolean {
        if (isInitialized() && !ImageUtils.isEmpty(name)) {
            synchronized(muted) {
                if (muted.hasRetiredItems()) {
                    val entry = ListUtils.removeExisting(SortableEntry.getNameComparator(), muted.getRetiredItems(), name) as SortableEntry?
                    if (entry != null) {
                        holder?.setFlag(true)
                        if (!succeeded) {
                            if (ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), muted, entry)) {
                                muted.onCompacted()
                            }
                        } else {
                            changeFlags = changeFlags or 2
                        }
                        return true
                    }
                }
                if (succeeded && ListUtils.removeExisting(SortableEntry.getNameComparator(), muted, name) != null) {
                    changeFlags = changeFlags or 2
                    return true
                }
            }
        }
        return false
    }

    /**
     * The total is cached and recomputed only when stale. It includes transient entries.
     */
    fun getStatusCount(): Int {
        if (statusCounter.isDirty()) {
            var total = 0
            synchronized(entries) {
                for (i in 0 until entries.size) {
                    total += (entries[i] as ChatEntry).getStatusWeight()
                }
            }
            synchronized(transientEntries) {
                for (i in 0 until transientEntries.size) {
                    total += (transientEntries[i] as ChatEntry).getStatusWeight()
                }
            }
            statusCounter.setCount(total)
        }
        return statusCounter.getCount()
    }

    /**
     * Unmutes locally at once and records the entry in pendingRemovals. A name whose mute is still
     * pending is refused.
     */
    fun unmute(name: String?): Boolean {
        if (isInitialized() && !ImageUtils.isEmpty(name)) {
            synchronized(muted) {
                if (!muted.hasPendingItems() || ListUtils.getExisting(SortableEntry.getNameComparator(), muted.getPendingItems(), name) == null) {
                    val entry = ListUtils.removeExisting(SortableEntry.getNameComparator(), muted, name) as SortableEntry?
                    if (entry != null) {
                        ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), muted.getRetiredItems(), entry)
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Wraps around the name-sorted channels. If current is not a channel or group, or is not in
     * the list, the first channel is returned. With 3 channels and current at index 2, index 0 is
     * returned.
     */
    fun nextChannel(current: Contact?): Contact? {
        synchronized(channels) {
            if (channels.size == 0) {
                return null
            }
            if (current != null && (current.getType() == 1 || current.getType() == 3)) {
                val position = ListUtils.indexOfExisting(nameComparator(), channels, current)
                val index = if (position != -1) (position + 1) % channels.size else 0
                return channels[index] as Channel2
            }
            return channels[0] as Channel2
        }
    }

    fun nextUser(current: Contact?): Contact? {
        // Copied under the lock and sorted outside it, so the buddy order never disturbs the
        // name-sorted users index.
        val sorted = ArrayList2()
        synchronized(entries) {
            sorted.copyFrom(users)
        }
        if (sorted.size == 0) {
            return null
        }
        sorted.sortWith(buddyComparator())
        var index = 0
        if (current != null && current.getType() == 0) {
            var position = ListUtils.indexOfExisting(buddyComparator(), sorted, current)
            if (position != -1) {
                position++
                index = position % sorted.size
            }
            val entry = sorted[index] as ChatEntry
            if (!entry.isSelectable()) {
                return nextUser(entry)
            }
            return sorted[index] as ChatUser
        }
        return sorted[0] as ChatUser
    }

    fun removeBlockedChannel(name: String?): Boolean {
        if (!ImageUtils.isEmpty(name)) {
            synchronized(blockedChannels) {
                if (ListUtils.removeExisting(SortableEntry.getNameComparator(), blockedChannels, name) != null) {
                    changeFlags = changeFlags or 8
                    return true
                }
            }
        }
        return false
    }

    /**
     * A created entry is not added to the list, and it is marked inList false.
     */
    override fun createContact(name: String, type: Int): ChatEntry {
        val existing = getContactByNameAndType(name, type)
        if (existing != null) {
            return existing
        }
        val entry: ChatEntry = when (type) {
            1 -> Channel2(name)
            3 -> ChannelGroup(name)
            4 -> AdhocChat(name, null)
            else -> ChatUser(name)
        }
        entry.isInList = false
        return entry
    }

    fun removeIgnored(names: List<String>?): Boolean {
        var removed = false
        if (names != null) {
            synchronized(ignored) {
                for (i in names.indices) {
                    if (ListUtils.removeIgnoreCaseSorted(ignored, names[i])) {
                        changeFlags = changeFlags or 4
                        removed = true
                    }
                }
            }
        }
        return removed
    }

    /**
     * The messages waiting to be read (the notification's pending count).
     */
    @get:JvmName("getPendingMessageCount")
    val pendingCount: Int
        get() = getUnreadCount()

    fun getUnreadCount(): Int {
        if (unreadCounter.isDirty()) {
            var total = 0
            synchronized(entries) {
                for (i in 0 until entries.size) {
                    total += (entries[i] as ChatEntry).getUnread()
                }
            }
            synchronized(transientEntries) {
                for (i in 0 until transientEntries.size) {
                    total += (transientEntries[i] as ChatEntry).getUnread()
                }
            }
            unreadCounter.setCount(total)
        }
        return unreadCounter.getCount()
    }

    fun removeMuted(name: String?) {
        synchronized(muted) {
            if (ListUtils.removeExisting(SortableEntry.getNameComparator(), muted, name) != null) {
                changeFlags = changeFlags or 2
            }
        }
    }

    /**
     * Wraps backwards. From index 0 with 3 channels it returns index 2. If current is not found,
     * index 0 is returned.
     */
    fun previousChannel(current: Contact?): Contact? {
        synchronized(channels) {
            if (channels.size == 0) {
                return null
            }
            if (current != null && (current.getType() == 1 || current.getType() == 3)) {
                val position = ListUtils.indexOfExisting(nameComparator(), channels, current)
                val index = if (position != -1) (if (position == 0) channels.size else position) - 1 else 0
                return channels[index] as Channel2
            }
            return channels[0] as Channel2
        }
    }

    /**
     * Keeps entries sorted by id and rejects a second entry with the same id. Users and channels
     * also go into their name-sorted indexes, which share the entries lock.
     */
    fun addEntry(entry: ChatEntry): Boolean {
        val kind = entry.kind
        synchronized(entries) {
            val index = entries.findIndex(idComparator(), entry)
            if (index >= 0 && index < entries.size && idComparator().compare(entries[index], entry) == 0) {
                return false
            }
            entry.setCallbacks(statusCounter, unreadCounter)
            entries.insertAt(entry, index)
            if (kind == ChatEntry.KIND_ADHOC) {
                conversationChangeFlags = conversationChangeFlags or 1
            } else {
                if (kind == ChatEntry.KIND_USER) {
                    ListUtils.addUniqueToSorted(nameComparator(), users, entry)
                    // During a first load (loadLevel < 2), adding a user takes that name off the
                    // ignore list.
                    if (loadLevel < 2) {
                        synchronized(ignored) {
                            if (ListUtils.removeIgnoreCaseSorted(ignored, entry.name)) {
                                changeFlags = 4 or changeFlags
                            }
                        }
                    }
                } else if (kind == 1 || kind == 3) {
                    ListUtils.addUniqueToSorted(nameComparator(), channels, entry)
                    if ((entry as Channel2).isFlagged()) {
                        ListUtils.addIgnoreCaseToSorted(flaggedChannels, entry.name)
                    }
                }
                // Only saved entries mark the contact list as changed. Conversations mark the
                // conversations bit instead.
                if (entry.isInList) {
                    changeFlags = changeFlags or 1
                }
            }
            return true
        }
    }

    fun previousUser(current: Contact?): Contact? {
        val sorted = ArrayList2()
        synchronized(entries) {
            sorted.copyFrom(users)
        }
        if (sorted.size == 0) {
            return null
        }
        sorted.sortWith(buddyComparator())
        if (current != null && current.getType() == 0) {
            val position = ListUtils.indexOfExisting(buddyComparator(), sorted, current)
            return sorted[if (position != -1) (if (position == 0) sorted.size else position) - 1 else 0] as ChatUser
        }
        return sorted[0] as ChatUser
    }

    /**
     * Uses one use of the invite. While uses remain it stays in the list; once used up, or if it
     * was already invalid or expired, it is removed. It is reported in removed either way. Returns
     * null when the invite could not be used.
     */
    fun useOutgoingContactInvite(code: String?, removed: SortedObjectList?): InviteCode? {
        if (!ImageUtils.isEmpty(code)) {
            synchronized(outgoingContactInvites) {
                val index = ListUtils.indexOfExisting(InviteCode.getCodeComparator(), outgoingContactInvites, code)
                if (index >= 0) {
                    val invite = outgoingContactInvites[index] as InviteCode
                    if (invite.isValid() && !invite.isExpired()) {
                        invite.consumeRemaining()
                        if (!invite.isValid()) {
                            outgoingContactInvites.removeAt(index)
                        }
                        removed?.add(invite)
                        changeFlags = changeFlags or 0x800
                        return invite
                    }
                    outgoingContactInvites.removeAt(index)
                    removed?.add(invite)
                    changeFlags = changeFlags or 0x800
                }
            }
        }
        return null
    }

    fun addKnownName(name: String?) {
        if (ImageUtils.isEmpty(name)) {
            return
        }
        synchronized(knownNames) {
            ListUtils.addIgnoreCaseToSorted(knownNames, name)
        }
    }

    /**
     * A transient user takes precedence over a listed user with the same name.
     */
    override fun findUser(name: String?): ChatUser? {
        if (ImageUtils.isEmpty(name)) {
            return null
        }
        synchronized(transientEntries) {
            val id = ChatEntry.makeId(name, 0)
            val entry = ListUtils.getExisting(idComparator(), transientEntries, id) as ChatEntry?
            if (entry is ChatUser) {
                return entry
            }
        }
        synchronized(entries) {
            return ListUtils.getExisting(nameComparator(), users, name) as ChatUser?
        }
    }

    fun addKnownNames(names: List<String?>) {
        synchronized(knownNames) {
            for (name in names) {
                if (ImageUtils.isEmpty(name)) {
                    continue
                }
                ListUtils.addIgnoreCaseToSorted(knownNames, name)
            }
        }
    }

    fun addTransient(entry: ChatEntry) {
        synchronized(transientEntries) {
            ListUtils.addUniqueToSorted(idComparator(), transientEntries, entry)
        }
    }

    /**
     * Adds an invite unless the channel is blocked or already has one. The new invite counts as
     * new. The list is capped at the 50 newest by time, and dropped invites go to trimmed.
     */
    fun addIncomingChannelInvite(channel: String?, from: String?, password: String?, trimmed: SortedObjectList?): InvitedChannel? {
        if (!ImageUtils.isEmpty(channel) && !ImageUtils.isEmpty(from) && !isChannelBlocked(channel)) {
            synchronized(incomingChannelInvites) {
                val index = incomingChannelInvites.findIndex(InvitedChannel.getNameComparator(), channel)
                if (index >= 0 && index <= incomingChannelInvites.size &&
                    (index == incomingChannelInvites.size ||
                        InvitedChannel.getNameComparator().compare(channel, incomingChannelInvites[index]) != 0)
                ) {
                    val currentTimeMillis = System.currentTimeMillis()
                    val invite = InvitedChannel(channel, password, from, currentTimeMillis, true)
                    invite.markDirty(true)
                    incomingChannelInvites.insertAt(invite, index)
                    changeFlags = changeFlags or 0x100
                    newInviteCount++
                    var size: Int = trimmed?.size ?: 0
                    // size is how many items trimmed held before the trim, so only the invites
                    // just trimmed are checked. If it held 2 and the trim added 1, only index 2 is
                    // looked at.
                    ListUtils.trimTo(SortableRequest.comparator(), incomingChannelInvites, 50, trimmed)
                    if (trimmed != null && trimmed.size != size) {
                        while (size < trimmed.size) {
                            if ((trimmed[size] as InvitedChannel).isDirty()) {
                                newInviteCount--
                            }
                            size++
                        }
                    }
                    newInviteCountSubject.onNext(newInviteCount)
                    inviteCountSubject.onNext(incomingChannelInvites.size)
                    return invite
                }
            }
        }
        return null
    }

    fun hasEntries(): Boolean {
        synchronized(entries) {
            return !entries.isEmpty()
        }
    }

    /**
     * Keeps one invite per user. The same code, compared ignoring case, returns null and changes
     * nothing. A different code replaces the old invite, which is reported in replaced. Invites
     * trimmed past 200 are reported there too.
     */
    fun addIncomingContactInvite(code: String?, user: String?, replaced: SortedObjectList?): InviteCode? {
        if (!ImageUtils.isEmpty(code) && !ImageUtils.isEmpty(user)) {
            synchronized(incomingContactInvites) {
                val index = incomingContactInvites.findIndex(InviteCode.getUsernameComparator(), user)
                if (index >= 0 && index <= incomingContactInvites.size) {
                    if (index < incomingContactInvites.size) {
                        val existing = incomingContactInvites[index] as InviteCode
                        if (InviteCode.getUsernameComparator().compare(existing, user) == 0) {
                            if (code!!.compareTo(existing.getCode(), ignoreCase = true) == 0) {
                                return null
                            }
                            replaced?.add(existing)
                            incomingContactInvites.removeAt(index)
                        }
                    }
                    val currentTimeMillis = System.currentTimeMillis()
                    val invite = InviteCode(code, user, currentTimeMillis)
                    incomingContactInvites.insertAt(invite, index)
                    ListUtils.trimTo(InviteCode.getTimestampComparator(), incomingContactInvites, 200, replaced)
                    changeFlags = changeFlags or 0x400
                    return invite
                }
            }
        }
        return null
    }

    override fun getConversations(): List<Contact> {
        val list = ArrayList<Contact>()
        synchronized(entries) {
            for (i in 0 until entries.size) {
                val entry = entries[i] as ChatEntry
                if (entry is AdhocChat && entry.isVisible()) {
                    list.add(entry)
                }
            }
            return list
        }
    }

    /**
     * Adds one invite per invitee who has none yet. invitees must be non-null when channel is. The
     * password is included only for password-protected channels. The list is then capped at the
     * 200 newest.
     */
    fun addOutgoingChannelInvites(channel: Channel2?, invitees: SortedObjectList?, trimmed: SortedObjectList?): SortedObjectList? {
        if (channel != null && !invitees!!.empty()) {
            val currentTimeMillis = System.currentTimeMillis()
            synchronized(outgoingChannelInvites) {
                var added: SortedObjectList? = null
                for (i in 0 until invitees.size) {
                    val invitee = invitees[i] as String?
                    if (!ImageUtils.isEmpty(invitee)) {
                        val invite = InvitedChannel(
                            channel.name,
                            if (channel.isPasswordProtected()) channel.passwordHash else null,
                            invitee,
                            currentTimeMillis,
                            false
                        )
                        val index = outgoingChannelInvites.findIndex(InvitedChannel.getNameAndInviterComparator(), invite)
                        if (index >= 0 && index <= outgoingChannelInvites.size &&
                            (index == outgoingChannelInvites.size ||
                                InvitedChannel.getNameAndInviterComparator().compare(invite, outgoingChannelInvites[index]) != 0)
                        ) {
                            outgoingChannelInvites.insertAt(invite, index)
                            changeFlags = changeFlags or 0x200
                            if (added == null) {
                                added = ArrayList2()
                            }
                            added.add(invite)
                        }
                    }
                }
                if (ListUtils.trimTo(SortableRequest.comparator(), outgoingChannelInvites, 200, trimmed) > 0) {
                    changeFlags = changeFlags or 0x200
                }
                return added
            }
        }
        return null
    }

    fun isIgnored(name: String?): Boolean {
        synchronized(ignored) {
            return ListUtils.containsIgnoreCaseSorted(ignored, name)
        }
    }

    /**
     * A hidden name comes back as the empty string, not null.
     */
    override fun getFullName(): String? {
        val profile = profileSettings
        if (profile != null && profile.hideFullName().value) {
            return ""
        }
        return fullName
    }

    /**
     * Codes are unique. uses must be positive. The list is capped at the 200 newest.
     */
    fun addOutgoingContactInvite(code: String?, uses: Int, trimmed: SortedObjectList?): InviteCode? {
        if (!ImageUtils.isEmpty(code) && uses > 0) {
            synchronized(outgoingContactInvites) {
                val index = outgoingContactInvites.findIndex(InviteCode.getCodeComparator(), code)
                if (index >= 0 && index <= outgoingContactInvites.size &&
                    (index == outgoingContactInvites.size ||
                        InviteCode.getCodeComparator().compare(code, outgoingContactInvites[index]) != 0)
                ) {
                    val currentTimeMillis = System.currentTimeMillis()
                    val invite = InviteCode(code, uses, currentTimeMillis)
                    outgoingContactInvites.insertAt(invite, index)
                    ListUtils.trimTo(InviteCode.getTimestampComparator(), outgoingContactInvites, 200, trimmed)
                    changeFlags = changeFlags or 0x800
                    return invite
                }
            }
        }
        return null
    }

    fun isChannelBlocked(name: String?): Boolean {
        val empty = ImageUtils.isEmpty(name)
        var blocked = false
        if (!empty) {
            synchronized(blockedChannels) {
                if (ListUtils.getExisting(SortableEntry.getNameComparator(), blockedChannels, name) != null) {
                    blocked = true
                }
                return blocked
            }
        }
        return false
    }

    fun attachCounters(entry: ChatEntry) {
        val status = statusCounter
        val unread = unreadCounter
        entry.setCallbacks(status, unread)
    }

    fun isTransient(contact: Contact): Boolean {
        synchronized(transientEntries) {
            return ListUtils.getExisting(idComparator(), transientEntries, contact) != null
        }
    }

    /**
     * The snapshot is sorted by id, because diffConnected binary-searches it.
     */
    fun snapshotConnected() {
        synchronized(entries) {
            val snapshot = ArrayList2()
            connectedSnapshot = snapshot
            for (i in 0 until entries.size) {
                val entry = entries[i] as ChatEntry
                if (entry.kind == 0 || entry is Channel2 && (entry.getStatus() == 6 || entry.getStatus() == 2)) {
                    snapshot.add(entry)
                }
            }
            snapshot.sortWith(idComparator())
        }
    }

    fun isMuted(name: String?): Boolean {
        synchronized(muted) {
            return ListUtils.getExisting(SortableEntry.getNameComparator(), muted, name) != null
        }
    }

    fun addBlockedChannel(name: String?): Boolean {
        val empty = ImageUtils.isEmpty(name)
        var added = false
        if (!empty) {
            synchronized(blockedChannels) {
                val index = blockedChannels.findIndex(SortableEntry.getNameComparator(), name)
                if (index >= 0 && index <= blockedChannels.size &&
                    (index == blockedChannels.size || SortableEntry.getNameComparator().compare(name, blockedChannels[index]) != 0)
                ) {
                    val list = blockedChannels
                    list.insertAt(BlockedChannel(name, list.getSequence()), index)
                    val serialList = blockedChannels
                    serialList.setSequence(serialList.getSequence() + 1L)
                    changeFlags = changeFlags or 8
                    blockedChannels.onCompacted()
                    added = true
                }
            }
        }
        return added
    }

    /**
     * The flagged cache is checked first, then the live channel's flag.
     */
    fun isFlaggedChannel(name: String?): Boolean {
        if (ImageUtils.isEmpty(name)) {
            return false
        }
        synchronized(entries) {
            if (ListUtils.containsIgnoreCaseSorted(flaggedChannels, name)) {
                return true
            }
        }
        val channel = findPlainChannel(name)
        if (channel != null) {
            return channel.isFlagged()
        }
        return false
    }

    /**
     * For example, 5 unread plus 2 new invites gives 7.
     */
    override fun getNotificationCount(): Int = getUnreadCount() + newInviteCount

    fun addIgnored(names: List<String>?): Boolean {
        var added = false
        if (names != null) {
            synchronized(ignored) {
                for (i in names.indices) {
                    if (ListUtils.addIgnoreCaseToSorted(ignored, names[i])) {
                        changeFlags = changeFlags or 4
                        added = true
                    }
                }
            }
        }
        return added
    }

    fun isKnownName(name: String?): Boolean {
        if (ImageUtils.isEmpty(name)) {
            return false
        }
        synchronized(knownNames) {
            return ListUtils.containsIgnoreCaseSorted(knownNames, name)
        }
    }

    /**
     * Removes the entry and its index records, then detaches its counters. The totals are
     * invalidated so they are recomputed without it.
     */
    override fun removeEntry(contact: Contact?): Boolean {
        if (contact == null) {
            return false
        }
        contact.setSelected(false)
        val type = contact.getType()
        val entry = synchronized(entries) {
            val removed = ListUtils.removeExisting(idComparator(), entries, contact) as ChatEntry? ?: return false
            removed.setCallbacks(null, null)
            if (type == 0) {
                ListUtils.removeExisting(nameComparator(), users, contact)
            }
            if (type == 3 || type == 1) {
                ListUtils.removeExisting(nameComparator(), channels, contact)
                if ((contact as Channel2).isFlagged()) {
                    ListUtils.removeIgnoreCaseSorted(flaggedChannels, contact.getName())
                }
            }
            removed
        }
        if (type == 4) {
            conversationChangeFlags = conversationChangeFlags or 1
        } else if (entry.isInList) {
            changeFlags = changeFlags or 1
        }
        statusCounter.markDirty()
        unreadCounter.markDirty()
        return true
    }

    fun collectUpdated(holder: BooleanHolder): List<Contact>? {
        synchronized(entries) {
            var list: MutableList<Contact>? = null
            for (i in 0 until entries.size) {
                val entry = entries[i] as ChatEntry
                if (entry.checkTimeout(holder)) {
                    if (list == null) {
                        list = ArrayList()
                    }
                    list.add(entry)
                }
            }
            return list
        }
    }

    override fun reset() {
        resetStatuses(null)
        markInvitesSeen()
        synchronized(entries) {
            for (i in 0 until entries.size) {
                (entries[i] as ChatEntry).reset()
            }
        }
        synchronized(transientEntries) {
            for (i in 0 until transientEntries.size) {
                (transientEntries[i] as ChatEntry).reset()
            }
        }
    }

    fun hasChannels(): Boolean {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                if ((entries[i] as ChatEntry).kind == 1) {
                    return true
                }
            }
            return false
        }
    }

    fun hasUnauthorizedUsers(): Boolean {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                val entry = entries[i] as ChatEntry
                if (entry.kind == 0 && !entry.isAuthorized()) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Replaces the list state from json. Contacts are rebuilt only when json has a contact_list.
     * The muted, ignored and blocked lists and all invite lists are rebuilt only outside
     * enterprise; in enterprise they keep their previous contents. Whatever load drops is appended
     * to the matching trimmed list, but only when level > 1.
     */
    fun load(
        json: JSONObject?,
        conversationsJson: JSONObject?,
        owners: JSONArray?,
        account: Account2,
        level: Int,
        trimmedMuted: SortedObjectList?,
        trimmedIgnored: MutableList<String>?,
        trimmedBlocked: SortedObjectList?,
        trimmedInvites: SortedObjectList?,
        trimmedOutgoingInvites: SortedObjectList?,
        trimmedContactInvites: SortedObjectList?,
        trimmedOutgoingContactInvites: SortedObjectList?,
        newConversations: SortedObjectList?
    ) {
        var root: JSONObject? = json
        this.account = account.clone()
        // Any load makes the list initialized, because isInitialized needs loadLevel > 0.
        loadLevel = if (level < 1) 1 else level
        enterprise = account.isEnterprise()
        username = account.getUsername()
        // The change bits are rebuilt from what this load finds: dropped, duplicate or changed
        // items set them below.
        changeFlags = 0
        val start = ServerClock.getUptime()
        try {
            // The device's copy of the account's list (the server's, in buddy_list, has none)
            // holds its favourites; an account without one has none.
            if (json?.has("buddy_list") != true) {
                FavoritesFacade.loadFromJson(json ?: JSONObject())
            }
            val contactsArray: JSONArray?
            val crosslinksArray: JSONArray?
            if (json != null) {
                // The contact list timestamp is taken only on later loads. A first load keeps the
                // current value.
                if (loadLevel > 1) {
                    contactListTimestamp = json.optLong("clts")
                }
                val version = json.optString("app_version")
                // A differing app_version is adopted and sets bit 0x2000, so it is written back by
                // contactListToJson.
                if (!ImageUtils.isEmpty(version) && StringUtils.compareVersions(appVersion, version) != 0) {
                    appVersion = version
                    changeFlags = changeFlags or 0x2000
                }
                // buddy_list, when present, holds the list as a nested JSON string. From here on
                // it is the root for every section, including the muted and invite lists below.
                val listJson = if (json.has("buddy_list")) JSONObject(json.getString("buddy_list")) else json
                root = listJson
                synchronized(displayNames) {
                    loadDisplayNames(displayNames, listJson.optJSONArray("display_names"))
                }
                val company: JSONObject?
                if (listJson.has("contact_list")) {
                    contactsArray = listJson.optJSONArray("contact_list")
                    if (enterprise) {
                        crosslinksArray = listJson.optJSONArray("crosslinks")
                        company = listJson.optJSONObject("company_profile")
                    } else {
                        crosslinksArray = null
                        company = null
                    }
                } else {
                    contactsArray = null
                    crosslinksArray = null
                    company = null
                }
                fullName = StringUtils.collapseWhitespace(listJson.optString("full_name", ""))
                jobTitle = StringUtils.collapseWhitespace(listJson.optString("job_title", ""))
                admin = listJson.optBoolean("admin", false)
                // Absent flags default to admin false and manager true.
                manager = listJson.optBoolean("manager", true)
                companyLogo = if (company != null) StringUtils.collapseWhitespace(company.optString("company_logo", "")) else null
                companyName = if (company != null) StringUtils.collapseWhitespace(company.optString("company_name", "")) else null
                settings = listJson.optJSONObject("settings")
                features = listJson.optLong("features")
            } else {
                contactsArray = null
                crosslinksArray = null
            }
            // Both name indexes are rebuilt further down. They are emptied even when json has no
            // contact_list.
            synchronized(entries) {
                flaggedChannels.reset()
                channels.reset()
            }
            if (contactsArray != null) {
                val loadedEntries = ArrayList2()
                loadedEntries.ensureCapacity(contactsArray.length())
                val loadedCrosslinks = loadCrosslinks(crosslinksArray)
                loadContacts(contactsArray, loadedCrosslinks, loadedEntries)
                loadConversations(conversationsJson, loadedEntries, newConversations)
                synchronized(entries) {
                    // Entries not saved in the list are carried over and re-inserted after the
                    // loaded ones. Counters are detached from every old entry first, so the old
                    // objects stop feeding the totals.
                    var unsaved: SortedObjectList? = null
                    for (i in 0 until entries.size) {
                        val entry = entries[i] as ChatEntry
                        entry.setCallbacks(null, null)
                        if (!entry.isInList) {
                            if (unsaved == null) {
                                unsaved = ArrayList2()
                            }
                            unsaved!!.add(entry)
                        }
                    }
                    entries.reset()
                    loaded = true
                    // Sorting by id is required before the searches below: applyOwners and the
                    // channels_settings lookup binary-search loadedEntries.
                    loadedEntries.sortWith(idComparator())
                    // Enterprise channels without a policy first get fixed defaults.
                    // channels_settings then overrides them per channel. A channel with no
                    // settings entry keeps the defaults.
                    if (enterprise) {
                        for (i in 0 until loadedEntries.size) {
                            val entry = loadedEntries[i] as ChatEntry
                            if (entry is Channel2 && entry.getPolicy() == null) {
                                entry.setNoDisconnect(entry.getType() == 3)
                                entry.setHidePowerButton(false)
                                entry.setListenOnly(false)
                                entry.setAllowAlerts(false)
                                entry.setAllowTextMessages(true)
                                entry.setAllowLocations(true)
                            }
                        }
                        val settingsArray = root!!.optJSONArray("channels_settings")
                        if (settingsArray != null) {
                            for (i in 0 until settingsArray.length()) {
                                val channelJson = settingsArray.optJSONObject(i)
                                if (channelJson != null) {
                                    val options = channelJson.optJSONObject("settings")
                                    if (options != null) {
                                        val channelName = channelJson.optString("channel")
                                        // A setting names a channel without its kind, so the plain
                                        // channel (kind 1) is tried first and the group (kind 3)
                                        // second.
                                        var entry = ListUtils.getExisting(idComparator(), loadedEntries, ChatEntry.makeId(channelName, 1)) as ChatEntry?
                                        if (entry == null) {
                                            entry = ListUtils.getExisting(idComparator(), loadedEntries, ChatEntry.makeId(channelName, 3)) as ChatEntry?
                                        }
                                        if (entry is Channel2 && entry.getPolicy() == null) {
                                            val dispatch: CallQueue?
                                            if (options.optBoolean("dispatch", false)) {
                                                var config = entry.getDispatchState()
                                                if (config == null) {
                                                    config = CallQueue()
                                                }
                                                config.sequential = options.optBoolean("dispatcher", false)
                                                dispatch = config
                                            } else {
                                                dispatch = null
                                            }
                                            entry.setDispatchState(dispatch)
                                            // no_disconnect defaults to true for groups. It is
                                            // forced on when dispatch is enabled and this user is
                                            // not the dispatcher.
                                            val noDisconnect = options.optBoolean("no_disconnect", entry.getType() == 3) ||
                                                dispatch != null && !dispatch.sequential
                                            entry.setNoDisconnect(noDisconnect)
                                            entry.setHidePowerButton(options.optBoolean("hide_power_button", false))
                                            entry.setListenOnly(options.optBoolean("listen_only", false))
                                            entry.setAllowAlerts(options.optBoolean("allow_alerts", false))
                                            entry.setAllowTextMessages(options.optBoolean("allow_text_messages", true))
                                            entry.setAllowLocations(options.optBoolean("allow_locations", true))
                                        }
                                    }
                                }
                            }
                        }
                    } else if (applyOwners(owners, loadedEntries)) {
                        // Outside enterprise, ownership changes from owners mark the contact list
                        // as changed.
                        changeFlags = changeFlags or 1
                    }
                    // Duplicate ids count as a change, so the deduplicated list gets written back.
                    if (ListUtils.removeAdjacentDuplicates(idComparator(), loadedEntries) > 0) {
                        changeFlags = changeFlags or 1
                    }
                    entries.ensureCapacity(loadedEntries.size)
                    users.reset()
                    for (i in 0 until loadedEntries.size) {
                        val entry = loadedEntries[i] as ChatEntry
                        entries.add(entry)
                        entry.setCallbacks(statusCounter, unreadCounter)
                        if (entry.getType() == 0) {
                            users.add(entry)
                        }
                        if (entry.getType() == 3 || entry.getType() == 1) {
                            channels.add(entry)
                        }
                    }
                    // Unsaved entries lose to loaded ones: insertSorted rejects an id that is
                    // already present.
                    val kept = unsaved
                    if (kept != null) {
                        for (i in 0 until kept.size) {
                            val entry = kept[i] as ChatEntry
                            if (insertSorted(entries, entry)) {
                                entry.setCallbacks(statusCounter, unreadCounter)
                                if (entry.getType() == 0) {
                                    users.add(entry)
                                }
                            }
                        }
                    }
                    // users and channels were filled in id order, so they must be re-sorted into
                    // the name order their lookups rely on.
                    users.sortWith(nameComparator())
                    channels.sortWith(nameComparator())
                    // Crosslinks are replaced wholesale by the set just loaded. An absent
                    // crosslinks array leaves the set empty.
                    synchronized(crosslinks) {
                        crosslinks.reset()
                        if (loadedCrosslinks != null) {
                            crosslinks.ensureCapacity(loadedCrosslinks.size)
                            crosslinks.addAllFrom(loadedCrosslinks)
                        }
                    }
                }
            }
            if (!enterprise) {
                synchronized(muted) {
                    muted.reset()
                    val array = root?.optJSONArray("muted_list")
                    if (array != null) {
                        muted.ensureCapacity(array.length())
                        for (i in 0 until array.length()) {
                            val name = array.optString(i)
                            if (!ImageUtils.isEmpty(name)) {
                                val list = muted
                                list.add(SortableEntry(name, list.getSequence()))
                                val serialList = muted
                                serialList.setSequence(serialList.getSequence() + 1L)
                            }
                        }
                        dedupeAndTrim(muted, SortableEntry.getNameComparator(), SortableEntry.getValueComparator(), 1000, 2, false, trimmedMuted)
                    }
                }
                synchronized(ignored) {
                    ignored.reset()
                    val array = root?.optJSONArray("ignore_list")
                    if (array != null) {
                        ignored.ensureCapacity(array.length())
                        for (i in 0 until array.length()) {
                            val item = array.optJSONObject(i)
                            if (item != null) {
                                val name = item.optString("name")
                                if (!ImageUtils.isEmpty(name)) {
                                    // A name that is now a contact is dropped from the ignore
                                    // list. This relies on users having been rebuilt above, which
                                    // is why the ignore list loads after the contacts.
                                    if (findUser(name) == null) {
                                        ignored.add(name)
                                    } else {
                                        if (loadLevel > 1 && trimmedIgnored != null) {
                                            trimmedIgnored.add(name)
                                        }
                                        changeFlags = changeFlags or 4
                                    }
                                }
                            } else {
                                changeFlags = changeFlags or 4
                            }
                        }
                        // Int.MAX_VALUE with no limitComparator means the ignore list is only
                        // deduplicated, never capped.
                        dedupeAndTrim(ignored, StringUtils.naturalOrderComparator(), null, Int.MAX_VALUE, 4, false, trimmedIgnored)
                    }
                }
                synchronized(blockedChannels) {
                    blockedChannels.reset()
                    val array = root?.optJSONArray("blocked_channels_list")
                    if (array != null) {
                        blockedChannels.ensureCapacity(array.length())
                        for (i in 0 until array.length()) {
                            val item = array.optJSONObject(i)
                            if (item != null) {
                                val name = item.optString("name")
                                if (!ImageUtils.isEmpty(name)) {
                                    val list = blockedChannels
                                    list.add(BlockedChannel(name, list.getSequence()))
                                    val serialList = blockedChannels
                                    serialList.setSequence(serialList.getSequence() + 1L)
                                }
                            }
                        }
                        dedupeAndTrim(blockedChannels, SortableEntry.getNameComparator(), SortableEntry.getValueComparator(), 100, 8, false, trimmedBlocked)
                    }
                }
                synchronized(incomingChannelInvites) {
                    // Invites already seen before this load are remembered by channel. After the
                    // reload, every invite not among them counts as new.
                    val previous: ArrayList2?
                    if (!incomingChannelInvites.empty()) {
                        previous = ArrayList2()
                        for (i in 0 until incomingChannelInvites.size) {
                            val invite = incomingChannelInvites[i] as InvitedChannel
                            if (!invite.isDirty()) {
                                previous.add(invite)
                            }
                        }
                        previous.sortWith(InvitedChannel.getNameComparator())
                    } else {
                        previous = null
                    }
                    incomingChannelInvites.reset()
                    val array = root?.optJSONArray("invite_list")
                    if (array != null) {
                        incomingChannelInvites.ensureCapacity(array.length())
                        for (i in 0 until array.length()) {
                            val invite = InvitedChannel.fromJson(array.optJSONObject(i), true)
                            if (invite != null) {
                                // An invite is dropped if it has expired, if its channel is
                                // already in the list, or if its channel is blocked. The blocked
                                // list was loaded just above, so this order matters.
                                if (!invite.isExpired() && findPlainChannel(invite.getChannelName()) == null &&
                                    !isChannelBlocked(invite.getChannelName())
                                ) {
                                    incomingChannelInvites.add(invite)
                                } else {
                                    if (loadLevel > 1 && trimmedInvites != null) {
                                        trimmedInvites.add(invite)
                                    }
                                    changeFlags = changeFlags or 0x100
                                }
                            } else {
                                changeFlags = changeFlags or 0x100
                            }
                        }
                    }
                    // This runs even without an invite_list, so the list is capped at 50 and
                    // counted on every load. A channel with two invites loses both, because
                    // removeAll is true.
                    dedupeAndTrim(incomingChannelInvites, InvitedChannel.getNameComparator(), SortableRequest.comparator(), 50, 256, true, trimmedInvites)
                    newInviteCount = 0
                    for (i in 0 until incomingChannelInvites.size) {
                        val invite = incomingChannelInvites[i] as InvitedChannel
                        if (previous == null || ListUtils.getExisting(InvitedChannel.getNameComparator(), previous, invite) == null) {
                            invite.markDirty(true)
                            newInviteCount++
                        }
                    }
                    newInviteCountSubject.onNext(newInviteCount)
                    inviteCountSubject.onNext(incomingChannelInvites.size)
                }
                synchronized(outgoingChannelInvites) {
                    outgoingChannelInvites.reset()
                    val array = root?.optJSONArray("outgoing_channel_invite_list")
                    if (array != null) {
                        outgoingChannelInvites.ensureCapacity(array.length())
                        for (i in 0 until array.length()) {
                            val invite = InvitedChannel.fromJson(array.optJSONObject(i), false)
                            if (invite != null) {
                                if (!invite.isExpired()) {
                                    outgoingChannelInvites.add(invite)
                                } else {
                                    if (loadLevel > 1 && trimmedOutgoingInvites != null) {
                                        trimmedOutgoingInvites.add(invite)
                                    }
                                    changeFlags = changeFlags or 0x200
                                }
                            } else {
                                changeFlags = changeFlags or 0x200
                            }
                        }
                    }
                    dedupeAndTrim(outgoingChannelInvites, InvitedChannel.getNameAndInviterComparator(), SortableRequest.comparator(), 200, 512, true, trimmedOutgoingInvites)
                }
                synchronized(incomingContactInvites) {
                    incomingContactInvites.reset()
                    val array = root?.optJSONArray("incoming_contact_invite_list")
                    if (array != null) {
                        incomingContactInvites.ensureCapacity(array.length())
                        for (i in 0 until array.length()) {
                            val invite = InviteCode.fromJson(array.optJSONObject(i), true)
                            if (invite != null) {
                                val user = findUser(invite.getUsername())
                                // A contact invite is kept only from a user who is not yet known.
                                if (invite.isValid() && !invite.isExpired() && (user == null || !user.isInList())) {
                                    incomingContactInvites.add(invite)
                                } else {
                                    if (loadLevel > 1 && trimmedContactInvites != null) {
                                        trimmedContactInvites.add(invite)
                                    }
                                    changeFlags = changeFlags or 0x400
                                }
                            } else {
                                changeFlags = changeFlags or 0x400
                            }
                        }
                        dedupeAndTrim(incomingContactInvites, InviteCode.getUsernameComparator(), InviteCode.getTimestampComparator(), 200, 1024, true, trimmedContactInvites)
                    }
                }
                synchronized(outgoingContactInvites) {
                    outgoingContactInvites.reset()
                    val array = root?.optJSONArray("outgoing_contact_invite_list")
                    if (array != null) {
                        outgoingContactInvites.ensureCapacity(array.length())
                        for (i in 0 until array.length()) {
                            val invite = InviteCode.fromJson(array.optJSONObject(i), false)
                            if (invite != null) {
                                if (invite.isValid() && !invite.isExpired()) {
                                    outgoingContactInvites.add(invite)
                                } else {
                                    if (loadLevel > 1 && trimmedOutgoingContactInvites != null) {
                                        trimmedOutgoingContactInvites.add(invite)
                                    }
                                    changeFlags = changeFlags or 0x800
                                }
                            } else {
                                changeFlags = changeFlags or 0x800
                            }
                        }
                        dedupeAndTrim(outgoingContactInvites, InviteCode.getCodeComparator(), InviteCode.getTimestampComparator(), 200, 2048, true, trimmedOutgoingContactInvites)
                    }
                }
            }
        } catch (e: JSONException) {
            // A parse error stops loading partway. Sections already rebuilt keep their new
            // contents; the rest keep their old ones.
            AppGlobals.logSink.error("(CL) Error parsing contact list (" + e.message + ")", e)
        }
        // elapsed is treated as milliseconds: dividing by 1000 gives the seconds shown in the log.
        val elapsed = ServerClock.getUptime() - start
        AppGlobals.logSink.info(
            "(CL) Loaded contact list with " + entries.size + " entries in " +
                String.format(Locale.ROOT, "%.1f", elapsed / 1000.0f) + " sec (bu: " + ignored.size + "; mu: " + muted.size +
                "; iu: " + incomingContactInvites.size + "; ou: " + outgoingContactInvites.size + "; bc: " +
                blockedChannels.size + "; ic: " + incomingChannelInvites.size + "; oc: " + outgoingChannelInvites.size + ")"
        )
    }

    /**
     * Compares the list with the snapshot taken by snapshotConnected. Snapshot entries that are
     * now gone, or are channels no longer connected, go to disconnected. Current users and
     * connected channels missing from the snapshot go to connected. The snapshot is used once and
     * cleared.
     */
    fun diffConnected(connected: MutableList<ChatEntry>, disconnected: MutableList<ChatEntry>) {
        synchronized(entries) {
            val snapshot = connectedSnapshot
            if (snapshot != null) {
                for (i in 0 until snapshot.size) {
                    val entry = snapshot[i] as ChatEntry
                    val kind = entry.kind
                    var current = ListUtils.getExisting(idComparator(), entries, entry) as ChatEntry?
                    if (enterprise && current == null && (kind == 1 || kind == 3)) {
                        current = ListUtils.getExisting(idComparator(), entries, ChatEntry.makeId(entry.name, if (kind == 1) 3 else 1)) as ChatEntry?
                    }
                    if (current == null) {
                        disconnected.add(entry)
                    } else if (current is Channel2 && !current.isConnected) {
                        disconnected.add(entry)
                    }
                }
            }
            for (i in 0 until entries.size) {
                var previous: ChatEntry? = null
                val entry = entries[i] as ChatEntry
                val kind = entry.kind
                if (kind == 0 || entry is Channel2 && entry.isConnected) {
                    if (snapshot != null) {
                        previous = ListUtils.getExisting(idComparator(), snapshot, entry) as ChatEntry?
                        if (enterprise && previous == null && (kind == 1 || kind == 3)) {
                            previous = ListUtils.getExisting(idComparator(), snapshot, ChatEntry.makeId(entry.name, if (kind == 1) 3 else 1)) as ChatEntry?
                        }
                    }
                    if (previous == null) {
                        connected.add(entry)
                    } else {
                        !previous.isSameState(entry)
                        entry.copyPendingTo(previous)
                        // A channel that was a group in the snapshot takes over the group's
                        // details.
                        if (kind == 1 && previous.kind == 3) {
                            (entry as Channel2).setDescription((previous as ChannelGroup).getDescription())
                        }
                    }
                }
            }
            connectedSnapshot = null
        }
    }

    /**
     * Does nothing without a valid account, or when the state is unchanged. Activating subscribes
     * to the unread counter and registers an app state listener. Deactivating undoes both and
     * zeroes the counters.
     */
    override fun setActive(active: Boolean) {
        val currentAccount = this.account
        if (currentAccount != null && currentAccount.isValid()) {
            if (this.active == active) {
                return
            }
            this.active = active
            val monitor = AppState.getLazyTimers()
            if (active) {
                AppGlobals.logSink.info("(CL) Activating a contact list of " + this.account)
                // unreadSubject carries the total unread minus the selected contact's unread. For
                // example, 7 in all with 3 in the selected contact gives 4.
                val disposables = arrayOf<Disposable>(
                    unreadCounter.getDirtyObservable().subscribe { refreshUnreadCount(this) },
                    unreadCounter.getCountObservable().subscribe { refreshSelectedUnread(this) },
                    Observable.combineLatest(
                        unreadCounter.getCountObservable(),
                        selectedUnreadSubject,
                        BiFunction<Int, Int, Int> { total, selected -> total - selected }
                    ).subscribe(unreadSubject::onNext)
                )
                subscriptions = CompositeDisposable(*disposables)
                val listener = object : AppStateListener {
                    override fun onStateChanged(state: AppVisibility) {
                        onAppStateChanged(this@ContactList)
                    }

                    override fun onVisibilityChanged(visible: Boolean) {}
                }
                appStateListener = listener
                monitor.addListener(listener)
            } else {
                AppGlobals.logSink.info("(CL) Deactivating a contact list of " + this.account)
                val disposable = subscriptions
                if (disposable != null) {
                    disposable.dispose()
                    subscriptions = null
                }
                val listener = appStateListener
                if (listener != null) {
                    monitor.removeListener(listener)
                    appStateListener = null
                }
                synchronized(statusCounter) {
                    statusCounter.setCount(0)
                }
                synchronized(unreadCounter) {
                    unreadCounter.setCount(0)
                }
            }
        }
    }

    /**
     * The list is sorted by channel, not by sender, so this scans it all. Removed invites are
     * collected only when loadLevel > 1.
     */
    fun removeIncomingChannelInvitesFrom(user: String?): SortedObjectList? {
        var removed: SortedObjectList? = null
        if (user != null) {
            synchronized(incomingChannelInvites) {
                var i = 0
                while (i < incomingChannelInvites.size) {
                    val invite = incomingChannelInvites[i] as InvitedChannel
                    if (ContactNames.namesEqual(user, invite.getInvitedBy())) {
                        if (invite.isDirty()) {
                            val count = --newInviteCount
                            newInviteCountSubject.onNext(count)
                        }
                        incomingChannelInvites.removeAt(i)
                        inviteCountSubject.onNext(incomingChannelInvites.size)
                        changeFlags = changeFlags or 0x100
                        if (loadLevel > 1) {
                            if (removed == null) {
                                removed = ArrayList2()
                            }
                            removed!!.add(invite)
                        }
                        continue
                    }
                    i++
                }
                return removed
            }
        }
        return null
    }

    /**
     * The list is sorted by user, so all invites to one user sit in a run that starts at the
     * insert index. Returns null when that run is empty.
     */
    fun removeOutgoingChannelInvitesTo(user: String?): SortedObjectList? {
        synchronized(outgoingChannelInvites) {
            val index = outgoingChannelInvites.findIndex(InvitedChannel.getNameAndInviterComparator(), user)
            var removed: SortedObjectList? = null
            if (index >= 0 && index < outgoingChannelInvites.size) {
                while (index < outgoingChannelInvites.size) {
                    val invite = outgoingChannelInvites[index] as InvitedChannel
                    if (!ContactNames.namesEqual(user, invite.getInvitedBy())) {
                        break
                    }
                    if (removed == null) {
                        removed = ArrayList2()
                    }
                    removed.add(invite)
                    outgoingChannelInvites.removeAt(index)
                    changeFlags = changeFlags or 0x200
                }
                return removed
            }
            return null
        }
    }

    fun addMuted(name: String?) {
        synchronized(muted) {
            val comparator = SortableEntry.getNameComparator()
            val list = muted
            if (ListUtils.addUniqueToSorted(comparator, list, SortableEntry(name, list.getSequence()))) {
                val serialList = muted
                serialList.setSequence(serialList.getSequence() + 1L)
                changeFlags = changeFlags or 2
            }
            // Trimmed names are not reported here, unlike mute().
            if (ListUtils.trimTo(SortableEntry.getValueComparator(), muted, 1000, null) > 0) {
                changeFlags = changeFlags or 2
            }
            muted.onCompacted()
        }
    }

    override fun getDisplayName(name: String): DisplayNameInfo? {
        synchronized(displayNames) {
            return displayNames[name.lowercase(Locale.ROOT)]
        }
    }

    fun removeIncomingChannelInvite(channel: String?): InvitedChannel? {
        if (channel != null) {
            synchronized(incomingChannelInvites) {
                val invite = ListUtils.removeExisting(InvitedChannel.getNameComparator(), incomingChannelInvites, channel) as InvitedChannel?
                if (invite != null) {
                    if (invite.isDirty()) {
                        val count = --newInviteCount
                        newInviteCountSubject.onNext(count)
                    }
                    inviteCountSubject.onNext(incomingChannelInvites.size)
                    changeFlags = changeFlags or 0x100
                    return invite
                }
            }
        }
        return null
    }

    /**
     * Listed entries are searched before transient ones. Both lists are kept sorted by id.
     */
    override fun getContactById(id: String?): ChatEntry? {
        if (ImageUtils.isEmpty(id)) {
            return null
        }
        synchronized(entries) {
            val index = entries.findIndex(idComparator(), id)
            if (index >= 0 && index < entries.size) {
                val entry = entries[index] as ChatEntry
                if (idComparator().compare(entry, id) == 0) {
                    return entry
                }
            }
        }
        synchronized(transientEntries) {
            val index = transientEntries.findIndex(idComparator(), id)
            if (index >= 0 && index < transientEntries.size) {
                val entry = transientEntries[index] as ChatEntry
                if (idComparator().compare(entry, id) == 0) {
                    return entry
                }
            }
            return null
        }
    }

    fun removeIncomingContactInvite(user: String?): InviteCode? {
        if (!ImageUtils.isEmpty(user)) {
            synchronized(incomingContactInvites) {
                val invite = ListUtils.removeExisting(InviteCode.getUsernameComparator(), incomingContactInvites, user) as InviteCode?
                if (invite != null) {
                    changeFlags = changeFlags or 0x400
                    return invite
                }
            }
        }
        return null
    }

    /**
     * In enterprise, a channel or group with no match is tried under the other of the two kinds.
     */
    fun find(id: String?): ChatEntry? = getContactById(id)

    fun find(contact: Contact?): ChatEntry? {
        if (contact == null) {
            return null
        }
        var entry = getContactById(contact.getId())
        if (entry == null && enterprise) {
            val type = contact.getType()
            if (type == 1 || type == 3) {
                entry = getContactByNameAndType(contact.getName(), if (type != 1) 1 else 3)
            }
        }
        return entry
    }

    /** The list's own entry for a contact (find), as the tunnels look it up. */
    fun findContact(contact: Contact?): ChatEntry? = find(contact)

    /**
     * Returns true if any entry's status changed. holder is set only when the status total itself
     * changed. The unread total is zeroed as well.
     */
    fun resetStatuses(holder: BooleanHolder?): Boolean {
        val noChange = Contact.ChangeState.NoChange
        var changed = false
        synchronized(entries) {
            for (i in 0 until entries.size) {
                var differs = true
                if ((entries[i] as ChatEntry).resetStatus() == noChange) {
                    differs = false
                }
                changed = changed or differs
            }
        }
        synchronized(transientEntries) {
            for (i in 0 until transientEntries.size) {
                changed = changed or ((transientEntries[i] as ChatEntry).resetStatus() != noChange)
            }
        }
        if (statusCounter.setCount(0) && holder != null) {
            holder.setFlag(true)
        }
        unreadCounter.setCount(0)
        return changed
    }

    fun findIncomingChannelInvite(channel: String?): InvitedChannel? {
        synchronized(incomingChannelInvites) {
            return ListUtils.getExisting(InvitedChannel.getNameComparator(), incomingChannelInvites, channel) as InvitedChannel?
        }
    }

    fun clearKnownNames() {
        synchronized(knownNames) {
            knownNames.clear()
        }
    }

    /**
     * The timestamp only moves forward. Zero and negative values are ignored.
     */
    override fun updateContactListTimestamp(timestamp: Long) {
        if (timestamp > 0L && contactListTimestamp < timestamp) {
            contactListTimestamp = timestamp
            markChanged()
        }
    }

    fun getContactInviteCode(user: String?): String? {
        if (!ImageUtils.isEmpty(user)) {
            synchronized(incomingContactInvites) {
                synchronized(incomingContactInvites) {
                    val invite = ListUtils.getExisting(InviteCode.getUsernameComparator(), incomingContactInvites, user) as InviteCode?
                    if (invite != null) {
                        return invite.getCode()
                    }
                }
                return null
            }
        }
        return null
    }

    fun markInvitesSeen(): Boolean {
        if (newInviteCount > 0) {
            newInviteCount = 0
            synchronized(incomingChannelInvites) {
                for (i in 0 until incomingChannelInvites.size) {
                    (incomingChannelInvites[i] as InvitedChannel).markDirty(false)
                }
            }
            newInviteCountSubject.onNext(newInviteCount)
            return true
        }
        return false
    }

    override fun toString(): String {
        val currentAccount = this.account
        return if (currentAccount != null) currentAccount.toString() else "<none>"
    }

    fun getSingleInvite(): InvitedChannel? {
        synchronized(incomingChannelInvites) {
            if (incomingChannelInvites.size == 1) {
                return incomingChannelInvites[0] as InvitedChannel
            }
            return null
        }
    }

    fun notifyAllChanged() {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                (entries[i] as ChatEntry).notifyStatusChanged()
            }
        }
    }

    fun notifyAllReset() {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                (entries[i] as ChatEntry).update()
            }
        }
    }

    fun notifyAllUpdate(value: Int) {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                (entries[i] as ChatEntry).onStateChanged(value)
            }
        }
    }

    fun getIgnoredNames(): List<String> {
        val list = ArrayList<String>()
        synchronized(ignored) {
            for (i in 0 until ignored.size) {
                list.add(ignored[i] as String)
            }
            return list
        }
    }

    fun setAllSelected(selected: Boolean) {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                (entries[i] as ChatEntry).setSelected(selected)
            }
        }
        synchronized(transientEntries) {
            for (i in 0 until transientEntries.size) {
                (transientEntries[i] as ChatEntry).setSelected(selected)
            }
        }
    }

    /**
     * Every invite counts as new again, so the count equals the list size.
     */
    fun markAllInvitesNew() {
        newInviteCount = 0
        synchronized(incomingChannelInvites) {
            for (i in 0 until incomingChannelInvites.size) {
                (incomingChannelInvites[i] as InvitedChannel).markDirty(true)
                newInviteCount++
            }
        }
        newInviteCountSubject.onNext(newInviteCount)
    }

    override fun markChanged() {
        if (isInitialized()) {
            changeFlags = changeFlags or 1
        }
    }

    /**
     * Counts channels, groups and conversations together.
     */
    fun getNonUserCount(): Int = entries.size - users.size

    fun setProfileSettings(settings: ProfileSettings?) {
        profileSettings = settings
    }

    /**
     * Active means a listener is registered, so this tracks setActive only while an account is
     * valid.
     */
    override fun isActive(): Boolean = appStateListener != null

    override fun hasChanges(): Boolean = hasContactChanges() || hasConversationChanges()

    fun getEntryList(): SortedObjectList = entries

    fun getSortedList(): SortedObjectList = entries

    override fun isLoaded(): Boolean = loaded

    fun findGroup(name: String?): ChannelGroup? = getContactByNameAndType(name, 3) as ChannelGroup?

    override fun getNewInviteCountObservable(): Observable<Int> = newInviteCountSubject

    fun getInviteList(): SortedObjectList = incomingChannelInvites

    override fun isManager(): Boolean = manager

    fun getNewInviteCount(): Int = newInviteCount

    override fun hasContactChanges(): Boolean = isInitialized() && changeFlags != 0

    override fun getConversationsTimestamp(): Long = conversationsTimestamp

    override fun getCompanyLogo(): String? = companyLogo

    fun getUserCount(): Int = users.size

    fun getUsersCount(): Int = getUserCount()

    fun hasUsers(): Boolean = getUserCount() > 0

    fun getChannelsCount(): Int {
        synchronized(entries) {
            var count = 0
            for (i in 0 until entries.size) {
                if ((entries[i] as ChatEntry).kind == 1) {
                    count++
                }
            }
            return count
        }
    }

    /**
     * Unread messages or new invites wait.
     */
    fun hasAlerts(): Boolean = getNotificationCount() > 0

    /**
     * The recents tab shows the unread count.
     */
    fun getRecentsBadge(): Int = getUnreadCount()

    /**
     * What a work account shows for itself: the company (network) name.
     */
    val statusText: String?
        get() = companyName

    // The names the Java callers use for members declared above.

    fun add(entry: ChatEntry): Boolean = addEntry(entry)

    fun addUser(user: ChatUser): Boolean = addEntry(user)

    fun remove(contact: Contact?): Boolean = removeEntry(contact)

    fun refresh() = refreshList()

    fun refreshAll() = notifyAllChanged()

    fun get(contact: Contact?): ChatEntry? = lookup(contact)

    fun findItem(contact: Contact?): ChatEntry? = lookup(contact)

    fun resolve(contact: Contact?): ChatEntry? = find(contact)

    fun findByName(name: String?): Contact? = getContactByName(name)

    fun findById(id: String?, type: Int): ChatEntry? = getContactByNameAndType(id, type)

    fun findContact(name: String?, type: Int): ChatEntry? = getContactByNameAndType(name, type)

    fun findContact(name: String?): ChatUser? = findUser(name)

    fun getChannelByName(name: String?): Channel2? = findChannel(name)

    fun getChannelCount(): Int = getChannelsCount()

    fun findCrossLink(id: String): ExternalLink? = getGroup(id)

    fun getExternalLink(id: String): ExternalLink? = getGroup(id)

    fun getContacts(names: List<*>?, limit: Int): List<ChatUser> = toUsers(names, limit)

    fun getContactsView(): SortedObjectList = getEntryList()

    fun getBlockedUserNames(): List<String> = getIgnoredNames()

    /**
     * A declined contact request is one whose sender is on the ignore list.
     */
    fun isDeclined(name: String?): Boolean = isIgnored(name)

    fun isBlocked(name: String?): Boolean = isIgnored(name)

    /** A channel the user removed and blocked. */
    fun isRemoved(name: String?): Boolean = isChannelBlocked(name)

    fun singleInvite(): InvitedChannel? = getSingleInvite()

    fun inviteListSize(): Int = getInviteList().size

    /**
     * The channels tab badge counts the channel invites not yet seen.
     */
    fun getChannelsBadge(): Int = getNewInviteCount()

    fun resetChannelsBadge() {
        markInvitesSeen()
    }

    fun clearInviteCount(): Boolean = markInvitesSeen()

    /**
     * The mute entry of the contact, null when it is not muted.
     */
    fun findMute(contact: Contact?): Any? {
        synchronized(muted) {
            return ListUtils.getExisting(SortableEntry.getNameComparator(), muted, contact?.getName())
        }
    }

    fun findContactInvite(user: String?): InviteCode? {
        synchronized(incomingContactInvites) {
            return ListUtils.getExisting(InviteCode.getUsernameComparator(), incomingContactInvites, user) as InviteCode?
        }
    }

    /**
     * An incoming request carrying one of this user's invite codes uses that code up; the
     * codes it drops go to known.
     */
    fun findContactRequest(code: String?, known: SortedObjectList?): InviteCode? = useOutgoingContactInvite(code, known)

    fun removeOutgoing(user: String?): SortedObjectList? = removeOutgoingChannelInvitesTo(user)

    /**
     * Authors' full names go out with messages unless the profile hides the full name.
     */
    fun isAuthorVisible(): Boolean = !(profileSettings?.hideFullName()?.value ?: false)

    fun showsAuthorName(): Boolean = isAuthorVisible()

    /**
     * The list changed since it was last saved.
     */
    fun isLocationSyncNeeded(): Boolean = hasChanges()

    /**
     * Stores the contact list with the account (its contacts key).
     */
    fun save() {
        account?.loadFromJson(contactListToJson())
    }

    /**
     * Stores the conversations with the account (its adhocs key).
     */
    fun saveAdhocs() {
        account?.restoreFromJson(conversationsToJson())
    }

    /**
     * Queued items of every entry are dropped, as when the history closes.
     */
    fun clearPendingCounts() {
        synchronized(entries) {
            for (i in 0 until entries.size) {
                (entries[i] as ChatEntry).clearQueued()
            }
        }
    }

    fun close() = setActive(false)

    override fun isInitialized(): Boolean = loadLevel > 0

    override fun isEnterprise(): Boolean = enterprise

    override fun getUsername(): String? = username

    override fun getNotificationCountObservable(): Observable<Int> =
        Observable.combineLatest(
            unreadCounter.getCountObservable(),
            newInviteCountSubject,
            BiFunction<Int, Int, Int> { unread, invites -> unread + invites }
        )

    override fun getAccount(): Account2? = account

    override fun getCount(): Int = entries.size

    override fun getFeatures(): Long = features

    override fun getJobTitle(): String? = jobTitle

    override fun getUnreadObservable(): Observable<Int> = unreadSubject

    override fun lookup(contact: Contact?): ChatEntry? {
        if (contact == null) {
            return null
        }
        return getContactById(contact.getId())
    }

    override fun hasConversationChanges(): Boolean = isInitialized() && conversationChangeFlags != 0

    override fun getCompanyName(): String? = companyName

    override fun getContactListTimestamp(): Long = contactListTimestamp

    override fun getInviteCountObservable(): Observable<Int> = inviteCountSubject

    override fun isAdmin(): Boolean = admin

    /**
     * Sign-on links are resent by the list's administrators.
     */
    fun isSignOnSupported(): Boolean = isAdmin()

    override fun getSettings(): JSONObject? = settings

    fun findPlainChannel(name: String?): Channel2? = getContactByNameAndType(name, 1) as Channel2?

    // The contact list as the rest of the app reads it (app.contacts.model.ContactList).

    private var revision = 0L
    private var timestamp = 0L
    private var loading = false

    override val token: String?
        get() = account?.getToken()

    override val isAttached: Boolean
        get() = isActive()

    override val loadTime: Long
        get() = contactListTimestamp

    override val syncTime: Long
        get() = timestamp

    override fun getContactByName(name: String?): Contact? =
        if (ImageUtils.isEmpty(name)) null else findContact { ContactNames.namesEqual(it.getName(), name) }

    override fun containsContact(contact: Contact?): Boolean = lookup(contact) != null

    override fun getContacts(): List<Contact> = getEntries()

    override fun getUser(username: String): Identity? = findUser(username) as? Identity

    override fun getChannel(name: String?): FlaggedContact? = findChannel(name) as? FlaggedContact

    override fun addContact(contact: Contact?): Contact? {
        val entry = contact as? ChatEntry ?: return null
        return if (addEntry(entry)) entry else lookup(entry)
    }

    override fun clearContacts() {
        for (entry in getEntries()) {
            removeEntry(entry)
        }
    }

    override fun getSize(): Int = getCount()

    override fun isEmptyList(): Boolean = !hasEntries()

    override fun isEmptyRoster(): Boolean = getUserCount() == 0

    override fun refreshList() = notifyAllChanged()

    override fun reload() = notifyAllReset()

    override fun clearCache() = clearKnownNames()

    override fun sortContacts() {
        synchronized(entries) {
            entries.sortWith(idComparator())
        }
    }

    override fun isSaved(): Boolean = !hasChanges()

    override fun isDirtyList(): Boolean = hasChanges()

    override fun setRevision(revision: Long) {
        this.revision = revision
    }

    override fun getRevision(): Long = revision

    override fun setTimestamp(ts: Long) {
        timestamp = ts
    }

    override fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    override fun isLoadingList(): Boolean = loading

    override fun isSyncing(): Boolean = loading && isInitialized()

    override fun isEnabledList(): Boolean = isActive()

    override fun isReadOnly(): Boolean = !isInitialized()

    override fun getLabelText(): String? = companyName ?: fullName

    override fun getUnreadList(): Observable<Int> = getUnreadObservable()

    override fun getUnreadTotals(): Observable<Int> = unreadCounter.getCountObservable()

    override fun getPendingCount(): Observable<Int> = getNewInviteCountObservable()

    override fun getTotalCount(): Observable<Int> = getNotificationCountObservable()

    /** The name the account's network lists it under (full_name): its own name on a work network. */
    override fun getAddress(): String? = getFullName()

    override fun getServer(): String? = account?.getHost()

    override fun getNameKey(): String? = username?.lowercase(Locale.ROOT)

    override fun toJson(): JSONObject? = contactListToJson()

    companion object {
        private var idComparatorCache: BaseComparator? = null
        private var buddyComparatorCache: BaseComparator? = null
        private var nameComparatorCache: BaseComparator? = null

        @JvmStatic
        fun idComparator(): BaseComparator {
            var comparator = idComparatorCache
            if (comparator == null) {
                comparator = object : BaseComparator() {
                    override fun compare(o: Any?, o1: Any?): Int {
                        var second = ""
                        val first: String = if (o != null) {
                            when (o) {
                                is Contact -> (o as ChatEntry).id
                                is String -> o
                                else -> ""
                            }
                        } else {
                            ""
                        }
                        if (o1 != null) {
                            if (o1 is Contact) {
                                second = (o1 as ChatEntry).id
                            } else if (o1 is String) {
                                second = o1
                            }
                        }
                        return StringUtils.compareText(first, second)
                    }
                }
                idComparatorCache = comparator
            }
            return comparator
        }

        // The order the entries are kept in.
        @JvmStatic
        fun getComparator(): BaseComparator = idComparator()

        // Anything that is neither a contact nor a string, and a null name, compares as the empty
        // string.
        @JvmStatic
        fun nameComparator(): BaseComparator {
            var comparator = nameComparatorCache
            if (comparator == null) {
                comparator = object : BaseComparator() {
                    override fun compare(o: Any?, o1: Any?): Int {
                        var second = ""
                        val first: String = if (o != null) {
                            when (o) {
                                is Contact -> (o as ChatEntry).name ?: ""
                                is String -> o
                                else -> ""
                            }
                        } else {
                            ""
                        }
                        if (o1 != null) {
                            if (o1 is Contact) {
                                val name = (o1 as ChatEntry).name
                                if (name != null) {
                                    second = name
                                }
                            } else if (o1 is String) {
                                second = o1
                            }
                        }
                        return StringUtils.compareRegion(first, second, Math.max(first.length, second.length), true)
                    }
                }
                nameComparatorCache = comparator
            }
            return comparator
        }

        // Name order applies until useCustomBuddyOrder has been called.
        @JvmStatic
        fun buddyComparator(): BaseComparator {
            val comparator = buddyComparatorCache
            return comparator ?: nameComparator()
        }

        // Reverts the pending local additions and removals of a tracked list
        private fun revertPending(list: SortedIndexList, holder: BooleanHolder): Boolean {
            // Returns true when anything was pending, even if undoing it changed nothing in the
            // list. The caller uses that to clear the section's bit in changeFlags. holder is set
            // only when an entry was actually removed or re-inserted.
            synchronized(list) {
                val hasAdditions = list.hasPendingItems()
                if (!hasAdditions && !list.hasRetiredItems()) {
                    return false
                }
                if (list.hasPendingItems()) {
                    for (index in 0 until list.getPendingItems().size) {
                        if (ListUtils.removeExisting(SortableEntry.getNameComparator(), list, list.getPendingItems()[index]) != null) {
                            holder.setFlag(true)
                        }
                    }
                    // Both pending lists are emptied, so a later completion for these names finds
                    // nothing pending. It then falls through to its succeeded branch.
                    list.getPendingItems().reset()
                }
                if (list.hasRetiredItems()) {
                    for (index in 0 until list.getRetiredItems().size) {
                        val item = list.getRetiredItems()[index]
                        if (item is SortableEntry) {
                            // A restored entry gets the lowest possible serial. It therefore sorts
                            // first by serial and is the first candidate when a trim cuts the list
                            // by serial.
                            item.setValue(Long.MIN_VALUE)
                        }
                        if (ListUtils.addUniqueToSorted(SortableEntry.getNameComparator(), list, item)) {
                            holder.setFlag(true)
                        }
                    }
                    list.getRetiredItems().reset()
                }
                return true
            }
        }

        @JvmStatic
        fun useCustomBuddyOrder() {
            buddyComparatorCache = ContactComparator
        }

        @JvmStatic
        fun insertSorted(list: SortedObjectList, entry: ChatEntry): Boolean {
            return ListUtils.addUniqueToSorted(idComparator(), list, entry)
        }

        @JvmStatic
        fun refreshSelectedUnread(list: ContactList) {
            list.updateSelectedUnread()
        }

        @JvmStatic
        fun refreshUnreadCount(list: ContactList) {
            list.unreadCounter.setCount(list.getUnreadCount())
        }

        @JvmStatic
        internal fun onAppStateChanged(list: ContactList) {
            list.updateSelectedUnread()
        }

        @JvmStatic
        fun isEchoName(name: String?): Boolean {
            return name != null && name.equals("echo", ignoreCase = true)
        }
    }
}
