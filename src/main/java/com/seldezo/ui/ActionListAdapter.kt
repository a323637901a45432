/*
 * Builds and drives a context menu of actions for one chat item. getItemCount clears and refills
 * the shared id list from the item's type, the channel, the client state and the hidden actions,
 * and onItemClick, isItemEnabled and bindItemView then read rows from that list by position. So
 * getItemCount must run before positions are used, and a rebuild can change which action sits at a
 * position. onReady registers an app event listener that triggers rebuilds, and onDismissed must
 * run to unregister it.
 */
package com.seldezo.ui

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.channel.Channel2
import app.core2.ImageUtils
import app.history2.BaseDownloadTask
import app.history2.BaseItem
import app.history2.DownloadTask
import app.history2.HistoryItemHandler
import app.history2.RemoteMedia
import app.history2.SavedPlace
import app.history2.SavedTrack
import app.icons.IconTint
import app.icons.Icons
import app.language.TextFormatter
import app.message.MessageAction
import app.request.ItemGroup
import app.request.RecipientSet
import com.ibnux.banten.R
import events.Event

/**
 * The items list passed in is cleared and refilled by this adapter on every count, so the caller's
 * list always mirrors the current menu rows.
 */
internal class ActionListAdapter(
    private val items: ArrayList<Int>,
    private val chat: ChatController,
    private val message2: BaseItem,
    private val hiddenActions: List<MessageAction>,
    private val localizer: TextFormatter
) : MenuDialogController(true, true) {

    /**
     * Set in onReady and cleared in onDismissed, so it is non-null only while the menu is showing.
     */
    private var listener: EventListener? = null

    /** A chat item listener, dropped when the menu is dismissed; the menu registers none itself. */
    private var itemListener: HistoryItemHandler? = null

    /**
     * Positions outside the current list are ignored. The rate row has no branch here; its actions
     * run only through the two buttons wired in bindItemView.
     */
    override fun onItemClick(view: View, position: Int) {
        if (position < 0 || position >= this.items.size) {
            return
        }
        when (this.items[position]) {
            // All three copy rows put the item's text on the clipboard, whichever copy variant was
            // offered.
            R.id.menu_copy_location,
            R.id.menu_copy_message,
            R.id.menu_copy_text_message -> UiUtils.copyToClipboard(message2.text)

            R.id.menu_delete_all_messages -> chat.showDeleteHistoryDialog()
            R.id.menu_delete_message -> chat.deleteItem(message2)
            R.id.menu_open_location -> chat.openItemDetails(message2)
        }
    }

    /**
     * Rebuilds the row list from scratch on each call, in a fixed order: rate first, then
     * open-location or copy, then the delete pair. For example, a SavedPlace with an empty
     * subchannel name, with COPY hidden and deletion allowed, gives three rows: open location,
     * delete, delete all.
     */
    override fun getItemCount(): Int {
            val items = this.items
            items.clear()

            // With no channel the list stays empty, so the menu shows nothing.
            val contact = chat.getChannel() ?: return 0
            // Rating is offered only while the client is not active, and only for reviewed items
            // in a channel that is both root and rateable.
            if (!chat.client.isActive()) {
                when (val message = message2) {
                    is BaseDownloadTask -> {
                        if (message.isReviewed &&
                            contact.isRoot() &&
                            contact.isRateable()
                        ) {
                            items.add(R.id.menu_rate_message)
                        }
                    }

                    is RemoteMedia -> {
                        if (message.isReviewed &&
                            contact.isRoot() &&
                            contact.isRateable()
                        ) {
                            items.add(R.id.menu_rate_message)
                        }
                    }

                    is SavedTrack -> {
                        if (message.isReviewed &&
                            contact.isRoot() &&
                            contact.isRateable()
                        ) {
                            items.add(R.id.menu_rate_message)
                        }
                    }
                }
            }

            // Copy entries need a non-empty subchannel name (a text message's text) and COPY not
            // hidden. A SavedPlace always gets open-location, even when copy is hidden.
            when (val message = message2) {
                is DownloadTask -> {
                    if (!ImageUtils.isEmpty(message.subchannelName) &&
                        !hiddenActions.contains(MessageAction.COPY)
                    ) {
                        items.add(R.id.menu_copy_message)
                    }
                }

                is SavedPlace -> {
                    items.add(R.id.menu_open_location)
                    if (!ImageUtils.isEmpty(message.subchannelName) &&
                        !hiddenActions.contains(MessageAction.COPY)
                    ) {
                        items.add(R.id.menu_copy_location)
                    }
                }

                is SavedTrack -> {
                    if (!ImageUtils.isEmpty(message.text) &&
                        !hiddenActions.contains(MessageAction.COPY)
                    ) {
                        items.add(R.id.menu_copy_text_message)
                    }
                }
            }

            // The policy value is cast to Boolean, so it must hold one or this throws. The delete
            // and delete-all rows are always added or dropped together.
            if (!(chat.client.policy.historyDeletionDisabled().value as Boolean) &&
                !hiddenActions.contains(MessageAction.DELETE)
            ) {
                items.add(R.id.menu_delete_message)
                items.add(R.id.menu_delete_all_messages)
            }

            return items.count()
        }

    /**
     * Out-of-range positions count as enabled. Of all the rows, only the rate row depends on
     * state: it is disabled while the client is offline.
     */
    override fun isItemEnabled(position: Int): Boolean {
        if (position < 0 || position >= this.items.size) {
            return true
        }
        if (this.items[position] == R.id.menu_rate_message) {
            return chat.client.isOnline()
        }
        return true
    }

    /**
     * Every widget property is set on each call, whatever the row, so a reused row view keeps
     * nothing from the row it showed before. Rows with no matching id end up with no text, no icon
     * and both buttons hidden.
     */
    override fun bindItemView(view: View, position: Int) {
        val infoIcon = view.findViewById<ImageView>(R.id.info_icon)!!
        val nameText = view.findViewById<TextView>(R.id.name_text)!!
        val infoText = view.findViewById<TextView>(R.id.info_text)!!
        val separator1 = view.findViewById<View>(R.id.separator1)!!
        val separator2 = view.findViewById<View>(R.id.separator2)!!
        val button1 = view.findViewById<ImageButton>(R.id.button1)!!
        val button2 = view.findViewById<ImageButton>(R.id.button2)!!
        val viewEnabled = isItemEnabled(position)

        var infoIconName: String? = null
        var buttonIconName: String? = null
        var button2IconName: String? = null
        var buttonEnabled = false
        var button2Enabled = false
        var buttonStyle = IconTint.DEFAULT
        var button2Style = IconTint.DEFAULT
        var buttonClick: View.OnClickListener? = null
        var button2Click: View.OnClickListener? = null
        var infoIconEnabled = false
        var nameTextValue: CharSequence? = null
        var infoTextValue: CharSequence? = null

        when (items.getOrNull(position)) {
            R.id.menu_copy_location -> {
                infoIconName = "ic_copy"
                nameTextValue = localizer.lookupString("menu_copy_location")
            }

            R.id.menu_copy_message -> {
                infoIconName = "ic_copy"
                nameTextValue = localizer.lookupString("menu_copy_message")
            }

            R.id.menu_copy_text_message -> {
                infoIconName = "ic_copy"
                nameTextValue = localizer.lookupString("menu_copy_text_message")
            }

            R.id.menu_delete_all_messages -> {
                infoIconName = "ic_delete_all"
                nameTextValue = localizer.lookupString("menu_delete_all_messages")
            }

            R.id.menu_delete_message -> {
                infoIconName = "ic_delete"
                nameTextValue = localizer.lookupString("menu_delete_message")
            }

            R.id.menu_open_location -> {
                infoIconName = "ic_location"
                nameTextValue = localizer.lookupString("menu_open_location")
            }

            // The info icon stays enabled while online even if the row itself is disabled.
            R.id.menu_rate_message -> {
                infoIconName = "ic_rate_message"
                nameTextValue = localizer.lookupString("menu_rate_message")
                infoIconEnabled = chat.client.isOnline()

                val channel = chat.getChannel() as? Channel2
                // If the channel is rateable, both thumb buttons are shown even when offline, but
                // they are disabled then. If it is not rateable, both buttons and their separators
                // are hidden.
                if (channel?.isRateable() == true) {
                    val connected = chat.client.isOnline()
                    var likes = 0

                    if (connected) {
                        likes = channel.getLimitedCount()
                        infoTextValue = TalkActionsMenu.getRateSummary(channel)
                    } else {
                        infoTextValue = null
                    }

                    val rating = message2.getRating()
                    // A vote button works when there are likes to show or the item already has a
                    // rating, and only while online. Example: online with 0 likes and rating 1
                    // gives enabled buttons, with up tinted green; offline with 5 likes gives
                    // disabled buttons.
                    var shouldEnable = likes > 0 || rating != 0
                    shouldEnable = connected && shouldEnable

                    val likeEnabled = shouldEnable
                    var likeStyle = IconTint.DEFAULT

                    if (rating >= 1) {
                        buttonStyle = IconTint.GREEN
                        likeStyle = IconTint.DEFAULT
                    } else {
                        buttonStyle = IconTint.DEFAULT
                    }

                    // A rating of -1 or less tints the down button red. Otherwise it takes
                    // likeStyle, which stays DEFAULT on every path.
                    if (rating <= -1) {
                        button2Style = IconTint.RED
                    } else {
                        button2Style = likeStyle
                    }

                    buttonEnabled = likeEnabled
                    button2Enabled = shouldEnable
                    buttonClick = if (likeEnabled) SendClickListener(chat, message2, this) else null
                    button2Click = if (shouldEnable) ContactClickListener(
                        chat,
                        message2,
                        this
                    ) else null
                    buttonIconName = "ic_thumb_up"
                    button2IconName = "ic_thumb_down"
                } else {
                    infoIconName = "ic_rate_message"
                    infoTextValue = null
                    buttonIconName = null
                    button2IconName = null
                    buttonEnabled = false
                    button2Enabled = false
                    buttonClick = null
                    button2Click = null
                    buttonStyle = IconTint.DEFAULT
                    button2Style = IconTint.DEFAULT
                }
            }
        }

        nameText.text = nameTextValue
        infoText.text = infoTextValue
        // The info line is collapsed whenever its text is empty, for example while offline.
        infoText.visibility = if (ImageUtils.isEmpty(infoTextValue)) View.GONE else View.VISIBLE
        infoIcon.visibility = if (infoIconName != null) View.VISIBLE else View.GONE
        Icons.setDrawable(infoIcon, infoIconName)
        infoIcon.isEnabled = viewEnabled || infoIconEnabled

        button1.visibility = if (buttonIconName != null) View.VISIBLE else View.GONE
        separator1.visibility = if (buttonIconName != null) View.VISIBLE else View.GONE
        button1.isEnabled = buttonEnabled
        Icons.setDrawableForStyle(button1, buttonIconName, buttonStyle)
        // Clickability is set after the listener because setting a listener can turn clickability
        // back on; this order keeps a disabled button from taking taps.
        button1.setOnClickListener(buttonClick)
        button1.isClickable = buttonEnabled

        button2.visibility = if (button2IconName != null) View.VISIBLE else View.GONE
        separator2.visibility = if (button2IconName != null) View.VISIBLE else View.GONE
        button2.isEnabled = button2Enabled
        Icons.setDrawableForStyle(button2, button2IconName, button2Style)
        button2.setOnClickListener(button2Click)
        button2.isClickable = button2Enabled

        view.isEnabled = viewEnabled
    }

    /**
     * Removes itemListener too, which nothing in this class ever sets, and nulls the event
     * listener so that a dismissed menu stops rebuilding.
     */
    override fun onDismissed() {
        chat.removeItemListener(itemListener)
        SeldezoBaseApplication.removeEventListener(listener)
        listener = null
    }

    /**
     * The listener is kept in the field so that onDismissed can remove the same instance.
     */
    override fun onReady() {
        listener = object : EventListener {
            override fun showItem(event: Event) {
                // Rebuild the menu on events that may change which actions apply
                when (event.code) {
                    0, 1, 54, 100, 21, 22, 23, 24 -> rebuildList()

                    // Rebuilds only for a reviewed item whose channel has type 1 and is included
                    // in the event's recipient set.
                    7 -> {
                        val contact = chat.getChannel()
                        if (message2.isReviewed &&
                            contact?.getType() == 1 &&
                            (event as RecipientSet).contains(contact)
                        ) {
                            rebuildList()
                        }
                    }

                    // Rebuilds only when the event's group has this menu's item among its marked
                    // entries.
                    43 -> {
                        if ((event as ItemGroup).containsMarked(message2)) {
                            rebuildList()
                        }
                    }

                    // Rebuilds only when the event carries the same channel that this chat shows.
                    103 -> {
                        val channel = event.data as? Channel2
                        val contact = chat.getChannel()
                        if (contact != null && contact.sameAs(channel)) {
                            rebuildList()
                        }
                    }
                }
            }
        }.also { SeldezoBaseApplication.addEventListener(it) }
    }
}
