/*
 * Shows one selected contact, either a user or a channel, on three tabs: talk, users and history.
 * The tabs are held in detailsFlipper. The constructor finds every view, wires the talk button,
 * the knob, the buttons, the popup menus, the history ChatController and the emergency pager.
 * update() is the hub: it reads the session selection into contact, picks a tab, fills the upsell
 * banner, binds the two profile blocks from the active messages, and refreshes menus and buttons.
 * onStatus sends numbered session events to invalidate, invalidateUsers or the per-button update
 * methods. The shared guards are requestedRefresh (update runs once per invalidation), the dirty
 * flags of the audio, qos and vox buttons, and usersListUpdated with listRetryTime and
 * lastSyncTime for the users list.
 */
package com.seldezo.ui

import accessibility.TalkBack
import app.controls.ButtonType
import analytics.AnalyticsEvent
import app.analytics.core.hashedUserId
import app.analytics.core.DefaultAnalyticsEvent
import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.ui.Screen
import app.ui.ScreenId
import app.chat.AppServices
import app.dispatch.ContactPanelController
import app.media.MediaSink
import channelinfo.ChannelExtras
import channelinfo.UpsellInfo
import app.chat.ChannelModerationRequest
import app.chat.Log2
import com.ibnux.banten.R
import com.seldezo.platform.plugins.PlugInManager
import com.seldezo.platform.plugins.PlugInServices
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import app.channel.AdhocChat
import app.channel.BaseChannelUser
import app.channel.Channel2
import app.profile2.ChannelSettings
import app.channel.ChatEntry
import app.channel.ChatUser
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.contacts.model.ContactObserver
import app.channel.ChannelGroup
import app.util2.BooleanHolder
import app.util2.ListUtils
import emergency.EmergencyRecipient
import emergency.ExitReason
import notifications.ChannelUserEvent
import notifications.ChannelNameEvent
import app.request.RecipientSet
import app.request.EmergencyEvent
import app.request.MessageEntry
import dispatch.HistoryItemHandler
import app.chat.SessionManager
import app.core2.AppState
import app.settings2.SettingEntry
import app.history2.DefaultHistoryLoader
import app.history4.DateSeparatorProvider
import app.history4.HistoryListBuilder
import app.history2.RateState
import events.Event
import threading.CameraHandler
import threading.UiThreadHost
import threading.ThreadUtils
import app.icons.Icons
import app.icons.IconTint
import app.contacts.model.ContactNames
import app.connection.ConnectionQuality
import app.overlay.OverlayHolder
import app.core.DeviceInfo
import platform.Services
import app.core.StringUtils
import app.util2.Counter
import app.ui.AppGlobals
import app.ui.MainTab
import app.core2.TimerManager
import app.ui.SyncController
import app.messaging.ScrollTracker
import app.buttons.ButtonOrigin
import app.buttons.ButtonBinding
import app.analytics.CallEventLogger
import app.invite.InvitePlugInHolder
import analytics.ContactEvent
import analytics.WrappedEvent
import app.core.BaseComparator
import app.core2.DeviceInfo2
import app.audio.callbacks.AudioDevice
import app.profile.AlertsOptions
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

@SuppressLint("InflateParams")
class DetailsScreen(
    activity: MainActivity,
    root: ViewGroup,
    val session: SessionManager,
    private val progressSink: ScrollTracker,
    savedInstanceState: Bundle?
) : ActivityPanel(activity, root, session), UiThreadHost, View.OnClickListener, Dispatcher.TouchPopupCallbacks,
    SyncController.ProgressListener, LayoutChangeListener, AppBarButtonEvents {

    /**
     * Static entry points that take the screen as their first argument. The anonymous objects
     * built in the constructor use them to reach private members, and the listener objects it
     * creates are handed the screen for the same use. Most moderation helpers here share one
     * shape: a null name does nothing, a shown contact that is not of type ChatEntry.KIND_CHANNEL
     * does nothing, otherwise a ChannelModerationRequest with a numeric code is scheduled and
     * onUserChanged(name) runs at once.
     */
    companion object {
        /**
         * Schedules moderation code 1 for name on the shown channel, then calls onUserChanged.
         * onUserChanged runs straight after schedule returns; nothing in this method waits for or
         * reads the request's result.
         */
        @JvmStatic
        fun applyBlock(w: DetailsScreen, name: String?) {
            if (name != null) {
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
                    val channel: Contact = w.contact as Channel2
                    val client = w.session
                    val channelName = channel.getName()
                    ChannelModerationRequest(client, w.contact as Channel2, 1, name).schedule(null, null)
                    w.onUserChanged(name)
                }
            }
        }

        /**
         * Same shape as applyBlock with moderation code 8.
         */
        @JvmStatic
        fun applyGag(w: DetailsScreen, name: String?) {
            if (name != null) {
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
                    val channel: Contact = w.contact as Channel2
                    val client = w.session
                    val channelName = channel.getName()
                    ChannelModerationRequest(client, w.contact as Channel2, 8, name).schedule(null, null)
                    w.onUserChanged(name)
                }
            }
        }

        /**
         * Adds name to the account's contacts with source CHANNEL, only while a channel is shown.
         * Unlike the moderation helpers it does not call onUserChanged, so the profile blocks are
         * left as they are.
         */
        @JvmStatic
        fun addUserContact(w: DetailsScreen, name: String?) {
            if (name != null) {
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
                    w.session.addContact(name, false, ContactEvent.Source.CHANNEL)
                }
            }
        }

        /**
         * canSearchLocally(name) is used as the sender's current muted flag: this method mutes
         * only when that flag is false, unmuteSender unmutes only when it is true, and
         * onMenuAction's toggle passes its negation. Both are skipped while session.isVibrate() is
         * true. With no Channel2 shown, nothing happens.
         */
        @JvmStatic
        fun muteSender(w: DetailsScreen, name: String?) {
            if (name != null && w.contact is Channel2 && !w.session.isVibrate() && !w.session.canSearchLocally(name)) {
                w.session.setSenderMuted(name, w.contact as Channel2, true)
            }
        }

        /** The contact menu's block clock button (PageClickListener): how long the user at index is blocked. */
        @JvmStatic
        fun selectPage(w: DetailsScreen, index: Int) {
            // The dialog does not open without an activity, for a row that is not a ChatUser, or
            // for the signed-in account's own row (matchesName against getAccountId). The Runnable
            // handed to the dialog calls onUserChanged for that user name.
            val activity: SeldezoActivity? = w.activity
            if (activity != null) {
                val listContact = w.getListContact(index)
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL && listContact is ChatUser && !listContact.matchesName(w.session.getAccountId())) {
                    activity.showBlockUserDialog(w.contact as Channel2, listContact.getName(), listContact.displayName, Runnable { w.onUserChanged(listContact.getName()) })
                }
            }
        }

        /** The contact menu's gag clock button (SlotClickListener): how long the user at index is gagged. */
        @JvmStatic
        fun selectSlot(w: DetailsScreen, index: Int) {
            // Same guards as selectPage; only the dialog differs, here the gag dialog.
            val activity: SeldezoActivity? = w.activity
            if (activity != null) {
                val listContact = w.getListContact(index)
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL && listContact is ChatUser && !listContact.matchesName(w.session.getAccountId())) {
                    activity.showGagUserDialog(w.contact as Channel2, listContact.getName(), listContact.displayName, Runnable { w.onUserChanged(listContact.getName()) })
                }
            }
        }

        /**
         * Logs the event before the browser intent is started. The intent is started from
         * upsellBanner's context, so this may only run while the banner view exists, that is
         * before onDestroy nulls it. The banner click listener built in update() is its caller's
         * source of url and event.
         */
        @JvmStatic
        fun handleOptionClick(w: DetailsScreen, url: String?, event: DefaultAnalyticsEvent) {
            val intent = Intent("android.intent.action.VIEW").setData(Uri.parse(url))
            AppServices.getLogger().logEvent(event)
            w.upsellBanner!!.context.startActivity(intent)
        }

        /**
         * Runs under the screen's monitor, the same lock endMessage takes, so a begin and an end
         * from different callers cannot interleave. Talking starts only if a contact is selected,
         * the session is signed in or may talk offline, and the contact is connected or talking to
         * it is allowed. The talk button description is refreshed whether or not talking started.
         * The activity orientation is then set from the application setting, and any exception
         * there is swallowed.
         */
        @JvmStatic
        fun beginMessage(w: DetailsScreen) {
            synchronized(w) {
                val selected = w.session.getSelectedContact().getContact()
                val mode = AppState.getPttButtons().settings
                if (selected != null && (w.session.isSignedIn() || w.session.canTalkOffline()) && (selected.isConnected() || w.session.isTalkAllowed(selected))) {
                    w.startTalking(mode, selected, w.getTalkUserName(), w.getTalkUser())
                }
                w.updateTalkDescription()
                val activity: Activity? = w.activity
                if (activity != null) {
                    try {
                        activity.requestedOrientation = SeldezoBaseApplication.getInstance().getScreenOrientation()
                    } catch (ignored: Throwable) {
                    }
                }
            }
        }

        /**
         * listRetryTime is an elapsedRealtime deadline in ms, with 0 meaning no retry is pending.
         * This acts only for a shown Channel2 whose users list is stale and whose deadline has
         * passed. The deadline is always cleared. If the screen is finished, visible (paused) and
         * on the USERS tab, the channel's users are requested again. Otherwise the list simply
         * stays stale for the next updateUsersList.
         */
        @JvmStatic
        fun retryUsersList(w: DetailsScreen) {
            val contact = w.contact
            if (contact is Channel2 && !w.usersListUpdated) {
                val retryTime = w.listRetryTime
                if (retryTime != 0L) {
                    if (retryTime <= SystemClock.elapsedRealtime()) {
                        w.listRetryTime = 0L
                        if (w.finished && w.paused && w.getCurrentTab() == MainTab.USERS) {
                            w.session.requestChannelUsers(contact.getName())
                        } else {
                            w.usersListUpdated = false
                        }
                    }
                }
            }
        }

        /**
         * Ends the current message through the messaging player, when there is one. It holds the
         * same lock as beginMessage, then refreshes the talk description and lets the activity
         * reapply its orientation.
         */
        @JvmStatic
        fun endMessage(w: DetailsScreen) {
            synchronized(w) {
                val player = AppState.getMessaging()
                player?.end()
                w.updateTalkDescription()
                val activity: SeldezoActivity? = w.activity
                activity?.applyOrientation()
            }
        }

        /**
         * Flips the search flipper to its second child, sliding in from the right, then caps the
         * query at 64 characters, focuses the box and opens the keyboard. onBackPressed reverses
         * this by clearing the text and flipping back to child 0. Nothing happens once onDestroy
         * has nulled the views.
         */
        @JvmStatic
        fun showUsersSearch(w: DetailsScreen) {
            val animator = w.usersSearchFlipper
            if (animator != null && w.usersSearchBox != null) {
                animator.inAnimation = AnimationUtils.loadAnimation(w.activity, R.anim.ani_in_from_right)
                w.usersSearchFlipper!!.outAnimation = AnimationUtils.loadAnimation(w.activity, R.anim.ani_out_to_left)
                w.usersSearchFlipper!!.displayedChild = 1
                w.usersSearchBox!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(64))
                w.usersSearchBox!!.requestFocus()
                KeyboardUtils.showKeyboard(w.usersSearchBox)
            }
        }

        /**
         * Same shape as applyBlock with moderation code 2.
         */
        @JvmStatic
        fun unblockUser(w: DetailsScreen, name: String?) {
            if (name != null) {
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
                    val channel: Contact = w.contact as Channel2
                    ChannelModerationRequest(w.session, channel as Channel2, 2, name).schedule(null, null)
                    w.onUserChanged(name)
                }
            }
        }

        /**
         * Same shape as applyBlock with moderation code 4.
         */
        @JvmStatic
        fun untrustUser(w: DetailsScreen, name: String?) {
            if (name != null) {
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
                    val channel: Contact = w.contact as Channel2
                    ChannelModerationRequest(w.session, channel as Channel2, 4, name).schedule(null, null)
                    w.onUserChanged(name)
                }
            }
        }

        /**
         * Same shape as applyBlock with moderation code 6.
         */
        @JvmStatic
        fun removeUserRole(w: DetailsScreen, name: String?) {
            if (name != null) {
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
                    val channel: Contact = w.contact as Channel2
                    ChannelModerationRequest(w.session, channel as Channel2, 6, name).schedule(null, null)
                    w.onUserChanged(name)
                }
            }
        }

        /**
         * Makes the user a moderator of the channel (the users list's menu).
         */
        @JvmStatic
        fun addModerator(w: DetailsScreen, name: String?) {
            // Moderation code 3. The is-Channel2 smart cast stands in for the explicit casts the
            // other helpers use.
            val channel = w.contact
            if (name != null && channel is Channel2 && channel.getType() == ChatEntry.KIND_CHANNEL) {
                ChannelModerationRequest(w.session, channel, 3, name).schedule(null, null)
                w.onUserChanged(name)
            }
        }

        /**
         * Makes the user an administrator of the channel (the users list's menu).
         */
        @JvmStatic
        fun addAdmin(w: DetailsScreen, name: String?) {
            // Moderation code 5, with the same guards as addModerator.
            val channel = w.contact
            if (name != null && channel is Channel2 && channel.getType() == ChatEntry.KIND_CHANNEL) {
                ChannelModerationRequest(w.session, channel, 5, name).schedule(null, null)
                w.onUserChanged(name)
            }
        }

        /**
         * Opens ReportActivity for result with request code 23. The extras are type
         * "channel_user", the user name, the channel name and a display name formatted by
         * AppGlobals.displayNames. Sign-in is checked on the global client from AppState, not on
         * the screen's session. Without an activity, a shown channel, a signed-in client or a
         * name, nothing is started.
         */
        @JvmStatic
        fun reportUser(w: DetailsScreen, name: String?) {
            val activity: SeldezoActivityBase? = w.activity
            if (activity != null) {
                val contact = w.contact
                if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
                    val channel: Contact? = w.contact as Channel2
                    val client = AppState.getClient()
                    if (client != null && client.isSignedIn() && name != null && channel != null) {
                        val intent = Intent(activity, ReportActivity::class.java)
                        intent.putExtra("type", "channel_user")
                        intent.putExtra("user", name)
                        intent.putExtra("channel", channel.getName())
                        intent.putExtra("displayName", AppGlobals.displayNames.formatName(name, null, false))
                        activity.startActivityForResult(intent, 23)
                    }
                }
            }
        }

        /**
         * Counterpart of muteSender: clears the sender's mute only while canSearchLocally(name)
         * reports it set, and never while session.isVibrate() is true.
         */
        @JvmStatic
        fun unmuteSender(w: DetailsScreen, name: String?) {
            if (name != null && w.contact is Channel2 && !w.session.isVibrate() && w.session.canSearchLocally(name)) {
                w.session.setSenderMuted(name, w.contact as Channel2, false)
            }
        }

        /**
         * Tap on a users-list row; the item id is used as the row index. The tap is ignored
         * without an activity, a row contact or a shown contact, and for rows that are not
         * selectable. Mesh accounts and other accounts follow separate branches below.
         */
        @JvmStatic
        fun onUserClick(w: DetailsScreen, id: Long) {
            val listContact = w.getListContact(id.toInt())
            val activity = w.activity
            if (activity != null && listContact != null && w.contact != null && listContact.isSelectable()) {
                // Mesh branch. The account's own row opens the mesh profile. For a ChatUser row in
                // a known channel, contactActions.canPerform goes first, and a true result ends
                // the handling. Otherwise a contact already in the list opens its talk screen, and
                // an unknown name posts a MessageEntry of kind 45 carrying the formatted display
                // name.
                if (w.session.isMeshAccount()) {
                    val contacts = w.session.getContacts()
                    val channel = contacts.findChannel(w.contact!!.getName())
                    if (ContactNames.nameMatches(listContact, w.session.getAccountId())) {
                        activity.startActivity(MeshUserProfileActivity.Companion.createIntent(activity))
                    } else {
                        if (listContact is ChatUser && channel != null) {
                            val channelUser = channel.findUserByContact(listContact)
                            val created = ChannelUser.create(listContact.getName(), listContact.getFullName(), channelUser.roleBits)
                            if (w.contactActions.canPerform(created, CallEventLogger.CallMethod.CHANNEL_USERS)) {
                                return
                            }
                        }
                        val name = listContact.getName()
                        if (!StringUtils.isNullOrEmpty(name)) {
                            if (contacts.find(listContact) != null) {
                                MainActivity.openTalkScreen(listContact.getId(), null, null, ScreenId.ChannelUserList)
                            } else {
                                val text = AppGlobals.displayNames.formatDisplayName(name ?: "", null, false)
                                w.session.postEvent(MessageEntry(45, null, text, null, 0L))
                            }
                        }
                    }
                } else {
                    // Non-mesh branch. It acts only when the shown contact has type 1 or 4, status
                    // 2 and is in the contact list. Rows of type 0 open the own profile for the
                    // account itself, or a channel-user profile for anyone else. Rows of type 1
                    // retarget talking to that name and switch to the talk tab.
                    val type = w.contact!!.getType()
                    if ((type == 1 || type == 4) && w.contact!!.getStatus() == 2 && w.session.getContacts().find(w.contact) != null) {
                        val userType = listContact.getType()
                        if (userType == 0) {
                            if (ContactNames.namesEqual(listContact.getName(), w.session.getAccountId())) {
                                MainActivity.showOwnProfile(activity, listContact.getName(), 0)
                            } else {
                                // On a channel with dispatch state, a row with a linked channel
                                // user retargets talking instead of opening a profile. An admin is
                                // targeted alone. Anyone else is targeted together with the
                                // sub-channel name "admin", which updateTalkState reports as
                                // talking to all moderators and the user.
                                if ((w.contact as Channel2).hasDispatchState()) {
                                    val channelUser = (listContact as ChatUser).getLinkedEntry()
                                    if (channelUser != null) {
                                        if (channelUser.isAdmin) {
                                            w.talkTo(channelUser, null)
                                            return
                                        }
                                        w.talkTo(channelUser, "admin")
                                        return
                                    }
                                }
                                MainActivity.showChannelUserProfile(activity, listContact.getName(), w.contact!!.getName())
                            }
                        } else if (userType == 1) {
                            w.talkTo(null, listContact.getName())
                            w.showTalk()
                        }
                    }
                }
            }
        }

        /**
         * Stores, per tab, the item's x offset relative to the tab bar and its width, as Point(x,
         * width). The strip moves only when the numbers changed and the tab is current, so
         * repeated layout passes with equal bounds do nothing. Example: offset 120 with left 0 and
         * right 96 stores (120, 96); a second call with the same numbers leaves changed false.
         */
        @JvmStatic
        fun onTabLayout(w: DetailsScreen, tab: MainTab?, x: Int, right: Int, left: Int) {
            val width = right - left
            val point = w.contactInfoMap[tab]
            var changed = true
            if (point != null) {
                if (point.x == x && point.y == width) {
                    changed = false
                }
                point.set(x, width)
            } else {
                w.contactInfoMap[tab] = Point(x, width)
            }
            val current = w.getCurrentTab()
            if (changed && tab == current) {
                w.moveTabStrip(w.paused)
            }
        }

        /**
         * Chooses where focus lands for the current tab. Touch users without TalkBack on the
         * history tab go straight to the history input. Otherwise the talk button (only if
         * enabled), the users list (only if its adapter has rows) or the history input is tried.
         * When none takes focus, focus moves forward into the flipper child of that tab.
         */
        @JvmStatic
        fun focusContent(w: DetailsScreen) {
            val history = MainTab.HISTORY
            val activity: MainActivity? = w.activity
            if (w.detailsFlipper != null && activity != null) {
                val tab = w.getCurrentTab()
                if (!activity.isKeyboardNavigation() && !TalkBack.get().isEnabled() && tab == history) {
                    w.talkHelper?.requestInputFocus()
                } else {
                    var handled = false
                    if (tab == MainTab.TALK) {
                        if (w.talkButton!!.isEnabled) {
                            handled = w.talkButton!!.requestFocus()
                        }
                    } else if (tab == MainTab.USERS) {
                        val adapter = AdapterUtils.getAdapterOf(w.usersList)
                        if (adapter != null && adapter.count > 0) {
                            handled = w.usersList!!.requestFocus()
                        }
                    } else if (tab == history) {
                        val panel = w.talkHelper
                        if (panel != null) {
                            handled = panel.requestInputFocus()
                        }
                    }
                    if (!handled) {
                        val childAt = w.detailsFlipper!!.getChildAt(MainTab.toIndex(tab))
                        childAt?.requestFocus(View.FOCUS_FORWARD)
                    }
                }
            }
        }

        /**
         * Flips the stored vox setting and redraws its button before acting. Turning it on starts
         * vox at once when isStorageGranted holds; otherwise record-audio permission is requested,
         * but only while the activity is visible. Turning it off stops vox and ends a message
         * still being spoken. Nothing changes without a messaging player.
         */
        @JvmStatic
        fun toggleVox(w: DetailsScreen, activity: MainActivity) {
            val player = AppState.getMessaging()
            if (player != null) {
                val vox = AppState.getConfig().voxEnabledEntry()
                vox.value = !vox.value
                w.refreshVoxButton()
                if (vox.value) {
                    val permissions = AppGlobals.permissions
                    if (!permissions.isStorageGranted()) {
                        if (activity.isActivityVisible()) {
                            val rationale = permissions.shouldShowRationale(activity)
                            activity.requestRecordAudioPermission(LocationPermissionListener(w, rationale, activity, permissions))
                        }
                    } else {
                        player.startVox()
                    }
                } else {
                    player.stopVox()
                    if (player.isSpeaking()) {
                        player.end()
                    }
                }
            }
        }

        /**
         * Long press on a channel's user row opens the per-user menu dialog, never for the
         * account's own row and only when the activity can show dialogs. Any open dialog is closed
         * first. The new one is stored through setDialog, so a later closeDialog dismisses it. The
         * item list handed to ContactMenuAdapter starts empty.
         */
        @JvmStatic
        fun onUserLongClick(w: DetailsScreen, id: Long) {
            val index = id.toInt()
            val activity = w.activity
            val listContact = w.getListContact(index)
            if (activity != null && activity.canShowDialogs() && w.contact is Channel2 && listContact is ChatUser && !listContact.matchesName(w.session.getAccountId())) {
                w.activity?.closeDialog()
                val items = ArrayList<Counter>()
                w.setDialog(ContactMenuAdapter(w, items, listContact, index, activity).showDialog(activity, listContact.displayName))
            }
        }

        /**
         * A plug-in event may change what the menus and buttons offer: the screen is refreshed
         * after the current message.
         */
        @JvmStatic
        fun resetStatesDelayed(w: DetailsScreen) {
            SeldezoBaseApplication.getInstance().postDelayed(Runnable { w.refresh() }, 0)
        }

        /**
         * The title is updated before the buttons, the same order onActivityReady uses.
         */
        @JvmStatic
        fun refreshButtons(w: DetailsScreen, activity: MainActivity) {
            activity.updateTitle()
            w.updateButtons()
        }

        /**
         * The accessors below hand private fields to the inner objects. They return the live
         * field, so the view ones give null after onDestroy.
         */
        @JvmStatic
        fun optionsMenuOf(w: DetailsScreen): TalkOptionsMenu? {
            return w.optionsMenu
        }

        @JvmStatic
        fun emergencyListOf(w: DetailsScreen): List<EmergencyRecipient>? {
            return w.emergencyList
        }

        @JvmStatic
        fun volumeTextOf(w: DetailsScreen): TextView? {
            return w.volumeText
        }

        @JvmStatic
        fun contactFrameOf(w: DetailsScreen): ViewGroup? {
            return w.contactFrame
        }

        /**
         * Marks the users list stale so the next updateUsersList rebuilds it; the search box calls
         * it before each rebuild.
         */
        @JvmStatic
        fun resetUsersList(w: DetailsScreen) {
            w.usersListUpdated = false
        }

        /**
         * The contact the screen shows (null: none), as the menus read it.
         */
        @JvmStatic
        fun getSelectedContact(w: DetailsScreen): Contact? {
            return w.contact
        }

        /**
         * Builds the screen again from the selection, as after a sign-in state change.
         */
        @JvmStatic
        fun resetDetails(w: DetailsScreen) {
            w.refresh()
        }

        /**
         * Forwarders from the companion to the private moderation methods below. blockUser and
         * gagUser go through the activity with a duration argument of 0, and kickUser schedules
         * code 11.
         */
        @JvmStatic
        fun callBlockUser(w: DetailsScreen, name: String?) {
            w.blockUser(name)
        }

        @JvmStatic
        fun callGagUser(w: DetailsScreen, name: String?) {
            w.gagUser(name)
        }

        @JvmStatic
        fun callTrustUser(w: DetailsScreen, name: String?) {
            w.trustUser(name)
        }

        @JvmStatic
        fun callGetTalkUser(w: DetailsScreen): ChannelUser? {
            return w.getTalkUser()
        }

        @JvmStatic
        fun callGetTalkUserName(w: DetailsScreen): String? {
            return w.getTalkUserName()
        }

        /**
         * Same as invalidateNow: clears the update guard and runs a non-forced update.
         */
        @JvmStatic
        fun callInvalidate(w: DetailsScreen) {
            w.invalidate()
        }

        @JvmStatic
        fun callKickUser(w: DetailsScreen, name: String?) {
            w.kickUser(name)
        }

        /**
         * Channel-user, contact and moderation callbacks all end in onUserChanged, which only
         * touches the secondary profile block of the matching user.
         */
        @JvmStatic
        fun onChannelUserChanged(w: DetailsScreen, user: ChannelUser) {
            w.onUserChanged(user.getName())
        }

        @JvmStatic
        fun callCloseActionsMenu(w: DetailsScreen, animate: Boolean) {
            w.closeActionsMenu(animate)
        }

        @JvmStatic
        fun callCloseOptionsMenu(w: DetailsScreen, animate: Boolean) {
            w.closeOptionsMenu(animate)
        }

        /**
         * The talk-target name and user are passed to handleContactMenu only for sending images or
         * photos; connect, disconnect and alert actions pass nulls.
         */
        @JvmStatic
        fun connectChannel(w: DetailsScreen, activity: MainActivity) {
            activity.handleContactMenu(w.contact, R.id.menu_connect_channel, null, null)
        }

        @JvmStatic
        fun sendImage(w: DetailsScreen, activity: MainActivity) {
            activity.handleContactMenu(w.contact, R.id.menu_send_image, w.getTalkUserName(), w.getTalkUser())
        }

        @JvmStatic
        fun callUngagUser(w: DetailsScreen, name: String?) {
            w.ungagUser(name)
        }

        @JvmStatic
        fun onContactUpdated(w: DetailsScreen, contact: Contact) {
            w.onUserChanged(contact.getName())
        }

        @JvmStatic
        fun onChannelUserUpdated(w: DetailsScreen, user: ChannelUser) {
            w.onUserChanged(user.getName())
        }

        /**
         * Moves the emergency pager one page right. updateEmergencyNavigation disables the arrow
         * at either end, and the page listener calls it again after each page change.
         */
        @JvmStatic
        fun showNextEmergency(w: DetailsScreen) {
            val pager = w.emergencyPager!!
            pager.currentItem = pager.currentItem + 1
        }

        @JvmStatic
        fun callUpdateEmergency(w: DetailsScreen) {
            w.updateEmergency()
        }

        @JvmStatic
        fun sendDefaultAlert(w: DetailsScreen, activity: MainActivity) {
            activity.handleContactMenu(w.contact, R.id.menu_send_default_alert, null, null)
        }

        @JvmStatic
        fun callUpdateEmergencyNavigation(w: DetailsScreen) {
            w.updateEmergencyNavigation()
        }

        /**
         * Mirror of showNextEmergency, one page left.
         */
        @JvmStatic
        fun showPreviousEmergency(w: DetailsScreen) {
            val pager = w.emergencyPager!!
            pager.currentItem = pager.currentItem - 1
        }

        @JvmStatic
        fun onContactRemoved(w: DetailsScreen, contact: Contact) {
            w.onUserChanged(contact.getName())
        }

        /**
         * Block, gag and trust notifications each only refresh the secondary block for that name.
         */
        @JvmStatic
        fun onUserBlocked(w: DetailsScreen, name: String?) {
            w.onUserChanged(name)
        }

        @JvmStatic
        fun onUserGagged(w: DetailsScreen, name: String?) {
            w.onUserChanged(name)
        }

        @JvmStatic
        fun onUserTrusted(w: DetailsScreen, name: String?) {
            w.onUserChanged(name)
        }

        @JvmStatic
        fun sendCameraPhoto(w: DetailsScreen, activity: MainActivity) {
            activity.handleContactMenu(w.contact, R.id.menu_send_camera_photo, w.getTalkUserName(), w.getTalkUser())
        }

        @JvmStatic
        fun disconnectChannel(w: DetailsScreen, activity: MainActivity) {
            activity.handleContactMenu(w.contact, R.id.menu_disconnect_channel, null, null)
        }

        @JvmStatic
        fun invalidateNow(w: DetailsScreen) {
            w.invalidate()
        }

        /**
         * Unlike optionsMenuOf this never returns null, because menuActions is a non-null val
         * assigned in the constructor.
         */
        @JvmStatic
        fun actionsMenuOf(w: DetailsScreen): TalkActionsMenu {
            return w.menuActions
        }

        @JvmStatic
        fun talkButtonOf(w: DetailsScreen): RoundButton? {
            return w.talkButton
        }

        @JvmStatic
        fun contactOf(w: DetailsScreen): Contact? {
            return w.contact
        }

        @JvmStatic
        fun dispatchOf(w: DetailsScreen): ContactPanelController {
            return w.contactActions
        }

        @JvmStatic
        fun historyOf(w: DetailsScreen): ChatController? {
            return w.talkHelper
        }

        @JvmStatic
        fun secondaryUserOf(w: DetailsScreen): ChannelUser? {
            return w.secondaryUser
        }

        /**
         * Same value as secondaryUserOf: the channel user behind the secondary profile block.
         */
        @JvmStatic
        fun getSelectedUser(w: DetailsScreen): ChannelUser? = secondaryUserOf(w)

        /**
         * A click on the primary profile block, as onClick handles its thumbnail: the menus
         * close and the contact's profile opens.
         */
        @JvmStatic
        fun onPrimaryClick(w: DetailsScreen) {
            val activity = w.activity ?: return
            w.closeActionsMenu(true)
            w.closeOptionsMenu(true)
            MainActivity.showProfile(activity, w.contact)
        }

        /**
         * A moderation change to a named user settles as onUserBlocked and the others do.
         */
        @JvmStatic
        fun clearChannelByName(w: DetailsScreen, name: String?) {
            w.onUserChanged(name)
        }

        /** clearChannelByName, under the name UiTask calls it. */
        @JvmStatic
        fun clearUserByName(w: DetailsScreen, name: String?) = clearChannelByName(w, name)

        /**
         * Same as refreshButtons: the title first, then the talk-tab buttons.
         */
        @JvmStatic
        fun onActivityReady(w: DetailsScreen, activity: MainActivity) {
            refreshButtons(w, activity)
        }

        /**
         * Any non-null contact leads to a full forced refresh; the argument is not compared with
         * the shown contact.
         */
        @JvmStatic
        fun updateContact(w: DetailsScreen, contact: Contact?) {
            w.onContactChanged(contact)
        }
    }

    /**
     * The talk options menu this screen makes; TalkOptionsMenu reaches the screen through it.
     */
    abstract inner class OptionsMenu(container: View?, content: View?, more: ImageButton?) : TalkOptionsMenu(container, content, more) {
        /**
         * Captured when the menu is built, so the screen's activity must be non-null at
         * construction; the !! on the next line throws otherwise.
         */
        @JvmField val owner: DetailsScreen = this@DetailsScreen
        @JvmField val activity: MainActivity = this@DetailsScreen.activity!!
    }

    /**
     * The session a contact menu checks before acting on a click: active while signed in.
     */
    @JvmField val accountFlow: SessionManager = session

    /**
     * Takes a contact menu's observer off the shown contact.
     */
    fun detachObserver(observer: ContactObserver?) {
        if (observer != null) {
            contact?.removeObserver(observer)
        }
    }

    /**
     * Deadline in elapsedRealtime ms before which updateUsersList will not rebuild; 0 means none.
     * Event 107 for the shown channel sets it to now plus 5000. A successful users snapshot, a
     * contact change or retryUsersList clears it.
     */
    private var listRetryTime = 0L
    /**
     * Spinner built once, on the first connecting state seen by updateButtons, and reused until
     * onDestroy releases it.
     */
    private var progressDrawable: RotatingDrawable? = null
    /**
     * Plug-in status subscription made by each onPopupShown. The previous one is disposed first,
     * and onClosed and onDestroy dispose it too.
     */
    private var subscriptionDisposable: Disposable? = null
    /**
     * Sorted copy of the emergencies, rebuilt by updateEmergency. The pager adapter reads it.
     * While it is null, getCount is 0 and every page position is POSITION_NONE.
     */
    private var emergencyList: ArrayList<EmergencyRecipient>? = null
    /**
     * The contact this screen shows. Only update() assigns it, from the session selection, with
     * invalid contacts turned into null.
     */
    private var contact: Contact? = null
    /**
     * Contact shown in the second profile block, or null when none applies or when contactActions
     * handles the active incoming message. onUserChanged compares names against it.
     */
    private var secondaryContact: Contact? = null
    /**
     * Channel user behind the secondary block. The menus and the knob read it through
     * secondaryUserOf.
     */
    private var secondaryUser: ChannelUser? = null
    /**
     * Created together with secondaryProfileBlock on the first update() that reaches the profile
     * section. releaseProfileBlocks nulls both, so the next update rebuilds them; this is what
     * layout changes and event 69 rely on.
     */
    private var profileBlock: TalkContactItemView? = null
    private var secondaryProfileBlock: TalkContactItemView? = null
    /**
     * Guard for update(): it does its work only while this is false, and then sets it true.
     * invalidate, refresh, updateContent and events 130 and 161 clear it first. So repeated update
     * calls between invalidations cost nothing.
     */
    private var requestedRefresh = false
    /**
     * elapsedRealtime of the last channel-users request, with 0 meaning none yet, so the next
     * rebuild requests at once. It limits requests to one per 5000 ms, or per 1000 ms on mesh
     * accounts. Event 1 and a contact change reset it.
     */
    private var lastSyncTime = 0L
    /**
     * Number of admin users counted by the last users-list build. update() uses it as the online
     * count of the synthetic "admin" target.
     */
    private var adminCount = 0
    /**
     * This and the next three fields mirror the media sink's state; updateAudioState compares them
     * with fresh values to detect a change.
     */
    private var bluetoothAvailable = false
    private var audioBusy = false
    private var audioDeviceSelected: AudioDevice? = null
    /**
     * Contact whose history tab should open once update() shows it. Set by setPendingContact, and
     * cleared when it matches or when the screen closes.
     */
    private var pendingContact: Contact? = null
    /**
     * Channel user linked to the secondary ChatUser in update(). Its trust flag feeds the
     * secondaryActive test on dispatch channels.
     */
    private var trackedStatus: ChannelUser? = null
    /**
     * Status of the shown contact at the last check. A change marks the users list stale in
     * update() and refreshes the title on event 7.
     */
    private var lastStatus = 0
    /**
     * Last tab reported by trackScreen. Setting it to null makes the next trackScreen report
     * again.
     */
    private var lastTabValue: MainTab? = null
    /**
     * True while the users list reflects current data; false asks updateUsersList to rebuild it.
     * It starts true, and update() clears it when the shown contact changes.
     */
    private var usersListUpdated = true
    private var audioOutput: MediaSink.Route = MediaSink.Route.SPEAKER
    /**
     * Extra audio devices such as wearables. They are refilled only by a forced updateAudioState
     * and sorted with AudioDevice's comparator.
     */
    private val deviceList = ArrayList<AudioDevice>()
    /**
     * Tab to Point(x offset, width) of its tab-bar item, filled by onTabLayout and read by
     * moveTabStrip.
     */
    private val contactInfoMap = HashMap<MainTab?, Point>()

    @SuppressLint("UseSparseArrays")
    private val deviceMap = HashMap<Int, ChatEntry>()
    /**
     * Set when a banner display should be logged the next time trackUpsellBanner finds it visible
     * on the talk tab. It is cleared after logging, so each showing is logged at most once.
     */
    private var upsellBannerPending = false
    /**
     * Carries message 1, which handleMessage turns into an updateUsersList call. updateUsersList
     * posts it with a delay when a users request is throttled, and cancelListRefresh removes it.
     */
    private var handler: CameraHandler? = CameraHandler(this)
    private var detailsTabView: ViewGroup? = null
    private var detailsTabStrip: View? = null
    private var detailsTabMargin: View? = null
    private var contactFrame: ViewGroup? = null
    private var contactWrapper: SlidingFrameLayout? = null
    private var usersSearchBox: ClearButtonEditText? = null
    private var usersSearchIcon: View? = null
    private var usersSearchFlipper: ViewFlipper? = null
    private var usersList: ListViewEx? = null
    private var usersEmpty: TextView? = null
    private var warningWrapper: View? = null
    private var warningText: TextView? = null
    private var buttonWrapper: View? = null
    private var talkButton: RoundButton? = null
    private var volumeText: TextView? = null
    private var detailsFlipper: ViewFlipper? = null
    private var audioButton: ImageButtonEx? = null
    private var carModeButton: ImageButtonEx? = null
    private var qosButton: ImageButtonEx? = null
    private var voxButton: ImageButtonEx? = null
    private var replayButton: ImageButtonEx? = null
    private var imageButton: ImageButtonEx? = null
    private var alertButton: ImageButtonEx? = null
    private var connectButton: ImageButtonEx? = null
    private var disconnectButton: ImageButtonEx? = null
    private var progressButton: ImageButtonEx? = null
    private var emergencyView: View? = null
    private var sendingEmergency: View? = null
    private var receivingEmergency: View? = null
    private var sendingEmergencyText: TextView? = null
    private var exitEmergencyButton: Button? = null
    private var sendEmergencyPortrait: Button? = null
    private var sendEmergencyLandscape: Button? = null
    private var emergencyPager: ViewPager? = null
    private var nextEmergencyButton: ImageButtonEx? = null
    private var previousEmergencyButton: ImageButtonEx? = null
    private var upsellBanner: LinearLayout? = null
    private var upsellIcon: ImageView? = null
    private var upsellMessage: TextView? = null
    /**
     * Settings entries listened to for the screen's lifetime. updatesFlag's value also gates the
     * image button, and onDestroy releases all three.
     */
    private var updatesFlag: SettingEntry<Boolean>? = null
    private var pendingReportFlag: SettingEntry<Boolean>? = null
    private var svipFlag: SettingEntry<Boolean>? = null
    private var talkHelper: ChatController? = null
    /**
     * Popup anchored on the contact frame's actions button.
     */
    private val menuActions: TalkActionsMenu
    /**
     * Dispatch controller built over the contact frame and the banner frame. It decides which
     * incoming messages it handles itself and which user rows it can act on.
     */
    private val contactActions: ContactPanelController
    private var optionsButton: ImageButtonEx? = null
    /**
     * Options popup anchored on the options button. It is always assigned in the constructor,
     * though its inflated content may be null.
     */
    private val optionsMenu: TalkOptionsMenu?
    private var deviceSelector: Dispatcher? = null
    /**
     * Each updateX method redraws its button only while its flag is set and the talk tab is
     * visible. Changes that arrive while hidden therefore wait until the tab shows.
     */
    private var audioButtonDirty = false
    private var qosButtonDirty = false
    private var voxButtonDirty = false
    private var emergencyAdapter: PagerAdapter? = null

    /**
     * Every lookup below is under root. The !! calls throw on detailsTabView, contactFrame and
     * warningWrapper before the combined check is reached. The search box, icon and flipper and
     * the upsell views are not part of that check.
     */
    init {
        detailsTabView = root.findViewById<View>(R.id.details_tab) as ViewGroup?
        detailsTabStrip = detailsTabView!!.findViewById(R.id.details_tab_strip)
        detailsTabMargin = detailsTabView!!.findViewById(R.id.details_tab_margin)
        contactFrame = root.findViewById<View>(R.id.details_contact) as ViewGroup?
        contactWrapper = contactFrame!!.findViewById<View>(R.id.details_contact_wrapper) as SlidingFrameLayout?
        usersSearchBox = root.findViewById<View>(R.id.details_users_search) as ClearButtonEditText?
        usersSearchIcon = root.findViewById(R.id.details_users_search_icon)
        usersSearchFlipper = root.findViewById<View>(R.id.details_users_search_flipper) as ViewFlipper?
        usersList = root.findViewById<View>(R.id.details_users_list) as ListViewEx?
        usersEmpty = root.findViewById<View>(R.id.details_users_empty) as TextView?
        warningWrapper = root.findViewById(R.id.details_warning_wrapper)
        warningText = warningWrapper!!.findViewById<View>(R.id.details_warning) as TextView?
        buttonWrapper = root.findViewById(R.id.details_button_wrapper)
        talkButton = root.findViewById<View>(R.id.round_button) as RoundButton?
        volumeText = root.findViewById<View>(R.id.volume) as TextView?
        detailsFlipper = root.findViewById<View>(R.id.details_flipper) as ViewFlipper?
        audioButton = root.findViewById<View>(R.id.details_button_audio) as ImageButtonEx?
        carModeButton = root.findViewById<View>(R.id.details_button_car_mode) as ImageButtonEx?
        qosButton = root.findViewById<View>(R.id.details_button_qos) as ImageButtonEx?
        voxButton = root.findViewById<View>(R.id.details_button_vox) as ImageButtonEx?
        replayButton = root.findViewById<View>(R.id.details_button_replay) as ImageButtonEx?
        imageButton = root.findViewById<View>(R.id.details_button_image) as ImageButtonEx?
        alertButton = root.findViewById<View>(R.id.details_button_alert) as ImageButtonEx?
        connectButton = root.findViewById<View>(R.id.details_button_connect) as ImageButtonEx?
        disconnectButton = root.findViewById<View>(R.id.details_button_disconnect) as ImageButtonEx?
        progressButton = root.findViewById<View>(R.id.details_button_progress) as ImageButtonEx?
        emergencyView = root.findViewById(R.id.details_emergency)
        sendingEmergency = root.findViewById(R.id.sending_emergency)
        receivingEmergency = root.findViewById(R.id.receiving_emergency)
        sendingEmergencyText = root.findViewById<View>(R.id.details_sending_emergency_text) as TextView?
        exitEmergencyButton = root.findViewById<View>(R.id.details_exit_emergency_button) as Button?
        sendEmergencyPortrait = root.findViewById<View>(R.id.send_emergency_portrait) as Button?
        sendEmergencyLandscape = root.findViewById<View>(R.id.send_emergency_landscape) as Button?
        emergencyPager = root.findViewById<View>(R.id.details_emergencies_pager) as ViewPager?
        nextEmergencyButton = root.findViewById<View>(R.id.next_emergency_button) as ImageButtonEx?
        previousEmergencyButton = root.findViewById<View>(R.id.previous_emergency_button) as ImageButtonEx?
        upsellBanner = root.findViewById<View>(R.id.details_talk_upsell_banner) as LinearLayout?
        upsellIcon = root.findViewById<View>(R.id.details_talk_upsell_banner_icon) as ImageView?
        upsellMessage = root.findViewById<View>(R.id.details_talk_upsell_banner_message) as TextView?
        if (detailsTabView == null || detailsTabStrip == null || detailsTabMargin == null || contactFrame == null
            || contactWrapper == null || usersList == null || usersEmpty == null || warningWrapper == null
            || warningText == null || buttonWrapper == null || talkButton == null || volumeText == null
            || detailsFlipper == null || audioButton == null || carModeButton == null || qosButton == null
            || voxButton == null || replayButton == null || imageButton == null || alertButton == null
            || connectButton == null || disconnectButton == null || progressButton == null || emergencyView == null
            || sendingEmergency == null || receivingEmergency == null || sendingEmergencyText == null
            || exitEmergencyButton == null || sendEmergencyPortrait == null || sendEmergencyLandscape == null
            || emergencyPager == null || nextEmergencyButton == null || previousEmergencyButton == null
        ) {
            throw RuntimeException("can't find a control")
        }

        // Each listener registered here stays for the screen's lifetime; onDestroy releases the
        // entries and nulls the fields.
        updatesFlag = AppState.getConfig().allowImageMessageEntry().also { it.addListener(MainActivityCallback(this, activity)) }
        pendingReportFlag = AppState.getConfig().allowCallAlertMessageEntry().also { it.addListener(MainActivityCallback2(activity)) }
        svipFlag = AppState.getConfig().enableCarModeEntry().also { it.addListener(MainActivityCallback(this, activity)) }

        // One DateSeparatorProvider is shared by the list builder and the item handler, so both
        // see the same date separators.
        val store = DateSeparatorProvider()
        val messageFactory = DefaultHistoryLoader()
        val loader = HistoryListBuilder(store)
        val repository = HistoryItemHandler(loader, store)
        val imageCache = activity.deepLinkHandler
        // Host callbacks route the history panel to this screen. Visibility and cancel follow
        // paused, the duration is the activity's resume time while visible and 0 otherwise, and
        // dialogs go through the screen's dialog slot.
        talkHelper = object : ChatController(activity, session, messageFactory, repository, progressSink, activity, imageCache) {
            // A history tap on a user inside channelName. An unknown channel is logged and
            // ignored. Non-mesh accounts open the channel-user profile. On mesh, canPerform may
            // take the tap; otherwise showContactInfo gets the user found in contacts.
            override fun textTo(userName: String?, channelName: String?) {
                val channel = session.getContacts().findChannel(channelName)
                if (channel == null) {
                    AppGlobals.logSink.error("(HISTORY) Attempted to select a user from an invalid channel $channelName", null)
                    return
                }
                if (!session.isMeshAccount()) {
                    MainActivity.showChannelUserProfile(activity, userName, channelName)
                    return
                }
                if (dispatchOf(this@DetailsScreen).canPerform(channel.findUser(userName), CallEventLogger.CallMethod.HISTORY)) {
                    return
                }
                showContactInfo(session.getContacts().findUser(userName), userName)
            }

            override fun hide() {
                val visible = this@DetailsScreen.paused
                callCloseActionsMenu(this@DetailsScreen, visible)
                callCloseOptionsMenu(this@DetailsScreen, visible)
            }

            // On mesh, taps on the account itself or on the already-selected contact are ignored,
            // and a known recipient becomes the new selection. Without a recipient, a name posts a
            // MessageEntry of kind 45 with its label. Other accounts open the recipient's profile.
            override fun showContactInfo(recipient: Contact?, name: String?) {
                if (session.isMeshAccount()) {
                    val me = session.getAccountId()
                    val selected = session.getSelectedContact().getContact()
                    if (ContactNames.nameMatches(recipient, me) || ContactNames.namesEqual(name, me) || ContactNames.nameMatches(selected, name)) {
                        return
                    }
                    if (recipient != null) {
                        session.selectContact(recipient, null, null, ScreenId.History)
                        return
                    }
                }
                if (recipient == null) {
                    if (name != null) {
                        val account = session.getAccount()
                        val network = session.getContacts()
                        val text = AppGlobals.displayNames.getNameLabel(network, account, name, null, false).text?.toString()
                        session.postEvent(MessageEntry(45, null, text, null, 0L))
                    }
                    return
                }
                MainActivity.showProfile(activity, recipient)
            }

            // The activity's current dialog is closed before the new one is stored, so only one is
            // open at a time.
            override fun setDialog(dialog: Dialog?) {
                clear()
                this@DetailsScreen.setDialog(dialog)
            }

            override fun getDuration(): Long {
                return if (this@DetailsScreen.paused) activity.getResumeTime() else 0L
            }

            override fun getContact(): ChannelUser? {
                return callGetTalkUser(this@DetailsScreen)
            }

            override fun getTitle(): String? {
                return callGetTalkUserName(this@DetailsScreen)
            }

            override fun isActive(): Boolean {
                val screen = this@DetailsScreen
                return screen.paused && screen.finished && screen.getCurrentTab() == MainTab.HISTORY
            }

            override fun getChannel(): Contact? {
                return contactOf(this@DetailsScreen)
            }

            override fun isVisible(): Boolean {
                return this@DetailsScreen.paused
            }

            // As the other history hosts do, cancelable follows visibility.
            override fun isCancelable(): Boolean {
                return this@DetailsScreen.paused
            }

            override fun setEnabled2(value: Boolean) {
            }

            override fun dismiss() {
                callUpdateEmergency(this@DetailsScreen)
            }

            // Expanded means the contact frame is GONE; setExpanded toggles that same visibility.
            override fun isExpanded(): Boolean {
                return contactFrameOf(this@DetailsScreen) != null && contactFrameOf(this@DetailsScreen)!!.visibility == View.GONE
            }

            override fun onDialogShown(dialog: Dialog) {
                this@DetailsScreen.showDialog(dialog)
            }

            override fun clear() {
                this@DetailsScreen.activity?.closeDialog()
            }

            override fun setExpanded(expanded: Boolean) {
                contactFrameOf(this@DetailsScreen)!!.visibility = if (expanded) View.GONE else View.VISIBLE
            }
        }
        // The history panel builds its views into the flipper's third child.
        talkHelper!!.onCreateView(detailsFlipper!!.getChildAt(2))
        // The actions popup is anchored inside contactFrame on this button.
        val actionsButton = contactFrame!!.findViewById<View>(R.id.details_button_actions) as ImageButton
        Icons.setDrawable(actionsButton, "ic_expand")
        Icons.setDrawable(carModeButton, "ic_car_mode")
        val actionsParent = contactFrame!!
        val actionsView = activity.layoutInflater.inflate(R.layout.details_menu_actions, null)
        menuActions = object : TalkActionsMenu(actionsParent, actionsView, actionsButton) {
            // Opening either popup closes the other: this hides the options menu, and the options
            // menu's onPopupShown hides this one. It also drops texting focus from the history
            // input.
            override fun onPopupShown() {
                historyOf(this@DetailsScreen)!!.clearTextingFocus()
                if (optionsMenuOf(this@DetailsScreen) != null) {
                    optionsMenuOf(this@DetailsScreen)!!.setState(false, true, false)
                }
            }

            override fun getCurrentItem(): Contact? {
                return contactOf(this@DetailsScreen)
            }

            override fun getSecondaryUserValue(): ChannelUser? {
                return secondaryUserOf(this@DetailsScreen)
            }

            override fun canShowMenu(): Boolean {
                return activity.canShowDialogs()
            }

            override fun onHide() {
                actionsMenuOf(this@DetailsScreen).updateButtonVisibility()
            }

            // Items from both popups end in onMenuAction; the name argument is not passed on.
            override fun onMenuItemSelected(id: Int, recipient: Contact?, name: String?, user: ChannelUser?, sender: ChannelUser?, lastUser: ChannelUser?, target: RateState?) {
                this@DetailsScreen.onMenuAction(id, recipient, user, sender, lastUser, target)
            }
        }
        val dispatchService = Services.getDispatchService()
        val bannerFrame = root.findViewById<View>(R.id.dispatch_banner_frame) as ViewGroup
        val contactView = actionsParent
        val contactInner = contactView.findViewById<View>(R.id.details_contact_inner)
        // Built after menuActions, which it receives, so the panel can act on the same contact
        // menu.
        contactActions = ContactPanelController(dispatchService, activity, menuActions, bannerFrame, contactView, contactInner)
        optionsButton = root.findViewById<View>(R.id.details_button_options) as ImageButtonEx?
        Icons.setDrawable(optionsButton, "ic_tune")
        // Failing to inflate the options content is logged, and the menu is then built with null
        // content.
        var optionsView: View?
        try {
            optionsView = activity.layoutInflater.inflate(R.layout.details_menu_options, null)
        } catch (e: Throwable) {
            Log2.logException("Can't inflate contact options", e)
            optionsView = null
        }
        val options = optionsButton
        optionsMenu = object : OptionsMenu(options, optionsView, options) {
            override fun onHide() {
                if (optionsMenuOf(this@DetailsScreen) != null) {
                    optionsMenuOf(this@DetailsScreen)!!.updateButtonVisibility()
                }
            }

            override fun getCurrentItem(): Contact? {
                return contactOf(this@DetailsScreen)
            }

            override fun getSecondaryUserValue(): ChannelUser? {
                return secondaryUserOf(this@DetailsScreen)
            }

            override fun canShowMenu(): Boolean {
                return activity.canShowDialogs()
            }

            override fun onMenuItemSelected(id: Int, recipient: Contact?, name: String?, user: ChannelUser?, sender: ChannelUser?, lastUser: ChannelUser?, target: RateState?) {
                this@DetailsScreen.onMenuAction(id, recipient, user, sender, lastUser, target)
            }

            override fun onPopupShown() {
                actionsMenuOf(this@DetailsScreen).setState(false, true, false)
            }
        }
        updateTalkButtonStyle()
        talkButton!!.setPlateFocusedColor(
            activity.resources.getColor(
                if (activity.isNightMode()) R.color.selector_background_focused_light
                else R.color.selector_background_focused_dark
            )
        )
        // The talk-active flag is cleared on every release. A cancelled release, or a locked mode,
        // stops there. In toggle mode (settings.isDefault) a release begins a message when nothing
        // is outgoing and ends it otherwise. In hold-to-talk mode the release always ends it.
        // After a handled release the headset router is reset.
        talkButton!!.setListener(object : RoundButton.ActionListener {
            override fun onRelease(button: RoundButton, cancelled: Boolean) {
                dispatchOf(this@DetailsScreen).setTalkActive(false)
                if (cancelled) {
                    return
                }
                val mode = AppState.getPttButtons().settings
                if (mode.isLocked) {
                    return
                }
                if (mode.isDefault()) {
                    if (this@DetailsScreen.session.getMessageManager().getOutgoing() != null) {
                        Log2.logInfo("Message end (touch, toggle)")
                        endMessage(this@DetailsScreen)
                    } else {
                        Log2.logInfo("Message begin (touch, toggle)")
                        beginMessage(this@DetailsScreen)
                    }
                } else {
                    Log2.logInfo("Message end (touch, hold to talk)")
                    endMessage(this@DetailsScreen)
                }
                val headset = AppServices.getSessionStore()
                if (headset != null) {
                    headset.resetRouter()
                    Log2.logInfo("Headset hook down reset by screen button: " + headset.isBusy)
                }
            }

            // The talk-active flag is set before the lock check, so even a locked press marks it,
            // and onRelease clears it again. Hold-to-talk begins the message on press; toggle mode
            // waits for the release.
            override fun onPress(button: RoundButton) {
                dispatchOf(this@DetailsScreen).setTalkActive(true)
                val mode = AppState.getPttButtons().settings
                if (mode.isLocked) {
                    activity.showError(AppState.getLanguageManager().getString("details_disabled_screen_button"))
                    return
                }
                if (!mode.isDefault()) {
                    Log2.logInfo("Message begin (touch, hold to talk)")
                    beginMessage(this@DetailsScreen)
                }
            }
        })
        talkButton!!.setUnitsPerRevolution(20)
        talkButton!!.setKnobListener(object : RoundButton.KnobListener {
            override fun onKnobRelease() {
                if (talkButtonOf(this@DetailsScreen) != null) {
                    // Knob position maps to gain as minus twenty times the position, rounded.
                    // Position 0.5 gives gain -10 and position -0.25 gives 5. canStartKnob
                    // applies the inverse, so pressing and releasing without moving keeps the
                    // stored gain.
                    val gain = -Math.round(talkButtonOf(this@DetailsScreen)!!.getKnobPosition() * 20.0).toInt()
                    // The user name was put on the button by canStartKnob. A null name means no
                    // user could be resolved, and no gain is written.
                    val name = talkButtonOf(this@DetailsScreen)!!.getData() as String?
                    if (name != null) {
                        this@DetailsScreen.session.setMemberLevel(name, gain)
                    }
                    volumeTextOf(this@DetailsScreen)!!.visibility = View.GONE
                }
            }

            // The knob starts only when a user can be resolved and audio.isNetworkAvailable is
            // false. A ChatUser contact gives its own name. A Channel2 gives the first non-null of
            // the selected channel user, the secondary user and the current speaker. The name, or
            // null, is stored on the button for the other knob callbacks. Example: a stored gain
            // of 6 sets position -0.3, which maps back to 6.
            override fun canStartKnob(): Boolean {
                val audio = AppState.getContactsStore()
                val button = talkButtonOf(this@DetailsScreen)
                var result = false
                if (button != null && audio != null) {
                    val locked = audio.isNetworkAvailable
                    var name: String? = null
                    if (!locked) {
                        var title: CharSequence?
                        val current = contactOf(this@DetailsScreen)
                        if (current != null) {
                            if (current is ChatUser) {
                                name = current.getName()
                                title = BasePopupMenu.getUserVolumeText(name)
                            } else if (current is Channel2) {
                                val user = BasePopupMenu.firstNonNull(
                                    this@DetailsScreen.session.getSelectedContact().getChannelUser(),
                                    secondaryUserOf(this@DetailsScreen), current.getCurrentSpeaker()
                                )
                                if (user != null) {
                                    name = user.getName()
                                    title = BasePopupMenu.getUserName(user)
                                } else {
                                    title = null
                                }
                            } else {
                                title = null
                            }
                        } else {
                            title = null
                        }
                        if (name != null) {
                            val gain = audio.getUserIdFor(name)
                            Log2.logInfo("Start gain for $name is $gain")
                            talkButtonOf(this@DetailsScreen)!!.setKnobPosition(-gain.toDouble() / 20.0)
                            volumeTextOf(this@DetailsScreen)!!.text = title
                            volumeTextOf(this@DetailsScreen)!!.visibility = View.VISIBLE
                        }
                    }
                    talkButtonOf(this@DetailsScreen)!!.setData(name)
                    if (name != null) {
                        result = true
                    }
                }
                return result
            }

            // Writes the gain continuously while the knob turns, with the same mapping as
            // onKnobRelease, which writes it once more and hides the volume text.
            override fun onKnobChanged(position: Double) {
                if (talkButtonOf(this@DetailsScreen) != null) {
                    val gain = -Math.round(position * 20.0).toInt()
                    val name = talkButtonOf(this@DetailsScreen)!!.getData() as String?
                    if (name != null) {
                        this@DetailsScreen.session.setMemberLevel(name, gain)
                    }
                }
            }
        })
        replayButton!!.setOnClickListener(this)
        Icons.setDrawable(replayButton, "ic_replay")
        qosButton!!.setOnClickListener(this)
        // Car mode uses a shared listener instance; the next buttons get listeners that carry the
        // screen and the activity.
        carModeButton!!.setOnClickListener(CarModeButtonListener.instance)
        voxButton!!.setOnClickListener(MainButtonClickListener(this, activity))
        voxButton!!.setOnLongClickListener(PttButtonLongClickListener(activity))
        alertButton!!.setOnClickListener(this)
        alertButton!!.setOnLongClickListener(HomeLongClickListener(this, activity))
        Icons.setDrawable(alertButton, "ic_alert_message")
        imageButton!!.setOnClickListener { sendCameraPhoto(this, activity) }
        imageButton!!.setOnLongClickListener(MainActivityLongClickListener(this, activity))
        // The camera icon is shown when the device has a camera, the image icon otherwise; both
        // send through sendCameraPhoto.
        Icons.setDrawable(imageButton, if (DeviceInfo2.hasCamera()) "ic_camera" else "ic_image")
        connectButton!!.setOnClickListener(ActivityClickListener4(this, activity))
        Icons.setDrawable(connectButton, "ic_connect_channel")
        disconnectButton!!.setOnClickListener(MainActivityClickListener(this, activity))
        Icons.setDrawableForStyle(disconnectButton, "ic_connect_channel", IconTint.GREEN)
        usersList!!.onItemClickListener = UsersListClickListener(this)
        usersList!!.onItemLongClickListener = ContactsLongClickListener(this)
        // Each keystroke marks the list stale and rebuilds it at once. The filtering itself
        // happens in updateUsersList through matchesFilter.
        usersSearchBox!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                resetUsersList(this@DetailsScreen)
                this@DetailsScreen.updateUsersList()
            }

            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        usersSearchBox!!.setClearButtonDrawable(Icons.getDrawable("ic_clear_text"))
        Icons.setDrawable(usersSearchIcon, "ic_search")
        usersSearchIcon!!.setOnClickListener { showUsersSearch(this) }
        setupUsersList()
        // The selector must exist before updateAudioState(true), because a forced update calls
        // deviceSelector!!.refresh().
        deviceSelector = Dispatcher(audioButton!!, this)
        updateAudioState(true)
        // All three buttons start dirty, so the first visible talk tab draws them.
        audioButtonDirty = true
        qosButtonDirty = true
        voxButtonDirty = true
        // D-pad links from the buttons around the talk button back to it; updateFocusOrder sets
        // the talk button's own links.
        imageButton!!.nextFocusDownId = R.id.round_button
        alertButton!!.nextFocusDownId = R.id.round_button
        disconnectButton!!.nextFocusDownId = R.id.round_button
        connectButton!!.nextFocusDownId = R.id.round_button
        audioButton!!.nextFocusUpId = R.id.round_button
        voxButton!!.nextFocusUpId = R.id.round_button
        qosButton!!.nextFocusUpId = R.id.round_button
        optionsButton!!.nextFocusUpId = R.id.round_button
        exitEmergencyButton!!.setOnClickListener(ActionClickListener3(activity, 0))
        val color = activity.resources.getColor(
            if (activity.isNightMode()) R.color.emergency_background_light
            else R.color.emergency_background_dark
        )
        Icons.cache.setTextIcon(sendEmergencyPortrait, "ic_alert", null, 0, color)
        Icons.cache.setTextIcon(sendEmergencyLandscape, "ic_alert", null, 0, color)
        // Both emergency buttons get touch and key listeners rather than a click listener.
        attachEmergencyButton(sendEmergencyPortrait!!)
        attachEmergencyButton(sendEmergencyLandscape!!)
        emergencyAdapter = object : EmergencyPagerAdapter() {
            // A page is kept when its emergency is still listed: its label is updated with a
            // 1-based index and the total, and its new index is returned. Pages whose emergency is
            // gone or unset return POSITION_NONE, so notifyDataSetChanged removes them. Example:
            // three emergencies, page showing the second gives update(item, 2, 3) and returns 1.
            override fun getItemPosition(`object`: Any): Int {
                if (emergencyListOf(this@DetailsScreen) == null) {
                    return POSITION_NONE
                }
                if (`object` !is ReceivedEmergencyView) {
                    return POSITION_UNCHANGED
                }
                val view = `object`
                for (i in 0 until emergencyListOf(this@DetailsScreen)!!.size) {
                    val shownEmergency = view.emergency
                    if (shownEmergency != null) {
                        val item = emergencyListOf(this@DetailsScreen)!![i]
                        if (item.matches(shownEmergency)) {
                            view.update(item, i + 1, emergencyListOf(this@DetailsScreen)!!.size)
                            return i
                        }
                    }
                }
                return POSITION_NONE
            }

            // A position outside the list binds a null emergency, with the label still based on
            // position + 1 and the list size.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = ReceivedEmergencyView(activity)
                view.bind(
                    if (position >= 0 && position < emergencyListOf(this@DetailsScreen)!!.size) emergencyListOf(this@DetailsScreen)!![position] else null,
                    position + 1, emergencyListOf(this@DetailsScreen)!!.size, ReceivedEmergencyClickListener(this, view)
                )
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as ReceivedEmergencyView)
            }

            override fun getCount(): Int {
                return if (emergencyListOf(this@DetailsScreen) != null) emergencyListOf(this@DetailsScreen)!!.size else 0
            }

            override fun getPageTitle(position: Int): CharSequence {
                return ""
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view === `object`
            }
        }
        // Keeps up to 100 pages alive on each side of the current one, so getItemPosition can
        // update existing pages in place.
        emergencyPager!!.offscreenPageLimit = 100
        emergencyPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                callUpdateEmergencyNavigation(this@DetailsScreen)
            }
        })
        emergencyPager!!.adapter = emergencyAdapter
        nextEmergencyButton!!.setOnClickListener { showNextEmergency(this) }
        previousEmergencyButton!!.setOnClickListener { showPreviousEmergency(this) }
        // A restored bundle forces an update that can bring back the saved tab when its contact id
        // matches.
        if (savedInstanceState != null) {
            update(true, false, savedInstanceState)
        }
        upsellIcon!!.setImageDrawable(Icons.getDrawableForStyle("ic_alert", IconTint.WHITE))
    }

    /**
     * Non-forced, so update() still returns early unless the screen is visible and finished or an
     * emergency applies.
     */
    private fun invalidate() {
        requestedRefresh = false
        update(false, false, null)
    }

    /**
     * Detaches both blocks from their parents and releases them; the next update() recreates them.
     */
    private fun releaseProfileBlocks() {
        val primary = profileBlock
        if (primary != null) {
            UiUtils.removeFromParent(primary.getContainer())
            primary.release()
        }
        val secondary = secondaryProfileBlock
        if (secondary != null) {
            UiUtils.removeFromParent(secondary.getContainer())
            secondary.release()
        }
        profileBlock = null
        secondaryProfileBlock = null
    }

    private fun refreshVoxButton() {
        voxButtonDirty = true
        updateVoxButton()
    }

    /**
     * Moderation code 11, scheduled on ClientHolder.client rather than the screen's session. An
     * empty name is skipped here, not only a null one.
     */
    private fun kickUser(name: String?) {
        if (activity != null && name != null) {
            val shown = contact
            if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL) {
                val channel: Contact? = contact as Channel2
                val refresh = Runnable { onUserChanged(name) }
                if (channel != null && !StringUtils.isNullOrEmpty(name)) {
                    val client = ClientHolder.client
                    val channelName = channel.getName()
                    ChannelModerationRequest(client, channel as Channel2, 11, name).schedule(null, null)
                    refresh.run()
                }
            }
        }
    }

    /**
     * Marks the list stale and rebuilds it at once, within updateUsersList's own tab and
     * visibility checks.
     */
    private fun invalidateUsers() {
        usersListUpdated = false
        updateUsersList()
    }

    /**
     * Animation is used only when asked for, while the screen is visible and the activity is
     * visible.
     */
    private fun closeActionsMenu(animate: Boolean) {
        val activity: MainActivity = activity ?: return
        menuActions.setState(false, animate && paused && activity.isActivityVisible(), false)
    }

    private fun closeOptionsMenu(animate: Boolean) {
        val activity: MainActivity? = activity
        if (activity != null) {
            val menu: BasePopupMenu? = optionsMenu
            menu?.setState(false, animate && paused && activity.isActivityVisible(), false)
        }
    }

    /**
     * Same shape as applyBlock with moderation code 10.
     */
    private fun ungagUser(name: String?) {
        if (name != null) {
            val shown = contact
            if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL) {
                val channel: Contact = contact as Channel2
                ChannelModerationRequest(session, channel as Channel2, 10, name).schedule(null, null)
                onUserChanged(name)
            }
        }
    }

    /**
     * Logs "upsell_banner_displayed" with the extra-info tag when the banner is visible on the
     * talk tab, then clears the pending flag. A locked channel reports the channel name "echo";
     * any other reports its name passed through hashedUserId. A missing extra-info object or tag
     * logs nothing and leaves the flag set.
     */
    private fun trackUpsellBanner(current: Contact?) {
        if (upsellBannerPending && current != null && current.hasExtraInfo()) {
            val banner: View? = upsellBanner
            if (banner != null && banner.visibility == View.VISIBLE && getCurrentTab() == MainTab.TALK) {
                val info: UpsellInfo = current.getExtraInfo() as ChannelExtras? ?: return
                val tag = info.getTag() ?: return
                val tracker = AppServices.getLogger()
                val event = AnalyticsEvent("upsell_banner_displayed")
                event.putValue("id", tag)
                var channelName: String? = null
                if (current.isLocked() == true) {
                    channelName = "echo"
                } else {
                    val name = current.getName()
                    if (name != null) {
                        val crypto = AppServices.getProxy()
                        channelName = hashedUserId(name, null, crypto)
                    }
                }
                event.putValue("channel_name", channelName)
                tracker.logEvent(event)
                upsellBannerPending = false
            }
        }
    }

    /**
     * A TALK request logs talk_screen_view unless the selection source is None. A shown contact
     * not in the contact list is forced onto HISTORY. The flip slides only when animate is true
     * and the screen is visible: 200 ms, decelerating, with input blocked for the same time.
     * Example: going from index 0 to 2 slides in from the right and out to the left.
     */
    @MainThread
    private fun showTab(requested: MainTab?, animate: Boolean) {
        var tab = requested
        val talk = MainTab.TALK
        val history = MainTab.HISTORY
        val activity = activity ?: return
        if (tab == talk) {
            val current = session.getSelectedContact()
            val selected = current.getContact()
            val source = current.getSource()
            if (source != ScreenId.None) {
                val tracker = AppServices.getLogger()
                val event = AnalyticsEvent("talk_screen_view")
                if (selected != null) {
                    event.putValue("type", selected.getTypeName())
                    if (source != null) {
                        event.putValue("source", source.name)
                    }
                }
                tracker.logEvent(WrappedEvent(event))
            }
        }
        if (contact != null && !isInContacts()) {
            tab = history
        }
        val index = MainTab.toIndex(tab)
        val animator = detailsFlipper
        if (animator != null && index != animator.displayedChild) {
            activity.closeContextMenu()
            var inAnimation: Animation?
            var outAnimation: Animation?
            if (animate && paused) {
                try {
                    inAnimation = AnimationUtils.loadAnimation(
                        activity,
                        if (index > detailsFlipper!!.displayedChild) R.anim.ani_in_from_right else R.anim.ani_in_from_left
                    )
                    outAnimation = AnimationUtils.loadAnimation(
                        activity,
                        if (index > detailsFlipper!!.displayedChild) R.anim.ani_out_to_left else R.anim.ani_out_to_right
                    )
                    val duration = 200L
                    inAnimation.duration = duration
                    outAnimation.duration = duration
                    activity.blockInputFor(duration)
                    inAnimation.interpolator = DecelerateInterpolator()
                    outAnimation.interpolator = DecelerateInterpolator()
                } catch (e: Throwable) {
                    inAnimation = null
                    outAnimation = null
                }
            } else {
                inAnimation = null
                outAnimation = null
            }
            detailsFlipper!!.inAnimation = inAnimation
            detailsFlipper!!.outAnimation = outAnimation
            detailsFlipper!!.displayedChild = index
            // The rest of the flip runs only when the child actually changes. Button and list
            // refreshes and banner re-arming happen only while visible.
            talkHelper?.setHistoryEnabled(tab == history)
            if (paused) {
                updateAudioButton()
                updateQosButton()
                updateVoxButton()
                updateButtons()
                updateUsersList()
                upsellBannerPending = true
                if (tab == talk) {
                    trackUpsellBanner(contact)
                }
            }
            activity.updateTitle()
            trackScreen()
        }
        // These steps run even when the tab did not change: prompt check, history focus, strip
        // move and the UI manager's tab, which is null while hidden.
        checkChannelPrompt()
        if (tab == history) {
            talkHelper?.requestInputFocus()
        }
        moveTabStrip(animate)
        AppGlobals.uiManager.setTab(if (paused) tab else null)
    }

    /**
     * Starts only when the player has no origin set, that is no message is already started through
     * it. The recipient is added to recents before the permission check, so it is recorded even
     * when recording waits for permission.
     */
    private fun startTalking(trigger: ButtonBinding, recipient: Contact, name: String?, user: ChannelUser?) {
        val source = ButtonOrigin.Screen
        val activity = activity
        val player = AppState.getMessaging()
        if (activity != null && player != null && player.getOrigin() == null) {
            SeldezoBaseApplication.getInstance().addRecent(recipient.getName(), recipient is Channel2)
            val permissions = AppGlobals.permissions
            // Without record permission (PermissionChecker.isStorageGranted reads RECORD_AUDIO), audio
            // is paused and the request waits until the activity is visible. This call then returns
            // without recording.
            if (activity.isActivityVisible() && !permissions.isStorageGranted()) {
                session.pauseAudio()
                val rationale = permissions.shouldShowRationale(activity)
                activity.requestRecordAudioPermission(SessionStateListener(this, rationale, activity, permissions))
                return
            }
            player.startFrom(source, trigger, recipient, name, user)
        }
    }

    /**
     * Acts only on a type ChatEntry.KIND_CHANNEL contact with status 2 that is in the contact
     * list. Without dispatch state, a specific user target is refused, while a plain name is
     * allowed. The selection keeps its contact and takes the new name and user; the screen then
     * invalidates and shows the talk tab.
     */
    private fun talkTo(user: ChannelUser?, name: String?) {
        val shown = contact
        if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL && contact!!.getStatus() == 2 && session.getContacts().find(contact) != null) {
            if (!(contact as Channel2).hasDispatchState() && user != null) {
                return
            }
            val selector = session
            selector.selectContact(selector.getSelection().getContact(), name, user, ScreenId.None, Screen.TalkScreen)
            invalidate()
            showTab(MainTab.TALK, true)
        }
    }

    /**
     * Reports each tab once per change as "/Details/<type>/Talk", "/Users" or "/History", with the
     * channel name for channels. Any other tab reports nothing but is still remembered.
     */
    private fun trackScreen() {
        if (contact != null && detailsFlipper != null && paused) {
            val tab = getCurrentTab()
            if (lastTabValue == tab) {
                return
            }
            lastTabValue = tab
            val base = "/Details/" + contact!!.getTypeName()
            val screen: String
            if (tab == MainTab.TALK) {
                screen = "$base/Talk"
            } else if (tab == MainTab.USERS) {
                screen = "$base/Users"
            } else {
                if (tab != MainTab.HISTORY) {
                    return
                }
                screen = "$base/History"
            }
            val tracker = AppServices.getLogger()
            val shown = contact
            tracker.trackScreen(screen, if (shown is Channel2) shown.getName() else null)
        }
    }

    private fun update(force: Boolean, noAnimation: Boolean, bundle: Bundle?) {
        val history = MainTab.HISTORY
        val activity = activity ?: return
        val emergency = session.getEmergencyManager()
        // Emergencies count as a reason to update: one from the shown contact, a locked emergency
        // mode, or emergency activity.
        val visible = force or (emergency.hasEmergencyFrom(contact) || emergency.isLocked || emergency.hasEmergencyActivity())
        // Without force or an emergency, nothing happens unless the screen is both visible
        // (paused) and finished.
        if (!visible && (!paused || !finished)) {
            return
        }
        if (!requestedRefresh) {
            val previous = contact
            requestedRefresh = true
            val selector = session
            val selection = selector.getSelection()
            var selected = selection.getContact()
            if (selected != null && !selected.isValid()) {
                selected = null
            }
            var userName = selection.getSubchannel()
            var user = selection.getChannelUser()
            val type = selected?.getType() ?: 0
            val oldStatus = lastStatus
            val status = selected?.getStatus() ?: 0
            lastStatus = status
            // A status change marks the users list stale, for example when a channel connects.
            if (status != oldStatus) {
                usersListUpdated = false
            }
            // A type-1 selection with status 0 loses its sub-channel name and user: the selection
            // is rewritten without them, and the locals are cleared to match.
            if (status == 0 && type == 1) {
                selector.selectContact(selected, null, null, selection.getSource(), Screen.TalkScreen)
                userName = null
                user = null
            }
            val current = contact
            var changed: Boolean
            // The same object is unchanged. Different objects count as changed unless sameAs says
            // otherwise. On mesh accounts, two contacts that both carry extra info and match by
            // name are also treated as unchanged, which only marks the users list stale.
            if (selected !== current) {
                changed = !(selected != null && current != null && current.sameAs(selected))
                if (changed && session.isMeshAccount()) {
                    val shown = contact
                    if (shown != null && selected != null && shown.hasExtraInfo() && selected.hasExtraInfo() && contact!!.matchesName(selected.getName())) {
                        usersListUpdated = false
                        changed = false
                    }
                }
            } else {
                changed = false
            }
            // A new contact that is not sameAs the current one re-arms the banner display log.
            if (selected != null && !selected.sameAs(contact)) {
                upsellBannerPending = true
            }
            contact = selected
            // Non-mesh only: a type-1 contact that is not in the list and has no details loaded,
            // and is neither deleted nor temporary, gets a details request. Event 39 then reports
            // the answer.
            if (selected != null && !session.isMeshAccount() && (type == 1 && !contact!!.isInList())) {
                val channel = contact as Channel2
                if (!channel.isDeleted() && !channel.isDetailsLoaded() && !channel.isTemporary()) {
                    session.requestChannelDetails(channel)
                }
            }
            // On a real change: both popups close, the list retry is dropped, and the connect
            // descriptions follow the new contact. The tab defaults to TALK, but a saved bundle
            // whose cid matches the shown contact restores the saved tab index.
            if (changed) {
                menuActions.setState(false, true, false)
                val menu: BasePopupMenu? = optionsMenu
                menu?.setState(false, true, false)
                listRetryTime = 0L
                updateConnectDescriptions()
                var tab: MainTab? = MainTab.TALK
                if ((paused || previous == null || bundle != null) && bundle != null) {
                    val shown = contact
                    if (shown != null && shown.hasSameId(bundle.getString("cid"))) {
                        tab = MainTab.fromIndex(bundle.getInt("tab", -1))
                    }
                }
                val pending = pendingContact
                // A pending contact equal to the shown one opens history instead of the chosen
                // tab.
                showTab(if (pending != null && pending.sameAs(contact)) history else tab, !noAnimation)
                adminCount = 0
                usersListUpdated = false
                if (selected != null) {
                    // Old rows are recycled and the list is shown again before the rebuild
                    // requested by usersListUpdated = false.
                    ContactRowBinder.recycleListView(usersList)
                    usersEmpty!!.visibility = View.GONE
                    usersList!!.visibility = View.VISIBLE
                }
                cancelListRefresh()
                lastSyncTime = 0L
                if (selected != null) {
                    // The new contact is marked read unless the screen is off or reading is
                    // suppressed. History-only contacts open straight onto history.
                    if (!UiUtils.isScreenOff() && !session.isReadSuppressed()) {
                        session.markRead(contact)
                    }
                    if (selected.isHistoryOnly()) {
                        showHistory()
                    }
                }
                talkHelper?.reset()
            } else if (paused && !isInContacts()) {
                showTab(history, true)
            }
            if (changed) {
                lastTabValue = null
                trackScreen()
            }
            updateEmergency()
            updateDispatchBanner(visible)
            // Banner: shown only when the contact's extra info has non-empty banner text. A banner
            // URL makes it clickable; without one, clicks are removed.
            val shown = contact
            val emptyTag = ""
            val channelTitle = if (shown != null) AppGlobals.displayNames.formatContactName(shown, null, false) else ""
            val info: UpsellInfo?
            val tag: String?
            val bannerText: String?
            val bannerUrl: String?
            if (shown != null && shown.hasExtraInfo()) {
                info = shown.getExtraInfo() as ChannelExtras?
            } else {
                info = null
            }
            if (info != null) {
                bannerText = info.getBannerText()
                bannerUrl = info.getBannerUrl()
                tag = info.getTag()
            } else {
                tag = ""
                bannerText = null
                bannerUrl = null
            }
            if (StringUtils.isNullOrEmpty(bannerText)) {
                upsellBanner!!.visibility = View.GONE
            } else {
                val message = upsellMessage
                val span = UnderlineSpan()
                val builder = SpannableStringBuilder()
                // Text between a pair of underscores is shown underlined
                if (bannerText != null && bannerText.length != 0) {
                    // Example: "Get _Pro_ now" appends "Get ", then "Pro" underlined, then " now".
                    // An underscore with no closing partner stays literal, together with the rest
                    // of the text from the last point reached.
                    var start = 0
                    while (start < bannerText.length) {
                        var open = bannerText.indexOf('_', start)
                        val close: Int = if (open < 0) -1 else bannerText.indexOf('_', open + 1)
                        if (open < 0 || close < 0) {
                            builder.append(bannerText.subSequence(start, bannerText.length))
                            break
                        }
                        builder.append(bannerText.subSequence(start, open))
                        start = close + 1
                        val marked: String? = bannerText.substring(open, start).replace("_", "")
                        if (marked != null) {
                            val length = builder.length
                            builder.append(marked)
                            builder.setSpan(UnderlineSpan(), length, builder.length, 17)
                        } else {
                            open++
                            builder.append(bannerText.subSequence(open, close))
                        }
                    }
                }
                message!!.text = builder
                if (bannerUrl != null) {
                    val account = AppGlobals.session?.getActiveAccount()
                    val username = if (account != null) account.getUsername() else ""
                    // The placeholders get URL-encoded values: the channel name, the tag (empty if
                    // null) and the signed-in user name (empty without an account). shown is non-null
                    // here because banner text only comes from shown's extra info.
                    val url = bannerUrl.replace("%channel%", AlertsOptions.encodeUrl(shown!!.getName()))
                        .replace("%tag%", AlertsOptions.encodeUrl(tag ?: emptyTag))
                        .replace("%username%", AlertsOptions.encodeUrl(username))
                    // The click event reports the formatted channel title, whereas the display
                    // event in trackUpsellBanner reports "echo" or a hashed name.
                    val event = AnalyticsEvent("upsell_banner_clicked")
                    event.putValue("id", tag)
                    event.putValue("channel_name", channelTitle)
                    upsellBanner!!.setOnClickListener(OptionClickListener(this, url, event))
                } else {
                    upsellBanner!!.isClickable = false
                    upsellBanner!!.setOnClickListener(null)
                }
                upsellBanner!!.visibility = View.VISIBLE
                trackUpsellBanner(shown)
            }
            // No animation when asked or while the activity is hidden. Creating the blocks below
            // also turns it off.
            var animate = !noAnimation && activity.isActivityVisible()
            // Profile blocks: the primary shows the contact, the secondary the user being talked
            // to or heard. It runs while visible, or whenever a contact is selected.
            if (contactWrapper != null && (paused || selected != null)) {
                val messaging = session.getMessageManager()
                var outgoing = messaging.getOutgoing()
                var incoming = messaging.getActiveIncoming()
                var outgoingContact: Contact?
                if (outgoing != null) {
                    outgoingContact = outgoing.getContact()
                    val outgoingName = outgoing.getSubchannel()
                    val outgoingUser = outgoing.getUser()
                    // An outgoing message that is not for the current selection is ignored here.
                    if (!session.getMessageManager().isForCurrent(outgoingContact, outgoingName, outgoingUser, null, selection)) {
                        outgoing = null
                        outgoingContact = null
                    }
                } else {
                    outgoingContact = null
                }
                var incomingActive: Boolean
                var incomingName: String?
                var incomingContact: Contact?
                var incomingChannelUser: ChannelUser?
                var incomingUser: ChannelUser?
                if (incoming != null) {
                    incomingContact = incoming.getContact()
                    incomingChannelUser = incoming.getChannel2()
                    incomingName = StringUtils.nullIfEmpty(incoming.getSubchannel())
                    incomingUser = incoming.getUser()
                    // An incoming message counts only when it is for the current selection and
                    // there is either no outgoing message, or a channel with a live outgoing one.
                    // Otherwise every incoming local is cleared.
                    incomingActive = selected != null && session.getMessageManager().isForCurrent(incomingContact, incomingName, incomingUser, incomingChannelUser, selection)
                            && (outgoing == null || selected is Channel2 && outgoing.isLiveOnline())
                    if (!incomingActive) {
                        incoming = null
                        incomingChannelUser = null
                        incomingName = null
                        incomingUser = null
                        incomingContact = null
                    }
                } else {
                    incomingActive = false
                    incomingChannelUser = null
                    incomingName = null
                    incomingUser = null
                    incomingContact = null
                }
                // A message handled by contactActions later hides the secondary block and is not
                // shown as incoming.
                val handled = contactActions.isMessageHandled(incoming)
                trackedStatus = null
                val light = activity.isNightMode()
                var shownContact: Contact?
                var shownChannelUser = incomingChannelUser
                if (selected != null && selected is Channel2) {
                    var chosenChannelUser: ChannelUser?
                    if (type == 1) {
                        // A user target: the incoming sender is shown when it matches both name
                        // and user. Otherwise the target user itself is shown, from the cached
                        // type-0 ChatUser, linked to its channel entry.
                        if (user != null) {
                            if (shownChannelUser != null && app.util2.StringUtils.compareIgnoreCase(incomingName, userName) == 0 && BaseChannelUser.isSameUser(incomingUser, user)) {
                                shownContact = getCachedContact(0, shownChannelUser.getName())
                                trackedStatus = shownChannelUser
                                chosenChannelUser = shownChannelUser
                            } else {
                                shownContact = getCachedContact(0, user.getName())
                                trackedStatus = user
                                chosenChannelUser = null
                            }
                            (shownContact as ChatUser).setLinkedEntry(trackedStatus)
                        } else if (!StringUtils.isNullOrEmpty(userName)) {
                            if (shownChannelUser != null && app.util2.StringUtils.compareIgnoreCase(incomingName, userName) == 0 && BaseChannelUser.isSameUser(incomingUser, user)) {
                                shownContact = getCachedContact(0, shownChannelUser.getName())
                                trackedStatus = shownChannelUser
                                (shownContact as ChatUser).setLinkedEntry(trackedStatus)
                                chosenChannelUser = shownChannelUser
                            } else {
                                // A name target with no user: a cached type-1 Channel2 named after
                                // it, with an initials alias. For "admin" while signed in, its
                                // status and online count follow adminCount; for other names the
                                // count is 0.
                                shownContact = getCachedContact(1, userName!!)
                                shownContact.setAlias(AppState.getLanguageManager().getInitials(userName))
                                val admins = if (session.isSignedIn() && userName == "admin") adminCount else 0
                                shownContact.setStatus(if (admins > 0) 2 else 0)
                                (shownContact as Channel2).setOnlineCount(admins)
                                chosenChannelUser = null
                            }
                        } else {
                            shownContact = null
                            chosenChannelUser = null
                        }
                    } else {
                        shownContact = null
                        chosenChannelUser = null
                    }
                    // With no target of its own, an active incoming sender takes the secondary
                    // block; otherwise the chosen channel user is kept.
                    if (shownContact == null && shownChannelUser != null && incomingActive) {
                        shownContact = getCachedContact(0, shownChannelUser.getName())
                        trackedStatus = shownChannelUser
                        (shownContact as ChatUser).setLinkedEntry(trackedStatus)
                    } else {
                        shownChannelUser = chosenChannelUser
                    }
                    // The cached ChatUser is filled from the contact list entry when there is one,
                    // and from the profile cache otherwise, with empty status and no
                    // authorization.
                    if (shownContact is ChatUser) {
                        val existing = session.getContacts().find(shownContact)
                        shownContact.setInList(existing != null)
                        val existingStatus: Int
                        val displayName: String?
                        val statusMessage: String?
                        val authorized: Boolean
                        if (existing != null) {
                            existingStatus = existing.status
                            authorized = existing.isAuthorized()
                            displayName = existing.displayName
                            statusMessage = (existing as ChatUser).getStatusMessage()
                            shownContact.updatePeer((existing as ChatUser).getPeer())
                        } else {
                            shownContact.setLastSeen(0L)
                            shownContact.updatePeer(
                                session.getProfileCache().getProfile(shownContact.getName(), session.getAccount().getId(), shownContact.getType())
                            )
                            displayName = null
                            statusMessage = null
                            authorized = false
                            existingStatus = 0
                        }
                        shownContact.setAlias(displayName)
                        shownContact.setStatus(existingStatus)
                        shownContact.setStatusMessage(statusMessage)
                        shownContact.setAuthorized(authorized)
                    }
                } else {
                    shownChannelUser = null
                    shownContact = null
                }
                // The secondary contact is hidden while contactActions handles the active incoming
                // message; secondaryUser is kept either way.
                secondaryContact = if (incomingActive && handled) null else shownContact
                secondaryUser = shownChannelUser
                val primary = profileBlock
                val themeActivity: AppCompatActivity
                // First use: both blocks are created and added. The secondary is inset from the
                // start by the large icon size plus the small horizontal margin. Thumbnails are
                // tagged primary and secondary so onClick can tell them apart.
                if (primary == null) {
                    contactWrapper!!.removeAllViews()
                    val created = TalkContactItemView(true)
                    profileBlock = created
                    secondaryProfileBlock = TalkContactItemView(false)
                    val layout = created.createView(created.getContainer(), contactWrapper) as LinearLayout?
                    val secondary = secondaryProfileBlock!!
                    val view: View? = secondary.createView(secondary.getContainer(), contactWrapper) as LinearLayout?
                    if (layout != null && view != null) {
                        val params = FrameLayout.LayoutParams(-1, -2)
                        themeActivity = activity
                        val params1: ViewGroup.MarginLayoutParams = FrameLayout.LayoutParams(-1, -2, 8388613)
                        val iconSize = AdapterUtils.getResDimension(R.dimen.contact_profile_icon_size_large)
                        params1.setMargins(AdapterUtils.getResDimension(R.dimen.contact_profile_icon_horizontal_margin_small) + iconSize, 0, 0, 0)
                        contactWrapper!!.addView(layout, params)
                        contactWrapper!!.addView(view, params1)
                        val primaryThumbnail = profileBlock!!.getThumbnailParent()
                        if (primaryThumbnail != null) {
                            primaryThumbnail.setOnClickListener(this)
                            primaryThumbnail.tag = R.id.details_primary_profile
                        }
                        val secondaryThumbnail = secondaryProfileBlock!!.getThumbnailParent()
                        if (secondaryThumbnail != null) {
                            secondaryThumbnail.setOnClickListener(this)
                            secondaryThumbnail.tag = R.id.details_secondary_profile
                        }
                        view.setOnClickListener(this)
                        view.id = R.id.details_secondary_contact
                    } else {
                        themeActivity = activity
                    }
                    animate = false
                } else {
                    themeActivity = activity
                    // Existing blocks are reset and rebound below rather than rebuilt.
                    primary.reset()
                    secondaryProfileBlock!!.reset()
                }
                val shownIncoming = if (handled) null else incoming
                // The primary block shows outgoing and incoming messages only when there is no
                // secondary contact; the secondary shows outgoing only while no incoming is
                // active.
                profileBlock!!.bind(contact, if (shownContact == null) outgoing else null, if (shownContact == null) shownIncoming else null, light)
                secondaryProfileBlock!!.bind(secondaryContact, if (incomingActive) null else outgoing, shownIncoming, light)
                if (type == 1) {
                    secondaryProfileBlock!!.setChannel(contact as Channel2)
                }
                val primaryBlock = profileBlock!!
                primaryBlock.createView(primaryBlock.getContainer(), contactWrapper)
                if (secondaryContact != null) {
                    val secondary = secondaryProfileBlock!!
                    secondary.createView(secondary.getContainer(), contactWrapper)
                }
                val primaryClickable: Boolean
                val secondaryClickable: Boolean
                val secondaryActive: Boolean
                if (contact != null && !session.isMeshAccount()) {
                    primaryClickable = contact!!.hasProfile()
                    secondaryClickable = secondaryContact is ChatUser
                    // Non-mesh type-1 channel with a secondary contact and no target. With
                    // dispatch state the block is inactive only when trust is not required or the
                    // tracked user is trusted, there is no incoming name, and any incoming user is
                    // the account itself. Without dispatch state it is active when connected, not
                    // blocked by untrusted protection, and an incoming name or user exists.
                    if (!session.isMeshAccount() && contact!!.getType() == 1 && secondaryContact != null && StringUtils.isNullOrEmpty(userName) && user == null) {
                        val channel = contact as Channel2
                        if (channel.hasDispatchState()) {
                            secondaryActive = !((!channel.isIgnoreUntrusted() || trackedStatus?.isTrusted == true) && incomingName == null
                                    && (incomingUser == null || !incomingUser.hasName(session.getAccountId())))
                        } else {
                            secondaryActive = !(!channel.isConnected() || channel.isIgnoreUntrusted() && !channel.isTrusted()
                                    || incomingName == null && incomingUser == null)
                        }
                    } else {
                        secondaryActive = false
                    }
                } else {
                    primaryClickable = false
                    secondaryClickable = false
                    secondaryActive = false
                }
                profileBlock!!.setInteractive(false)
                secondaryProfileBlock!!.setInteractive(secondaryActive)
                val primaryThumbnail = profileBlock!!.getThumbnailParent()
                if (primaryThumbnail != null) {
                    primaryThumbnail.isClickable = primaryClickable
                    primaryThumbnail.isFocusable = primaryClickable
                }
                val secondaryThumbnail = secondaryProfileBlock!!.getThumbnailParent()
                if (secondaryThumbnail != null) {
                    secondaryThumbnail.isClickable = secondaryClickable
                    secondaryThumbnail.isFocusable = secondaryClickable
                }
                // The highlighted background and the active marker show whenever the secondary
                // block is active or a name or user is targeted.
                val highlighted = !(!secondaryActive && StringUtils.isNullOrEmpty(userName) && user == null)
                val drawable: Drawable? = if (highlighted) {
                    ResourcesCompat.getDrawable(
                        themeActivity.resources,
                        if (light) R.drawable.toast_selector_light else R.drawable.toast_selector_dark, null
                    )
                } else {
                    ResourcesCompat.getDrawable(
                        themeActivity.resources,
                        if (light) R.drawable.talk_panel_selector_light else R.drawable.talk_panel_selector_dark, null
                    )
                }
                contactFrame!!.findViewById<View>(R.id.details_contact_active).visibility = if (highlighted) View.VISIBLE else View.GONE
                profileBlock!!.setBackground(drawable)
                secondaryProfileBlock!!.setBackground(drawable)
                val config = AppState.getConfig()
                // Touch on the talk button is disabled when per-user volume is turned off in the
                // config.
                talkButton!!.setTouchEnabled(!config.disablePerUserVolumeEntry().value)
                val audio = AppState.getContactsStore()
                talkButton!!.setMeterEnabled(audio != null && !audio.isNetworkAvailable)
                // State codes: outgoing gives 102 when live online and 103 otherwise, an unhandled
                // incoming gives 104, and anything else gives 101.
                if (outgoing != null && outgoingContact != null) {
                    talkButton!!.setState(if (outgoing.isLiveOnline()) 102 else 103)
                } else if (incoming != null && incomingContact != null && !handled) {
                    talkButton!!.setState(104)
                } else {
                    talkButton!!.setState(101)
                }
                val secondaryDisplayed = secondaryProfileBlock!!.isVisibleView()
                // The secondary child's visibility is animated only when it differs from whether a
                // secondary contact exists.
                if ((secondaryContact == null) == secondaryDisplayed) {
                    contactWrapper!!.animateChildVisibility(1, !secondaryDisplayed, if (animate) 4 else 1, null)
                }
            }
            menuActions.updateButtonVisibility()
            val menu: BasePopupMenu? = optionsMenu
            menu?.updateButtonVisibility()
            if (paused) {
                updateUsersList()
                if (contact != null) {
                    updateTalkState()
                    updateAudioButton()
                    updateQosButton()
                    updateVoxButton()
                }
            }
            talkHelper?.setHistoryEnabled(getCurrentTab() == history)
            // A pending contact reached this way opens history once and is then forgotten.
            val pending = pendingContact
            if (pending != null && pending.sameAs(contact)) {
                pendingContact = null
                showHistory()
            }
        }
    }

    /**
     * Sets the margin width to the tab's x offset and the strip width to its width. The CHANGING
     * transition animates over 200 ms only when asked and the strip already has a width, so the
     * first layout snaps into place. Nothing moves before onTabLayout has recorded the tab.
     */
    private fun moveTabStrip(animate: Boolean) {
        if (detailsTabView == null) {
            return
        }
        val point = contactInfoMap[getCurrentTab()] ?: return
        val animated = animate and (detailsTabStrip!!.width > 0)
        val layoutTransition: LayoutTransition? = detailsTabView!!.layoutTransition
        if (layoutTransition != null) {
            if (animated) {
                layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
                layoutTransition.setDuration(200L)
            } else {
                layoutTransition.disableTransitionType(LayoutTransition.CHANGING)
            }
        }
        UiUtils.setWidth(detailsTabMargin, point.x)
        UiUtils.setWidth(detailsTabStrip, point.y)
    }

    /**
     * The icon is the wearable when a device is selected, otherwise it follows the route:
     * bluetooth, earpiece, or speaker by default. The button is enabled when the router is not
     * changing and some choice exists: bluetooth, telephony or listed devices. On leanback devices
     * the talk state is refreshed as well.
     */
    private fun updateAudioButton() {
        val button = audioButton
        val tab = getCurrentTab()
        if (audioButtonDirty && finished && paused && tab == MainTab.TALK && button != null) {
            audioButtonDirty = false
            val icon: String = if (audioDeviceSelected != null) {
                "ic_wearable_with_microphone"
            } else {
                val output = audioOutput
                if (output == MediaSink.Route.BLUETOOTH) "ic_bluetooth_audio"
                else if (output == MediaSink.Route.EARPIECE) "ic_phone_audio" else "ic_speaker_audio"
            }
            button.isEnabled = !audioBusy && (bluetoothAvailable || DeviceInfo2.hasTelephony() || !deviceList.isEmpty())
            Icons.setDrawable(audioButton, icon)
            if (UiUtils.hasSystemFeature2(PackageManager.FEATURE_LEANBACK)) {
                updateTalkState()
            }
        }
    }

    private fun updateConnectDescriptions() {
        connectButton!!.contentDescription = ContactTileBinder.getConnectMenuText(contact, true)
        disconnectButton!!.contentDescription = ContactTileBinder.getConnectMenuText(contact, false)
    }

    /**
     * Texting is allowed unless a dispatch controller exists and is enabled.
     */
    private fun updateDispatchBanner(visible: Boolean) {
        contactActions.selectPanel(visible)
        val call = contactActions.controller
        talkHelper!!.setTextingAllowed(call == null || !call.isEnabled())
    }

    /**
     * Emergency views, only when every view exists. available needs sign-in, an enabled manager
     * and a current channel. sending is locked mode on that channel, receiving an emergency from
     * the shown contact. Example: in portrait, with the screen trigger supported and neither
     * sending nor receiving, only the portrait send button shows.
     */
    private fun updateEmergency() {
        val activity: SeldezoActivityBase? = activity
        if (activity != null && emergencyView != null && sendingEmergency != null && receivingEmergency != null
            && sendingEmergencyText != null && exitEmergencyButton != null && sendEmergencyPortrait != null
            && sendEmergencyLandscape != null && emergencyPager != null && emergencyAdapter != null
            && nextEmergencyButton != null && previousEmergencyButton != null
        ) {
            val emergency = session.getEmergencyManager()
            val channel = emergency.currentChannel
            val signedIn = session.isSignedIn()
            val available = signedIn && emergency.isEnabled() && channel != null
            val screenTrigger = available && emergency.supportsButton(ButtonType.SCREEN)
            val m1 = contact
            val sending = emergency.isLocked && m1 != null && m1.sameAs(channel)
            val m2 = contact
            val receiving = m2 != null && emergency.hasEmergencyFrom(m2)
            val portrait = activity.isPortrait()
            val locale = AppState.getLanguageManager()
            val portraitVisible = screenTrigger && portrait && !sending && !receiving
            sendEmergencyPortrait!!.visibility = if (portraitVisible) View.VISIBLE else View.GONE
            sendEmergencyPortrait!!.text = locale.getString("emergency_button")
            sendEmergencyLandscape!!.visibility = if (screenTrigger && !portrait && !sending && !receiving) View.VISIBLE else View.GONE
            sendEmergencyLandscape!!.text = locale.getString("emergency_button")
            emergencyView!!.visibility = if (available && (sending || receiving)) View.VISIBLE else View.GONE
            sendingEmergency!!.visibility = if (available && sending) View.VISIBLE else View.GONE
            sendingEmergencyText!!.text = locale.getString("emergency_mode_text")
            exitEmergencyButton!!.text = locale.getString("emergency_mode_exit")
            receivingEmergency!!.visibility = if (available && receiving && !sending) View.VISIBLE else View.GONE
            // The list is copied and sorted before the adapter is told, so getItemPosition sees
            // the new order.
            val list = ArrayList<EmergencyRecipient>(emergency.getEmergencies())
            Collections.sort(list, ContactSortComparator.INSTANCE)
            emergencyList = list
            emergencyAdapter!!.notifyDataSetChanged()
            val tint = IconTint.WHITE
            Icons.setDrawableForStyle(previousEmergencyButton, "ic_navigate_previous", tint)
            Icons.setDrawableForStyle(nextEmergencyButton, "ic_navigate_next", tint)
            updateEmergencyNavigation()
            updateFocusOrder()
            val button = talkButton
            // The talk button may ignore its top padding except when the portrait send button is
            // showing.
            button?.setAllowToIgnoreTopPadding(!(available && portrait && portraitVisible))
        }
    }

    /**
     * The arrows show only with more than one emergency. Example: three emergencies on page 2
     * (index 2) enable previous and disable next.
     */
    private fun updateEmergencyNavigation() {
        val currentItem = emergencyPager!!.currentItem
        val size = emergencyList!!.size
        val visibility = if (size > 1) View.VISIBLE else View.GONE
        previousEmergencyButton!!.visibility = visibility
        nextEmergencyButton!!.visibility = visibility
        previousEmergencyButton!!.isEnabled = currentItem > 0
        nextEmergencyButton!!.isEnabled = currentItem < emergencyList!!.size - 1
    }

    /**
     * Sets the talk button's D-pad neighbours from whichever buttons are visible, with a priority
     * order per side; an id of 0 means no explicit neighbour. Example: only alert and audio
     * visible gives up alert, down audio, left audio, right alert.
     */
    private fun updateFocusOrder() {
        if (talkButton == null) {
            return
        }
        val left: View? = if (UiUtils.isVisible(imageButton)) imageButton else null
        val right: View? = if (UiUtils.isVisible(alertButton)) alertButton
        else if (UiUtils.isVisible(connectButton)) connectButton
        else if (UiUtils.isVisible(disconnectButton)) disconnectButton
        else null
        val emergency: View? = if (UiUtils.isVisible(sendEmergencyPortrait)) sendEmergencyPortrait
        else if (UiUtils.isVisible(sendEmergencyLandscape)) sendEmergencyLandscape
        else null
        val bottom: View? = if (UiUtils.isVisible(audioButton)) audioButton
        else if (UiUtils.isVisible(voxButton)) voxButton
        else null
        var bottomRight: View? = null
        if (UiUtils.isVisible(optionsButton)) {
            bottomRight = optionsButton
        } else if (UiUtils.isVisible(qosButton)) {
            bottomRight = qosButton
        }
        val button: View = talkButton!!
        button.nextFocusUpId = emergency?.id ?: (left?.id ?: (right?.id ?: 0))
        talkButton!!.nextFocusDownId = bottom?.id ?: (bottomRight?.id ?: 0)
        talkButton!!.nextFocusLeftId = left?.id ?: (bottom?.id ?: 0)
        var rightId = 0
        if (right != null) {
            rightId = right.id
        } else if (bottomRight != null) {
            rightId = bottomRight.id
        }
        talkButton!!.nextFocusRightId = rightId
        sendEmergencyPortrait!!.nextFocusDownId = talkButton!!.id
    }

    /**
     * Toggle mode (isDefault) lets a finger moving outside the button cancel the press.
     */
    private fun updateTalkButtonStyle() {
        val activity: SeldezoActivityBase? = activity
        val button = talkButton
        if (button != null && activity != null) {
            button.setLightTheme(activity.isNightMode())
            talkButton!!.setMovingOutsideBoundsCancelsClick(AppState.getPttButtons().settings.isDefault())
        }
    }

    private fun blockUser(name: String?) {
        val activity: SeldezoActivity? = activity
        if (activity != null && name != null) {
            val shown = contact
            if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL) {
                activity.applyBlock(contact as Channel2, name, 0L, Runnable { onUserChanged(name) })
            }
        }
    }

    /**
     * Toggle mode labels the button start or end by whether a message is outgoing; hold-to-talk
     * uses one label.
     */
    private fun updateTalkDescription() {
        val locale = AppState.getLanguageManager()
        if (AppState.getPttButtons().settings.isDefault()) {
            talkButton!!.contentDescription =
                locale.getString(if (session.getMessageManager().getOutgoing() != null) "details_talk_end" else "details_talk_start")
        } else {
            talkButton!!.contentDescription = locale.getString("details_ptt")
        }
    }

    private fun gagUser(name: String?) {
        val activity: SeldezoActivity? = activity
        if (activity != null && name != null) {
            val shown = contact
            if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL) {
                activity.applyGag(contact as Channel2, name, 0L, Runnable { onUserChanged(name) })
            }
        }
    }

    /**
     * Hidden without a quality monitor or with UNKNOWN quality. Ordinals 1 and 2 show no-internet
     * and 3 to 7 show zero to four bars. Any other ordinal leaves the icon null but still shows
     * the button.
     */
    private fun updateQosButton() {
        val unknown = ConnectionQuality.UNKNOWN
        val view = qosButton
        val tab = getCurrentTab()
        if (qosButtonDirty && finished && paused && tab == MainTab.TALK && view != null) {
            qosButtonDirty = false
            val quality = session.getConnectionQualityMonitor()
            val level = quality?.getQuality() ?: unknown
            if (quality != null && level != unknown) {
                var icon: String? = null
                when (level.ordinal) {
                    1, 2 -> icon = "ic_cellular_signal_no_internet"
                    3 -> icon = "ic_cellular_signal_0_bar"
                    4 -> icon = "ic_cellular_signal_1_bar"
                    5 -> icon = "ic_cellular_signal_2_bar"
                    6 -> icon = "ic_cellular_signal_3_bar"
                    7 -> icon = "ic_cellular_signal_4_bar"
                    else -> {
                    }
                }
                Icons.setDrawable(view, icon)
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Same shape as applyBlock with moderation code 7.
     */
    private fun trustUser(name: String?) {
        if (name != null) {
            val shown = contact
            if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL) {
                val channel: Contact = contact as Channel2
                val client = session
                val channelName = channel.getName()
                ChannelModerationRequest(client, channel as Channel2, 7, name).schedule(null, null)
                onUserChanged(name)
            }
        }
    }

    /**
     * Talk-tab buttons. Image needs the allow-image setting and checkImageSendAllowed; its holder
     * flag picks full (255) or dimmed (128) alpha, and alert works likewise. Connect shows for a
     * channel that is not auto-connected with status 0, disconnect for status 2 while online and
     * not emergency-locked, and the spinner for status 6 while online. Replay is set on every tab,
     * and focus order is recomputed last.
     */
    private fun updateButtons() {
        val client = AppState.getClient() ?: return
        val tab = getCurrentTab()
        val status = contact?.getStatus() ?: -1
        val online = client.isConnected()
        val talk = MainTab.TALK
        if (tab == talk) {
            val imageVisible: Boolean
            val imageEnabled: Boolean
            val alertVisible: Boolean
            val alertEnabled: Boolean
            val connectVisible: Boolean
            val disconnectVisible: Boolean
            val connecting: Boolean
            if (contact != null) {
                val holder = BooleanHolder()
                val flag = updatesFlag
                imageVisible = flag != null && flag.value && SeldezoActivity.checkImageSendAllowed(contact, holder, null, false)
                imageEnabled = holder.getFlag()
                alertVisible = SeldezoActivity.checkAudioSendAllowed(contact, holder, null, false)
                alertEnabled = holder.getFlag()
                val shown = contact
                if (shown is Channel2) {
                    if (!shown.isAutoConnected()) {
                        connectVisible = status == 0 && !(contact as Channel2).isConnectDisabled() && !client.isConnectingDisabled()
                        disconnectVisible = status == 2
                    } else {
                        connectVisible = false
                        disconnectVisible = false
                    }
                    connecting = status == 6
                } else {
                    connecting = false
                    connectVisible = false
                    disconnectVisible = false
                }
            } else {
                alertEnabled = true
                imageVisible = false
                alertVisible = false
                imageEnabled = true
                connecting = false
                connectVisible = false
                disconnectVisible = false
            }
            val image = imageButton
            if (image != null) {
                image.visibility = if (imageVisible) View.VISIBLE else View.GONE
                if (imageVisible) {
                    imageButton!!.requestLayout()
                }
                imageButton!!.setNormalImageAlpha(if (imageEnabled) 255 else 128)
            }
            val alert = alertButton
            if (alert != null) {
                alert.visibility = if (alertVisible) View.VISIBLE else View.GONE
                if (alertVisible) {
                    alertButton!!.requestLayout()
                }
                alertButton!!.setNormalImageAlpha(if (alertEnabled) 255 else 128)
            }
            val connect = connectButton
            if (connect != null) {
                connect.visibility = if (connectVisible) View.VISIBLE else View.GONE
                connectButton!!.isEnabled = online
            }
            val disconnect = disconnectButton
            if (disconnect != null) {
                disconnect.visibility = if (online && disconnectVisible && !client.getEmergencyManager().isLocked) View.VISIBLE else View.GONE
                disconnectButton!!.isEnabled = true
            }
            if (progressButton != null) {
                // The spinner drawable is made once and kept; later calls only start or stop it.
                if (online && connecting && progressDrawable == null) {
                    val drawable = Icons.getDrawable("ic_connecting_channel")
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                        progressDrawable = RotatingDrawable(drawable)
                    }
                    progressButton!!.setImageDrawable(progressDrawable)
                }
                progressButton!!.visibility = if (online && connecting) View.VISIBLE else View.GONE
                progressButton!!.isEnabled = false
            }
            val spinner = progressDrawable
            if (spinner != null) {
                if (online && connecting) {
                    spinner.start()
                } else {
                    spinner.stop()
                }
            }
        } else {
            progressDrawable?.stop()
        }
        if (replayButton != null) {
            val player = AppState.getMessaging()
            val shown = contact
            val replay = !(player == null || shown == null || !player.hasReplay(shown))
            replayButton!!.visibility = if (replay) View.VISIBLE else View.GONE
        }
        updateFocusOrder()
    }

    /**
     * Drops a pending delayed users-list rebuild (message 1).
     */
    private fun cancelListRefresh() {
        handler?.removeMessages(1)
    }

    /**
     * Hidden while the PTT key map is disabled. Otherwise the icon is tinted blue when vox is on.
     */
    private fun updateVoxButton() {
        val view = voxButton
        val tab = getCurrentTab()
        if (voxButtonDirty && finished && paused && tab == MainTab.TALK && view != null) {
            voxButtonDirty = false
            if (!AppState.getPttButtons().keyMap.isEnabled) {
                view.visibility = View.GONE
                return
            }
            Icons.setDrawableForStyle(
                view, "ic_vox",
                if (AppState.getConfig().voxEnabledEntry().value) IconTint.BLUE else IconTint.DEFAULT
            )
            view.visibility = View.VISIBLE
        }
    }

    /**
     * A change to the user in the secondary block drops the current talk target.
     */
    private fun onUserChanged(name: String?) {
        val secondary = secondaryContact
        if (secondary != null && secondary.matchesName(name)) {
            resetTalkTarget()
        }
    }

    /**
     * A connected channel with a pending prompt, on the visible talk tab, opens the options menu
     * after taking texting focus away.
     */
    private fun checkChannelPrompt() {
        if (paused && getCurrentTab() == MainTab.TALK) {
            val shown = contact
            if (shown is Channel2 && shown.isConnected() && (contact as Channel2).hasPendingPrompt()) {
                talkHelper?.dropTextingFocus()
                val menu: BasePopupMenu? = optionsMenu
                menu?.setState(true, true, true)
            }
        }
    }

    /**
     * Contacts with an empty name are not added to recents.
     */
    private fun notifyRecentContact() {
        val shown = contact ?: return
        val name = shown.getName()
        if (StringUtils.isNullOrEmpty(name)) {
            return
        }
        SeldezoBaseApplication.getInstance().addRecent(name, contact is Channel2)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachEmergencyButton(view: View) {
        val activity = activity ?: return
        val touchListener = TouchTalkListener(this, activity)
        val keyListener = EmergencyKeyListener(this, activity)
        view.setOnTouchListener(touchListener)
        view.setOnKeyListener(keyListener)
    }

    /**
     * Divider and overscroll setup. The overscroll depends on orientation, so it is run again
     * after layout changes and event 69.
     */
    private fun setupUsersList() {
        val activity: SeldezoActivityBase = activity ?: return
        val divider = SeldezoBaseApplication.getInstance().getListDivider(true, false)
        usersList!!.setIgnoreRequestLayout(true)
        usersList!!.divider = divider
        usersList!!.dividerHeight = SeldezoBaseApplication.getListDividerHeight()
        usersList!!.setIgnoreRequestLayout(false)
        usersList!!.setBaseTopOverscroll(SeldezoBaseApplication.getTopOverscroll(!activity.isPortrait()))
        usersList!!.setBaseBottomOverscroll(SeldezoBaseApplication.getBottomOverscroll(!activity.isPortrait()))
    }

    /**
     * The id selects the route and the tag holds the device, null for built-in routes. The content
     * description falls back to empty when requestArrowHandling has no label.
     */
    private fun createAudioButton(id: Int, watch: AudioDevice?): View? {
        val activity = activity ?: return null
        val button = ImageButtonEx(activity, null, R.attr.profileButtonStyle)
        button.id = id
        button.tag = watch
        button.isFocusable = true
        button.setImageDrawable(getAudioIcon(button))
        val size = AdapterUtils.getResDimension(R.dimen.actionbar_button_width)
        button.layoutParams = LinearLayout.LayoutParams(size, size)
        button.contentDescription = requestArrowHandling(button) ?: ""
        return button
    }

    private fun getAudioIcon(view: View): Drawable? {
        val tag = view.tag
        val icon: String
        if (tag is AudioDevice) {
            icon = "ic_wearable_with_microphone"
        } else {
            val id = view.id
            icon = if (id == R.id.menu_audio_bluetooth) "ic_bluetooth_audio"
            else if (id == R.id.menu_audio_phone) "ic_phone_audio" else "ic_speaker_audio"
        }
        return Icons.getDrawable(icon)
    }

    /**
     * Label for a route button: the device address, or a localized speaker, bluetooth or phone
     * string. Unknown ids give null, and createOverlay then shows no toast.
     */
    private fun requestArrowHandling(view: View?): CharSequence? {
        if (view != null) {
            val tag = view.tag
            val locale = AppState.getLanguageManager()
            if (tag is AudioDevice) {
                return tag.getAddress()
            }
            val id = view.id
            if (id == R.id.menu_audio_speaker) {
                return locale.getString("details_speaker")
            }
            if (id == R.id.menu_audio_bluetooth) {
                return locale.getString("details_bluetooth")
            }
            if (id == R.id.menu_audio_phone) {
                return locale.getString("details_phone")
            }
        }
        return null
    }

    /**
     * One reusable contact is kept per type: 1 gives a Channel2, 3 a Group, 4 an AdhocChat, anything
     * else a ChatUser. A later call with the same type renames and resets that same object. A returned
     * contact is valid only until the next call with its type.
     */
    private fun getCachedContact(type: Int, name: String?): Contact {
        var cached = deviceMap[type]
        if (cached == null) {
            cached = if (type != 1) {
                if (type != 3) {
                    if (type != 4) {
                        ChatUser(name)
                    } else {
                        AdhocChat(name, null)
                    }
                } else {
                    ChannelGroup(name)
                }
            } else {
                Channel2(name)
            }
            deviceMap[type] = cached
        } else {
            cached.setName(name)
            cached.reset()
        }
        return cached
    }

    private fun getTalkUser(): ChannelUser? {
        return session.getSelectedContact().getChannelUser()
    }

    /**
     * An empty sub-channel becomes null, so callers test a single case.
     */
    private fun getTalkUserName(): String? {
        return StringUtils.nullIfEmpty(session.getSelectedContact().getSubchannel())
    }

    /**
     * A contact counts as in the contact list only when it is found and is not history-only.
     */
    private fun isInContacts(): Boolean {
        val shown = contact
        var result = false
        if (shown != null) {
            val found = session.getContacts().find(contact)
            if (found != null && !found.isHistoryOnly()) {
                result = true
            }
        }
        return result
    }

    /**
     * Teardown: the history panel and settings listeners are released, rows recycled, pending
     * messages and the handler dropped, and the selector and profile blocks released. Every view
     * field is then nulled, so later calls find null. The menus, spinner and plug-in subscription
     * go last.
     */
    override fun onDestroy() {
        val panel = talkHelper
        if (panel != null) {
            panel.onDestroyView()
            talkHelper = null
        }
        val images = updatesFlag
        if (images != null) {
            images.release()
            updatesFlag = null
        }
        val alerts = pendingReportFlag
        if (alerts != null) {
            alerts.release()
            pendingReportFlag = null
        }
        val option = svipFlag
        if (option != null) {
            option.release()
            svipFlag = null
        }
        ContactRowBinder.recycleListView(usersList)
        cancelListRefresh()
        val wrapper = contactWrapper
        wrapper?.removeAllViews()
        val uiHandler = handler
        if (uiHandler != null) {
            uiHandler.removeMessages(1)
            handler = null
        }
        val selector = deviceSelector
        if (selector != null) {
            selector.release()
            deviceSelector = null
        }
        releaseProfileBlocks()
        detailsTabView = null
        detailsTabStrip = null
        detailsTabMargin = null
        contactFrame = null
        contactWrapper = null
        usersList = null
        usersEmpty = null
        warningWrapper = null
        warningText = null
        buttonWrapper = null
        talkButton = null
        volumeText = null
        detailsFlipper = null
        emergencyView = null
        sendingEmergency = null
        receivingEmergency = null
        sendingEmergencyText = null
        exitEmergencyButton = null
        sendEmergencyPortrait = null
        sendEmergencyLandscape = null
        emergencyPager = null
        emergencyAdapter = null
        nextEmergencyButton = null
        previousEmergencyButton = null
        audioButton = null
        qosButton = null
        voxButton = null
        replayButton = null
        alertButton = null
        imageButton = null
        connectButton = null
        disconnectButton = null
        progressButton = null
        optionsButton = null
        usersSearchFlipper = null
        usersSearchBox = null
        usersSearchIcon = null
        upsellIcon = null
        upsellMessage = null
        upsellBanner = null
        menuActions.release()
        optionsMenu?.release()
        val spinner = progressDrawable
        if (spinner != null) {
            spinner.release()
            progressDrawable = null
        }
        val disposable = subscriptionDisposable
        if (disposable != null && !disposable.isDisposed) {
            subscriptionDisposable!!.dispose()
        }
    }

    /**
     * Every event goes to the history panel first and to both popup menus last, whatever its type.
     */
    override fun onStatus(event: Event) {
        val activity = activity ?: return
        talkHelper?.onEvent(event)
        when (event.getType()) {
            6 -> updateTalkButtonStyle()
            // Contact change. A shown contact that is no longer in the contact list only
            // invalidates. A change that includes it, when it is a channel, resets the retry
            // unless its status is 2, rebuilds users and checks the prompt; then the screen
            // invalidates. Other changes rebuild users only when they touch this channel's members
            // or group items.
            7 -> {
                val shown = contact
                var status = 0
                if (shown != null) {
                    status = shown.getStatus()
                }
                if (lastStatus != status) {
                    lastStatus = status
                    activity.updateTitle()
                }
                if (shown != null) {
                    if (session.getContacts().find(shown) == null) {
                        invalidate()
                    } else {
                        val isChannel = shown is Channel2
                        val change = event as RecipientSet
                        if (change.contains(shown)) {
                            if (isChannel) {
                                if (shown.getStatus() != 2) {
                                    listRetryTime = 0L
                                }
                                invalidateUsers()
                                checkChannelPrompt()
                            }
                            invalidate()
                        } else if (isChannel) {
                            val type = shown.getType()
                            if (type != 1 && type != 4) {
                                if (type == 3 && (change.isAll() || (shown as ChannelGroup).hasItem(change.getSingleTarget()))) {
                                    invalidateUsers()
                                }
                            } else if (change.isAll() || (shown as Channel2).findUserByContact(change.getSingleTarget()) != null) {
                                invalidateUsers()
                            }
                        }
                    }
                }
            }
            // When the shown contact is not in the contact list, these two events only refresh the
            // title, the first for channels and the second for users.
            61 -> if (!session.isMeshAccount()) {
                val shown = contact
                if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL && session.getContacts().find(contact) == null) {
                    activity.updateTitle()
                }
            }
            62 -> if (!session.isMeshAccount()) {
                val shown = contact
                if (shown != null && shown.getType() == ChatEntry.KIND_USER && session.getContacts().find(contact) == null) {
                    activity.updateTitle()
                }
            }
            // A role change on the shown channel invalidates when it concerns the account itself
            // or the user shown in the secondary block.
            85 -> {
                val roleEvent = event as ChannelUserEvent
                val shown = contact
                if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL && ContactNames.namesEqual(roleEvent.getChannelName(), contact!!.getName())) {
                    val isMe = ContactNames.namesEqual(roleEvent.getUserName(), session.getAccountId())
                    val secondary = secondaryContact
                    if (if (secondary == null || secondary.getType() != 0 || !secondaryContact!!.matchesName(roleEvent.getUserName())) isMe else true) {
                        invalidate()
                    }
                }
            }
            86 -> {
                val shown = contact
                if (shown != null && shown is Channel2) {
                    invalidateUsers()
                    invalidate()
                }
            }
            // After refreshing, the pager jumps to the emergency with the event's id, if it is
            // listed.
            154 -> {
                updateButtons()
                updateEmergency()
                val id = (event as EmergencyEvent).emergencyId
                for (i in 0 until emergencyList!!.size) {
                    if (emergencyList!![i].emergencyId == id) {
                        emergencyPager!!.currentItem = i
                        break
                    }
                }
            }
            155, 152 -> {
                updateButtons()
                updateEmergency()
            }
            // lastSyncTime is reset so the next users build requests at once.
            1 -> {
                refresh()
                updateTalkButtonStyle()
                lastSyncTime = 0L
            }
            37 -> {
                val shown = contact
                val channel: Contact? = if (shown is Channel2) shown else null
                if (channel != null && channel == event.getData()) {
                    invalidateUsers()
                }
            }
            // Details answered for the shown channel, as requested in update(), redraw the screen
            // and its title.
            39 -> {
                val channel: Contact? = event.getData() as Channel2?
                if (channel != null && channel.sameAs(contact)) {
                    Log2.logInfo("Received details for $channel")
                    invalidate()
                    activity.updateTitle()
                }
            }
            46, 25 -> invalidate()
            50 -> {
                val shown = contact
                if (shown != null && shown.getType() == ChatEntry.KIND_CHANNEL && shown.matchesName((event as ChannelNameEvent).getChannelName())) {
                    invalidateUsers()
                }
            }
            // Profile blocks are dropped and rebuilt, and list styling is redone.
            69 -> {
                releaseProfileBlocks()
                invalidateUsers()
                invalidate()
                setupUsersList()
            }
            100 -> {
                updateTalkButtonStyle()
                invalidate()
            }
            // Sets a retry 5000 ms ahead unless a future deadline is already set, and schedules
            // the screen on the timer 5500 ms ahead. Example: at t=10000 the deadline is 15000 and
            // the timer fires at 15500, after it.
            107 -> {
                val shown = contact
                val channel: Contact? = if (shown is Channel2) shown else null
                if (channel != null && channel == event.getData()) {
                    val retry = listRetryTime
                    if (!(retry != 0L && retry >= SystemClock.elapsedRealtime())) {
                        listRetryTime = SystemClock.elapsedRealtime() + 5000L
                        usersListUpdated = false
                        TimerManager.getInstance().scheduleDelayed(5500L, 0L, this, "delay list retry")
                    }
                }
            }
            // A non-zero argument forces a device refresh and a selector refresh.
            109 -> updateAudioState(event.getArg() != 0)
            112 -> {
                qosButtonDirty = true
                updateQosButton()
            }
            118 -> {
                refreshVoxButton()
                updateTalkButtonStyle()
                invalidate()
            }
            // Forced update that bypasses the visibility check.
            130, 161 -> {
                requestedRefresh = false
                update(true, false, null)
            }
            // Vox is switched off in the config, with a toast, and its button redrawn.
            140 -> {
                activity.showToastText(AppState.getLanguageManager().getString("toast_vox_record_error"))
                AppState.getConfig().voxEnabledEntry().value = false
                refreshVoxButton()
            }
            149 -> showHistory()
            // Pending delayed list rebuilds are cancelled along with the redraw.
            21 -> {
                invalidate()
                cancelListRefresh()
            }
            22, 23 -> {
                invalidate()
                updateTalkButtonStyle()
                updateTalkState()
                cancelListRefresh()
            }
            24 -> invalidateUsers()
            else -> {
            }
        }
        menuActions.handleEvent(event)
        val menu: BasePopupMenu? = optionsMenu
        menu?.handleEvent(event)
    }

    override fun onFocusChanged(focused: Boolean) {
        if (focused) {
            talkHelper?.onStart()
        }
    }

    /**
     * Forced update: it runs even when hidden.
     */
    override fun refresh() {
        requestedRefresh = false
        update(true, false, null)
    }

    fun updateAudioState(force: Boolean) {
        val router = AppServices.getMediaSink() ?: return
        val watch = router.getSelectedDevice()
        val bluetooth = router.isBluetoothConnected()
        val busy = router.isChanging()
        val output = router.getAudioRoute()
        // The selector is refreshed on force or when bluetooth availability flips.
        val refreshSelector = force || bluetooth != bluetoothAvailable
        // State is copied and the button redrawn on any difference; devices are only re-collected
        // on force. Example: a bluetooth headset connecting flips bluetoothAvailable, which
        // redraws the button and refreshes the selector.
        if (force || watch !== audioDeviceSelected || output != audioOutput || bluetooth != bluetoothAvailable || busy != audioBusy) {
            audioDeviceSelected = watch
            audioOutput = output
            bluetoothAvailable = bluetooth
            audioBusy = busy
            if (force) {
                router.collectDevices(deviceList)
                Collections.sort(deviceList, AudioDevice.getComparator())
            }
            audioButtonDirty = true
            updateAudioButton()
        }
        if (refreshSelector) {
            deviceSelector!!.refresh()
        }
    }

    /**
     * App bar items, only while visible. Mesh users who are signed in get report when content
     * reporting is on. Tab items are added only when more than one exists, and the strip hides
     * otherwise. The add item shows for a contact not in the contact list when the matching
     * restrict setting is on, and for channels only when not temporary or deleted.
     */
    override fun setItems(list: ArrayList<AppBarItem>) {
        if (paused && contact != null) {
            val locale = AppState.getLanguageManager()
            val type = contact!!.getType()
            val inContacts = isInContacts()
            val tabs = ArrayList<AppBarItem>()
            val config = AppState.getConfig()
            if (session.isMeshAccount() && session.isSignedIn() && config.enableContentReportingEntry().value) {
                list.add(AppBarItem(R.id.menu_report, locale.getString("menu_report_profile"), 0, null, null))
            }
            if (inContacts) {
                tabs.add(AppBarItem(R.id.menu_show_talk, locale.getString("menu_talk"), 2, "ic_microphone", this))
                if (contact is Channel2) {
                    tabs.add(AppBarItem(R.id.menu_show_users, locale.getString("menu_channel_users"), 2, "ic_users", this))
                }
                if (talkHelper != null) {
                    tabs.add(AppBarItem(R.id.menu_show_history, locale.getString("menu_show_history"), 2, "ic_history", this))
                }
            }
            if (tabs.size > 1) {
                list.addAll(tabs)
            }
            val strip = detailsTabStrip!!
            val hidden = tabs.size <= 1
            if (strip.visibility != View.GONE && hidden) {
                strip.visibility = View.GONE
            } else if (strip.visibility != View.VISIBLE && !hidden) {
                strip.visibility = View.VISIBLE
            }
            if (!session.isMeshAccount() && session.isSignedIn() && !inContacts && (type == 0 && config.restrictAddContactsEntry().value
                        || type == 1 && config.restrictAddChannelsEntry().value && !(contact as Channel2).isTemporary() && !(contact as Channel2).isDeleted())
            ) {
                list.add(AppBarItem(R.id.menu_add, locale.getString("button_add"), 6, "ic_add", this))
            }
        }
    }

    override fun onResume() {
        talkHelper?.onResume()
    }

    /**
     * talkHelper must still exist here; the banner log is re-armed, and when visible the popups
     * close and the UI manager's tab clears.
     */
    override fun onHide() {
        talkHelper!!.onHidden()
        upsellBannerPending = true
        if (paused) {
            lastTabValue = null
            deviceSelector?.dismiss()
            closeActionsMenu(false)
            closeOptionsMenu(false)
            AppGlobals.uiManager.setLocked(UiUtils.isScreenOff())
            AppGlobals.uiManager.setTab(null)
        }
    }

    /**
     * Both popups close before any action; a null recipient ends there. Vote ids go to
     * progressSink with the target. Type-1 moderation ids act on user or on lastUser for the _last
     * variants.
     */
    fun onMenuAction(id: Int, recipient: Contact?, user: ChannelUser?, sender: ChannelUser?, lastUser: ChannelUser?, target: RateState?) {
        val activity = activity ?: return
        closeActionsMenu(true)
        closeOptionsMenu(true)
        if (recipient == null) {
            return
        }
        if (id == R.id.details_menu_create_overlay) {
            val current = session.getSelectedContact().getContact()
            OverlayHolder.instance.overlay.createOverlay(activity, current)
        } else if (id == R.id.details_menu_remove_overlay) {
            val current = session.getSelectedContact().getContact()
            if (current != null) {
                OverlayHolder.instance.overlay.sendContactEvent(current)
            }
        } else if (id == R.id.details_menu_disconnect) {
            resetTalkTarget()
        } else if (id == R.id.details_menu_mute) {
            session.setMuted(recipient, !recipient.isMuted())
        } else if (id == R.id.details_menu_mute_channel_sender) {
            if (sender != null && !session.isVibrate()) {
                session.setSenderMuted(sender.getName(), recipient as Channel2, !session.canSearchLocally(sender.getName()))
            }
        } else if (id == R.id.details_menu_send_alert) {
            activity.sendAlert(recipient)
        } else if (id == R.id.details_menu_favorite) {
            activity.handleContactMenu(recipient, R.id.details_menu_favorite, null, null)
        } else if (id == R.id.details_menu_unfavorite) {
            activity.handleContactMenu(recipient, R.id.details_menu_unfavorite, null, null)
        } else if (id == R.id.details_menu_send_location) {
            activity.sendLocation(recipient)
        } else if (id == R.id.details_menu_rename) {
            // Rename is offered for types 0 and 4, and for type 1 only on non-mesh accounts. The
            // text is capped at 85 characters and pre-filled with the full name for users, the
            // display name otherwise. %name% in the description is replaced with the name, or an
            // empty string.
            if (activity.canShowDialogs() && !activity.isFinishing) {
                val client = AppState.getClient()
                if (client != null) {
                    val type = recipient.getType()
                    if (type == 0 || type == 4 || (type == 1 && !client.isMeshAccount())) {
                        KeyboardUtils.hideKeyboard(activity)
                        val view = activity.layoutInflater.inflate(R.layout.dialog_edit_text, null)
                        val text = view.findViewById<View>(R.id.edit) as ClearButtonEditText
                        text.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(85))
                        text.setText(if (type == 0) (recipient as ChatUser).getFullName() else recipient.displayName)
                        text.selectAll()
                        text.setClearButtonDrawable(Icons.getDrawable("ic_clear_text"))
                        val locale = AppState.getLanguageManager()
                        val dialog: BaseDialog = ChannelStatusHandler(client)
                        val description = locale.getString(
                            if (type == 0) "rename_user_desc"
                            else if (type == 4) "rename_adhoc_desc" else "rename_channel_desc"
                        )
                        var name: String?
                        if (type == 0) {
                            name = recipient.getName()
                            if (name == null) {
                                name = ""
                            }
                        } else {
                            name = ContactTileBinder.getDisplayNameOrEmpty(recipient)
                        }
                        activity.currentDialog = dialog.create(activity, description.replace("%name%", name!!), view, false)
                        val positiveClickListener = ConfirmSaveListener(client, text, type, recipient, dialog)
                        text.setOnEditorActionListener(DialogEditorActionListener(positiveClickListener))
                        dialog.addPositiveButton(locale.getString("button_ok"), positiveClickListener)
                        dialog.addNegativeButton(locale.getString("button_cancel"), null, DialogDismissListener(dialog))
                        dialog.show()
                        UiUtils.markDialogTagged(dialog.dialog)
                        SeldezoBaseApplication.getInstance().postDelayed(ViewRunnable(2, text), 50)
                    }
                }
            }
        } else if (id == R.id.details_menu_invite) {
            activity.handleContactMenu(recipient, R.id.menu_channel_invite, null, null)
        } else if (id == R.id.details_menu_resend_signon) {
            if (recipient.getName() == null) {
                return
            }
            InvitePlugInHolder.onReady { it.resendLink(recipient) }
        } else if (id == R.id.details_menu_leave) {
            activity.handleContactMenu(recipient, R.id.menu_delete_contact, null, null)
        } else if (id != R.id.menu_vote_up && id != R.id.menu_vote_down) {
            if (id == R.id.details_menu_set_default_contact) {
                activity.handleContactMenu(recipient, R.id.menu_set_default_contact, null, null)
            } else if (id == R.id.details_menu_clear_default_contact) {
                activity.handleContactMenu(recipient, R.id.menu_clear_default_contact, null, null)
            } else if (recipient.getType() == 1) {
                if (id == R.id.details_menu_blocked) {
                    MainActivity.showChannelList(activity, recipient.getName(), 1)
                } else if (id == R.id.details_menu_trusts) {
                    MainActivity.showChannelList(activity, recipient.getName(), 2)
                } else if (id == R.id.details_menu_gagged) {
                    MainActivity.showChannelList(activity, recipient.getName(), 5)
                } else if (id == R.id.details_menu_alerts) {
                    MainActivity.showChannelList(activity, recipient.getName(), 6)
                } else if (id == R.id.details_menu_moders) {
                    MainActivity.showChannelList(activity, recipient.getName(), 3)
                } else if (id == R.id.details_menu_admins) {
                    MainActivity.showChannelList(activity, recipient.getName(), 4)
                } else if (id == R.id.details_menu_add_trust) {
                    if (user != null) {
                        trustUser(user.getName())
                    }
                } else if (id == R.id.details_menu_block) {
                    if (user != null) {
                        blockUser(user.getName())
                    }
                } else if (id == R.id.details_menu_block_time) {
                    if (user != null) {
                        activity.showBlockUserDialog(recipient as Channel2, user.getName(), AppGlobals.displayNames.formatChannelUser(user, false), Runnable { onUserChanged(user.getName()) })
                    }
                } else if (id == R.id.details_menu_gag) {
                    if (user != null) {
                        gagUser(user.getName())
                    }
                } else if (id == R.id.details_menu_gag_time) {
                    if (user != null) {
                        activity.showGagUserDialog(recipient as Channel2, user.getName(), AppGlobals.displayNames.formatChannelUser(user, false), Runnable { onUserChanged(user.getName()) })
                    }
                } else if (id == R.id.details_menu_ungag) {
                    if (user != null) {
                        ungagUser(user.getName())
                    }
                } else if (id == R.id.details_menu_kick) {
                    if (user != null) {
                        kickUser(user.getName())
                    }
                } else if (id == R.id.details_menu_trust_last) {
                    if (lastUser != null) {
                        trustUser(lastUser.getName())
                    }
                } else if (id == R.id.details_menu_block_last) {
                    if (lastUser != null) {
                        blockUser(lastUser.getName())
                    }
                } else if (id == R.id.details_menu_block_time_last) {
                    // The timed dialogs for lastUser pass no refresh Runnable, unlike the ones for
                    // user.
                    if (lastUser != null) {
                        activity.showBlockUserDialog(recipient as Channel2, lastUser.getName(), AppGlobals.displayNames.formatChannelUser(lastUser, false), null)
                    }
                } else if (id == R.id.details_menu_gag_last) {
                    if (lastUser != null) {
                        gagUser(lastUser.getName())
                    }
                } else if (id == R.id.details_menu_gag_time_last) {
                    if (lastUser != null) {
                        activity.showGagUserDialog(recipient as Channel2, lastUser.getName(), AppGlobals.displayNames.formatChannelUser(lastUser, false), null)
                    }
                } else if (id == R.id.details_menu_ungag_last) {
                    if (lastUser != null) {
                        ungagUser(lastUser.getName())
                    }
                } else if (id == R.id.details_menu_kick_last && lastUser != null) {
                    kickUser(lastUser.getName())
                }
            }
        } else {
            progressSink.onHistoryScrolled(contact, target, id == R.id.menu_vote_up)
        }
    }

    /**
     * The banner log is re-armed even while hidden. When visible, the screen is tracked, updated
     * without animation, and the contact recorded as recent.
     */
    override fun onShow() {
        upsellBannerPending = true
        if (paused) {
            trackScreen()
            update(false, true, null)
            notifyRecentContact()
            if (AppGlobals.uiManager.isPending()) {
                AppGlobals.uiManager.resume()
            }
        }
    }

    /**
     * Saves the tab index and contact id; the constructor's update restores the tab only when the
     * id matches.
     */
    override fun onSaveState(bundle: Bundle) {
        if (contact != null) {
            bundle.putInt("tab", MainTab.toIndex(getCurrentTab()))
            bundle.putString("cid", contact!!.getId())
        }
    }

    override fun onRefresh() {
        talkHelper?.reload()
        updateAudioButton()
        updateQosButton()
        updateVoxButton()
        updateUsersList()
        updateTalkDescription()
    }

    // The host's shown call for every panel.
    override fun setLoading(value: Boolean) = setVisible(value)

    /**
     * paused holds this visible flag, and every paused check in the screen reads it.
     */
    override fun setVisible(visible: Boolean) {
        paused = visible
        talkHelper?.onVisibilityChanged(visible)
        contactActions.setPrimaryActive(visible)
        if (visible) {
            updateUsersList()
            updateTalkDescription()
            trackUpsellBanner(contact)
        } else {
            upsellBannerPending = true
        }
        AppGlobals.uiManager.setTab(if (visible) getCurrentTab() else null)
    }

    /**
     * When the list is stale and its retry deadline has passed, a MultiTaskRunnable with argument
     * 1 is posted to the application with no delay.
     */
    override fun onProgress(id: Long) {
        if (!usersListUpdated) {
            val retry = listRetryTime
            if (retry != 0L) {
                if (retry <= SystemClock.elapsedRealtime()) {
                    SeldezoBaseApplication.getInstance().postDelayed(MultiTaskRunnable(this, 1), 0)
                }
            }
        }
    }

    fun setPendingContact(pending: Contact?, scrollToEnd: Boolean) {
        pendingContact = pending
        talkHelper?.setPendingFocusRequest(scrollToEnd)
    }

    override fun onContactsChanged() {
        talkHelper?.reload()
        invalidateUsers()
    }

    /**
     * Like showTalk and showUsers: the popups close and the tab changes, both animated only while
     * visible.
     */
    @MainThread
    fun showHistory() {
        closeActionsMenu(paused)
        closeOptionsMenu(paused)
        showTab(MainTab.HISTORY, paused)
    }

    /**
     * Talking needs a selection, sign-in or offline talking, and a connected contact or allowed
     * talk. Unauthorized users, a missing microphone and talk-disabled channels turn it off with a
     * warning. A connected channel with a target warns per role. Example: an owner-role target
     * warns "talking to owner" and can still talk.
     */
    override fun updateTalkState() {
        val locale = AppState.getLanguageManager()
        val current = session.getSelectedContact()
        val selected = current.getContact()
        var replayVisible = true
        val visibleState = 0
        val empty = ""
        var warning: String? = null
        var canTalk: Boolean
        if (selected != null) {
            canTalk = !(!session.isSignedIn() && !session.canTalkOffline() || !selected.isConnected() && !session.isTalkAllowed(selected))
            if (selected is ChatUser) {
                if (!selected.isAuthorized()) {
                    warning = locale.getString("details_warning_user_awaiting_authorization")
                    canTalk = false
                } else if (!UiUtils.hasSystemFeature2(PackageManager.FEATURE_MICROPHONE)) {
                    warning = locale.getString("details_warning_no_mic")
                    canTalk = false
                }
            } else if (selected is Channel2 && selected.isConnected()) {
                val channel = selected
                if (channel.isTalkDisabled()) {
                    warning = locale.getString("details_warning_channel_cant_talk")
                    canTalk = false
                } else if (!UiUtils.hasSystemFeature2(PackageManager.FEATURE_MICROPHONE)) {
                    warning = locale.getString("details_warning_no_mic")
                    canTalk = false
                } else {
                    val userName = current.getSubchannel()
                    val user = current.getChannelUser()
                    if (!StringUtils.isNullOrEmpty(userName) || user != null) {
                        val flags = current.getPriority()
                        val trustRequired = channel.isIgnoreUntrusted()
                        var me = session.getAccountId()
                        if (me == null) {
                            me = ""
                        }
                        if (!StringUtils.isNullOrEmpty(userName)) {
                            // With "admin", a user other than the account warns about all
                            // moderators plus that user, untrusted when trust is required and the
                            // flags lack trust or moderation; otherwise it warns about all
                            // moderators. "mute" warns about all untrusted users.
                            if (userName == "admin") {
                                if (user != null && !(user as ChannelUser).hasName(me)) {
                                    if (trustRequired && !BaseChannelUser.hasTrustOrModRole(flags)) {
                                        warning = locale.getString("details_warning_talking_to_all_moderators_and_untrusted")
                                    } else {
                                        warning = locale.getString("details_warning_talking_to_all_moderators_and_user")
                                    }
                                } else {
                                    warning = locale.getString("details_warning_talking_to_all_moderators")
                                }
                            } else if (userName == "mute") {
                                warning = locale.getString("details_warning_talking_to_all_untrusted")
                            }
                        } else if (BaseChannelUser.isOwnerRole(flags)) {
                            warning = locale.getString("details_warning_talking_to_owner")
                        } else if (BaseChannelUser.isAdminRole(flags)) {
                            warning = locale.getString("details_warning_talking_to_administrator")
                        } else if (BaseChannelUser.isModeratorRole(flags)) {
                            warning = locale.getString("details_warning_talking_to_moderator")
                        } else if (trustRequired && !BaseChannelUser.hasTrustOrModRole(flags)) {
                            warning = locale.getString("details_warning_talking_to_untrusted")
                        } else {
                            warning = locale.getString("details_warning_talking_to_user")
                        }
                    } else if (!channel.isListenOnly() || channel.hasDispatchState()) {
                        if (channel.isIgnoreUntrusted() && !channel.hasDispatchState() && !channel.isTrusted()) {
                            warning = locale.getString("details_warning_channel_protected")
                        }
                    } else {
                        warning = locale.getString("details_warning_channel_broadcast")
                        canTalk = false
                    }
                }
            }
        } else {
            canTalk = false
        }
        val carMode = AppGlobals.uiManager.isCarModeAvailable()
        carModeButton!!.visibility = if (carMode) View.VISIBLE else View.GONE
        if (!canTalk) {
            val view: View? = talkButton
            view?.isPressed = false
        }
        val view: View? = talkButton
        if (view != null) {
            view.isFocusable = canTalk
            talkButton!!.isClickable = canTalk
            talkButton!!.isEnabled = canTalk
            talkButton!!.setActionDisabled(AppState.getPttButtons().settings.isLocked)
        }
        if (warningWrapper != null) {
            warningText!!.text = warning ?: empty
            val visibility = if (!StringUtils.isNullOrEmpty(warning)) View.VISIBLE else View.GONE
            // The button wrapper is re-laid out only when the warning's visibility actually
            // changes.
            if (warningWrapper!!.visibility != visibility) {
                warningWrapper!!.visibility = visibility
                buttonWrapper!!.requestLayout()
            }
        }
        val player = AppState.getMessaging()
        val shown = contact
        if (player == null || shown == null || !player.hasReplay(shown)) {
            replayVisible = false
        }
        val replay: View? = replayButton
        replay?.visibility = if (!replayVisible) View.GONE else visibleState
        updateButtons()
        talkHelper?.updateSendButtons()
    }

    /**
     * After a locale change, every label is reset. The guard and the list-updated flag are then
     * cleared so the next rebuild and update use new strings.
     */
    override fun updateContent() {
        talkHelper!!.refreshContentDescriptions()
        val locale = AppState.getLanguageManager()
        updateTalkDescription()
        replayButton!!.contentDescription = locale.getString("menu_replay_last_message")
        alertButton!!.contentDescription = locale.getString("menu_send_call_alert")
        imageButton!!.contentDescription = locale.getString("menu_send_image")
        audioButton!!.contentDescription = locale.getString("menu_audio_mode")
        qosButton!!.contentDescription = locale.getString("menu_qos")
        voxButton!!.contentDescription = locale.getString(
            if (AppState.getConfig().voxEnabledEntry().value) "menu_vox_disable" else "menu_vox_enable"
        )
        usersSearchBox!!.hint = locale.getString("search_in_channel_users")
        usersSearchIcon!!.contentDescription = locale.getString("search_in_channel_users")
        updateConnectDescriptions()
        menuActions.updateContentDescriptions()
        optionsMenu?.updateContentDescriptions()
        usersListUpdated = false
        requestedRefresh = false
        updateEmergency()
        updateDispatchBanner(false)
        update(false, false, null)
    }

    @MainThread
    fun showTalk() {
        closeActionsMenu(paused)
        closeOptionsMenu(paused)
        showTab(MainTab.TALK, paused)
    }

    /**
     * Orientation change: blocks are rebuilt, the list is recycled and rebuilt when visible, open
     * popups re-layout, and list and emergency layout are redone.
     */
    override fun onLayoutChanged(landscape: Boolean) {
        releaseProfileBlocks()
        refresh()
        ContactRowBinder.recycleListView(usersList)
        if (paused) {
            usersList!!.smoothScrollBy(0, 0)
            invalidateUsers()
        }
        val actions: BasePopupMenu = menuActions
        if (actions.isVisible()) {
            actions.onGlobalLayout()
        }
        val options: BasePopupMenu? = optionsMenu
        if (options != null && options.isVisible()) {
            options.onGlobalLayout()
        }
        setupUsersList()
        updateEmergency()
        updateDispatchBanner(false)
        talkHelper?.onConfigurationChanged()
    }

    @MainThread
    fun showUsers() {
        closeActionsMenu(paused)
        closeOptionsMenu(paused)
        showTab(MainTab.USERS, paused)
    }

    /**
     * Tab bar item layout: the offset is the item's window x minus the tab view's. Example: the
     * tab view at x=40 and the item at x=160 give offset 120. It is posted so onTabLayout runs
     * after this layout pass.
     */
    override fun onLayoutChanged(view: View?, id: Int, left: Int, top: Int, right: Int, bottom: Int) {
        if (view == null) {
            return
        }
        val tab: MainTab? = if (id == R.id.menu_show_talk) {
            MainTab.TALK
        } else if (id == R.id.menu_show_users) {
            MainTab.USERS
        } else if (id == R.id.menu_show_history) {
            MainTab.HISTORY
        } else {
            null
        }
        if (tab == null) {
            return
        }
        val parentLocation = IntArray(2)
        val viewLocation = IntArray(2)
        detailsTabView!!.getLocationInWindow(parentLocation)
        view.getLocationInWindow(viewLocation)
        val offset = viewLocation[0] - parentLocation[0]
        AppState.getUiRunner().post(Runnable { onTabLayout(this, tab, offset, right, left) })
    }

    /**
     * Content of the audio-route popup: a vertical layout filled by bindContent.
     */
    override fun createContent(selector: Dispatcher, keyboard: Boolean): ViewGroup? {
        val activity = activity ?: return null
        val layout = LinearLayoutEx(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundDrawable(UiUtils.getThemeDrawable(activity, R.attr.viewBackground))
        bindContent(layout, selector, keyboard)
        return layout
    }

    /**
     * A device tag selects that device. Bluetooth enables bluetooth. Otherwise the default route
     * is set, false for phone and true for speaker. The state is then reread and an optional toast
     * shows the chosen route.
     */
    override fun onItemSelected(selector: Dispatcher, view: View?, showToast: Boolean) {
        val activity: SeldezoActivityBase? = activity
        if (view != null && activity != null) {
            val router = AppServices.getMediaSink() ?: return
            val tag = view.tag
            val id = view.id
            if (tag is AudioDevice) {
                router.setSelectedDevice(tag)
            } else {
                if (id == R.id.menu_audio_bluetooth) {
                    router.setBluetoothEnabled(true)
                } else {
                    router.setDefaultRoute(id != R.id.menu_audio_phone)
                }
            }
            updateAudioState(false)
            if (showToast) {
                activity.showToastView(createOverlay(null, view))
            }
        }
    }

    override fun handleMessage(message: Message) {
        if (message.what == 1) {
            updateUsersList()
        }
    }

    /**
     * Order: non-selected devices, phone (with telephony), bluetooth (when available), speaker,
     * then the current route last. Example: bluetooth current with telephony and no devices gives
     * phone, speaker, bluetooth. Unless keyboard-driven, focus goes back to the child matching the
     * old focus by id and tag, or to the last, current, child.
     */
    override fun bindContent(group: ViewGroup?, selector: Dispatcher?, keyboard: Boolean) {
        if (group == null) {
            return
        }
        val childCount = group.childCount
        var i = 0
        val wasEmpty = childCount == 0
        var found: View? = null
        val focusedChild: View?
        if (!wasEmpty) {
            focusedChild = group.focusedChild
            group.removeAllViews()
        } else {
            focusedChild = null
        }
        var currentView: View? = null
        for (index in 0 until deviceList.size) {
            val watch = deviceList[index]
            if (AudioDevice.getComparator().compare(watch, audioDeviceSelected) != 0) {
                group.addView(createAudioButton(R.id.menu_audio_watch, watch))
            } else {
                currentView = createAudioButton(R.id.menu_audio_watch, audioDeviceSelected)
            }
        }
        if (audioOutput != MediaSink.Route.EARPIECE) {
            if (DeviceInfo2.hasTelephony()) {
                group.addView(createAudioButton(R.id.menu_audio_phone, null))
            }
        } else {
            currentView = createAudioButton(R.id.menu_audio_phone, null)
        }
        if (audioOutput != MediaSink.Route.BLUETOOTH) {
            if (bluetoothAvailable) {
                group.addView(createAudioButton(R.id.menu_audio_bluetooth, null))
            }
        } else {
            currentView = createAudioButton(R.id.menu_audio_bluetooth, null)
        }
        if (audioOutput != MediaSink.Route.SPEAKER) {
            group.addView(createAudioButton(R.id.menu_audio_speaker, null))
        } else {
            currentView = createAudioButton(R.id.menu_audio_speaker, null)
        }
        if (currentView != null) {
            group.addView(currentView)
        }
        if (!keyboard && group.childCount > 0 && (wasEmpty || focusedChild != null)) {
            if (focusedChild != null) {
                while (i < group.childCount && found == null) {
                    val childAt = group.getChildAt(i)
                    if (childAt.id == focusedChild.id && AudioDevice.getComparator().compare(focusedChild.tag, childAt.tag) == 0) {
                        found = childAt
                    }
                    i++
                }
            }
            (found ?: group.getChildAt(group.childCount - 1)).requestFocus()
        }
    }

    override fun createOverlay(selector: Dispatcher?, view: View?): View? {
        val activity: Activity? = activity
        if (view != null && activity != null) {
            val title = requestArrowHandling(view)
            if (StringUtils.isNullOrEmpty(title)) {
                return null
            }
            val drawable = getAudioIcon(view)
            val toast = activity.layoutInflater.inflate(R.layout.toast, null)
            val icon = toast.findViewById<View>(R.id.icon) as ImageView
            icon.setImageDrawable(drawable)
            icon.visibility = if (drawable != null) View.VISIBLE else View.GONE
            (toast.findViewById<View>(R.id.text) as TextView).text = title
            return toast
        }
        return null
    }

    /**
     * Only rewrites the selection when a sub-channel name or user is set, keeping the same
     * contact.
     */
    fun resetTalkTarget() {
        val current = session.getSelectedContact()
        if (!StringUtils.isNullOrEmpty(current.getSubchannel()) || current.getChannelUser() != null) {
            val selector = session
            selector.selectContact(selector.getSelection().getContact(), null, null, ScreenId.None, Screen.TalkScreen)
        }
    }

    /**
     * Rebuilds the users list, only when stale, finished, visible and on the USERS tab, and not
     * before listRetryTime. The selected row is remembered, grouped rows are built under the
     * search filter, and the same row is reselected by its new index.
     */
    fun updateUsersList() {
        val activity: MainActivity? = activity
        val tab = getCurrentTab()
        val shown = contact
        if (activity != null && !usersListUpdated && finished && paused && tab == MainTab.USERS) {
            val retry = listRetryTime
            if (retry != 0L) {
                if (retry > SystemClock.elapsedRealtime()) {
                    return
                }
            }
            listRetryTime = 0L
            usersListUpdated = true
            val adapter = AdapterUtils.getAdapterOf(usersList)
            var selected: Contact?
            var selectedIndex: Int
            if (adapter != null) {
                selectedIndex = usersList!!.selectedItemId.toInt()
                selected = UiUtils.getContactAt(usersList, selectedIndex)
            } else {
                selected = null
                selectedIndex = -1
            }
            val newAdapter: ItemListAdapter = adapter ?: ItemListAdapter()
            val text = usersSearchBox!!.text
            val filter: String = text?.toString() ?: ""
            val light = activity.isNightMode()
            var mode = ContactRowBinder.ListMode.GROUP_USERS
            val locale = AppState.getLanguageManager()
            var emptyText = ""
            var list: ArrayList<ItemListAdapter.ListItem>?
            var size: Int
            val topOverscroll = true
            if (shown != null) {
                val type = shown.getType()
                var users: List<*>? = null
                var matchEntry: ContactRowBinder? = null
                var notConnected: ArrayList<ContactListItemView>? = null
                // Group members are read under the members' own lock.
                if (type == 3) {
                    val members = (shown as ChannelGroup).getItemsView()
                    synchronized(members) {
                        users = session.getContacts().toUsers(members, 0)
                    }
                } else if (type == 1 || type == 4) {
                    mode = ContactRowBinder.ListMode.CHANNEL_USERS
                    val channel = shown as Channel2
                    if (channel.isConnected()) {
                        val loading = BooleanHolder()
                        val failed = BooleanHolder()
                        val members = channel.getUserStore().snapshot(loading, failed)
                        users = if (members != null) session.getContacts().toUsers(members, 0) else null
                        // Throttle: a request goes out when none was made before, or 5000 ms (1000
                        // on mesh) have passed. Example: non-mesh, last sync at 1000 and now 4000:
                        // no request. Message 1 is delayed by 5000 - 3000 = 2000 ms and the list
                        // stays stale.
                        if (!loading.getFlag() && !failed.getFlag()) {
                            val usersSession = channel.getUserStore()
                            val meshDelay = 1000L
                            val request: Boolean
                            if (usersSession != null) {
                                val last = lastSyncTime
                                request = if (last >= 1L) {
                                    val next = last + (if (session.isMeshAccount()) 1000L else 5000L)
                                    next <= SystemClock.elapsedRealtime()
                                } else {
                                    true
                                }
                            } else {
                                request = false
                            }
                            if (request) {
                                lastSyncTime = SystemClock.elapsedRealtime()
                                session.requestChannelUsers(shown.getName())
                                // On dispatch channels, an empty moderator list is requested
                                // alongside the users.
                                if (channel.moderatorList().isEmpty() && channel.hasDispatchState()) {
                                    session.requestChannelModerators(shown.getName())
                                }
                            } else {
                                val uiHandler = handler
                                if (uiHandler != null) {
                                    uiHandler.removeMessages(1)
                                    var delay: Long
                                    if (lastSyncTime > 1L) {
                                        val period = if (!session.isMeshAccount()) 5000L else meshDelay
                                        delay = period - (SystemClock.elapsedRealtime() - lastSyncTime)
                                        if (delay < 0L) {
                                            delay = 0L
                                        }
                                    } else {
                                        delay = 0L
                                    }
                                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1), delay)
                                }
                                usersListUpdated = false
                            }
                        }
                        // A failed snapshot with no members shows the loading text; for type 4,
                        // the permission set's users go into a not-connected group.
                        if (members == null && failed.getFlag()) {
                            emptyText = locale.getString("details_users_loading")
                        } else if (type == 4) {
                            val adhocUsers = session.getContacts().toUsers((channel as AdhocChat).getPermissionSet().snapshot(null, null), 0)
                            synchronized(adhocUsers) {
                                for (member in adhocUsers as ArrayList<ChatUser>) {
                                    val entry = ContactRowBinder.createRowForContact(member, mode, true, light)
                                    if (matchEntry == null && selected != null && selected.sameAs(member)) {
                                        matchEntry = entry
                                    }
                                    if (notConnected == null) {
                                        notConnected = ArrayList()
                                    }
                                    entry.setChannel(channel)
                                    notConnected!!.add(entry)
                                }
                            }
                        }
                    } else {
                        // A disconnected channel shows no list, only its text.
                        emptyText = if (type == 1) {
                            locale.getString("details_channel_disconnected")
                        } else {
                            locale.getString("details_adhoc_disconnected")
                        }
                        users = null
                    }
                }
                // An empty member list with no not-connected rows shows the empty text.
                if (users != null && users!!.isEmpty() && notConnected == null) {
                    emptyText = locale.getString("details_users_empty")
                }
                val channelRef: Channel2? = if (shown is Channel2) shown else null
                val mesh = session.isMeshAccount()
                val dispatch = !mesh && channelRef != null && channelRef.hasDispatchState()
                var linked: ArrayList<ContactListItemView>? = null
                var admins: ArrayList<ContactListItemView>? = null
                var friends: ArrayList<ContactListItemView>? = null
                var regular: ArrayList<ContactListItemView>? = null
                var untrusted: ArrayList<ContactListItemView>? = null
                var adminsOnline = 0
                if (users != null) {
                    listRetryTime = 0L
                    list = ArrayList()
                    val me = session.getAccountId()
                    // Each member goes into exactly one group, tested in this order:
                    // linked-channel users, friends, admins, untrusted, regular. Every group
                    // except regular applies only outside mesh mode on a type-1 contact (the type
                    // getCachedContact maps to Channel2). Linked-channel users are the exception:
                    // they are checked for any channel.
                    for (member in users as List<ChatUser>) {
                        val name = member.getName()
                        if (!StringUtils.isNullOrEmpty(name)) {
                            // The account's own row is marked listed and authorized, given the
                            // session status (0 when offline), and given the mesh display name or
                            // "you".
                            if (ContactNames.namesEqual(name, me)) {
                                member.setInList(true)
                                member.setAuthorized(true)
                                member.setStatus(if (session.isOnline()) session.currentState() else 0)
                                if (mesh) {
                                    member.setStatusMessage(session.getMeshDisplayName())
                                } else {
                                    member.setStatusMessage(locale.getString("contacts_you"))
                                }
                                member.updatePeer(session.getAccount().getProfile() as app.profile2.Peer)
                            }
                            if (!member.matchesFilter(filter, null)) {
                                continue
                            }
                            val entry = ContactRowBinder.createRowForContact(member, mode, true, light)
                            if (matchEntry == null && selected != null && selected.sameAs(member)) {
                                matchEntry = entry
                            }
                            entry.statusKey = contactActions.getChannelLabel(member.getLinkedEntry())
                            if (channelRef != null) {
                                entry.setChannel(channelRef)
                                val channelUser = member.getLinkedEntry()
                                // Linked-channel users with a profile join the linked group only
                                // when their status is above 0; the others are left out of every
                                // group.
                                if (channelUser != null && channelUser.profile != null) {
                                    if (channelUser.status > 0) {
                                        if (linked == null) {
                                            linked = ArrayList()
                                        }
                                        linked.add(entry)
                                    }
                                    continue
                                }
                                // adminsOnline counts admin users among the rows that passed the
                                // search filter, whatever group they land in.
                                if (!mesh && type == 1) {
                                    if (channelUser != null && channelUser.isAdmin) {
                                        adminsOnline++
                                    }
                                    if (member.isInList() && !ContactNames.namesEqual(me, name) && (!dispatch || channelUser == null || !channelUser.isAdmin)) {
                                        if (friends == null) {
                                            friends = ArrayList()
                                        }
                                        friends.add(entry)
                                        continue
                                    }
                                    if (channelUser != null) {
                                        if (channelUser.isAdmin) {
                                            if (admins == null) {
                                                admins = ArrayList()
                                            }
                                            admins.add(entry)
                                            continue
                                        }
                                        if (channelRef.isIgnoreUntrusted() && !channelUser.isTrusted) {
                                            if (untrusted == null) {
                                                untrusted = ArrayList()
                                            }
                                            untrusted.add(entry)
                                            continue
                                        }
                                    }
                                }
                            }
                            if (regular == null) {
                                regular = ArrayList()
                            }
                            regular.add(entry)
                        }
                    }
                } else {
                    list = null
                }
                adminCount = adminsOnline
                if (list != null) {
                    val keyboardNavigation = activity.isKeyboardNavigation()
                    // The synthetic "admin" row shows when the channel settings allow talking to
                    // admins and the filter is empty or matches its title. size becomes its index
                    // when it is the selected row; -1 means no selection yet.
                    if (!mesh && type == 1 && (channelRef!!.getProfileInfo() as? ChannelSettings)?.isAllowTalkingToAdmins() == true) {
                        val adminsTitle = AppState.getLanguageManager().getInitials("admin")
                        if (StringUtils.isNullOrEmpty(filter) || (if (adminsTitle != null) adminsTitle.contains(filter, true) else false)) {
                            val adminChannel = Channel2("admin")
                            adminChannel.setAlias(adminsTitle)
                            adminChannel.setOnlineCount(adminsOnline)
                            adminChannel.setStatus(if (adminsOnline > 0) 2 else 0)
                            val adminsEntry = ModeratorRowItem()
                            adminsEntry.setItem(adminChannel, mode, false, light)
                            adminsEntry.setChannel(contact as Channel2)
                            size = if (matchEntry != null && adminChannel.sameAs(matchEntry!!.contact)) {
                                list.size
                            } else {
                                -1
                            }
                            list.add(adminsEntry)
                        } else {
                            size = -1
                        }
                    } else {
                        size = -1
                    }
                    if (linked != null) {
                        list.addAll(linked)
                    }
                    val friendsHeader: SectionHeaderItem?
                    var friendsIndex = -1
                    // Friends come before admins, but on dispatch channels after them. Their
                    // sorted index is computed here and offset by list.size when appended.
                    // Example: three rows, then the header gives 4; friend index 1 selects row 5.
                    if (friends != null) {
                        val title = locale.getString("details_group_friends")
                        friendsHeader = SectionHeaderItem(title, keyboardNavigation, light)
                        val comparator: BaseComparator = ContactRowBinder.createDefaultRow(false)
                        Collections.sort(friends, comparator)
                        if (matchEntry != null && size < 0) {
                            friendsIndex = ListUtils.indexOfSorted(comparator, friends, matchEntry)
                        }
                        if (!dispatch) {
                            list.add(friendsHeader)
                            if (friendsIndex >= 0) {
                                size = list.size + friendsIndex
                            }
                            list.addAll(friends)
                        }
                    } else {
                        friendsHeader = null
                    }
                    if (admins != null) {
                        val title = locale.getString("details_group_admins")
                        list.add(SectionHeaderItem(title, keyboardNavigation, light))
                        val comparator = ContactSortComparator2()
                        Collections.sort(admins, comparator)
                        if (matchEntry != null && size < 0 && friendsIndex < 0) {
                            val position = ListUtils.indexOfSorted(comparator, admins, matchEntry)
                            if (position >= 0) {
                                size = list.size + position
                            }
                        }
                        list.addAll(admins)
                    }
                    if (dispatch && friends != null) {
                        list.add(friendsHeader!!)
                        if (friendsIndex >= 0) {
                            size = list.size + friendsIndex
                        }
                        list.addAll(friends)
                    }
                    if (regular != null) {
                        val title = locale.getString("details_group_users")
                        list.add(SectionHeaderItem(title, keyboardNavigation, light))
                        // Regular users on non-mesh type-1 channels sort with
                        // ContactSortComparator2; everything else uses the default row comparator.
                        val comparator: BaseComparator = if (!mesh && channelRef != null) {
                            if (type == 1) {
                                ContactSortComparator2()
                            } else {
                                ContactRowBinder.createDefaultRow(false)
                            }
                        } else {
                            ContactRowBinder.createDefaultRow(false)
                        }
                        Collections.sort(regular, comparator)
                        if (matchEntry != null && size < 0) {
                            val position = ListUtils.indexOfSorted(comparator, regular, matchEntry)
                            if (position >= 0) {
                                size = list.size + position
                            }
                        }
                        list.addAll(regular)
                    }
                    if (untrusted != null) {
                        val title = locale.getString("details_group_untrusted")
                        val navigation = activity.isKeyboardNavigation()
                        list.add(SectionHeaderItem(title, navigation, light))
                        val comparator = ContactSortComparator2()
                        Collections.sort(untrusted, comparator)
                        if (matchEntry != null && size < 0) {
                            val position = ListUtils.indexOfSorted(comparator, untrusted, matchEntry)
                            if (position >= 0) {
                                size = list.size + position
                            }
                        }
                        list.addAll(untrusted)
                    }
                    if (notConnected != null) {
                        val title = locale.getString("details_group_not_connected")
                        val navigation = activity.isKeyboardNavigation()
                        list.add(SectionHeaderItem(title, navigation, light))
                        val comparator = ContactSortComparator2()
                        Collections.sort(notConnected, comparator)
                        if (matchEntry != null && size < 0) {
                            val position = ListUtils.indexOfSorted(comparator, notConnected, matchEntry)
                            if (position >= 0) {
                                size = list.size + position
                            }
                        }
                        list.addAll(notConnected!!)
                    }
                } else {
                    size = -1
                }
            } else {
                list = null
                size = -1
            }
            // The old rows are reset only after the new ones are set.
            val oldItems: List<ItemListAdapter.ListItem>? = newAdapter.getItems()
            newAdapter.setItems(list)
            ContactRowBinder.resetRows(oldItems)
            val empty = list == null || list.isEmpty()
            // The top overscroll applies only when the first row is not a section header.
            usersList!!.setEnableBaseTopOverscroll(if (list == null || list.isEmpty() || list[0] is SectionHeaderItem) false else topOverscroll)
            usersList!!.visibility = if (!empty) View.VISIBLE else View.GONE
            usersEmpty!!.visibility = if (!empty) View.GONE else View.VISIBLE
            usersEmpty!!.text = emptyText
            if (size != -1) {
                selectedIndex = size
            }
            // A first adapter is set directly. An existing one is notified with the cheater
            // selection set to the new index, then the list state is restored.
            if (adapter == null) {
                usersList!!.adapter = newAdapter
            } else {
                val savedState = usersList!!.onSaveInstanceState()
                usersList!!.setCheaterSelectedItemPosition(selectedIndex)
                usersList!!.setCheaterSelectedItemId(selectedIndex.toLong())
                newAdapter.notifyDataSetChanged()
                usersList!!.resetCheaterSelectedItemPosition()
                usersList!!.resetCheaterSelectedItemId()
                usersList!!.onRestoreInstanceState(savedState)
            }
            // The list takes focus only when some row is enabled.
            usersList!!.isFocusable = newAdapter.hasEnabledItem()
        }
    }

    /**
     * The activity's common handler goes first. Thumbnails are told apart by their tag. The
     * secondary block retargets talking from the active incoming message only when no target is
     * set yet. The qos button refreshes network quality and shows a signal toast.
     */
    override fun onClick(view: View) {
        val activity = activity ?: return
        val id = view.id
        if (!activity.handleCommonClick(id)) {
            if (id == R.id.details_button_replay) {
                val player = AppState.getMessaging()
                if (player != null) {
                    val shown = contact
                    if (shown != null) {
                        player.replay(shown)
                    }
                }
            } else if (id == R.id.details_button_alert) {
                activity.handleContactMenu(contact, R.id.menu_send_alert, null, null)
            } else if (id == R.id.thumbnail_parent) {
                val tag = view.tag
                if (tag is Int) {
                    if (tag == R.id.details_primary_profile) {
                        closeActionsMenu(true)
                        closeOptionsMenu(true)
                        MainActivity.showProfile(activity, contact)
                    } else if (tag == R.id.details_secondary_profile) {
                        closeActionsMenu(true)
                        closeOptionsMenu(true)
                        if (contact != null && secondaryContact is ChatUser) {
                            val owner = UiUtils.getActivity(view)
                            if (owner != null) {
                                MainActivity.showChannelUserProfile(owner, secondaryContact!!.getName(), contact!!.getName())
                            }
                        }
                    }
                }
            } else if (id == R.id.details_secondary_contact) {
                if (contact is Channel2) {
                    val current = session.getSelectedContact()
                    if (StringUtils.isNullOrEmpty(current.getSubchannel()) && current.getChannelUser() == null) {
                        val incoming = session.getMessageManager().getActiveIncoming()
                        // An admin sender that is the account itself targets the admin user on
                        // dispatch channels, and the incoming name otherwise. Another admin sender
                        // is targeted only on dispatch channels. Non-admins are targeted by
                        // channel user and name.
                        if (incoming != null) {
                            val channelUser = incoming.getChannel2()
                            if (channelUser != null && channelUser.isAdmin) {
                                val sender = incoming.getUser()
                                if (sender != null && sender.hasName(session.getAccountId())) {
                                    if ((contact as Channel2).hasDispatchState()) {
                                        talkTo(channelUser, null)
                                    } else {
                                        talkTo(null, incoming.getSubchannel())
                                    }
                                } else if ((contact as Channel2).hasDispatchState()) {
                                    talkTo(incoming.getUser(), incoming.getSubchannel())
                                }
                            } else {
                                talkTo(channelUser, incoming.getSubchannel())
                            }
                        }
                    }
                }
            } else if (id == R.id.details_button_qos && activity.canShowDialogs()) {
                val client = AppState.getClient()
                if (client != null) {
                    val quality = client.getConnectionQualityMonitor()
                    if (quality != null) {
                        client.refreshNetworkQuality()
                        activity.showToastInfo(SignalStatusProvider(quality))
                    }
                }
            }
        }
    }

    /**
     * TALK is assumed once the flipper is gone.
     */
    fun getCurrentTab(): MainTab? {
        val animator = detailsFlipper ?: return MainTab.TALK
        return MainTab.fromIndex(animator.displayedChild)
    }

    /**
     * Works only while visible with a named contact. Add puts a user (type 0) or a channel (type
     * 1) into the contact list with a search source; other items go to the activity.
     */
    override fun handleMenuItem(item: MenuItem): Boolean {
        if (paused) {
            val shown = contact
            if (shown != null) {
                val name = shown.getName()
                if (StringUtils.isNullOrEmpty(name)) {
                    return false
                }
                val itemId = item.itemId
                if (itemId == R.id.menu_add) {
                    val type = contact!!.getType()
                    if (type == 0) {
                        session.addContact(name, false, ContactEvent.Source.SEARCH_USER)
                    } else if (type == 1) {
                        session.addChannel(name, "", false, ContactEvent.Source.SEARCH_CHANNEL)
                    }
                } else {
                    val activity = activity
                    if (activity != null) {
                        return activity.handleContactMenu(contact, itemId, null, null)
                    }
                }
            }
        }
        return false
    }

    /**
     * Closing clears the selection and unbinds both blocks. The refresh that follows then shows no
     * contact.
     */
    override fun onClosed() {
        activity?.closeDialog()
        talkHelper?.stopSelectionMode()
        lastTabValue = null
        pendingContact = null
        val selector = session
        if (selector.getSelection().getContact() != null) {
            selector.selectContact(null, null, null, ScreenId.None)
        }
        val activity: SeldezoActivityBase? = activity
        val light = activity != null && activity.isNightMode()
        profileBlock?.bind(null, null, null, light)
        secondaryProfileBlock?.bind(null, null, null, light)
        deviceSelector?.dismiss()
        closeActionsMenu(false)
        closeOptionsMenu(false)
        refresh()
        val disposable = subscriptionDisposable
        if (disposable != null) {
            disposable.dispose()
        }
    }

    /**
     * Back is consumed, in order, by: the route selector, either popup, history delete mode, the
     * users search, clearing a talk target, or returning to contacts. In locked emergency mode the
     * exit is confirmed instead and false is returned.
     */
    override fun onBackPressed(): Boolean {
        if (paused) {
            val selector = deviceSelector
            if (selector != null && selector.isShowing()) {
                deviceSelector!!.dismiss()
                return true
            }
            if (menuActions.isVisible()) {
                closeActionsMenu(true)
                return true
            }
            val options: BasePopupMenu? = optionsMenu
            if (options != null && options.isVisible()) {
                closeOptionsMenu(true)
                return true
            }
            val panel = talkHelper
            if (panel != null && panel.exitDeleteMode()) {
                return true
            }
            val animator = usersSearchFlipper
            var closedSearch = false
            if (usersSearchBox != null && animator != null && animator.displayedChild != 0) {
                KeyboardUtils.hideViewKeyboard(usersSearchBox)
                usersSearchBox!!.setText("")
                usersSearchFlipper!!.inAnimation = AnimationUtils.loadAnimation(activity, R.anim.ani_in_from_left)
                usersSearchFlipper!!.outAnimation = AnimationUtils.loadAnimation(activity, R.anim.ani_out_to_right)
                usersSearchFlipper!!.displayedChild = 0
                closedSearch = true
            }
            if (closedSearch) {
                return true
            }
            if (detailsFlipper != null && session.getContacts().find(contact) != null && session.getSelectedContact().isAllowed()) {
                resetTalkTarget()
                return true
            }
            if ((session.isSignedIn() || session.canTalkOffline()) && session.getSelection().getContact() != null) {
                val activity = activity ?: return false
                if (session.getEmergencyManager().isLocked) {
                    activity.confirmEmergencyExit(ExitReason.BACK, null, null, null, false)
                    return false
                }
                activity.showContacts(null, 1)
                return true
            }
        }
        return false
    }

    fun isHistoryExpanded(): Boolean {
        if (talkHelper != null && getCurrentTab() == MainTab.HISTORY) {
            return talkHelper!!.isExpanded()
        }
        return false
    }

    /**
     * Full refresh when the screen's popup shows. The contact is marked read when it is still the
     * selection. A contact not in the contact list opens history. The plug-in status flow is
     * re-subscribed on the main thread.
     */
    override fun onPopupShown() {
        talkHelper?.releaseTextingFocus()
        updateAudioButton()
        updateQosButton()
        updateVoxButton()
        closeActionsMenu(false)
        closeOptionsMenu(false)
        updateUsersList()
        updateTalkButtonStyle()
        updateTalkDescription()
        updateTalkState()
        trackScreen()
        val interactive = !UiUtils.isScreenOff()
        if (session.isSignedIn() && !session.isSigningOut() && !session.isLimited() && interactive && contact is ChatUser) {
            session.getMessageManager().updateUser(contact as ChatUser)
        }
        if (interactive) {
            val selected = session.getSelectedContact().getContact()
            val shown = contact
            if (ContactNames.namesEqual(selected?.getName(), shown?.getName()) && !session.isReadSuppressed()) {
                session.markRead(contact)
            }
        }
        if (contact != null) {
            notifyRecentContact()
            if (!isInContacts()) {
                showHistory()
            }
        }
        val disposable = subscriptionDisposable
        if (disposable != null && !disposable.isDisposed) {
            subscriptionDisposable!!.dispose()
        }
        subscriptionDisposable = (PlugInServices.getServices() as PlugInManager).statusFlow.observeOn(AndroidSchedulers.mainThread())
            .subscribe(ShutdownConsumer(this))
    }

    /**
     * Non-null only while history is expanded on its tab.
     */
    fun getHistoryTitle(): String? {
        return if (talkHelper != null && getCurrentTab() == MainTab.HISTORY && talkHelper!!.isExpanded()) {
            ContactTileBinder.getDisplayName(session.getSelection().getContact(), null)
        } else {
            null
        }
    }

    protected fun getListContact(index: Int): Contact? {
        return UiUtils.getContactAt(usersList, index)
    }

    override fun onStart() {}

    override fun onStop() {}

    /**
     * Any non-null contact triggers a forced refresh.
     */
    fun onContactChanged(changed: Contact?) {
        if (changed != null) {
            refresh()
        }
    }

    override fun onComplete(id: Long) {
    }

    override fun createBackground(selector: Dispatcher): Drawable? {
        return null
    }

    override fun runOnUiThread(runnable: Runnable) {
        ThreadUtils.runOnUiThread(this, runnable)
    }

    override fun hasMenu(): Boolean {
        return true
    }

    override fun isShowing(): Boolean {
        return paused
    }

    override fun getController(): ChatEntry? {
        return null
    }

    override fun handleActivityResult(requestCode: Int, intent: Intent?): Boolean {
        return false
    }

    fun getContact(): Contact? {
        return contact
    }

    /**
     * Posted with no delay so the refresh runs after the current message.
     */
    override fun onContactsLoaded() {
        SeldezoBaseApplication.getInstance().postDelayed(Runnable { refresh() }, 0)
    }

    override fun onContextItem(item: MenuItem): Boolean {
        return false
    }

    /**
     * The emergency pages of this screen; ReceivedEmergencyClickListener reaches the screen through
     * panel.
     */
    abstract inner class EmergencyPagerAdapter : PagerAdapter() {
        /**
         * Set to the enclosing screen when the adapter is built.
         */
        @JvmField
        val panel: DetailsScreen = this@DetailsScreen
    }
}
