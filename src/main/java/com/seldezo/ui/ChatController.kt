/*
 * Runs a contact's history panel: a list of past messages, an audio playback bar, a
 * delete-selection bar and a texting row beneath. Loading is numbered: scheduleRefresh,
 * markForReload and reset advance requestId and set pendingFlags, applyPendingRefresh either
 * redraws the rows or calls loadHistory, and the rows built off the UI thread by buildListItems
 * come back to applyHistoryItems, which drops any page whose id is no longer requestId. Two
 * PlaybackController instances share the audio: primaryPlayer follows the list in normal mode and
 * secondaryPlayer plays the checked items in selection mode. setMode, setPlaying, updateAudioLock
 * and updatePlaybackButtons keep the mode, the playing state, the audio route and the buttons in
 * step. onCreateView binds the views and players, onDestroyView releases them, and the lifecycle
 * calls, onEvent and the companion entry points work in between.
 */
package com.seldezo.ui

import app.support.ChatAccessibilityDelegate
import app.support.BackgroundTaskController
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.chat.AppServices
import client.DeferredUpdateRunnable
import client.HistoryDownloadRequest
import app.chat.SessionManager
import com.ibnux.banten.R
import com.seldezo.ui.dispatch.DispatchCallHistoryActivity
import com.seldezo.ui.settings.history.SettingsHistoryActivity
import app.settings2.SettingEntry
import app.contacts.model.Contact
import app.core2.ArrayList2
import app.statebroadcast.DialogActionListener
import display.DisplayServices
import events.Event
import notifications.ChannelEvent
import app.request.PresenceUpdate
import app.request.TopicSubscription
import app.request.TopicSubscribeAck
import app.request.UploadPayload as HistoryItemEvent
import app.request.ItemsRequest
import app.request.ItemGroup
import notifications.ChannelUserEvent
import app.history2.BaseDownloadTask
import app.history2.BaseItem
import app.history2.LargeItem
import history.DocumentItem
import app.history2.DownloadTask
import app.history2.CallHistoryEntry
import app.history2.LoadState
import app.history2.MediaPage
import app.history2.ItemCounter
import app.history2.HistoryItemHandler
import app.history2.HistoryLoader
import app.history2.RemoteMedia
import app.history2.MessageHistoryEntry
import app.history2.MediaEntry
import app.history2.ChannelItem
import app.history2.SmallItem
import app.history2.FlaggedItem
import app.history2.SavedPlace
import app.history2.LocalMedia
import app.history2.PlaybackController
import app.history2.TitledItem
import app.history2.SavedTrack
import app.history3.Message2
import app.history4.HistoryActions
import app.history4.HistoryButtonAction
import app.history4.HistoryButtonType
import app.history4.HistoryDetailsViewModel
import app.history4.TruncationItem
import app.history4.ItemContextImpl
import app.ui.AppGlobals
import app.history4.DisplayNameProviderImpl
import app.history4.HistoryItemProvider
import app.history4.HistoryState
import app.icons.IconTint
import app.icons.Icons
import app.sort.LinkHandler
import notifications.NotificationHelper
import app.message.HistoryListener
import app.message.MessageAction

import app.core.BaseTask
import app.util2.StringHolder
import app.util2.BooleanHolder
import app.util2.ListUtils
import app.channel.Channel2
import app.channel.ChatUser
import app.contacts.model.ContactNames
import app.core.ServerClock
import app.core2.AppState
import app.core2.DeviceInfo2
import app.core2.ImageUtils
import app.util2.StringUtils
import kotlin.math.max

/**
 * The panel reads its contact through getChannel() at each use and never caches it, so a contact
 * change is seen by the next refresh. SeldezoActivity hosts it; titleTracker is told when the
 * shown contact or its history changes; dynamicLinkHandler opens link buttons; historyLoaderRef
 * builds the list rows for each history entry.
 */
abstract class ChatController(
    val parentActivity: SeldezoActivity,
    val client: SessionManager,
    internal val historySource: HistoryLoader,
    private val historyLoaderRef: HistoryItemProvider,
    internal val contactsHelper: HistoryListener,
    private val titleTracker: UpdateListener,
    private val dynamicLinkHandler: LinkHandler
) : DialogHost, FrameLayoutEx.SizeChangeListener, HistoryActions {

    /**
     * The delete and cancel buttons of the delete bar; updateToolbarButtons clears both labels
     * when the bar is too narrow, leaving only their icons.
     */
    private var deleteButton: Button? = null
    private var cancelButton: Button? = null
    /**
     * Child 1 is the playback bar and child 2 the delete bar, the indices used by
     * animateChildVisibility and setChildVisibility; updateToolbarButtons measures child 0 and
     * child 2.
     */
    private var toolbarLayout: SlidingFrameLayout? = null
    /**
     * Seek bar and duration text of the row last bound through bindSeekBar; applyHistoryItems,
     * reset and onEvent drop them until a row binds again, and updateSeekProgress does nothing
     * while the bar is null.
     */
    internal var seekBar: SeekBar? = null
    internal var durationView: TextView? = null
    /**
     * Gate for applyPendingRefresh, updateEditButton and the fade-in of new pages; only
     * setHistoryEnabled writes it.
     */
    internal var historyEnabled: Boolean = false
    /**
     * The code picks between the two players by testing mode: primaryPlayer when mode is NONE,
     * secondaryPlayer otherwise.
     */
    internal var primaryPlayer: PlaybackController? = null
    internal var secondaryPlayer: PlaybackController? = null
    internal var pendingRunnable: ClickDispatcher2? = null
    /**
     * Posted to the list when isPlaying turns true and removed when it turns false, both in
     * setPlaying.
     */
    private var progressRunnable: HistoryRefreshTask? = null
    internal var listUpdateRunnable: DeferredUpdateRunnable? = null

    // Bit 1: the history has to be reloaded, bit 2: the visible rows have to be redrawn.
    internal var pendingFlags: Int = 0
    /**
     * While true, updateSeekProgress leaves the progress and text alone, playNextAudio does
     * nothing, and playPreviousAudio in normal mode only stops; the play/stop tests also count it
     * as an active player.
     */
    internal var isSeeking: Boolean = false
    // The plain setter is renamed on the JVM, apart from setPlaying below.
    @set:JvmName("assignPlaying")
    internal var isPlaying: Boolean = false

    // Unboxed speed value, 1..3.
    private var playbackSpeed: Int = 1
    /**
     * NONE is the normal list; almost every check tests mode != NONE, so any other value is
     * selection mode. In this class only setMode assigns it.
     */
    internal var mode: HistoryButtonType = HistoryButtonType.NONE
    /**
     * Checked items, kept sorted by HistoryItem.getNameComparator(); null in normal mode and a new
     * empty list each time selection mode starts. buildListItems replaces it on the UI thread with
     * the items createListItems reports as selected.
     */
    private var selectedItems: ArrayList<BaseItem>? = null
    /**
     * Queue of finished audio items taken from the checked ones by onPlayClick and sorted by
     * BaseItem.sizeOrder(); selectedAudioIndex is the queued item secondaryPlayer holds, -1 before
     * the first.
     */
    private val selectedAudio: ArrayList2 = ArrayList2()
    private var selectedAudioIndex: Int = -1
    /**
     * Whether the list starts with the load-more row; enterDeleteMode and updateEditButton then
     * need more than one row (not more than zero) before editing is possible.
     */
    internal var hasMoreHeader: Boolean = false

    /** The stored history has more than the page shows (the load-more row pages it); else the row downloads the server's. */
    @Volatile
    private var storedMore: Boolean = false

    /** Contacts whose history on the server this screen downloaded. */
    private val downloadedHistory: MutableSet<String?> = java.util.Collections.synchronizedSet(HashSet())
    /**
     * Whether this panel holds the media sink route; updateAudioLock pairs each acquireRoute with
     * a single releaseRoute through this flag.
     */
    private var audioLocked: Boolean = false
    private var seekListener: SeekBarListener? = null
    internal var seekTouchActive: Boolean = false

    /** True while a touch on a row's seek bar is taken as a drag rather than a seek. */
    internal fun isTracking(): Boolean = seekTouchActive

    /** The bound seek bar: ListTouchListener hands it the touch once the finger moves sideways. */
    internal val pressedView: View? get() = seekBar

    /** True once a long press took the touch; the seek bar then gets none of it. */
    internal val isDragging: Boolean get() = seekTouchActive

    /**
     * isTracking and isDragging both report the flag set here.
     */
    internal fun setLongPressArmed(armed: Boolean) {
        seekTouchActive = armed
    }

    /** While the seek bar is dragged sideways, the list does not take the touch for scrolling. */
    internal fun setScrolling(scrolling: Boolean) {
        seekBar?.parent?.requestDisallowInterceptTouchEvent(scrolling)
    }

    internal fun cancelPress() {
        seekBar?.cancelLongPress()
    }

    /** Drops the highlight that SeekBarListener puts on the duration while seeking. */
    internal fun clearHighlight() {
        durationView?.isSelected = false
    }

    /**
     * Clears only isSeeking; seekTouchActive is left as it is.
     */
    internal fun resetTouchState() {
        isSeeking = false
    }
    /**
     * Adapter position of the row loaded in primaryPlayer, -1 when none; findFirstAudioIndex,
     * playNextAudio and playPreviousAudio start their searches from it.
     */
    private var selectedIndex: Int = -1
    /**
     * Non-null only while the details view model offers a link (linkType != 0); markForReload
     * bumps the request only while it is set.
     */
    private var footerClickable: LinkClickListener? = null
    /**
     * Once setUserScrolled sets it, new pages stop jumping to the last row until onHidden clears
     * it.
     */
    private var userScrolled: Boolean = false
    /**
     * Set when a history download's subscription is acknowledged for this contact (event 132) and
     * cleared when it ends (event 133) or in onHidden; while either flag is set, new pages do not
     * scroll to the end.
     */
    private var downloadPending: Boolean = false
    private var downloadDialogOpen: Boolean = false
    /**
     * Set by event 134 for this contact; the next event 43 clears it and calls clear().
     */
    private var historyRefreshPending: Boolean = false

    /** How long a loaded history page waits before it is shown (ms); nothing sets one, so pages show at once. */
    internal var delay: Int = 0
    /**
     * The three message-entry settings that SettingsObserver listens to; kept so onDestroyView can
     * release each one.
     */
    private var settingObserver1: SettingEntry<Boolean>? = null
    private var settingObserver2: SettingEntry<Boolean>? = null
    private var settingObserver3: SettingEntry<Boolean>? = null
    /**
     * When set, the next requestInputFocus that finds the texting row shown also opens the
     * keyboard; any requestInputFocus call or onHidden clears it.
     */
    private var pendingFocusRequest: Boolean = false
    internal var headerLayout: StickyHeaderLayout<HistoryListItemGroup>? = null
    /**
     * Last state reported by onTextingFocusChanged; updateTextingFocus expands the panel only if
     * this and the field's real focus agree.
     */
    private var textingFocused: Boolean = false
    internal var listView: ListViewEx? = null
    private var layoutListener: KeyboardVisibilityListener? = null
    internal var textingShadowView: View? = null
    /**
     * Number of the newest history request; applyHistoryItems takes a page only if its id equals
     * this, so bumping it discards every load in flight.
     */
    internal var requestId: Int = 0
    internal var textingView: View? = null
    /**
     * The requestId that loadHistory last started; equal to requestId with an unchanged item count
     * means there is nothing new to load.
     */
    private var appliedRequestId: Int = 0
    internal var textingEditText: TextingEditText? = null
    /**
     * How many items the last load asked for: 0 before any load, then 50, growing by 50 on each
     * reason-1 load; resetListState and reset set it back to 0.
     */
    private var loadedLimit: Int = 0
    private var cameraButton: ImageButtonEx? = null
    private var sendButton: ImageButtonEx? = null
    /**
     * Turns each page into the empty-state title, description and link and the truncation footer;
     * its listener is a ListRefreshAction between onCreateView and onDestroyView.
     */
    private val detailsViewModel: HistoryDetailsViewModel = HistoryDetailsViewModel(
        AppState.getLanguageManager(),
        AppState.getUiRunner()
    )
    /**
     * Truncation footer, added to the list the first time it is built and reused by later pages;
     * resetView removes it so the next page adds a new one.
     */
    internal var footerView: View? = null
    private var loadingView: ProgressBar? = null
    private var emptyLayout: LinearLayout? = null
    private var emptyTitleView: TextView? = null
    private var emptyDescriptionView: TextView? = null
    private var emptyLinkView: TextView? = null
    private var playButton: ImageButtonEx? = null
    private var pauseButton: ImageButtonEx? = null
    private var stopButton: ImageButtonEx? = null
    private var previousButton: ImageButtonEx? = null
    private var nextButton: ImageButtonEx? = null
    private var speedButton: ImageButtonEx? = null
    private var editButton: View? = null
    private var textingAllowed: Boolean = true

    /**
     * The adapter's per-row listener, set in applyHistoryItems, calls this for each row it shows.
     * A finished download task first has its pending notifications cancelled; then every item is
     * marked viewed in the local history, marked read on the server only while online, and message
     * entries are marked played.
     */
    internal fun onItemShown(item: BaseItem?) {
        if (item != null) {
            val history = client.getMessageView()
            if (item is BaseDownloadTask) {
                if (item.isFinished()) {
                    for (notification in NotificationHelper.getNotifications(item, AppServices.getAudioRouter(), getChannel())) {
                        AppServices.getNotificationManager().cancel(notification)
                    }
                }
            }
            history?.markViewed(item)
            if (client.isOnline()) {
                client.markItemRead(getChannel(), item)
            }
            if (item is MessageHistoryEntry) {
                item.markPlayed()
            }
        }
    }

    /**
     * The early return stops progressRunnable from being posted twice for one playing spell; the
     * audio lock follows every real change.
     */
    internal fun setPlaying(playing: Boolean) {
        if (isPlaying == playing) {
            return
        }
        isPlaying = playing
        updateAudioLock()
        if (isPlaying) {
            listView?.post(progressRunnable)
        } else {
            listView?.removeCallbacks(progressRunnable)
        }
    }

    /**
     * Pauses the history playback while the shown call is live (the call history screen); false
     * starts nothing, the user resumes it.
     */
    fun setPlaybackPaused(paused: Boolean) {
        if (paused) {
            primaryPlayer?.pausePlayback()
            setPlaying(false)
        }
    }

    /**
     * Does nothing without an adapter or with no rows.
     */
    internal fun scrollToLastItem() {
        val adapter = AdapterUtils.getAdapterOf(listView)
        if (adapter != null && adapter.count > 0) {
            listView?.setSelection(adapter.count - 1)
        }
    }

    /**
     * In selection mode it empties the audio queue and stops secondaryPlayer's playback; in normal
     * mode it only pauses primaryPlayer, and only when that player has an item that both reports
     * isPlaying and canResume.
     */
    internal fun stopSelectionMode() {
        if (mode != HistoryButtonType.NONE) {
            selectedAudio.clear()
            stopSelectionPlayback()
        } else {
            val player = primaryPlayer
            if (player != null && player.hasItem() && player.canResume() && player.isPlaying()) {
                primaryPlayer?.pausePlayback()
            }
        }
    }

    /**
     * The annotation marks the API level that removeOnGlobalLayoutListener needs. Does nothing
     * when no listener is attached, so onResume, onHidden and onDestroyView can each call it.
     */
    @TargetApi(16)
    private fun detachLayoutListener() {
        if (layoutListener == null) {
            return
        }
        findContentRoot()?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        layoutListener = null
    }

    /**
     * Dismisses the confirmation dialog first; the rest runs only while signed in or connecting.
     * Both players stop and selection mode ends before DeleteMessagesTask starts on the contact,
     * with the progress dialog of the ViewRefreshTask it receives registered through setDialog.
     */
    fun confirmDeleteHistory(dialog: DeferredActionTask) {
        dialog.dismiss()
        if (client.isSignedIn() || client.isConnecting()) {
            primaryPlayer?.stop()
            secondaryPlayer?.stop()
            setMode(HistoryButtonType.NONE, true)
            val contact = getChannel()
            if (contact != null) {
                val strings = AppState.getLanguageManager()
                val progress = ViewRefreshTask(this)
                setDialog(progress.showSimpleProgress(parentActivity, strings.getString("delete_contact_history_progress")))
                DeleteMessagesTask(this, contact, progress).startTask()
            }
        }
    }

    /**
     * Returns early until the toolbar has children 0 and 2. Labels are set first so the measuring
     * includes them; both are then cleared when the two children together are wider than the bar.
     * Example: a 300 px bar with children measuring 180 and 150 gives 330 > 300, so only icons
     * remain.
     */
    private fun updateToolbarButtons() {
        val layout = toolbarLayout ?: return
        val childAt = layout.getChildAt(0) ?: return
        val childAt1 = layout.getChildAt(2) ?: return

        val strings = AppState.getLanguageManager()
        deleteButton?.text = strings.getString("details_history_button_delete")
        cancelButton?.text = strings.getString("button_cancel")

        UiUtils.measureWrapContent(childAt)
        UiUtils.measureWrapContent(childAt1)

        val width = layout.width
        val measuredWidth = childAt.measuredWidth
        if (width < childAt1.measuredWidth + measuredWidth) {
            deleteButton?.text = null
            cancelButton?.text = null
        }

        layout.requestLayout()
    }

    /**
     * id is the adapter position. The load-more row (view type 3) starts a history download. In
     * selection mode a tap toggles the row's check; in normal mode items with status 1 or 3 do
     * nothing and the others play, open media or a location, offer their links, or open the call
     * history screen.
     */
    private fun onHistoryItemClick(view: View, id: Long) {
        val position = id.toInt()
        textingEditText?.clearFocus()
        val adapter = AdapterUtils.getAdapterOf(listView) ?: return
        val item = adapter.getItem(position)
        if (item is ItemListAdapter.ListItem && item.getViewType() == 3) {
            downloadHistory()
        } else if (item is HistoryItem) {
            val historyItem = item.getMessage() ?: return
            if (mode != HistoryButtonType.NONE) {
                // Reads as (finished audio) or DELETE mode, since && binds before ||; in DELETE
                // mode every row can be checked.
                if (historyItem is BaseDownloadTask && historyItem.isFinished() || mode == HistoryButtonType.DELETE) {
                    val list = selectedItems
                    if (list != null) {
                        val checked = item.isChecked()
                        if (checked) {
                            ListUtils.removeSorted(HistoryItem.getNameComparator(), list, historyItem)
                        } else {
                            ListUtils.addUniqueSorted(HistoryItem.getNameComparator(), list, historyItem)
                        }
                        item.setChecked(!checked, view)
                        updateDeleteButton()
                        // Any change to the selection empties the audio queue and stops
                        // secondaryPlayer, and the buttons are redrawn for the new selection.
                        selectedAudioIndex = -1
                        selectedAudio.clear()
                        secondaryPlayer?.stop()
                        updatePlaybackButtons()
                    }
                }
            } else if (historyItem.status != 1 && historyItem.status != 3) {
                if (historyItem is BaseDownloadTask) {
                    // An unfinished audio message is played live through the session's playback
                    // manager, not through the panel's players.
                    if (!historyItem.isFinished()) {
                        if (historyItem is MessageHistoryEntry) {
                            stopSelectionMode()
                            client.getPlaybackManager().playLive(historyItem)
                        }
                    } else {
                        // A finished audio item: pause what plays, remember its row as
                        // selectedIndex, enter playing state and load it into primaryPlayer, then
                        // redraw the rows with the images kept.
                        primaryPlayer?.pausePlayback()
                        selectedIndex = position
                        setPlaying(true)
                        primaryPlayer?.load(historyItem, true)
                        loadVisibleImages()
                        listView?.invalidateViews()
                        listView?.selectItem(position)
                    }
                } else if (historyItem.type != 262144 && historyItem.type != 524288) {
                    if (historyItem is RemoteMedia) {
                        stopSelectionMode()
                        val contact = getChannel()
                        if (contact != null) {
                            DisplayServices.getMediaViewer().openImage(parentActivity, contact, historyItem)
                        }
                    } else if (historyItem is SavedPlace) {
                        stopSelectionMode()
                        val contact = getChannel()
                        if (contact != null) {
                            DisplayServices.getMediaViewer().openLocation(parentActivity, contact, historyItem)
                        }
                    } else {
                        // Any other item offers its location links as a menu; with none, the tap
                        // does nothing.
                        val links = item.getLocationLinks()
                        if (!links.isNullOrEmpty()) {
                            parentActivity.showMenuDialog(parentActivity, links)
                        }
                    }
                } else {
                    parentActivity.startActivity(
                        DispatchCallHistoryActivity.createIntent(
                            parentActivity,
                            historyItem.getSenderName(),
                            historyItem.getAuthorName(),
                            historyItem.getRecipient(),
                            historyItem.getCallId()
                        )
                    )
                }
            }
        }
    }

    /**
     * Read from the config at each call, so a change applies from the next built page.
     */
    internal fun isHistoryFeatureEnabled(): Boolean {
        return AppState.getConfig().serverHistoryEntry().value
    }

    /**
     * Passes a copy because deleteItems reads its list on a background task while the selection is
     * cleared here at once; nothing happens when the policy disables deletion.
     */
    private fun deleteSelectedItems() {
        if (selectedItems != null && !client.getPolicy().historyDeletionDisabled().value) {
            deleteItems(ArrayList(selectedItems ?: emptyList<BaseItem>()))
            selectedItems?.clear()
        }
    }

    /**
     * Bit 1 wins: it reloads. With only bit 2 set it keeps the shown images, redraws the adapter
     * and clears bit 2. Example: flags 3 go to loadHistory; flags 2 redraw and become 0. Nothing
     * happens without a list, with no flags, or while history is disabled.
     */
    internal fun applyPendingRefresh(reason: Int) {
        val list = listView
        if (list != null && pendingFlags != 0 && historyEnabled) {
            val adapter = AdapterUtils.getAdapterOf(list)
            if (adapter != null) {
                val flags = pendingFlags
                if ((flags and 1) == 0) {
                    if ((flags and 2) != 0) {
                        loadVisibleImages()
                        adapter.notifyDataSetChanged()
                        pendingFlags = pendingFlags and 2.inv()
                    }
                    return
                }
            }
            // Reached with bit 1 set or when no adapter exists yet; the flags are cleared only
            // when applyHistoryItems takes the page, so a load that loadHistory skips leaves them
            // set.
            loadHistory(reason, this)
        }
    }

    /**
     * Text-capable contacts are checked for text sending, others for audio sending. When refused,
     * focus moves from the field back to the list and the reason, if any, is shown as a toast.
     */
    private fun onTextingClick() {
        if (getChannel() != null && textingEditText != null && listView != null) {
            val allowed = BooleanHolder()
            val error = StringHolder()
            if (getChannel()?.supportsText() == true) {
                SeldezoActivity.checkTextSendAllowed(getChannel(), allowed, error)
            } else {
                SeldezoActivity.checkAudioSendAllowed(getChannel(), allowed, error, false)
            }
            if (!allowed.getFlag()) {
                textingEditText?.clearFocus()
                listView?.requestFocus()
                if (!ImageUtils.isEmpty(error.getText())) {
                    parentActivity.showToastText(error.getText())
                }
            } else {
                textingEditText?.requestFocus()
            }
        }
    }

    private fun updateDeleteButton() {
        val list = selectedItems
        val enabled = list != null && list.size > 0
        deleteButton?.isEnabled = enabled
    }

    fun onCameraLongClick() {
        parentActivity.sendImage(getChannel(), AttachmentSource.BROWSE_AND_EXTERNAL_CAMERA, null, null)
    }

    /**
     * Only acts when the active player's item is the seek bar's tag, that is the row the bar
     * belongs to. Progress is position * 1000 / duration: position 15000 of 60000 gives 250. While
     * playing or loading the text shows the position, otherwise the full length.
     */
    internal fun updateSeekProgress() {
        if (seekBar == null) {
            return
        }
        val player = if (mode == HistoryButtonType.NONE) primaryPlayer else secondaryPlayer
        if (player != null && player.getItem() === seekBar?.tag) {
            val item = player.getItem() ?: return
            // An unfinished item has no length to seek in: the bar hides and the text says
            // receiving for incoming messages and recording for outgoing ones.
            if (!item.isFinished()) {
                seekBar?.visibility = View.GONE
                durationView?.text = AppState.getLanguageManager().getString(if (item.isIncomingMessage) "history_receiving" else "history_recording")
                durationView?.isSelected = false
                return
            }

            val duration = player.getSize()
            if (duration > 0) {
                if (!isSeeking) {
                    val position = player.getPosition()
                    // The 1000L makes the product a Long, so long positions are multiplied without
                    // Int overflow before the division.
                    seekBar?.progress = (position * 1000L / duration).toInt()
                    val active = player.isPlaying() || player.hasItem() && isPlaying || player.isLoading()
                    durationView?.text = ServerClock.formatDuration(if (!active) duration else position, true)
                    durationView?.isSelected = active
                }
            } else {
                // A player reporting no length shows an empty bar and a zero duration.
                seekBar?.progress = 0
                durationView?.text = ServerClock.formatDuration(0, true)
                durationView?.isSelected = false
            }

            seekBar?.visibility = View.VISIBLE
            // The delegate is created for the current player each time, so accessibility reports
            // the player actually in use.
            seekBar?.setAccessibilityDelegate(ChatAccessibilityDelegate(player))
        }
    }

    /**
     * Layout requests are suppressed while the divider and its height change; the drawable depends
     * on whether selection mode is on.
     */
    private fun updateListDivider() {
        val drawable = SeldezoBaseApplication.getInstance().getListDivider(true, mode != HistoryButtonType.NONE)
        listView?.setIgnoreRequestLayout(true)
        listView?.divider = drawable
        listView?.dividerHeight = SeldezoBaseApplication.getListDividerHeight()
        listView?.setIgnoreRequestLayout(false)
    }

    /**
     * Only while the empty-state link is offered: the request number moves on and pendingFlags
     * becomes exactly 1, dropping a pending redraw bit, so the next applyPendingRefresh reloads.
     */
    private fun markForReload() {
        if (footerClickable != null) {
            requestId++
            pendingFlags = 1
        }
    }

    /**
     * Hides the keyboard from the clicked view before the camera attachment starts.
     */
    private fun onCameraClick(view: View) {
        KeyboardUtils.hideViewKeyboard(view)
        parentActivity.sendImage(getChannel(), AttachmentSource.CAMERA, null, null)
    }

    /**
     * Only in normal mode, with the activity started and a history row under the press. A sender
     * name is chosen per item kind, then a menu of the actions the item and contact restrictions
     * allow is shown, titled with that name and the item's server time; an empty menu shows
     * nothing.
     */
    fun onHistoryItemLongClick(id: Long) {
        val position = id.toInt()
        textingEditText?.clearFocus()
        val adapter = AdapterUtils.getAdapterOf(listView)
        var historyItem: BaseItem? = null
        if (adapter != null) {
            val item = adapter.getItem(position)
            if (item is HistoryItem) {
                historyItem = item.getMessage()
            }
        }
        if (parentActivity.isStarted() && historyItem != null && mode == HistoryButtonType.NONE) {
            val strings = AppState.getLanguageManager()
            val restrictions = getChannel()?.getHistory() ?: emptyList()
            val sender = historyItem.author
            val nameFormatter = AppGlobals.displayNames
            val isAudio = historyItem is BaseDownloadTask
            val name: String?
            if (!isAudio && historyItem !is RemoteMedia && historyItem !is SavedTrack && historyItem !is DocumentItem
                && historyItem !is DownloadTask && historyItem.type != 524288
            ) {
                // Channel, flagged, large, small, media entry and local media items always show
                // the formatted author name, incoming or not.
                if (historyItem !is ChannelItem && historyItem !is FlaggedItem && historyItem !is LargeItem
                    && historyItem !is SmallItem && historyItem !is MediaEntry && historyItem !is LocalMedia
                ) {
                    if (historyItem !is CallHistoryEntry && historyItem !is TitledItem) {
                        // SavedPlace is the last kind that gets a menu; any other kind returns
                        // here without one.
                        if (historyItem !is SavedPlace) {
                            return
                        }
                        name = if (historyItem.isIncomingMessage) {
                            nameFormatter.formatName(historyItem.getSenderName() ?: "")
                        } else {
                            strings.getString("contacts_you")
                        }
                    } else if (historyItem.isIncomingMessage) {
                        // Incoming without a channel user: the contact's formatted name when the
                        // contact is found, falling back to the raw sender name.
                        name = if (sender == null) {
                            val contact = historyItem.findContact(client.getContactList())
                            if (contact != null) {
                                nameFormatter.formatContactName(contact, historyItem.getSenderName(), false)
                                    ?: historyItem.getSenderName()
                            } else {
                                historyItem.getSenderName()
                            }
                        } else {
                            nameFormatter.formatChannelUser(sender, true)
                        }
                    } else {
                        name = strings.getString("contacts_you")
                    }
                } else {
                    name = nameFormatter.formatName(historyItem.getAuthorName() ?: "")
                }
            } else if (historyItem.isIncomingMessage) {
                name = if (sender == null) {
                    nameFormatter.formatName(historyItem.getSenderName() ?: "")
                } else {
                    nameFormatter.formatChannelUser(sender, true)
                }
            } else {
                name = strings.getString("contacts_you")
            }
            val menuItems = ArrayList<Int>()
            // ActionListAdapter fills menuItems from the item, the contact's restrictions and the
            // strings; getItemCount() of 0 means no dialog.
            val menu = ActionListAdapter(menuItems, this, historyItem, restrictions, strings)
            if (menu.getItemCount() != 0) {
                val sent = ServerClock.toServerTime(historyItem.timestamp)
                val time = ServerClock.formatDate(sent) + " " + ServerClock.formatTime(sent)
                val color = UiUtils.getThemeColorStateList(parentActivity, R.attr.tertiaryColor)
                val title = name ?: ""
                val subtitle = time ?: ""
                val builder = SpannableStringBuilder()
                builder.append(title).append(" ").append(subtitle)
                if (color != null) {
                    try {
                        // Colours only the time: with a 3-character name and an 11-character time
                        // the span runs from 3 to 15, covering the space and the time. A failing
                        // setSpan leaves the title uncoloured.
                        builder.setSpan(
                            TextAppearanceSpan("", 0, -1, color, color),
                            title.length,
                            title.length + 1 + subtitle.length,
                            17
                        )
                    } catch (ignored: Throwable) {
                    }
                }
                val dialog = menu.showDialog(parentActivity, builder.subSequence(0, builder.length))
                if (dialog != null) {
                    // The dialog is tagged and registered through setDialog before it is returned
                    // to the host.
                    UiUtils.markDialogTagged(dialog)
                    setDialog(dialog)
                }
            }
        }
    }

    /**
     * Holds playback-manager lock 2 and the media route whenever selection mode is on or the panel
     * is playing, and releases both when neither holds. audioLocked keeps route calls paired; the
     * lock calls repeat on every update.
     */
    internal fun updateAudioLock() {
        val router = AppServices.getMediaSink()
        if (mode == HistoryButtonType.NONE && !isPlaying) {
            client.getPlaybackManager().releaseLock(2)
            if (audioLocked && router != null) {
                router.releaseRoute(null)
                audioLocked = false
            }
        } else {
            client.getPlaybackManager().acquireLock(2)
            if (!audioLocked && router != null) {
                router.acquireRoute(null)
                audioLocked = true
            }
        }
    }

    /**
     * Selection mode: stop replaces play while something plays or can resume, play is enabled only
     * if a checked item is finished audio, and previous/next follow the queue. Normal mode: pause
     * replaces play while active with an item loaded. Example: finished audio at rows 2 and 7,
     * selectedIndex 2: previous is disabled, next enabled.
     */
    internal fun updatePlaybackButtons() {
        var nextIndex = -1
        if (mode != HistoryButtonType.NONE) {
            val active = if (!isPlaying) {
                val player = secondaryPlayer
                (player != null && player.canResume() || isSeeking) && secondaryPlayer?.canStop() == true
            } else {
                true
            }
            playButton?.visibility = if (active) View.GONE else View.VISIBLE
            stopButton?.visibility = if (active) View.VISIBLE else View.GONE
            pauseButton?.visibility = View.GONE
            if (!active) {
                val play = playButton
                if (play != null) {
                    val list = selectedItems
                    if (list != null) {
                        for (index in 0 until list.size) {
                            val item = list[index] as BaseItem
                            if (item is BaseDownloadTask && item.isFinished()) {
                                nextIndex = index
                                break
                            }
                        }
                    }
                    play.isEnabled = nextIndex >= 0
                }
            }
            // Previous needs an earlier queued item (index 1 or more); next needs a later one.
            // Both stay disabled while nothing is active.
            previousButton?.isEnabled = active && selectedAudioIndex > 0 && selectedAudioIndex <= selectedAudio.size
            nextButton?.isEnabled = active && selectedAudioIndex + 1 >= 0 && selectedAudioIndex + 1 < selectedAudio.size
        } else {
            val active = if (!isPlaying) {
                val player = primaryPlayer
                (player != null && player.canResume() || isSeeking) && primaryPlayer?.canStop() == true
            } else {
                true
            }
            val hasItem = primaryPlayer?.hasItem() ?: false
            val busy = primaryPlayer?.isLoading() ?: false
            // All three searches run only when primaryPlayer has an item; without one, play,
            // previous, next and speed are all disabled.
            val current = if (hasItem) findFirstAudioIndex(AdapterUtils.getAdapterOf(listView)?.getItems()) else -1
            val previous = if (hasItem) findPreviousAudioIndex(current) else -1
            if (hasItem) {
                nextIndex = findNextAudioIndex(current)
            }
            speedButton?.isEnabled = current >= 0
            playButton?.visibility = if (active && hasItem) View.GONE else View.VISIBLE
            stopButton?.visibility = View.GONE
            pauseButton?.visibility = if (active && hasItem) View.VISIBLE else View.GONE
            // Play and pause are disabled while the player loads.
            playButton?.isEnabled = current >= 0 && !busy
            pauseButton?.isEnabled = !busy
            previousButton?.isEnabled = previous >= 0
            nextButton?.isEnabled = nextIndex >= 0
        }
    }

    internal fun showPlaybackBar() {
        toolbarLayout?.animateChildVisibility(1, true, 2, null)
    }

    /**
     * Returns the list area to its blank state: the counters are zeroed so the next load is not
     * taken for a repeat, running animations stop, the list and empty views hide, the texting row
     * is removed, and kept images are released.
     */
    private fun resetListState() {
        ContactRowBinder.recycleListView(listView)
        pendingFlags = 0
        requestId = 0
        appliedRequestId = 0
        loadedLimit = 0
        UiUtils.cancelAnimation(emptyLayout)
        UiUtils.cancelAnimation(listView)
        loadingView?.visibility = View.INVISIBLE
        emptyLayout?.visibility = View.INVISIBLE
        listView?.visibility = View.INVISIBLE
        textingShadowView?.visibility = View.GONE
        textingView?.visibility = View.GONE
        releaseHistoryImages()
    }

    /**
     * Clears a seek state left behind by a player that no longer has an item, then redraws the
     * buttons and the seek bar.
     */
    internal fun refreshPlaybackState() {
        val player = if (mode == HistoryButtonType.NONE) primaryPlayer else secondaryPlayer
        if (player == null || !player.hasItem()) {
            isSeeking = false
        }
        updatePlaybackButtons()
        updateSeekProgress()
    }

    /**
     * Only from normal mode, with no reload pending, at least one real row (the load-more row not
     * counted, a missing adapter passing) and a loaded history that is not deleting; the same test
     * enables the edit button in updateEditButton.
     */
    private fun enterDeleteMode() {
        var enter = false
        if (mode == HistoryButtonType.NONE && (pendingFlags and 1) == 0) {
            val adapter = AdapterUtils.getAdapterOf(listView)
            if (adapter == null || adapter.count > (if (hasMoreHeader) 1 else 0)) {
                val history = client.getMessageView()
                if (history != null && history.isLoaded() && !history.isDeleting()) {
                    enter = true
                }
            }
        }
        if (enter) {
            setMode(HistoryButtonType.DELETE, true)
        }
    }

    /**
     * Landscape and portrait get their own overscroll values; the divider is refreshed with it.
     */
    private fun updateBottomOverscroll() {
        listView?.setBaseBottomOverscroll(SeldezoBaseApplication.getBottomOverscroll(!parentActivity.isPortrait()))
        updateListDivider()
    }

    /**
     * playbackSpeed 1, 2 and 3 give ic_speed_1, ic_speed_2 and ic_speed_3; any other value falls
     * back to ic_speed_1.
     */
    private fun updateSpeedIcon() {
        val ordinal = (playbackSpeed - 1)
        val icon = if (ordinal != 1) (if (ordinal != 2) "ic_speed_1" else "ic_speed_3") else "ic_speed_2"
        Icons.setDrawable(speedButton, icon)
    }

    /**
     * At the end of a track, playback goes on with the next one while the panel is in playing
     * state; otherwise only the buttons and bar are redrawn.
     */
    internal fun onPlaybackEnded() {
        if (isPlaying) {
            playNextAudio()
        } else {
            refreshPlaybackState()
        }
    }

    /**
     * Releases every image the history keeps, then keeps again those shown in visible RemoteMedia
     * rows, so only on-screen images stay kept. Skipped when image messages are disabled. Child
     * views are offset by the list's header count.
     */
    private fun loadVisibleImages() {
        if (!AppState.getConfig().allowImageMessageEntry().value) {
            return
        }
        val list = listView ?: return
        val adapter = AdapterUtils.getAdapterOf(list) ?: return
        val history = client.getMessageView() ?: return
        history.releaseImages()
        val firstVisiblePosition = list.firstVisiblePosition
        val childCount = list.childCount
        for (index in 0 until childCount) {
            val item = adapter.getItem(index + firstVisiblePosition) as? HistoryItem ?: continue
            if (item.getMessage() !is RemoteMedia) {
                continue
            }
            val childAt = list.getChildAt(list.headerViewsCount + index) ?: continue
            val imageView = childAt.findViewById<View>(R.id.picture) as HistoryImageView? ?: continue
            val imageId = imageView.getCurrentKey()
            if (!ImageUtils.isEmpty(imageId)) {
                val image = imageView.getImage(true)
                if (image != null) {
                    history.keepImage(imageId, image)
                    image.release()
                }
            }
        }
    }

    /**
     * Camera shows only with an empty field and image sending allowed. Send shows with text, or
     * when neither image, alert nor call alert can be sent, so the row is never left without a
     * button. Full alpha with text, else the theme's disabled alpha.
     */
    internal fun updateSendButtons() {
        val length = (textingEditText?.text).toString().trim().length
        val hasText = length > 0

        val allowed = BooleanHolder()
        val canSendImage = AppState.getConfig().allowImageMessageEntry().value
            && SeldezoActivity.checkImageSendAllowed(getChannel(), allowed, null, false) && allowed.getFlag()
        cameraButton?.visibility = if (!hasText && canSendImage) View.VISIBLE else View.GONE

        val canSendAlert = SeldezoActivity.checkAudioSendAllowed(getChannel(), allowed, null, false) && allowed.getFlag()
        // A contact with role 3 is checked with checkAlertAllowed, any other with the audio check;
        // with call alerts off in the config the result is false.
        val canSendCallAlert = if (AppState.getConfig().allowCallAlertMessageEntry().value) {
            if (getChannel()?.getRole() == 3) {
                SeldezoActivity.checkAlertAllowed(getChannel(), null, null)
            } else {
                SeldezoActivity.checkAudioSendAllowed(getChannel(), null, null, true)
            }
        } else {
            false
        }

        sendButton?.visibility =
            if (hasText || !canSendImage && !canSendAlert && !canSendCallAlert) View.VISIBLE else View.GONE

        Icons.setDrawableForStyle(sendButton, "ic_send", if (hasText) IconTint.BLUE else IconTint.DEFAULT)
        val button = sendButton
        if (button != null) {
            var alpha = 0
            if (hasText) {
                alpha = 255
            } else {
                try {
                    // The attribute is read as an int; a missing attribute or a failure leaves
                    // alpha at 0.
                    val array = parentActivity.obtainStyledAttributes(intArrayOf(R.attr.icPrimaryDisabledStateAlpha))
                    if (array != null) {
                        val color = array.getColor(0, 0)
                        array.recycle()
                        alpha = color
                    }
                } catch (ignored: Throwable) {
                }
            }
            button.setNormalImageAlpha(alpha)
        }
    }

    internal fun showDeleteBar() {
        toolbarLayout?.animateChildVisibility(2, true, 2, null)
    }

    /**
     * Shows a progress dialog whose dismissal calls clear(), then gathers on a background task
     * what to delete. Items of type 262144 and 524288 are expanded into the messages the query
     * finds for them. The contact's recent entry of item type 8 is removed when its id belongs to
     * a deleted remote media item. The dialog closes on the UI thread after deletion.
     */
    private fun deleteItems(items: List<BaseItem>) {
        if (items.isEmpty()) {
            return
        }
        val strings = AppState.getLanguageManager()
        val progress = object : ProgressDialogHelper() {
            override fun onDismissed() {
                clear()
            }
        }
        setDialog(progress.showSimpleProgress(parentActivity, strings.getString("delete_contact_history_progress")))
        object : BaseTask("delete messages") {
            override fun execute() {
                val recents = client.getRecents()
                val history = client.getMessageView()
                val recent = recents.findLastMessage(getChannel())
                val toDelete = ArrayList<Any?>()
                for (item in items) {
                    if (item.type != 262144 && item.type != 524288) {
                        toDelete.add(item)
                        continue
                    }
                    // Call entries stand for all of their messages: those whose server time is the call id.
                    val found = history?.query(getChannel(), Int.MAX_VALUE, -1, null, ItemCounter { if (it.serverTime == item.getCallId()) 1 else -1 })?.getItems()
                    toDelete.addAll(found ?: emptyList())
                }
                if (recent != null && recent.itemType == 8) {
                    val id = recent.hid
                    for (entry in toDelete) {
                        val record = entry as BaseItem
                        if (record is RemoteMedia && record.hasId(id)) {
                            recents.removeByItem(getChannel(), id)
                            break
                        }
                    }
                }
                val done = Runnable { parentActivity.runOnUiThread { progress.dismiss() } }
                if (history != null) {
                    // Only Message2 instances reach the history; without a history the progress
                    // closes at once.
                    history.deleteMessages(toDelete.filterIsInstance<Message2>(), done)
                } else {
                    done.run()
                }
            }
        }.startTask()
    }

    /**
     * The host grows the panel while texting is focused (the talk screen hides its contact frame)
     * and reports whether it is grown, which hides the playback bar. A host without such a frame
     * keeps the defaults.
     */
    open fun setExpanded(expanded: Boolean) {
    }

    open fun isExpanded(): Boolean = false

    /**
     * Visible when the host allows texting and the text check passes; focus and long press follow
     * the check's allowed flag, so a contact refused sending gets a row that shows but takes no
     * input. The mode is TEXT for text-capable contacts and ALERT otherwise.
     */
    internal fun updateTextingVisibility() {
        val editText = textingEditText ?: return
        val allowed = BooleanHolder()
        val visible = textingAllowed && SeldezoActivity.checkTextSendAllowed(getChannel(), allowed, null)
        textingShadowView?.visibility = if (visible) View.VISIBLE else View.GONE
        textingView?.visibility = if (visible) View.VISIBLE else View.GONE

        if (!visible) {
            return
        }

        editText.hint = AppState.getLanguageManager().getString("texting_hint")
        editText.isFocusable = allowed.getFlag()
        editText.isLongClickable = allowed.getFlag()
        editText.isFocusableInTouchMode = allowed.getFlag()
        editText.setMode(
            if (getChannel()?.supportsText() == true) TextingEditText.Mode.TEXT else TextingEditText.Mode.ALERT
        )
        updateSendButtons()
    }

    private fun releaseHistoryImages() {
        client.getMessageView()?.releaseImages()
    }

    /** The host redraws what it shows of the contact once the contact's history changed. */
    private fun onHistoryUpdated() {
        titleTracker.onUpdate()
    }

    /**
     * The panel expands only while texting is reported focused and the field really holds focus.
     * Afterwards the toolbar's visibility follows isExpanded, and is set only when it differs.
     */
    private fun updateTextingFocus() {
        val focused = textingFocused && textingEditText?.hasFocus() == true
        setExpanded(focused)
        titleTracker.onUpdate()
        parentActivity.invalidateOptionsMenu()
        val view = toolbarLayout
        if (view != null) {
            val hide = isExpanded()
            if (view.visibility != View.GONE && hide) {
                view.visibility = View.GONE
            } else if (view.visibility != View.VISIBLE && !hide) {
                view.visibility = View.VISIBLE
            }
        }
    }

    /** The footer link (ClickDispatcher3 kind 1) runs the empty-list link's action. */
    fun onViewClick() = onEmptyLinkClick(detailsViewModel.linkType)

    /**
     * 1 asks for storage permission, 2 opens this app's system settings page, 3 opens the history
     * settings screen; any other value does nothing.
     */
    fun onEmptyLinkClick(action: Int) {
        when (action) {
            1 -> parentActivity.requestStoragePermission(RequestCallback(this))
            2 -> {
                val activity = SeldezoActivity.getCurrent()
                if (activity != null) {
                    UiUtils.openAppSettings(activity, activity.packageName)
                }
            }
            3 -> {
                val base: SeldezoActivityBase? = SeldezoActivity.getCurrent()
                base?.startActivity(Intent(base, SettingsHistoryActivity::class.java))
            }
        }
    }

    /**
     * Needs a contact and a message view. When no download can start and one is already pending,
     * only a coming-soon toast is shown; otherwise a HistoryDownloadRequest is posted, kind 4 when
     * a download can start and 1 when not.
     */
    private fun downloadHistory() {
        val contact = getChannel() ?: return
        val history = client.getMessageView() ?: return
        val canDownload = history.canDownload(contact)
        val downloadPending = history.isDownloadPending(contact)
        if (!canDownload && downloadPending) {
            parentActivity.showToastText(AppState.getLanguageManager().getString("downloading_history_coming_soon"))
            return
        }
        val session = client
        val kind = if (canDownload) 4 else 1
        session.postTask(HistoryDownloadRequest(session, contact, kind))
    }

    /**
     * Same permission check as onTextingClick. Text-capable contacts get a channel or user text; a
     * non-text user (type 0) gets the text cut so a space and the upgrade note fit in 140
     * characters. Example: a 20-character note reserves 21, so the text keeps 119. The field
     * empties whenever it held text.
     */
    private fun sendText() {
        if (getChannel() != null && textingEditText != null) {
            val allowed = BooleanHolder()
            val error = StringHolder()
            if (getChannel()?.supportsText() == true) {
                SeldezoActivity.checkTextSendAllowed(getChannel(), allowed, error)
            } else {
                SeldezoActivity.checkAudioSendAllowed(getChannel(), allowed, error, false)
            }
            if (!allowed.getFlag()) {
                if (!ImageUtils.isEmpty(error.getText())) {
                    parentActivity.showToastText(error.getText())
                }
            } else {
                val text = (textingEditText?.text ?: "").toString()
                if (!ImageUtils.isEmpty(text)) {
                    val contact = getChannel()
                    val session = AppState.getClient()
                    if (session != null && contact != null && !contact.isBlockedByMe()) {
                        if (contact.supportsText()) {
                            val callback = StateChangeListener(contact)
                            if (contact is Channel2) {
                                session.sendChannelText(contact as Channel2, text, callback)
                            } else if (contact.getType() == 0) {
                                session.sendUserText(contact as ChatUser, text, callback)
                            }
                        } else if (contact.getType() == 0) {
                            val callback = NetworkStateListener(contact)
                            val user = contact as ChatUser
                            val upgrade = AppState.getLanguageManager().getString("text_message_upgrade")
                            val reserved = upgrade.length + 1
                            session.requestInfo(
                                user,
                                "${if (text.length > 140 - reserved) text.substring(0, 140 - reserved) else text} $upgrade",
                                callback,
                                true
                            )
                        }
                    }
                    textingEditText?.setText("")
                }
            }
        }
    }

    /**
     * A no-op for the current mode; DELETE is refused when the policy disables deletion, and
     * without a list view nothing changes after the images are kept. A mode change resets the
     * selection and queue, pauses primaryPlayer, stops secondaryPlayer, re-renders each row's
     * check and mode, and swaps the toolbar bars.
     */
    private fun setMode(newMode: HistoryButtonType, animate: Boolean) {
        if (newMode == mode) {
            return
        }
        if (newMode == HistoryButtonType.DELETE && client.getPolicy().historyDeletionDisabled().value) {
            return
        }
        loadVisibleImages()
        val list = listView ?: return
        clear()
        parentActivity.invalidateOptionsMenu()
        // Entering any selection mode starts with an empty selection; returning to NONE drops it.
        selectedItems = if (newMode != HistoryButtonType.NONE) ArrayList() else null
        selectedAudioIndex = -1
        selectedAudio.clear()
        primaryPlayer?.pausePlayback()
        secondaryPlayer?.stop()
        mode = newMode
        updateAudioLock()
        if (mode == HistoryButtonType.NONE) {
            // In NONE mode the keep-last-item flag is off while smoothScrollBy(0, 0) stops any
            // fling, and on again afterwards.
            list.setKeepLastItemVisible(false)
        }
        updatePlaybackButtons()
        updateDeleteButton()
        updateEditButton()
        list.smoothScrollBy(0, 0)
        if (mode == HistoryButtonType.NONE) {
            list.setKeepLastItemVisible(true)
        }
        val adapter = AdapterUtils.getAdapterOf(list)
        if (adapter != null) {
            val firstVisiblePosition = list.firstVisiblePosition
            val count = adapter.count
            for (index in 0 until count) {
                val item = adapter.getItem(index) as? HistoryItem ?: continue
                // getChildAt returns null for rows off screen, so those rows get their state with
                // a null view.
                val childAt = list.getChildAt(list.headerViewsCount + (index - firstVisiblePosition))
                item.setChecked(false, childAt)
                item.setMode(mode, childAt)
            }
        }
        if (animate) {
            // Animated: the old bar slides out and the new one is shown when that animation ends.
            // Unanimated, visibility is set only when returning to NONE.
            if (mode == HistoryButtonType.NONE) {
                toolbarLayout?.animateChildVisibility(2, false, 2, Runnable { showPlaybackBar() })
            } else {
                toolbarLayout?.animateChildVisibility(1, false, 2, Runnable { showDeleteBar() })
            }
        } else if (mode == HistoryButtonType.NONE) {
            toolbarLayout?.setChildVisibility(1, mode == HistoryButtonType.NONE)
            toolbarLayout?.setChildVisibility(2, mode == HistoryButtonType.DELETE)
        }
        updateAudioLock()
        updateListDivider()
    }

    /**
     * Selection mode steps back one item in the queue, or stops the queue at its start. Normal
     * mode moves to the finished audio row before selectedIndex and plays it; with no such row,
     * without an adapter or while seeking, playing stops.
     */
    private fun playPreviousAudio() {
        if (mode != HistoryButtonType.NONE) {
            val index = selectedAudioIndex
            if (index - 1 >= 0 && index - 1 < selectedAudio.size) {
                setPlaying(false)
                secondaryPlayer?.stop()
                val item = selectedAudio[--selectedAudioIndex] as BaseDownloadTask
                setPlaying(true)
                secondaryPlayer?.load(item, true)
                loadVisibleImages()
                listView?.invalidateViews()
                listView?.selectItem(findItemPosition(item))
                refreshPlaybackState()
            } else {
                stopSelectionPlayback()
            }
        } else {
            val list = listView
            if (list != null && !isSeeking) {
                val adapter = AdapterUtils.getAdapterOf(list)
                if (adapter != null) {
                    val previous = findPreviousAudioIndex(selectedIndex)
                    if (previous >= 0 && previous < adapter.count) {
                        setPlaying(false)
                        primaryPlayer?.stop()
                        selectedIndex = previous
                        val item = adapter.getItem(previous)
                        if (item is HistoryItem) {
                            val historyItem = item.getMessage()
                            if (historyItem is BaseDownloadTask && historyItem.isFinished()) {
                                setPlaying(true)
                                primaryPlayer?.load(historyItem, true)
                                loadVisibleImages()
                                listView?.invalidateViews()
                                listView?.selectItem(previous)
                                refreshPlaybackState()
                                return
                            }
                        }
                    }
                }
            }
            setPlaying(false)
            refreshPlaybackState()
        }
    }

    /**
     * Row of the item in the list, -1 when it is not shown.
     */
    private fun findItemPosition(item: BaseItem): Int {
        val adapter = AdapterUtils.getAdapterOf(listView ?: return -1) ?: return -1
        for (position in 0 until adapter.count) {
            if ((adapter.getItem(position) as? HistoryItem)?.getMessage() === item) {
                return position
            }
        }
        return -1
    }

    /**
     * First finished audio row after index, or -1 for a negative index, no list or no match.
     * Example: index 3 with finished audio at rows 5 and 8 gives 5.
     */
    private fun findNextAudioIndex(index: Int): Int {
        if (index >= 0) {
            val list = listView
            if (list != null) {
                val adapter = AdapterUtils.getAdapterOf(list) ?: return -1
                val count = adapter.count
                for (position in index + 1 until count) {
                    val item = adapter.getItem(position)
                    if (item is HistoryItem) {
                        val historyItem = item.getMessage()
                        if (historyItem != null && historyItem is BaseDownloadTask && historyItem.isFinished()) {
                            return position
                        }
                    }
                }
            }
        }
        return -1
    }

    /**
     * Starts at selectedIndex, or at the last row when it is out of range, searches forward, then
     * backward. Example: 10 rows, selectedIndex -1, finished audio only at row 4: the search
     * starts at 9, finds nothing forward and returns 4. Works on the adapter's items or the rows
     * being built.
     */
    private fun findFirstAudioIndex(list: List<Any?>?): Int {
        if (list == null || list.isEmpty()) {
            return -1
        }

        val size = list.size
        var start = selectedIndex
        if (start < 0 || start >= size) {
            start = size - 1
        }

        var position = start
        while (position < size) {
            val item = list[position] as? HistoryItem
            if (item != null) {
                val historyItem = item.getMessage()
                if (historyItem is BaseDownloadTask && historyItem.isFinished()) {
                    return position
                }
            }
            position++
        }

        var before = start - 1
        while (-1 < before) {
            val item = list[before] as? HistoryItem
            if (item != null) {
                val historyItem = item.getMessage()
                if (historyItem is BaseDownloadTask && historyItem.isFinished()) {
                    return before
                }
            }
            before--
        }

        return -1
    }

    /**
     * Nearest finished audio row before index; index 0 or less, an index outside the adapter's
     * range, or no match give -1.
     */
    private fun findPreviousAudioIndex(index: Int): Int {
        if (index > 0) {
            val list = listView
            if (list != null) {
                val adapter = AdapterUtils.getAdapterOf(list) ?: return -1
                if (index >= adapter.count) {
                    return -1
                }
                var position = index - 1
                while (-1 < position) {
                    val item = adapter.getItem(position)
                    if (item is HistoryItem) {
                        val historyItem = item.getMessage()
                        if (historyItem != null && historyItem is BaseDownloadTask && historyItem.isFinished()) {
                            return position
                        }
                    }
                    position--
                }
            }
        }
        return -1
    }

    /**
     * Tracks, places and documents whose file path fails UiUtils.isValidFile get a generic error
     * toast; other items are ignored.
     */
    internal fun checkItemFile(item: BaseItem?) {
        if ((item is SavedTrack || item is SavedPlace || item is DocumentItem)
            && !UiUtils.isValidFile((item as BaseItem).getFilePath())
        ) {
            parentActivity.showToastText(AppState.getLanguageManager().getString("error_unknown"))
        }
    }

    /**
     * Only with a contact, deletion allowed and the activity started and not finishing. The text
     * comes from the channel or user string, with the contact's display name put in place of
     * %name% in the link style of the day or night theme. Yes goes to DialogActionListener with
     * action 1; No only dismisses.
     */
    internal fun showDeleteHistoryDialog() {
        val contact = getChannel()
        if (contact != null && !client.getPolicy().historyDeletionDisabled().value
            && parentActivity.isStarted() && !parentActivity.isFinishing
        ) {
            val strings = AppState.getLanguageManager()
            val dialog = DeferredActionTask(this)
            val key = if (contact is Channel2) "delete_contact_history_channel" else "delete_contact_history_user"
            val message = AdapterUtils.createPlaceholderSpan(
                parentActivity,
                strings.getString(key),
                "%name%",
                ContactTileBinder.getDisplayNameOrEmpty(contact),
                if (parentActivity.isNightMode()) R.style.TextStyle_White_Link else R.style.TextStyle_Black_Link
            )
            dialog.setMessage(message)
            setDialog(dialog.create(parentActivity, strings.getString("delete_contact_history_title"), null, false))
            dialog.addPositiveButton(strings.getString("button_yes"), DialogActionListener(dialog, this, 1))
            dialog.addNegativeButton(strings.getString("button_no"), null, DialogDismissListener2(dialog, 0))
            dialog.show()
        }
    }

    /**
     * Type 524288 goes through deleteItems, which expands it into its messages. Any other item is
     * deleted directly, each player holding an item with the same id is stopped, and a remote
     * media item leaves recents. Selection mode ends in every case.
     */
    internal fun deleteItem(item: BaseItem?) {
        val history = client.getMessageView()
        if (history != null && item != null && !client.getPolicy().historyDeletionDisabled().value) {
            if (item.type == 524288) {
                deleteItems(listOf(item))
            } else {
                history.deleteMessage(item)
                val secondaryId = secondaryPlayer?.getItem()?.id
                if (StringUtils.compareText(secondaryId, item.id) == 0) {
                    secondaryPlayer?.stop()
                }
                val primaryId = primaryPlayer?.getItem()?.id
                if (StringUtils.compareText(primaryId, item.id) == 0) {
                    primaryPlayer?.stop()
                }
                if (item is RemoteMedia) {
                    client.getRecents().removeByItem(getChannel(), item.id)
                }
                setMode(HistoryButtonType.NONE, true)
            }
        } else {
            setMode(HistoryButtonType.NONE, true)
        }
    }

    /**
     * Nothing happens without a list or while seeking. Selection mode advances through the queue
     * or stops it at the end; normal mode plays the next finished audio row after selectedIndex,
     * and stops playing when there is none.
     */
    internal fun playNextAudio() {
        val list = listView
        if (list != null && !isSeeking) {
            if (mode != HistoryButtonType.NONE) {
                if (selectedAudioIndex + 1 >= 0 && selectedAudioIndex + 1 < selectedAudio.size) {
                    secondaryPlayer?.stop()
                    if (selectedAudioIndex + 1 >= 0 && selectedAudioIndex + 1 < selectedAudio.size) {
                        val item = selectedAudio[++selectedAudioIndex] as BaseDownloadTask
                        setPlaying(true)
                        secondaryPlayer?.load(item, true)
                        loadVisibleImages()
                        listView?.invalidateViews()
                        listView?.selectItem(findItemPosition(item))
                        refreshPlaybackState()
                    }
                } else {
                    stopSelectionPlayback()
                }
            } else {
                val adapter = AdapterUtils.getAdapterOf(list)
                if (adapter != null) {
                    val next = findNextAudioIndex(selectedIndex)
                    if (next >= 0 && next < adapter.count) {
                        primaryPlayer?.stop()
                        selectedIndex = next
                        val item = adapter.getItem(next)
                        if (item is HistoryItem) {
                            val historyItem = item.getMessage()
                            if (historyItem is BaseDownloadTask && historyItem.isFinished()) {
                                setPlaying(true)
                                primaryPlayer?.load(historyItem, true)
                                loadVisibleImages()
                                listView?.invalidateViews()
                                listView?.selectItem(next)
                                refreshPlaybackState()
                                return
                            }
                        }
                    }
                }
                setPlaying(false)
                refreshPlaybackState()
            }
        }
    }

    /**
     * Each row gets its own detector bound to its position.
     */
    internal fun createGestureDetector(position: Int): GestureDetector {
        return GestureDetector(parentActivity, ListLongPressListener(position, this))
    }

    /**
     * Asks for a redraw only; with bit 1 already set, applyPendingRefresh reloads instead.
     */
    private fun requestRefreshAll() {
        pendingFlags = pendingFlags or 2
        applyPendingRefresh(0)
    }

    /**
     * Where the list is scrolled: the first visible row and its top offset.
     */
    internal val savedPosition: Int
        get() = listView?.firstVisiblePosition ?: 0

    internal val savedTop: Int
        get() = listView?.getChildAt(0)?.top ?: 0

    /**
     * Drops the footer, so the next populate builds it again from the details view model.
     */
    internal fun resetView() {
        // Without a footer nothing happens.
        val footer = footerView ?: return
        listView?.removeFooterView(footer)
        footerView = null
    }

    /**
     * Lays out the given rows again (as the current request's result) and returns to the saved
     * scroll position. The retention refresh passes no closed item (0 and null).
     */
    @Suppress("UNUSED_PARAMETER")
    internal fun populate(closeItemId: Int, closeItemType: Any?, items: List<ItemListAdapter.ListItem>, savedPosition: Int, savedTop: Int) {
        // Passes the current requestId, so these rows always pass the id check in
        // applyHistoryItems.
        applyHistoryItems(null, items, requestId, hasMoreHeader)
        listView?.setSelectionFromTop(savedPosition, savedTop)
    }

    /**
     * Drops the page unless id is requestId. Before swapping rows it notes whether the list was at
     * the bottom and, if not, which row to keep at the top by its sticky header. It then refreshes
     * the footer, empty state and adapter, scrolls, and redraws the buttons and texting row.
     */
    internal fun applyHistoryItems(
        page: LoadState?,
        items: List<ItemListAdapter.ListItem>?,
        id: Int,
        moreAvailable: Boolean
    ) {
        if (id != requestId) {
            return
        }
        val list = listView ?: return
        pendingFlags = 0
        val adapter = AdapterUtils.getAdapterOf(list)
        val count = adapter?.count ?: 0
        val firstItem = list.firstVisiblePosition - list.headerViewsCount
        val lastItem = list.childCount + firstItem
        // Not at the bottom only with three or more rows past the last visible one. Example: 40
        // rows, first visible 20, 10 children: last 30 <= 37, not at the bottom; first visible 28
        // gives 38 > 37, at the bottom.
        val atBottom = !(adapter != null && count >= 1 && lastItem <= count - 3)
        var scrollTop: Int
        val newAdapter: ItemListAdapter
        var anchor: Int
        if (adapter == null) {
            newAdapter = ItemListAdapter()
            scrollTop = 0
            anchor = -1
        } else if (!items.isNullOrEmpty() && !atBottom) {
            val firstVisiblePosition = list.firstVisiblePosition
            if (firstVisiblePosition > -1) {
                val header = adapter.getItem(firstVisiblePosition - list.headerViewsCount) as? HistoryListItemGroup
                if (header != null) {
                    val childCount = list.childCount
                    if (childCount > 0) {
                        // The old top row shifted by the rows added: 40 rows before, 55 now, top
                        // at 20 gives anchor 35.
                        anchor = items.size - count + firstVisiblePosition
                        scrollTop = if (firstVisiblePosition >= 0) {
                            val currentFirst = list.firstVisiblePosition
                            val childAt = if (firstVisiblePosition < currentFirst) {
                                list.getChildAt(0)
                            } else if (firstVisiblePosition == currentFirst) {
                                list.getChildAt(0)
                            } else {
                                list.getChildAt(list.headerViewsCount + (firstVisiblePosition - currentFirst))
                            }
                            // Pixel top of that row's view, -1 when the list has no view for it.
                            childAt?.top ?: -1
                        } else {
                            -1
                        }
                        // Keep the header that was at the top in place.
                        val min = max(0, anchor - (childCount + 1))
                        // Searches back from the anchor, at most childCount + 1 rows, for a row
                        // matching the old header. Example: anchor 35 with 10 children checks rows
                        // 35 down to 24; without a match the anchor stays 35.
                        if (min <= anchor) {
                            var index = anchor
                            while (true) {
                                val item = items[index]
                                if (header.matches(item as? ModeListItem)) {
                                    anchor = index
                                    break
                                }
                                if (index == min) {
                                    break
                                }
                                index--
                            }
                        }
                    } else {
                        scrollTop = 0
                        anchor = -1
                    }
                } else {
                    scrollTop = 0
                    anchor = -1
                }
            } else {
                scrollTop = 0
                anchor = -1
            }
            // Keeps the shown images before the rows change underneath them.
            loadVisibleImages()
            newAdapter = adapter
        } else {
            newAdapter = adapter
            anchor = -1
            scrollTop = 0
        }
        hasMoreHeader = moreAvailable
        val previousItems = newAdapter.getItems()
        // Set for each page, so every row the adapter shows reports through onItemShown.
        newAdapter.setListener { item -> onItemShown((item as? HistoryItem)?.getMessage()) }
        // The view model gets the rows, the page state, the power lock flag and the load-more flag
        // and decides the footer and empty state from them.
        detailsViewModel.update(items, page, BackgroundTaskController.powerLock, hasMoreHeader, HistoryItemsCallback(this))
        if (detailsViewModel.hasItems) {
            val hadFooter = footerView != null
            val view = TruncationItem(detailsViewModel, this).createView(footerView, list)
            footerView = view
            if (!hadFooter) {
                list.addFooterView(view)
            }
        }
        // Scrolls to the end only when the page changed (same size and same last row counts as
        // unchanged), the list was at the bottom, mode is NONE, the user has not scrolled, no
        // history download runs, and either the panel is not in playing state or primaryPlayer
        // really plays.
        val scrollToEnd = !(items != null && items.size == count && previousItems?.lastOrNull() == items.lastOrNull())
            && atBottom && mode == HistoryButtonType.NONE && !userScrolled && !downloadPending && !downloadDialogOpen
            && (!isPlaying || primaryPlayer?.isPlaying() == true)
        // The anchor is kept only when the list was already showing rows on a live, started panel
        // with history on.
        val keepPosition = scrollToEnd && historyEnabled && adapter != null && count > 0 && isActive() && parentActivity.isStarted()
        newAdapter.setItems(items)
        ContactRowBinder.resetRows(previousItems)
        // isValid marks the empty state: the list shows when it is false, the empty layout when it
        // is true.
        val hasContent = !detailsViewModel.isValid
        val linkAction = detailsViewModel.linkType
        // The link's listener is rebuilt for each page, and markForReload only acts while one
        // exists.
        footerClickable = if (linkAction == 0) null else LinkClickListener(linkAction, this)
        emptyTitleView?.text = detailsViewModel.title
        emptyDescriptionView?.visibility = if (ImageUtils.isEmpty(detailsViewModel.description)) View.GONE else View.VISIBLE
        emptyDescriptionView?.text = detailsViewModel.description
        emptyLinkView?.visibility = if (footerClickable == null) View.GONE else View.VISIBLE
        if (footerClickable != null) {
            Clickify.setClickableText(emptyLinkView, detailsViewModel.linkLabel, Clickify.Span.ClickListener { link, v -> footerClickable?.onSpanClick(link, v) })
        } else {
            emptyLinkView?.text = null
        }
        // Rows bind their seek bar again when drawn, through bindSeekBar.
        seekBar = null
        durationView = null
        // Fades in only on a live, started panel with history on whose list was hidden, which is
        // the first content after loading.
        val fadeIn = historyEnabled && isActive() && parentActivity.isStarted() && list.visibility != View.VISIBLE
        loadingView?.visibility = View.GONE
        if (fadeIn && hasContent) {
            UiUtils.fadeView(list, hasContent)
        } else {
            list.visibility = if (hasContent) View.VISIBLE else View.INVISIBLE
        }
        if (fadeIn && detailsViewModel.isValid) {
            UiUtils.fadeView(emptyLayout, detailsViewModel.isValid)
        } else {
            emptyLayout?.visibility = if (detailsViewModel.isValid) View.VISIBLE else View.INVISIBLE
        }
        val keepAnchor = keepPosition && anchor > -1
        // First page: the new adapter is installed with the list's saved state carried across, and
        // the row of the loaded item is selected again.
        if (adapter == null) {
            val state = list.onSaveInstanceState()
            list.removeExtraFooters()
            list.clearHeaders()
            list.adapter = newAdapter
            list.onRestoreInstanceState(state)
            val index = selectedIndex
            if (index >= 0) {
                listView?.selectItem(index + 1)
            }
        } else {
            adapter.notifyDataSetChanged()
        }
        if (scrollToEnd) {
            val last = newAdapter.count - 1
            if (last > 0) {
                // With a kept anchor the list first settles on it and then scrolls to the last row
                // in a later turn of the UI queue.
                if (keepAnchor && anchor > -1) {
                    list.selectItemFromTop(anchor, scrollTop)
                    list.post { list.selectItem(last) }
                } else {
                    list.selectItem(last)
                }
            }
        } else if (anchor > -1) {
            list.selectItemFromTop(anchor, scrollTop)
        }
        list.isFocusable = newAdapter.hasEnabledItem()
        updatePlaybackButtons()
        updateEditButton()
        updateDeleteButton()
        updateTextingVisibility()
        // An empty history ends delete mode.
        if (mode == HistoryButtonType.DELETE && detailsViewModel.isValid) {
            setMode(HistoryButtonType.NONE, true)
        }
    }

    /**
     * Invalidates any load in flight and asks for a reload. In loadHistory reason 1 adds 50 items,
     * 3 loads even when nothing changed, and any other reason keeps the item count; the reason is
     * also passed on to HistoryRequestTask.
     */
    internal fun scheduleRefresh(reason: Int) {
        requestId++
        pendingFlags = pendingFlags or 1
        applyPendingRefresh(reason)
    }

    /**
     * Runs off the UI thread: panel state it sets goes through runOnUiThread. Walks the page from
     * the last entry back to the first, letting createListItems build rows; Loaded rows are added
     * in place and Updated rows collect at the end. It also finds the row of the active player's
     * item or picks the nearest finished audio row.
     */
    internal fun buildListItems(
        result: MediaPage?,
        contact: Contact?,
        list: MutableList<ModeListItem>,
        actions: HistoryActions
    ) {
        if (result == null || contact == null) {
            return
        }
        val hasMore = result.hasMore()
        // Written here off the UI thread and read by onClose, hence @Volatile.
        storedMore = hasMore
        // With the server's history on, the server may hold more: the row leads to it once a contact.
        if (hasMore || isHistoryFeatureEnabled() && !downloadedHistory.contains(contact.getId())) {
            list.add(0, HistoryLoadingItem(actions))
        }
        historyLoaderRef.updateEditMode(hasMore, mode, 50, 5, parentActivity.isCompact())
        val entries = result.getItems()
        val player = if (mode == HistoryButtonType.NONE) primaryPlayer else secondaryPlayer
        val current = player?.getItem()
        val trailing = ArrayList<ModeListItem>()
        var index: Int
        if (entries != null && !entries.isEmpty()) {
            val selected = ArrayList<BaseItem>()
            var found = -1
            for (position in entries.size - 1 downTo 0) {
                val item = entries[position] as BaseItem
                val isAudio = item is BaseDownloadTask
                val contactList = client.getContactList()
                val strings = AppState.getLanguageManager()
                val account = client.getAccount()
                val nameFormatter = AppGlobals.displayNames
                val config = AppState.getConfig()
                val formatter = DisplayNameProviderImpl(contactList, strings, account, nameFormatter, config)
                val itemContext = ItemContextImpl(item, contact, formatter, AppState.getConfig(), client.getContactList())
                val built = historyLoaderRef.createListItems(itemContext, position, list, selectedItems, selected, item, actions)
                // found takes list.size at this point, the first time an audio entry matches the
                // active player's item by id.
                if (isAudio && found < 0 && current != null && item.sameId(current)) {
                    found = list.size
                }
                if (built is HistoryState.Loaded) {
                    list.addAll(built.items)
                }
                if (built is HistoryState.Updated) {
                    trailing.addAll(built.items)
                }
            }
            list.addAll(trailing)
            // Swapped on the UI thread, where the click handlers read it.
            parentActivity.runOnUiThread { selectedItems = selected }
            // In normal mode with no row for the player's item, the nearest finished audio row is
            // loaded without starting; anything else falls back to found.
            if (found < 0 && mode == HistoryButtonType.NONE) {
                index = findFirstAudioIndex(list)
                if (index >= 0 && index < list.size) {
                    val historyItem = (list[index] as? HistoryItem)?.getMessage()
                    if (historyItem != null && historyItem is BaseDownloadTask) {
                        if (historyItem.isFinished()) {
                            // Loads the item into the player with its second argument false after
                            // the playing state is cleared.
                            parentActivity.runOnUiThread {
                                historyItem.setLive(true)
                                setPlaying(false)
                                player?.load(historyItem, false)
                            }
                        } else {
                            index = found
                        }
                    } else {
                        index = found
                    }
                } else {
                    index = found
                }
            } else {
                index = found
            }
        } else {
            index = -1
        }
        val shownIndex = index
        // selectedIndex ends as shownIndex; when that is negative the player is also stopped.
        parentActivity.runOnUiThread {
            if (shownIndex < 0) {
                player?.stop()
                selectedIndex = -1
            }
            selectedIndex = shownIndex
        }
    }

    /**
     * Focusing the texting row stops or pauses the history playback, and after layout the list
     * scrolls to its last row.
     */
    internal fun onTextingFocusChanged(focused: Boolean) {
        textingFocused = focused
        updateTextingFocus()
        if (focused) {
            stopSelectionMode()
        }
        listView?.post { scrollToLastItem() }
    }

    /**
     * Only places open a detail view, the map picker for the item's id; other items do nothing.
     */
    internal fun openItemDetails(item: BaseItem?) {
        if (item is SavedPlace) {
            UiUtils.pickMapLocation(parentActivity, getChannel(), item.id, null, true)
        }
    }

    /**
     * Count: 50 for the first load, limit + 50 on reason 1, else the same limit. Skipped when this
     * request already loaded that count, unless reason 3. Example: limit 100, reason 1 loads 150;
     * limit 100, reason 0 with requestId unchanged loads nothing. No contact: an empty page
     * applies at once. An empty list shows the loading indicator.
     */
    private fun loadHistory(reason: Int, actions: HistoryActions) {
        val limit = loadedLimit
        val count = if (limit == 0) 50 else if (reason == 1) limit + 50 else limit
        val applied = appliedRequestId
        val current = requestId
        if (applied == current && count == limit && reason != 3) {
            return
        }

        appliedRequestId = current
        val contact = getChannel()
        if (contact == null) {
            applyHistoryItems(null, null, appliedRequestId, false)
            return
        }

        val history = client.getMessageView()
        val adapter = AdapterUtils.getAdapterOf(listView)
        if ((adapter?.count ?: 0) < 1) {
            UiUtils.cancelAnimation(emptyLayout)
            UiUtils.cancelAnimation(listView)
            loadingView?.visibility = View.VISIBLE
            emptyLayout?.visibility = View.INVISIBLE
            listView?.visibility = View.INVISIBLE
        }
        loadedLimit = count
        HistoryRequestTask(this, history, contact, count, actions, reason, requestId).startTask()
    }

    /**
     * Selection mode: when no queued item plays or can resume, the queue is rebuilt from the
     * checked finished audio, sorted by sizeOrder, and its first item starts. Normal mode:
     * primaryPlayer resumes only when it has an item and canResume is false.
     */
    private fun onPlayClick() {
        if (mode != HistoryButtonType.NONE) {
            val selectionPlaying = !selectedAudio.isEmpty() && selectedAudioIndex >= 0 && selectedAudioIndex < selectedAudio.size
            val active = if (!selectionPlaying) {
                val player = secondaryPlayer
                (player != null && player.canResume() || isSeeking) && secondaryPlayer?.canStop() == true
            } else {
                true
            }
            if (!active) {
                selectedAudioIndex = -1
                selectedAudio.clear()
                val list = selectedItems
                if (list != null) {
                    for (index in 0 until list.size) {
                        val item = list[index] as BaseItem
                        if (item is BaseDownloadTask && item.isFinished()) {
                            selectedAudio.add(item)
                        }
                    }
                }
                if (!selectedAudio.isEmpty()) {
                    selectedAudio.sortWith(BaseItem.sizeOrder())
                    val next = selectedAudioIndex + 1
                    if (next >= 0 && next < selectedAudio.size) {
                        val item = selectedAudio[++selectedAudioIndex] as BaseDownloadTask
                        setPlaying(true)
                        secondaryPlayer?.load(item, true)
                        loadVisibleImages()
                        listView?.invalidateViews()
                        listView?.selectItem(findItemPosition(item))
                    }
                }
            }
        } else {
            val player = primaryPlayer
            if (player != null && player.hasItem() && !player.canResume()) {
                primaryPlayer?.resume()
            }
        }
    }

    /**
     * Only in selection mode: the queue position resets, playing stops, secondaryPlayer stops, and
     * the rows and buttons are redrawn.
     */
    private fun stopSelectionPlayback() {
        if (mode != HistoryButtonType.NONE) {
            selectedAudioIndex = -1
            setPlaying(false)
            secondaryPlayer?.stop()
            loadVisibleImages()
            listView?.invalidateViews()
            refreshPlaybackState()
        }
    }

    /**
     * Cycles 1 to 2 to 3 and back to 1 on both players, then saves the new speed. Example: speed 3
     * becomes 1 and is saved as 0; onCreateView reads it back the same way.
     */
    internal fun cycleSpeed() {
        val ordinal = (playbackSpeed - 1)
        val speed = if (ordinal != 0) (if (ordinal != 1) 1 else 3) else 2
        playbackSpeed = speed
        primaryPlayer?.setSpeed(speed)
        secondaryPlayer?.setSpeed(playbackSpeed)
        val config = AppState.getConfig()
        // The saved value is the ordinal of the speed.
        val saved = when ((playbackSpeed - 1)) {
            1 -> 1
            2 -> 2
            else -> 0
        }
        config.putInt("historyPlaybackSpeed", saved)
        updateSpeedIcon()
    }

    /**
     * Only while history is on and the panel is active. When the contact's restrictions include
     * MEDIA_CONTROL the whole toolbar hides and the edit button is left untouched. Otherwise the
     * button hides when deletion is disabled and is enabled under the same test enterDeleteMode
     * uses.
     */
    fun updateEditButton() {
        if (historyEnabled && isActive()) {
            val adapter = AdapterUtils.getAdapterOf(listView)
            val flags = pendingFlags
            var canEdit = false
            if ((flags and 1) == 0 && adapter != null && adapter.count > (if (hasMoreHeader) 1 else 0)) {
                val history = client.getMessageView()
                if (history != null && history.isLoaded() && !history.isDeleting()) {
                    canEdit = true
                }
            }
            val restrictions = getChannel()?.getHistory()
            if (restrictions != null && restrictions.contains(MessageAction.MEDIA_CONTROL)) {
                toolbarLayout?.visibility = View.GONE
                return
            }
            updateToolbarButtons()
            editButton?.visibility = if (client.getPolicy().historyDeletionDisabled().value) View.GONE else View.VISIBLE
            editButton?.isEnabled = canEdit
        }
    }

    /**
     * Re-reads every label and sets bit 2, so the next applyPendingRefresh also redraws the rows;
     * it does not run that refresh itself.
     */
    fun refreshContentDescriptions() {
        val strings = AppState.getLanguageManager()
        playButton?.contentDescription = strings.getString("button_play")
        pauseButton?.contentDescription = strings.getString("button_pause")
        stopButton?.contentDescription = strings.getString("button_stop")
        previousButton?.contentDescription = strings.getString("button_previous")
        nextButton?.contentDescription = strings.getString("button_next")
        editButton?.contentDescription = strings.getString("menu_history_edit")
        deleteButton?.contentDescription = strings.getString("details_history_button_delete")
        cancelButton?.contentDescription = strings.getString("button_cancel")

        pendingFlags = pendingFlags or 2
        updateToolbarButtons()
    }

    /**
     * True for the item the active player holds while it plays, or while it is loaded and the
     * panel is in playing state; false without a player.
     */
    override fun isCallable(item: BaseItem?): Boolean {
        var result = false
        if (item != null) {
            val player = if (mode == HistoryButtonType.NONE) primaryPlayer else secondaryPlayer
            if (player == null) {
                return false
            }
            if (item.sameId(player.getItem()) && (player.isPlaying() || player.hasItem() && isPlaying)) {
                result = true
            }
        }
        return result
    }

    /**
     * Returns whether the call was used: false in normal mode, true after leaving selection mode.
     */
    fun exitDeleteMode(): Boolean {
        if (mode == HistoryButtonType.NONE) {
            return false
        }
        setMode(HistoryButtonType.NONE, true)
        return true
    }

    /**
     * Binds every control and throws when a required one is missing; the header layout, loading
     * view, empty-state views and speed button may be absent. It wires the clicks, creates both
     * players with one shared PlayerListener, restores the saved speed, and subscribes to the
     * three message-entry settings.
     */
    fun onCreateView(view: View) {
        val layout = view.findViewById<View>(R.id.sticky_header_layout) as StickyHeaderLayout<HistoryListItemGroup>?
        headerLayout = layout
        layout?.headerIdentifier = StickyHeaderItemProvider(this)
        headerLayout?.headerViewHolder = HistoryListItemGroup.HistoryGroupRenderer()
        listView = view.findViewById<View>(R.id.details_history_list) as ListViewEx?
        textingShadowView = view.findViewById(R.id.texting_shadow)
        val texting = view.findViewById<View>(R.id.texting_view)
        textingView = texting
        textingEditText = texting?.findViewById<View>(R.id.textingEditText) as TextingEditText?
        cameraButton = textingView?.findViewById<View>(R.id.cameraButton) as ImageButtonEx?
        sendButton = textingView?.findViewById<View>(R.id.sendTextButton) as ImageButtonEx?
        loadingView = view.findViewById<View>(R.id.details_history_loading) as ProgressBar?
        val empty = view.findViewById<View>(R.id.details_history_empty_layout) as LinearLayout?
        emptyLayout = empty
        emptyTitleView = empty?.findViewById<View>(R.id.details_history_empty) as TextView?
        emptyDescriptionView = emptyLayout?.findViewById<View>(R.id.details_history_empty_description) as TextView?
        emptyLinkView = emptyLayout?.findViewById<View>(R.id.details_history_empty_link) as TextView?
        playButton = view.findViewById<View>(R.id.details_history_play) as ImageButtonEx?
        pauseButton = view.findViewById<View>(R.id.details_history_pause) as ImageButtonEx?
        stopButton = view.findViewById<View>(R.id.details_history_stop) as ImageButtonEx?
        previousButton = view.findViewById<View>(R.id.details_history_previous) as ImageButtonEx?
        nextButton = view.findViewById<View>(R.id.details_history_next) as ImageButtonEx?
        speedButton = view.findViewById<View>(R.id.details_history_speed) as ImageButtonEx?
        deleteButton = view.findViewById<View>(R.id.details_history_button_delete) as Button?
        cancelButton = view.findViewById<View>(R.id.details_history_button_delete_cancel) as Button?
        editButton = view.findViewById(R.id.details_history_edit)
        val toolbar = view.findViewById<View>(R.id.details_history_toolbar) as SlidingFrameLayout?
        toolbarLayout = toolbar
        if (listView == null || textingShadowView == null || textingView == null || textingEditText == null
            || cameraButton == null || sendButton == null || playButton == null || pauseButton == null
            || stopButton == null || previousButton == null || nextButton == null || deleteButton == null
            || cancelButton == null || editButton == null || toolbar == null
        ) {
            throw RuntimeException("can't find a history control")
        }
        toolbar.setSizeEvents(this)
        Clickify.enableLinks(emptyLinkView)
        val delete = deleteButton
        if (delete != null) {
            TextViewCompat.setCompoundDrawablesRelative(delete, Icons.getDrawable("ic_delete"), null, null, null)
        }
        val cancel = cancelButton
        if (cancel != null) {
            TextViewCompat.setCompoundDrawablesRelative(cancel, Icons.getDrawable("ic_cancel"), null, null, null)
        }
        Icons.setDrawable(editButton, "ic_edit")
        editButton?.setOnClickListener { enterDeleteMode() }
        listView?.setOnItemClickListener { _, v, _, id -> onHistoryItemClick(v, id) }
        listView?.setOnItemLongClickListener(ItemLongClickHandler(this))
        listView?.setKeepLastItemVisible(true)
        // The keyboard's send action clicks the send button, so both paths go through sendText.
        textingEditText?.setSendListener { sendButton?.performClick() }
        sendButton?.setOnClickListener { sendText() }
        // Focus changes go to the shared FocusLossListener, and each text change to
        // MaxLinesTextWatcher.
        textingEditText?.onFocusChangeListener = FocusLossListener.INSTANCE
        textingEditText?.addTextChangedListener(MaxLinesTextWatcher(this))
        textingEditText?.setOnClickListener { onTextingClick() }
        cameraButton?.setOnClickListener { v -> onCameraClick(v) }
        cameraButton?.setOnLongClickListener(LongClickForwarder(this))
        Icons.setDrawable(cameraButton, if (DeviceInfo2.hasCamera()) "ic_camera" else "ic_image")
        seekListener = SeekBarListener(this)
        playButton?.setOnClickListener { onPlayClick() }
        Icons.setDrawable(playButton, "ic_media_play")
        pauseButton?.setOnClickListener { stopSelectionMode() }
        Icons.setDrawable(pauseButton, "ic_media_pause")
        stopButton?.setOnClickListener { stopSelectionMode() }
        Icons.setDrawable(stopButton, "ic_media_stop")
        previousButton?.setOnClickListener { playPreviousAudio() }
        Icons.setDrawable(previousButton, "ic_media_previous")
        nextButton?.setOnClickListener { playNextAudio() }
        Icons.setDrawable(nextButton, "ic_media_next")
        speedButton?.setOnClickListener { cycleSpeed() }
        deleteButton?.setOnClickListener { deleteSelectedItems() }
        cancelButton?.setOnClickListener { setMode(HistoryButtonType.NONE, true) }
        pendingRunnable = ClickDispatcher2(this, 0)
        progressRunnable = HistoryRefreshTask(this)
        listUpdateRunnable = DeferredUpdateRunnable(this, 1)
        val playerListener = PlayerListener(this)
        val session = client
        primaryPlayer = PlaybackController(session, playerListener)
        secondaryPlayer = PlaybackController(session, playerListener)
        val config = AppState.getConfig()
        // Saved 0, 1 and 2 restore speeds 1, 2 and 3; any other value gives 1.
        val savedSpeed = config.getInt("historyPlaybackSpeed")
        var speed = 1
        if (savedSpeed != 0) {
            if (savedSpeed != 1) {
                if (savedSpeed == 2) {
                    speed = 3
                }
            } else {
                speed = 2
            }
        }
        playbackSpeed = speed
        primaryPlayer?.setSpeed(speed)
        secondaryPlayer?.setSpeed(playbackSpeed)
        // One SettingsObserver listens to all three settings.
        val observer = SettingsObserver(this)
        val imageSetting = config.allowImageMessageEntry()
        settingObserver1 = imageSetting
        imageSetting?.addListener(observer)
        val textSetting = config.allowTextMessageEntry()
        settingObserver2 = textSetting
        textSetting?.addListener(observer)
        val alertSetting = config.allowCallAlertMessageEntry()
        settingObserver3 = alertSetting
        alertSetting?.addListener(observer)
        updateBottomOverscroll()
        refreshPlaybackState()
        updateSpeedIcon()
        detailsViewModel.setListener(ListRefreshAction(this))
    }

    /**
     * Playback and selection end before the views go, because setMode returns without a list view.
     * The list state is cleared, the view references are dropped, and the size listener, layout
     * listener, setting listeners and view-model listener are detached.
     */
    fun onDestroyView() {
        stopSelectionMode()
        ContactRowBinder.recycleListView(listView)
        setMode(HistoryButtonType.NONE, false)
        resetListState()
        toolbarLayout?.setSizeEvents(null)
        toolbarLayout = null
        listView = null
        textingShadowView = null
        textingView = null
        textingEditText = null
        cameraButton = null
        sendButton = null
        loadingView = null
        emptyLayout = null
        emptyTitleView = null
        emptyDescriptionView = null
        emptyLinkView = null
        seekBar = null
        durationView = null
        deleteButton = null
        cancelButton = null
        editButton = null
        playButton = null
        pauseButton = null
        stopButton = null
        previousButton = null
        nextButton = null
        footerClickable = null
        releaseHistoryImages()
        detachLayoutListener()
        settingObserver1?.release()
        settingObserver1 = null
        settingObserver2?.release()
        settingObserver2 = null
        settingObserver3?.release()
        settingObserver3 = null
        detailsViewModel.setListener(null)
    }

    /**
     * Dispatches on the event's type number; types not listed are ignored. Some cases reload the
     * history through scheduleRefresh, others only redraw the rows through requestRefreshAll.
     */
    fun onEvent(event: Event) {
        when (event.getType()) {
            1 -> requestRefreshAll()
            24 -> updateTextingVisibility()
            69 -> {
                // With a contact the history reloads; without one the seek views are dropped and
                // the rows are only redrawn.
                updateBottomOverscroll()
                if (getChannel() != null) {
                    scheduleRefresh(0)
                } else {
                    seekBar = null
                    durationView = null
                    requestRefreshAll()
                }
            }
            85 -> {
                val userEvent = event as ChannelUserEvent
                val contact = getChannel()
                // Only for a channel contact (type 1), when the event names this channel and the
                // signed-in user.
                if (contact != null && contact.getType() == 1
                    && ContactNames.namesEqual(userEvent.getChannelName(), contact.getName())
                    && ContactNames.namesEqual(userEvent.getUserName(), client.getUsername())
                ) {
                    requestRefreshAll()
                }
            }
            108 -> {
                // Each player whose item is listed in the event loads that item again, with false
                // as the second argument.
                val items = (event as ItemsRequest).getItems()
                if (items != null) {
                    val current = primaryPlayer?.getItem()
                    if (current != null) {
                        for (item in items) {
                            if (current.sameId(item as BaseItem)) {
                                primaryPlayer?.load(current, false)
                                break
                            }
                        }
                    }
                    val secondary = secondaryPlayer?.getItem()
                    if (secondary != null) {
                        for (item in items) {
                            if (secondary.sameId(item as BaseItem)) {
                                secondaryPlayer?.load(secondary, false)
                                return
                            }
                        }
                        return
                    }
                }
            }
            6 -> {
                // When deletion becomes disabled, selection mode ends, animated only on an active
                // panel.
                if (client.getPolicy().historyDeletionDisabled().value) {
                    setMode(HistoryButtonType.NONE, isActive())
                }
                updateEditButton()
            }
            7 -> {
                val contact = getChannel()
                // Only while the contact is still in the contact list: reload when the event
                // concerns it, otherwise just redraw.
                if (client.getContactList().find(contact) != null) {
                    if (contact != null && (event as ChannelEvent).concerns(contact)) {
                        scheduleRefresh(0)
                    } else {
                        requestRefreshAll()
                    }
                }
            }
            41, 42 -> scheduleRefresh(0)
            43 -> {
                val contact = getChannel()
                if (contact != null) {
                    val update = event as ItemGroup
                    // The update touches the contact when any pinned or starred item comes from
                    // it; its other items alone count as removed. With nothing selected or with
                    // pinned or starred items it reloads, reason 2 when pinned items exist;
                    // removed items only redraw. The host is told either way.
                    var affected = update.pinned?.any { (it as BaseItem).isFromContact(contact) } == true
                    if (!affected) {
                        affected = update.starred?.any { (it as BaseItem).isFromContact(contact) } == true
                    }
                    val removed = !affected && update.items?.any { (it as BaseItem).isFromContact(contact) } == true
                    if (selectedIndex < 0 || affected) {
                        val added = update.pinned
                        scheduleRefresh(if (added == null || added.isEmpty()) 0 else 2)
                    } else if (removed) {
                        requestRefreshAll()
                        updatePlaybackButtons()
                    }
                    onHistoryUpdated()
                    // A refresh flagged by event 134 calls clear() once and is then cleared.
                    if (historyRefreshPending) {
                        historyRefreshPending = false
                        clear()
                    }
                }
            }
            44 -> {
                val itemEvent = event as HistoryItemEvent
                // A non-silent item from this contact redraws the rows.
                if (!itemEvent.isSilent()) {
                    val item = itemEvent.getItem()
                    if (item != null && item.isFromContact(getChannel())) {
                        requestRefreshAll()
                    }
                }
            }
            132 -> {
                // A successful acknowledgement for this contact opens the download progress dialog
                // and sets both download flags, which stop new pages from scrolling to the end.
                val started = event as TopicSubscribeAck
                if (!started.isSuccess()) {
                    return
                }
                val contact = getChannel() ?: return
                if (!contact.hasSameId(started.getTopic())) {
                    return
                }
                val dialog = object : ProgressDialogHelper() {
                    override fun onDismissed() {
                        clear()
                    }
                }.showSimpleProgress(parentActivity, AppState.getLanguageManager().getString("downloading_history_progress"))
                setDialog(dialog)
                downloadDialogOpen = true
                downloadPending = true
            }
            133 -> {
                // For an active update about this contact it calls clear(), clears both download
                // flags and shows a toast for counts 0, 1 and 2; any other count shows nothing.
                val finished = event as PresenceUpdate
                if (!finished.isActive()) {
                    return
                }
                val contact = getChannel() ?: return
                if (!contact.hasSameId(finished.getName())) {
                    return
                }
                clear()
                downloadPending = false
                downloadDialogOpen = false
                val strings = AppState.getLanguageManager()
                val message = when (finished.getCount()) {
                    0 -> strings.getString("downloading_history_error")
                    1 -> strings.getString("downloading_history_empty")
                    2 -> AppState.getLanguageManager().getString("downloading_history_coming_soon")
                    else -> ""
                }
                if (!ImageUtils.isEmpty(message)) {
                    parentActivity.showToastText(message)
                }
            }
            134 -> {
                // A subscription for this contact marks the next event 43 to call clear().
                val progress = event as TopicSubscription
                if (!progress.isSubscribed()) {
                    return
                }
                val contact = getChannel() ?: return
                if (!contact.hasSameId(progress.getTopic())) {
                    return
                }
                historyRefreshPending = true
            }
        }
    }

    /**
     * True when the item has the same id as the active player's item, playing or not; false
     * without a player.
     */
    override fun isMessageable(item: BaseItem?): Boolean {
        if (item != null) {
            val player = if (mode == HistoryButtonType.NONE) primaryPlayer else secondaryPlayer
            if (player == null) {
                return false
            }
            return item.sameId(player.getItem())
        }
        return false
    }

    /**
     * Returns the panel to a fresh contact: requestId 1 against applied 0, limit 0 and both flag
     * bits set, so the next applyPendingRefresh loads 50 items.
     */
    fun reset() {
        resetListState()
        selectedIndex = -1
        requestId = 1
        appliedRequestId = 0
        loadedLimit = 0
        pendingFlags = 3
        setMode(HistoryButtonType.NONE, false)
        primaryPlayer?.stop()
        hasMoreHeader = false
        seekBar = null
        durationView = null
        releaseHistoryImages()
        updateDeleteButton()
    }

    /**
     * Leaves selection mode without animation, pauses playback, empties the field and clears every
     * per-visit flag and the layout listener; a failing setText is ignored.
     */
    fun onHidden() {
        setMode(HistoryButtonType.NONE, false)
        historyRefreshPending = false
        pendingFocusRequest = false
        primaryPlayer?.pausePlayback()
        setPlaying(false)
        try {
            textingEditText?.setText("")
        } catch (ignored: Throwable) {
        }
        textingFocused = false
        userScrolled = false
        downloadDialogOpen = false
        downloadPending = false
        detachLayoutListener()
    }

    /**
     * NoAction opens the URL in a new task with a VIEW intent; LinkAction hands it with its link
     * to the link handler; other types do nothing.
     */
    override fun onButtonClick(type: HistoryButtonAction, url: String) {
        if (type is HistoryButtonAction.NoAction) {
            val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            parentActivity.startActivity(intent)
        } else if (type is HistoryButtonAction.LinkAction) {
            dynamicLinkHandler.openLink(url, null, null, type.link, null)
        }
    }

    /**
     * Playing state resets, a reload is marked and run, the texting row is updated, and a new
     * KeyboardVisibilityListener replaces any earlier one on the content root.
     */
    fun onResume() {
        setPlaying(false)
        markForReload()
        applyPendingRefresh(0)
        updateTextingVisibility()
        updateTextingFocus()
        detachLayoutListener()
        val view = findContentRoot()
        if (view != null) {
            layoutListener = KeyboardVisibilityListener(this, view)
            view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
    }

    /**
     * A progress over the panel closed (the history was deleted): the panel reloads as shown.
     */
    internal fun updateVisibility(visible: Boolean) = onVisibilityChanged(visible)

    /**
     * Always marks a reload and updates the edit button; the load runs only when visible.
     */
    fun onVisibilityChanged(visible: Boolean) {
        markForReload()
        updateEditButton()
        if (visible) {
            applyPendingRefresh(0)
        }
    }

    /**
     * The mark comes after the apply, so it takes effect only at the next applyPendingRefresh.
     */
    fun onStart() {
        applyPendingRefresh(0)
        markForReload()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bindSeekBar(bar: SeekBar?, view: TextView?) {
        seekBar = bar
        durationView = view
        bar?.setOnSeekBarChangeListener(seekListener)
        seekBar?.setOnTouchListener(ListTouchListener(this, selectedIndex))
        updateSeekProgress()
    }

    /**
     * Leaves selection mode and pauses primaryPlayer whichever way it is set; when enabling on an
     * active panel it also runs the pending refresh and updates the texting row.
     */
    fun setHistoryEnabled(enabled: Boolean) {
        historyEnabled = enabled
        if (enabled) {
            setMode(HistoryButtonType.NONE, isActive())
            setPlaying(false)
        }
        setMode(HistoryButtonType.NONE, false)
        primaryPlayer?.pausePlayback()
        isSeeking = false
        if (enabled && isActive()) {
            applyPendingRefresh(0)
            updateTextingVisibility()
        }
        historyEnabled = enabled
        updateEditButton()
    }

    /**
     * Only on an active panel. When the connection changed and the client is offline, its history
     * isn't loaded or no message view exists, selection ends, primaryPlayer stops and the lock is
     * updated; the pending refresh runs in any case.
     */
    fun onConnectionChanged(changed: Boolean) {
        if (!isActive()) {
            return
        }
        if (changed && (!client.isOnline() || !client.isHistoryLoaded() || client.getMessageView() == null)) {
            setMode(HistoryButtonType.NONE, false)
            primaryPlayer?.stop()
            updateAudioLock()
        }
        applyPendingRefresh(0)
        if (getChannel() != null) {
            updateTextingVisibility()
        }
    }

    /**
     * Only size changes of the toolbar relabel its buttons.
     */
    override fun onViewSized(ex: FrameLayoutEx?, width: Int, height: Int) {
        if (ex != toolbarLayout) {
            return
        }
        updateToolbarButtons()
    }

    /**
     * Stops scrolling, recycles the rows and reloads for the new layout.
     */
    fun onConfigurationChanged() {
        listView?.smoothScrollBy(0, 0)
        ContactRowBinder.recycleListView(listView)
        updateBottomOverscroll()
        scheduleRefresh(0)
    }

    /**
     * Prefers the texting field when shown, opening the keyboard once if requested; otherwise
     * clears the request and focuses a non-empty list. Returns whether focus was taken.
     */
    fun requestInputFocus(): Boolean {
        if (textingView?.visibility == View.VISIBLE) {
            val focused = textingEditText?.requestFocus() ?: false
            if (pendingFocusRequest) {
                pendingFocusRequest = false
                textingEditText?.post { KeyboardUtils.showKeyboard(textingEditText) }
            }
            return focused
        }
        pendingFocusRequest = false
        val adapter = AdapterUtils.getAdapterOf(listView)
        if (adapter != null && adapter.count > 0) {
            return listView?.requestFocus() ?: false
        }
        return false
    }

    fun setTextingAllowed(allowed: Boolean) {
        textingAllowed = allowed
        updateTextingVisibility()
    }

    /**
     * The first child of the activity's content frame; KeyboardVisibilityListener watches its
     * global layout.
     */
    private fun findContentRoot(): View? {
        val view = parentActivity.findViewById<View>(android.R.id.content)
        return (view as ViewGroup).getChildAt(0)
    }

    /**
     * Moves onPlaybackEnded onto the UI thread; false does nothing.
     */
    fun onPlaybackComplete(completed: Boolean) {
        if (completed) {
            parentActivity.runOnUiThread { onPlaybackEnded() }
        }
    }

    fun clearTextingFocus() {
        textingEditText?.clearFocus()
    }

    fun releaseTextingFocus() {
        textingEditText?.clearFocus()
    }

    fun setUserScrolled() {
        userScrolled = true
    }

    override fun refresh() {
        downloadHistory()
    }

    override fun onClose() {
        // With more stored, the next load adds 50 items; otherwise the server's history downloads,
        // once per contact id on this screen, since add returns false for an id already recorded.
        if (storedMore) loadHistory(1, this) else if (downloadedHistory.add(getChannel()?.getId())) downloadHistory()
    }

    fun dropTextingFocus() {
        textingEditText?.clearFocus()
    }

    fun setPendingFocusRequest(pending: Boolean) {
        pendingFocusRequest = pending
    }

    fun reload() {
        scheduleRefresh(0)
    }

    /** Stops telling a listener of the history's item changes. */
    fun removeItemListener(listener: HistoryItemHandler?) {
        if (listener != null) {
            client.getMessageView()?.removeHistoryListener(listener)
        }
    }

    /**
     * Entry points of the click and task dispatchers that take the panel as their target; each
     * runs the job its button or row runs.
     */
    companion object {
        @JvmStatic
        fun shouldDelay(panel: ChatController) = panel.delay > 0

        @JvmStatic
        fun cyclePlaybackSpeed(panel: ChatController) = panel.cycleSpeed()

        @JvmStatic
        fun onPlayClicked(panel: ChatController) = panel.onPlayClick()

        @JvmStatic
        fun onSendClick(panel: ChatController) = panel.sendText()

        @JvmStatic
        fun onEditClick(panel: ChatController) = panel.enterDeleteMode()

        /**
         * Leaves selection mode with the bar animation.
         */
        @JvmStatic
        fun cancelEdit(panel: ChatController) = panel.setMode(HistoryButtonType.NONE, true)

        /** The delete bar's cancel button (ButtonClickDispatcher kind 0). */
        @JvmStatic
        fun handleDismiss(panel: ChatController) = panel.setMode(HistoryButtonType.NONE, true)

        /** The panel refresh that NavigationRunnable kind 2 posts. */
        @JvmStatic
        fun refreshPanel(panel: ChatController) = panel.reload()

        /** The delete bar follows the selected items (ClickDispatcher5 kind 1). */
        @JvmStatic
        fun refreshSelection(panel: ChatController) = panel.updateDeleteButton()

        @JvmStatic
        fun onItemClicked(panel: ChatController, view: View, id: Long) = panel.onHistoryItemClick(view, id)

        @JvmStatic
        fun handleAction(panel: ChatController, view: View) = panel.onCameraClick(view)

        @JvmStatic
        fun onActionClick(panel: ChatController) = panel.onTextingClick()

        // The history footer's click under both names its listeners call: the footer's link action.
        @JvmStatic
        fun onFooterClick(panel: ChatController) = panel.onEmptyLinkClick(panel.detailsViewModel.linkType)

        @JvmStatic
        fun handleFooterClick(panel: ChatController) = panel.onEmptyLinkClick(panel.detailsViewModel.linkType)

        @JvmStatic
        fun getHeaderLayout(panel: ChatController) = panel.headerLayout

        @JvmStatic
        fun getListView(panel: ChatController) = panel.listView

        /**
         * Runs whatever the pending flags ask for, reason 0.
         */
        @JvmStatic
        fun flushPendingItems(panel: ChatController) = panel.applyPendingRefresh(0)

        /** Builds the rows of one loaded page (HistoryRequestTask, on its worker thread). */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun applyPage(panel: ChatController, page: MediaPage?, contact: Contact?, items: ArrayList<Any>, actions: HistoryActions) =
            panel.buildListItems(page, contact, items as MutableList<ModeListItem>, actions)

        /**
         * Shows a loaded page (HistoryUpdateRunnable, on the UI thread); id is the request id the
         * load carried, and a leading load-more row means more history exists.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
        fun applyResult(panel: ChatController, reason: Int, state: LoadState?, items: List<Any>, id: Int, current: Int) =
            panel.applyHistoryItems(state, items as List<ItemListAdapter.ListItem>, id, items.firstOrNull() is HistoryLoadingItem)

        /** Adapter position of the row loaded in the primary player, -1 when none. */
        @JvmStatic
        fun getCurrentIndex(panel: ChatController) = panel.selectedIndex
    }
}
