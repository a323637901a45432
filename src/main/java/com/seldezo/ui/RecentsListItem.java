package com.seldezo.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.channel.AdhocChat;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactNames;
import app.core.ServerClock;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.history2.HistoryQueue;
import app.history4.HistoryTextFactory;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import app.messages.ChatItem;
import app.sort.LinkParser;
import app.ui.AppGlobals;

import view.events.VisibilityListener;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Binds one row of the recents list to a chat message or, when there is none, to a contact or ad
 * hoc chat. bindMessage stores the message and hands the contact or chat to setItem.
 * updateCachedState copies the message type, text, timestamp, call flag and time or author text
 * into fields, and the text getters and view hooks read only those fields, so it must run before
 * them. Rows whose contact has positive priority register for visibility events and report the
 * message to a weakly held listener. reset clears every per-message field.
 */
final class RecentsListItem extends ContactRowBinder implements VisibilityListener {
    public static final int UNSET = 0;
    /**
     * Takes two arguments, the author name and the relative time text, and is applied only to type
     * 1 messages that have a named author.
     */
    private static final String AUTHOR_FORMAT = AppState.getLanguageManager().lookupString("recents_channel_author_format");
    private String authorText;
    /**
     * True when the bound message carries an emergency id; with type 512 it selects detail text
     * instead of the "more" text.
     */
    private boolean callActive;
    private ChatItem message;
    /**
     * Held weakly so that a recycled row does not keep its listener reachable.
     */
    private WeakReference<RecentItemListener> listenerRef;
    /**
     * Holds the message text only for types 2 and 512; subtext holds it only for types 4096 and 8,
     * so at most one of them is set.
     */
    private String text;
    private String subtext;
    /**
     * The bound message's item type, or 0 when there is no message or contact; every getter and
     * view hook switches on it.
     */
    private int messageType;
    private long timestamp;

    @Override
    protected final void applyBackground(View v) {
    }

    @Override
    protected final void clearCrosslink(View linkContainer) {
        // A crosslink container gets the ordinary row click target, so tapping it acts like
        // tapping the row.
        bindClickTarget(linkContainer);
    }

    @Override
    protected final void clearThumbnail(View thumbnail) {
        // The thumbnail is made clickable to open the profile only when every check passes: a
        // contact exists, the row is enabled, its kind is 0 or 1, it has a name, the client is not
        // signed in and the list is not the blocked contacts list. Any failed check falls through
        // to a null tag, no listener and an empty description.
        if (thumbnail == null) {
            return;
        }
        Contact contact = this.item;
        boolean isClickable = true;
        ViewTagClickListener clickListener = null;
        String description;
        if (contact != null && !this.disabled) {
            int kind = contact.getKind();
            if ((kind == 0 || kind == 1) && !ImageUtils.isEmpty(contact.getName())) {
                Objects.requireNonNull(SeldezoBaseApplication.getInstance());
                if (!ClientHolder.getClient().isSignedIn2() && this.listMode != ContactRowBinder.ListMode.USER_BLOCKED_CONTACTS) {
                    clickListener = ViewTagClickListener.INSTANCE;
                    description = AppState.getLanguageManager().lookupString("details_profile");
                } else {
                    description = "";
                    // Nulling contact here makes the later setTag clear any contact left over from
                    // a previous binding.
                    contact = null;
                    isClickable = false;
                }
            } else {
                description = "";
                contact = null;
                isClickable = false;
            }
        } else {
            description = "";
            contact = null;
            isClickable = false;
        }
        thumbnail.setOnClickListener(clickListener);
        thumbnail.setTag(contact);
        thumbnail.setFocusable(false);
        thumbnail.setClickable(isClickable);
        thumbnail.setContentDescription(description);
    }

    public final ChatItem getMessage() {
        return this.message;
    }

    @Override
    protected final int getInitialCount() {
        Contact contact = this.item;
        // A disconnected Channel2 counts as 0 unread even if its summary holds a count; a null
        // contact also gives 0.
        return (contact == null || (contact instanceof Channel2) && !((Channel2) contact).isConnected()) ? 0 : this.item.getSummary().getCount();
    }

    @Override
    protected final CharSequence getDetailText() {
        // Detail text appears only for type 2, or for type 512 while a call is active; a type 512
        // without a call shows its text through getMoreText instead.
        if (this.messageType != 2 && (this.messageType != 512 || !this.callActive)) {
            return null;
        }
        if (ImageUtils.isEmpty(this.text)) {
            return AppState.getLanguageManager().lookupString("default_call_alert_text");
        }
        String text = this.text;
        // Links found in the text are made clickable, so the returned value may be a styled
        // CharSequence rather than the plain string.
        return Clickify.linkify(text, LinkParser.parse(text));
    }

    @Override
    public final CharSequence getInfoText() {
        return this.authorText;
    }

    @Override
    protected final CharSequence getLabelText() {
        String authorName = null;
        // Label text exists only for types 8192 and 32768; every other type, and a row without a
        // message, gets null.
        if (this.message == null) {
            return null;
        }
        switch (this.messageType) {
            case 8192:
                ChannelUser author = this.message.getAuthor();
                if (author != null) {
                    authorName = AppGlobals.getDisplayNames().formatChannelUser(author, true);
                }
                // A missing author becomes an empty name rather than null, so the emergency text
                // still builds from its start, direction and end-reason flags.
                return ContactTileBinder.getEmergencyText(authorName != null ? authorName : "", this.message.isEmergencyStart(), this.message.isIncoming(), this.message.getEmergencyEndReason());
            case 32768:
                // The shift-end label passes no extra arguments and -1 as the time, so only the
                // message's full name is filled in.
                return ContactTileBinder.formatMessage("history_shift_end", null, null, null, -1L, this.message.getFullName(), true);
            default:
                return null;
        }
    }

    @Override
    public final CharSequence getMoreText() {
        // For type 512 with no active call this returns the message text, or the default location
        // text when that text is empty; any other combination returns null.
        return (this.messageType != 512 || this.callActive) ? null : ImageUtils.isEmpty(this.text) ? AppState.getLanguageManager().lookupString("send_location_default") : this.text;
    }

    @Override
    protected final CharSequence getTitleText() {
        if (this.messageType == 4096 || this.messageType == 8) {
            // An empty subtext gives an empty title instead of null, so the row still reserves its
            // title line.
            if (ImageUtils.isEmpty(this.subtext)) {
                return ImageUtils.emptyIfNull(this.subtext);
            }
            Contact contact = this.item;
            if (contact != null) {
                String name = contact.getName();
                boolean isPrivate = this.item.isPrivate();
                String subtext = this.subtext;
                TextFormatter languageManager = AppState.getLanguageManager();
                // With a contact, the title is composed from the contact's name, its private flag
                // and the subtext; without one, the subtext is shown linkified.
                return HistoryTextFactory.buildNotificationText(name, isPrivate, subtext, languageManager);
            }
            String subtext = this.subtext;
            return Clickify.linkify(subtext, LinkParser.parse(subtext));
        }
        return null;
    }

    @Override
    public final int getViewType() {
        // Recents rows report a fixed view type of 2 so that adapters recycle them only among
        // themselves.
        return 2;
    }

    @Override
    protected final void hideButton(ImageButton tagButton) {
        // Without an item the tag button is fully disabled and hidden, and its tag is cleared so
        // no stale contact stays attached.
        if (this.item == null) {
            tagButton.setOnClickListener(null);
            tagButton.setTag(null);
            tagButton.setFocusable(false);
            tagButton.setClickable(false);
            tagButton.setVisibility(View.GONE);
            tagButton.setContentDescription("");
            return;
        }
        String labelRecord = this.item.getSummary().getTextKey();
        // A recording label wins only when nothing is unread; e.g. with a label key and
        // unreadCount 3 the next branch runs and hides the button.
        if (labelRecord != null && this.unreadCount == 0) {
            tagButton.setOnClickListener(ContactTagMenuClickListener.INSTANCE);
            tagButton.setTag(this.item);
            tagButton.setFocusable(false);
            tagButton.setClickable(true);
            Icons.setDrawableForSize(tagButton, "ic_record", IconTint.RED, ContactTileBinder.getListItemTextSize());
            tagButton.setVisibility(View.VISIBLE);
            // The label key doubles as the string key for the button's content description.
            tagButton.setContentDescription(AppState.getLanguageManager().lookupString(labelRecord));
        } else if (this.disabled || ImageUtils.isEmpty(this.item.getName()) || this.unreadCount != 0) {
            tagButton.setOnClickListener(null);
            tagButton.setTag(null);
            tagButton.setFocusable(false);
            tagButton.setClickable(false);
            tagButton.setVisibility(View.GONE);
            tagButton.setContentDescription("");
        } else {
            // The default case shows a history button whose tag is the contact, for enabled rows
            // with a name and nothing unread.
            tagButton.setOnClickListener(TagClickListener.INSTANCE);
            tagButton.setTag(this.item);
            tagButton.setFocusable(false);
            tagButton.setClickable(true);
            Icons.setDrawable(tagButton, "ic_user_list_history");
            tagButton.setVisibility(View.VISIBLE);
            tagButton.setContentDescription(AppState.getLanguageManager().lookupString("details_history"));
        }
    }

    @Override
    protected final void hideContactPin(ImageButtonEx tagButton) {
        // The location button replaces the contact pin only for an enabled type 512 row whose item
        // has a name; otherwise the base class handles the pin.
        if (this.messageType != 512 || this.item == null || this.disabled || ImageUtils.isEmpty(this.item.getName())) {
            super.hideContactPin(tagButton);
            return;
        }
        tagButton.setOnClickListener(TagSecondaryClickHandler.INSTANCE);
        tagButton.setFocusable(false);
        tagButton.setClickable(true);
        // Unlike the other tag buttons, this one is tagged with the message rather than the
        // contact, so its handler receives the ChatItem.
        tagButton.setTag(this.message);
        Icons.setDrawable(tagButton, "ic_user_list_location");
        tagButton.setVisibility(View.VISIBLE);
        tagButton.setContentDescription(AppState.getLanguageManager().lookupString("details_location"));
    }

    @Override
    protected final void hideIcon(ImageView statusImage, boolean isSelected) {
        // iconTint starts red and becomes the secondary tint in every branch except those that
        // pick the error icon, so only errors draw in red. When there is no message, iconTint2
        // keeps the secondary tint.
        IconTint iconTint = IconTint.RED;
        IconTint iconTint2 = IconTint.DEFAULT_SECONDARY;
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        String accountId = ClientHolder.getClient().getAccountId();
        String iconId = null;
        boolean isIncoming;
        if (this.message != null) {
            isIncoming = this.message.isIncoming();
            int msgType = this.message.getItemType();
            boolean isAvailable = this.message.isAvailable();
            int status = this.message.getStatus();
            // A message the account sent to a user contact tagged with its own account id counts
            // as sent to self, and self messages get no upload or sent progress icons.
            boolean isToSelf = !isIncoming && this.item != null && this.item.getKind() == ChatEntry.KIND_USER && this.item.hasTag(accountId);
            // An outgoing type 0 message whose name equals the account id skips all status checks
            // and draws the plain outgoing icon in the secondary tint.
            if (isIncoming || this.message.getType() != 0 || !ContactNames.namesEqual(this.message.getName(), accountId)) {
                if (msgType == 8) {
                    // For type 8, status 5 gives no special icon; status 1 or a read count at the
                    // type's limit gives ic_error, except for an incoming message whose read state
                    // is 1.
                    if (status == 5) {
                        iconTint = iconTint2;
                    } else {
                        int readStatus = this.message.getReadState();
                        if (status == 1 || this.message.getReadCount() >= HistoryQueue.getLimitForType(msgType)) {
                            if (isIncoming && readStatus == 1) {
                                iconTint = iconTint2;
                            } else {
                                iconId = "ic_error";
                            }
                        } else {
                            if (!isIncoming) {
                                if (!isToSelf) {
                                    // An outgoing type 8 message shows uploading until its read
                                    // state is 1, then sent for status 2, uploaded for any status
                                    // but 3 and 4, and the plain outgoing icon for 3 or 4.
                                    if (readStatus != 1) {
                                        iconId = "ic_message_uploading";
                                    } else if (status == 2) {
                                        iconId = "ic_message_sent";
                                    } else if (status != 3 && status != 4) {
                                        iconId = "ic_message_uploaded";
                                    }
                                }
                            } else if (readStatus != 1) {
                                iconId = "ic_message_downloading";
                            }
                            iconTint = iconTint2;
                        }
                    }
                } else if (msgType == 2 || msgType == 512 || msgType == 4096) {
                    // Types 2, 512 and 4096 use the secondary tint when unavailable or at status
                    // 5; status 1 or the read limit shows ic_error only for outgoing messages.
                    if (isAvailable && status != 5) {
                        if (status != 1 && this.message.getReadCount() < HistoryQueue.getLimitForType(msgType)) {
                            if (!isIncoming && !isToSelf) {
                                // Status 0 shows uploading and status 2 shows sent; any other
                                // status falls back to the plain direction icon.
                                if (status == 0) {
                                    iconId = "ic_message_uploading";
                                } else if (status == 2) {
                                    iconId = "ic_message_sent";
                                }
                            }
                            iconTint = iconTint2;
                        } else if (!isIncoming) {
                            iconId = "ic_error";
                        } else {
                            iconTint = iconTint2;
                        }
                    } else {
                        iconTint = iconTint2;
                    }
                } else if (msgType == 1) {
                    // For type 1, an outgoing available message shows ic_error at status 1 or at
                    // the read limit, uploading at status 6 and sent at status 2; an incoming one
                    // shows downloading only at status 6.
                    if (!isIncoming) {
                        if (isAvailable) {
                            if (status == 1 || this.message.getReadCount() >= HistoryQueue.getLimitForType(msgType)) {
                                iconId = "ic_error";
                            } else {
                                if (!isToSelf) {
                                    if (status == 6) {
                                        iconId = "ic_message_uploading";
                                    } else if (status == 2) {
                                        iconId = "ic_message_sent";
                                    }
                                }
                                iconTint = iconTint2;
                            }
                        } else {
                            iconTint = iconTint2;
                        }
                    } else {
                        if (status == 6) {
                            iconId = "ic_message_downloading";
                        }
                        iconTint = iconTint2;
                    }
                } else {
                    iconTint = iconTint2;
                }
            } else {
                iconTint = iconTint2;
            }
            // Copying the chosen tint into iconTint2 lets the single drawing call below serve both
            // the message case and the no-message case.
            iconTint2 = iconTint;
        } else {
            // Without a message, an ad hoc chat counts as outgoing only when the account itself
            // sent the invite; any other item counts as incoming.
            isIncoming = this.item instanceof AdhocChat ? !ContactNames.namesEqual(((AdhocChat) this.item).getInvitedBy(), accountId) : true;
        }
        if (iconId == null) {
            // Every branch that picked no specific icon ends here with the plain incoming or
            // outgoing arrow.
            iconId = isIncoming ? "ic_message_incoming" : "ic_message_outgoing";
        }
        statusImage.setVisibility(View.VISIBLE);
        Icons.setDrawableForSize(statusImage, iconId, iconTint2, ContactTileBinder.getListItemTextSize());
    }

    @Override
    protected final void hidePicture(View image, HistoryImageView imageHolder) {
        SessionManager session = AppState.getClient();
        // Thumbnails need a session, an image holder and the show-thumbnails setting turned on;
        // only an enabled type 8 row then gets one, and every other case goes to the base class.
        if (session != null && imageHolder != null && AppState.getConfig().getShowThumbnails().getValue().booleanValue()) {
            ChatItem message = this.message;
            if (message != null && !this.disabled && message.getItemType() == 8) {
                if (this.message.getStatus() != 5) {
                    imageHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The thumbnail is loaded only when the holder does not already show this
                    // message's image, so rebinding the same row skips the reload.
                    if (!imageHolder.hasLoadedImage(this.message.getHid(), false)) {
                        imageHolder.setCurrentImage(this.message.getHid(), false);
                        session.getMessageStore().loadThumbnail(this.message, imageHolder, session.getMessageView(), false);
                    }
                    image.setTag(this.message);
                    image.setOnClickListener(TagClickHandler.INSTANCE);
                    image.setClickable(true);
                    image.setContentDescription(AppState.getLanguageManager().lookupString("menu_open_image"));
                } else {
                    // A status 5 image shows a centered cancel icon and cannot be opened, so its
                    // tag and click listener are cleared.
                    imageHolder.reset();
                    imageHolder.setScaleType(ImageView.ScaleType.CENTER);
                    Icons.setDrawable(imageHolder, "ic_cancel");
                    image.setTag(null);
                    image.setOnClickListener(null);
                    image.setClickable(false);
                    image.setContentDescription("");
                }
                image.setFocusable(false);
                image.setVisibility(View.VISIBLE);
                return;
            }
        }
        super.hidePicture(image, imageHolder);
    }

    @Override
    protected final void prepareLayout(View view) {
        if (view instanceof LinearLayoutEx) {
            LinearLayoutEx linearLayoutEx = (LinearLayoutEx) view;
            Contact contact = this.item;
            // Only contacts with priority above 0 get visibility events; for the others null
            // unregisters any row registered earlier by a recycled view.
            linearLayoutEx.setVisibilityEvents((contact == null || contact.getPriority() <= 0) ? null : this);
        }
    }

    @Override
    public final void reset() {
        // The base class is reset first; the lines below clear only the fields this class adds.
        super.reset();
        this.message = null;
        this.listenerRef = null;
        this.messageType = 0;
        this.text = null;
        this.subtext = null;
        this.timestamp = 0;
        this.authorText = null;
        this.callActive = false;
    }

    public final void setListener(RecentItemListener listener) {
        // Passing null drops the listener, so later visibility changes report nothing.
        this.listenerRef = listener != null ? new WeakReference<>(listener) : null;
    }

    @Override
    public final void updateCachedState() {
        ChatItem chatItem = this.message;
        // A bound message takes priority: its contact replaces whatever item was set before, so
        // the fields below describe the message's contact.
        if (chatItem != null) {
            this.item = chatItem.getContact();
        }
        this.subtitle = null;
        Contact contact = this.item;
        // With no contact every cached field is zeroed, and the getters then fall to their null or
        // empty cases.
        if (contact == null) {
            this.name = null;
            this.displayName = null;
            this.status = 0;
            this.unreadCount = 0;
            this.text = null;
            this.subtext = null;
            this.messageType = 0;
            this.timestamp = 0;
            this.authorText = null;
            this.callActive = false;
            return;
        }
        this.name = contact.getName();
        this.status = this.item.getStatus();
        // Runs after item is set from the message so that the connected check and the summary
        // count use the same contact.
        this.unreadCount = getInitialCount();
        if (this.message != null) {
            int itemType = this.message.getItemType();
            this.messageType = itemType;
            // Only one of text and subtext is filled, depending on the type; e.g. type 512 fills
            // text and leaves subtext null.
            this.text = (itemType == 2 || itemType == 512) ? this.message.getText() : null;
            this.subtext = (this.messageType == 4096 || this.messageType == 8) ? this.message.getText() : null;
            this.timestamp = this.message.getTimestamp();
            this.callActive = this.message.hasEmergencyId();
            this.displayName = ContactTileBinder.getDisplayName(this.item, this.message.getFullName());
            // The author text starts as the time elapsed from the message timestamp to the current
            // device time.
            this.authorText = UiUtils.formatTimeDifference(this.timestamp, ServerClock.getDeviceTime());
            if (this.messageType == 1) {
                ChannelUser author = this.message.getAuthor();
                if (author != null) {
                    String authorName = AppGlobals.getDisplayNames().formatChannelUser(author, true);
                    if (!ImageUtils.isEmpty(authorName)) {
                        // For a type 1 message with a named author, the elapsed time is wrapped
                        // with the author name through AUTHOR_FORMAT; an empty name leaves the
                        // plain time text.
                        this.authorText = String.format(AUTHOR_FORMAT, authorName, this.authorText);
                    }
                }
            }
        } else {
            this.messageType = 0;
            this.text = null;
            this.subtext = null;
            // Without a message the row uses the contact's own timestamp and display name, and no
            // message type.
            this.timestamp = this.item.getTimestamp();
            this.callActive = false;
            this.displayName = ContactTileBinder.getDisplayName(this.item, null);
            this.authorText = UiUtils.formatTimeDifference(this.timestamp, ServerClock.getDeviceTime());
        }
    }

    public RecentsListItem() {
    }

    public final void bindMessage(ChatItem item, AdhocChat chat, boolean compact) {
        ContactRowBinder.ListMode mode = ContactRowBinder.ListMode.CONTACT_LIST;
        // The message is stored before setItem runs, and the ad hoc chat is used only when there
        // is no message; rows are always set up in contact-list mode.
        this.message = item;
        if (item != null) {
            setItem(item.getContact(), mode, true, compact);
        } else {
            setItem(chat, mode, true, compact);
        }
    }

    @Override
    public final void onVisibilityChanged(View view) {
        RecentItemListener listener;
        // The listener may already be collected; the message reported can be null for a row bound
        // only to a chat.
        if (this.listenerRef != null && (listener = this.listenerRef.get()) != null) {
            listener.onRecentSelected(this.message);
        }
    }
}
