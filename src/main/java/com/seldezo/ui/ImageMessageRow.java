/*
 * Binds an image message row in a chat list, backed by either a live RemoteMedia message or a
 * stored ChatItem, with the message taking precedence whenever both are set. setItem stores the
 * data and calls bindContact, which resolves the sender contact and channel, refreshes cached
 * state, builds the view through createView, and updates the admin badge. Contacts and channels
 * missing from the conversation are represented by one reusable placeholder of each kind per row,
 * renamed as needed. reset clears all per-item state so the row can be reused for another item.
 */
package com.seldezo.ui;

import accounts.Account2;
import app.channel.ChatUser;
import app.channel.Channel2;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.ContactNames;
import app.core.ServerClock;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.history2.RemoteMedia;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import app.messages.ChatItem;
import app.ui.AppGlobals;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

abstract class ImageMessageRow extends ContactListItemView implements View.OnClickListener {
    private boolean highlighted2;
    public final void setHighlighted(boolean highlighted) {
        this.highlighted2 = highlighted;
    }
    public final boolean isHighlighted() {
        return this.highlighted2;
    }
    private int position;
    public final int getPosition() {
        return this.position;
    }
    /**
     * Held weakly so the row does not keep a recycled view alive; getAnchorView returns null once
     * it is cleared or if setAnchor was never called.
     */
    private WeakReference<View> anchorView;
    public final View getAnchorView() {
        WeakReference<View> view = this.anchorView;
        return view != null ? (View)view.get() : null;
    }
    private ChatItem historyItem;
    public final ChatItem getHistoryItem() {
        return this.historyItem;
    }
    private RemoteMedia message;
    public final RemoteMedia getMessage() {
        return this.message;
    }
    @Override
    @Nullable
    protected final Drawable mutedIcon() {
        return null;
    }
    /**
     * Lazily created placeholder contact, reused across bindings so lookups do not allocate a new
     * ChatUser each time.
     */
    private ChatUser contact;
    private ChatUser getOrCreateContact2(String pAccount) 
    {
        // On first use the placeholder is created outside the contact list, and it is matched to
        // the signed-in profile when it carries the current user's display name. Later calls reset
        // and rename it only when hasTag(pAccount) is false.
        if (this.contact == null) {
            this.contact = new ChatUser(pAccount);
            this.contact.setInList(false);
            Account2 ca = ClientHolder.getClient().getCurrentUser();
            if (this.contact.hasTag(ca.getDisplayName())) {
                this.contact.matchesAccount(ca.getProfile());
            }
        } else if (!this.contact.hasTag(pAccount)) {
            this.contact.reset();
            this.contact.setName(pAccount);
        }
        return this.contact;
    }
    private Channel2 placeholderChannel;
    /**
     * Returns the conversation's real channel if one exists; otherwise it returns the row's
     * placeholder, renamed when its tag differs.
     */
    private Channel2 resolveChannel(String pChannel) {
        Channel2 c = ClientHolder.getClient().getConversation().findChannel(pChannel);
        if (c != null) {
            return c;
        }
        if (this.placeholderChannel == null) {
            this.placeholderChannel = new Channel2(pChannel);
            this.placeholderChannel.setInList(false);
        } else if (!this.placeholderChannel.hasTag(pChannel)) {
            this.placeholderChannel.reset();
            this.placeholderChannel.setName(pChannel);
        }
        return this.placeholderChannel;
    }
    private ChatUser findContact(String pUser) {
        ChatUser c = ClientHolder.getClient().getConversation().findUser(pUser);
        if (c != null) {
            return c;
        }
        return this.getOrCreateContact2(pUser);
    }
    /**
     * An author with a profile always maps to the placeholder keyed by its title and skips the
     * conversation lookup. Without a profile, the name is looked up first and the placeholder is
     * the fallback.
     */
    private ChatUser contactFor(ChannelUser pUser) {
        if (pUser == null) {
            return null;
        }
        if (pUser.getProfile() != null) {
            return this.getOrCreateContact2(pUser.getTitle());
        }
        ChatUser u = ClientHolder.getClient().getConversation().findUser(pUser.getName());
        if (u == null) {
            return this.getOrCreateContact2(pUser.getName());
        }
        return u;
    }
    public final void setAnchor(View pView, int pPosition) {
        this.anchorView = new WeakReference<>(pView);
        this.position = pPosition;
    }
    /**
     * Rebinding is immediate, so pView must be the row's root view for the contact parent and
     * buttons to be found.
     */
    public final void setItem(View pView, RemoteMedia pMessage, ChatItem pHistoryItem) {
        this.message = pMessage;
        this.historyItem = pHistoryItem;
        this.bindContact(pView);
    }
    @Override
    protected final void clearThumbnail(View pView) {
    }
    @Override
    public final void reset() {
        super.reset();
        this.anchorView = null;
        this.position = 0;
        this.historyItem = null;
        this.message = null;
        this.contact = null;
        this.placeholderChannel = null;
        this.highlighted2 = false;
        this.pendingUpdate = false;
        // Clearing buttonsInitialized makes the next bindContact apply the approve and decline
        // texts again.
        this.selected = true;
        this.buttonsInitialized = false;
    }
    /**
     * Picks the icon by status, transfer state and transfer result. Status 5 and status 3 or 4 on
     * a finished outgoing item fall through to the plain incoming or outgoing icon. For example,
     * an outgoing item with status 2 and transfer state 1 gets ic_message_sent, while an incoming
     * item whose state is not 1 gets ic_message_downloading.
     */
    private Drawable createStatusIcon(boolean pWhite) {
        String icon = null;
        Drawable drawable;
        int status;
        if (this.message != null || this.historyItem != null) {
            int id;
            IconTint iconTint = pWhite ? IconTint.DEFAULT_SECONDARY : IconTint.DEFAULT_PRIMARY;
            // isMine holds the incoming flag, so true selects the download and incoming icons
            // below.
            boolean isMine = this.message != null ? this.message.isIncomingMessage() : this.historyItem.isIncoming();
            if ((status = ((this.message != null) ? this.message.getStatus() : this.historyItem.getStatus())) != 5) {
                if (this.message != null) {
                    id = this.message.getTransferState();
                } else {
                    id = this.historyItem.getTransferState();
                }
                int length = ((this.message != null) ? this.message.getTransferResult() : this.historyItem.getTransferResult());
                // A transfer result of Integer.MAX_VALUE is treated like status 1. The red error
                // icon is used only for the white variant, and not for an incoming item whose
                // transfer state is 1; otherwise the default icon is kept.
                if (status == 1 || length == Integer.MAX_VALUE) {
                    if ((!isMine || id != 1) && pWhite) {
                        iconTint = IconTint.RED;
                        icon = "ic_error";
                    }
                } else if (isMine) {
                    if (id != 1) {
                        icon = "ic_message_downloading";
                    }
                } else if (id != 1) {
                    icon = "ic_message_uploading";
                } else if (status == 2) {
                    icon = "ic_message_sent";
                } else if (status == 3 || status == 4) {
                } else {
                    icon = "ic_message_uploaded";
                }
            }
            if (icon == null) {
                icon = isMine ? "ic_message_incoming" : "ic_message_outgoing";
            }
            drawable = Icons.getDrawableForStyle(icon, iconTint);
        } else {
            drawable = null;
        }
        return drawable;
    }
    @Override
    public final CharSequence getInfoText() {
        CharSequence timeStr;
        if (this.message != null) {
            // Prefers the live message, then the history entry, and falls back to an empty string
            // when neither is bound.
            timeStr = this.buildTimeText(this.message.getSource(), this.message.getTimestamp());
        } else if (this.historyItem != null) {
            timeStr = this.buildTimeText(this.historyItem.getSource(), this.historyItem.getTime());
        } else {
            timeStr = "";
        }
        return timeStr;
    }
    @Override
    @Nullable
    protected final Drawable getStatusIcon(boolean pWhite) {
        // The white variant is never returned here; hideIcon uses createStatusIcon(true) for the
        // selected state instead.
        return pWhite ? null : this.createStatusIcon(false);
    }
    @Override
    protected final boolean isPendingEnabled() {
        return false;
    }
    public final boolean isPendingUpdate() {
        return this.pendingUpdate;
    }
    /**
     * The flag stays set until reset clears it.
     */
    public final void markPending() {
        this.pendingUpdate = true;
    }
    public abstract int compareOrder(ImageMessageRow pRow);
    public abstract boolean shouldAnimate(View pView);
    private boolean buttonsInitialized;
    private boolean pendingUpdate;
    public final void bindContact(View pView) {
        boolean hasCredentials;
        // Returns quietly when the row layout lacks the contact parent or its first child, leaving
        // the previous binding in place.
        if (pView == null) {
            return;
        }
        View parent = pView.findViewById(R.id.contact_parent);
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        View itemView = ((ViewGroup) parent).getChildAt(0);
        if (itemView == null) {
            return;
        }
        if (this.message != null) {
            itemView.setVisibility(View.VISIBLE);
            if (this.message.isIncomingMessage()) {
                // Incoming channel messages show the author inside the channel, and direct
                // messages show the conversation partner. Outgoing items always show the signed-in
                // account.
                if (this.message.isChannel()) {
                    this.item = this.contactFor(this.message.getAuthor());
                    this.channel = this.resolveChannel(this.message.getContactName());
                } else {
                    this.item = this.findContact(this.message.getContactName());
                    this.channel = null;
                }
            } else {
                this.item = this.findContact(ClientHolder.getClient().getAccountId());
                this.channel = this.message.isChannel() ? this.resolveChannel(this.message.getContactName()) : null;
            }
        } else if (this.historyItem != null) {
            itemView.setVisibility(View.VISIBLE);
            int type = this.historyItem.getType();
            if (this.historyItem.isIncoming()) {
                ChannelUser author = this.historyItem.getAuthor();
                // History types 1, 3 and 4 take the channel path and type 0 the direct path. For
                // any other incoming type, item and channel keep their previous values.
                if (type == 1 || type == 3 || type == 4) {
                    this.item = author != null ? this.contactFor(author) : null;
                    this.channel = this.resolveChannel(this.historyItem.getName());
                } else if (type == 0) {
                    this.item = this.findContact(this.historyItem.getName());
                    this.channel = null;
                }
            } else {
                this.item = this.findContact(ClientHolder.getClient().getAccountId());
                this.channel = null;
                if (type == 1 || type == 3 || type == 4) {
                    this.channel = this.resolveChannel(this.historyItem.getName());
                }
            }
        } else {
            itemView.setVisibility(View.GONE);
            this.item = null;
            this.channel = null;
            // With nothing bound, the placeholders are reset but kept for reuse rather than
            // discarded.
            if (this.contact != null) {
                this.contact.reset();
            }
            if (this.placeholderChannel != null) {
                this.placeholderChannel.reset();
            }
        }
        // updateCachedState runs before createView so the base view sees the newly resolved item
        // and channel.
        this.updateCachedState();
        this.createView(itemView, null);
        TextFormatter texts = AppState.getLanguageManager();
        // The button labels are written once per binding lifetime; resetButtons or reset allows
        // them to be written again.
        if (!this.buttonsInitialized) {
            this.buttonsInitialized = true;
            ViewGroup subView2 = (RoundedFrameLayout) pView.findViewById(R.id.buttons);
            MenuItemHelper.setMenuText(subView2.findViewById(R.id.approve), texts.lookupString("approve"));
            MenuItemHelper.setMenuText(subView2.findViewById(R.id.decline), texts.lookupString("decline"));
        }
        this.updateAdminBadge(pView);
        View subView3 = itemView.findViewById(R.id.thumbnail_parent);
        hasCredentials = ClientHolder.getClient().isSignedIn2();
        // The thumbnail is clickable and focusable only when isSignedIn2() is false and a contact
        // was resolved. The content description follows the same work-account test.
        subView3.setOnClickListener(!hasCredentials && this.item != null ? this : null);
        subView3.setFocusable(!hasCredentials && this.item != null);
        subView3.setClickable(!hasCredentials && this.item != null);
        subView3.setContentDescription(hasCredentials ? "" : texts.lookupString("details_profile"));
    }
    /**
     * Builds a label of the form name, then " > ", then target, then ", ", then channel user, with
     * the separators in a pale span. For example, displayName "Ann", target "admin" and channel
     * user "bob" give "Ann > " followed by the all-admins text, ", " and bob's formatted name.
     */
    @Override
    protected final CharSequence getNameText() {
        String cr;
        ChannelUser author;
        SpannableStringBuilder name;
        String s;
        if (this.message == null && this.historyItem == null) {
            return null;
        }
        String target = "";
        if (this.message != null) {
            target = this.message.getSubchannelName();
            if (target == null) {
                target = "";
            }
            cr = this.message.getChannelUser();
            if (cr == null) {
                cr = "";
            }
            author = this.message.isIncomingMessage() ? this.message.getAuthor() : null;
            // Outgoing items use the localized "you" label; incoming ones use displayName and
            // return null when it is unset.
            name = !this.message.isIncomingMessage() ? new SpannableStringBuilder(AppState.getLanguageManager().lookupString("contacts_you")) : null;
        } else {
            target = this.historyItem.getSubchannel();
            if (target == null) {
                target = "";
            }
            cr = this.historyItem.getChannelUser();
            if (cr == null) {
                cr = "";
            }
            author = this.historyItem.isIncoming() ? this.historyItem.getAuthor() : null;
            name = !this.historyItem.isIncoming() ? new SpannableStringBuilder(AppState.getLanguageManager().lookupString("contacts_you")) : null;
        }
        // Drops the channel user when it is the same as the author, so the name is not shown
        // twice.
        if (author != null && author.hasName(cr)) {
            cr = "";
        }
        if (name == null) {
            if (this.displayName == null) {
                return null;
            }
            name = new SpannableStringBuilder(this.displayName);
        }
        TextFormatter langManager = AppState.getLanguageManager();
        if (target.length() > 0) {
            // Only the exact values "admin" and "mute" are replaced by localized group names;
            // other targets are shown unchanged.
            if (target.equals("admin")) {
                target = langManager.lookupString("details_all_admins");
            } else if (target.equals("mute")) {
                target = langManager.lookupString("details_all_untrusted");
            }
        }
        if (!ImageUtils.isEmpty(target) || !ImageUtils.isEmpty(cr)) {
            s = " > ";
            int i;
            i = name.length();
            name.append(s);
            // Flag 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE, so text appended after the separator
            // does not inherit the pale style.
            name.setSpan(ContactTileBinder.getPaleTextSpan(), i, name.length(), 17);
            if (!ImageUtils.isEmpty(target)) {
                name.append(target);
            }
            if (!ImageUtils.isEmpty(cr)) {
                if (!ImageUtils.isEmpty(target)) {
                    s = ", ";
                    i = name.length();
                    name.append(s);
                    name.setSpan(ContactTileBinder.getPaleTextSpan(), i, name.length(), 17);
                }
                s = AppGlobals.getDisplayNames().formatName(cr, null, true);
                if (s == null) {
                    s = "";
                }
                name.append(s);
            }
        }
        return name.subSequence(0, name.length());
    }
    public final void updateAdminBadge(View pView) {
        boolean desiredVisible = false;
        boolean currentVisible;
        if (pView == null) {
            return;
        }
        View adminIcon = pView.findViewById(R.id.admin);
        GalleryImageView imageView = (GalleryImageView)pView.findViewById(R.id.info_icon);
        // The badge is shown only when all of these hold: an unresolved result (0), a cached file,
        // channel status 2, moderator rights in the channel, an initialized client, a pending
        // image for this message id, and compareOrder returning -1.
        if (this.message != null && this.message.getResultCode() == 0 && this.channel != null && !ImageUtils.isEmpty(this.message.getCachePath()) && this.channel.getStatus() == 2 && this.channel.isOwnerAdminOrModerator()) {
            if (ClientHolder.getClient().isInitialized() && imageView.hasPendingImage(this.message.getId()) && this.compareOrder(this) == -1) {
                desiredVisible = true;
            }
        }
        currentVisible = adminIcon.getVisibility() == View.VISIBLE;
        // Returns early when the visibility already matches, so a running fade is not restarted on
        // every rebind.
        if (currentVisible==desiredVisible) {
            return;
        }
        Animation anim = null;
        boolean animate = this.shouldAnimate(pView);

        if (animate) {
            // Fades from 0 to 1 when showing and from 1 to 0 when hiding, over 100 ms, and only
            // when the subclass allows animation for this view.
            anim = new AlphaAnimation(desiredVisible ? 0.0f : 1.0f, desiredVisible ? 1.0f : 0.0f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(100L);
        }
        adminIcon.setAnimation(anim);
        adminIcon.setVisibility(desiredVisible ? View.VISIBLE : View.GONE);
    }
    @Override
    public final synchronized View createView(View pView, ViewGroup g) {
        int votesUp;
        int votesDown;
        SpannableStringBuilder contactName;
        if (pView == null) {
            return null;
        }
        super.createView(pView, g);
        TextView desc = pView.findViewById(R.id.desc);
        TextView votesUpView = pView.findViewById(R.id.name_votes_up);
        TextView votesDownView = pView.findViewById(R.id.name_votes_down);
        // Status text and vote counts apply only to a live message in a channel; history items and
        // direct messages clear both.
        if (this.message != null && this.channel != null) {
            SessionManager _cli = ClientHolder.getClient();
            boolean incoming = this.message.isIncomingMessage();
            int resultOrder = this.compareOrder(this);
            int result = this.message.getResultCode();
            String moderator = this.message.getResultMessage();
            boolean viewReply = this.channel.getChannelType().getCode() == 3;
            contactName = null;
            // Unless the channel type code is 3, results 1 and 2 produce no status text. The
            // approved or declined branch below is therefore reached only for type 3 channels.
            if (viewReply || (result != 1 && result != 2)) {
                int status = this.message.getStatus();
                // Incoming items need moderator rights, and outgoing items need status 2, 3 or 4.
                if (incoming && this.channel.isOwnerAdminOrModerator() || !incoming && (status == 2 || status == 3 || status == 4)) {
                    TextFormatter texts = AppState.getLanguageManager();
                    // A compareOrder of 1 or 2 overrides the result code with the reviewing text.
                    if (resultOrder == 1 || resultOrder == 2) {
                        contactName = new SpannableStringBuilder(texts.lookupString("img_status_reviewing"));
                    } else if (result == 0) {
                        if (!incoming || !ImageUtils.isEmpty(this.message.getCachePath())) {
                            contactName = new SpannableStringBuilder(texts.lookupString("img_status_review"));
                        }
                    } else if (result != 1 && result != 2) {
                        if (result == 3) {
                            contactName = new SpannableStringBuilder(texts.lookupString("img_status_expired"));
                        }
                    } else {
                        boolean approved = result == 1;
                        if (!ImageUtils.isEmpty(moderator)) {
                            // A moderator name equal to the own account gives the "by you"
                            // variants. Otherwise the moderator is looked up so the contact's key
                            // can be used, with the raw name as the fallback.
                            if (ContactNames.namesEqual(moderator, _cli.getAccountId())) {
                                contactName = ContactTileBinder.getFormattedText(approved ? "img_status_approved_by_you" : "img_status_declined_by_you", null, null, null, -1L, null);
                            } else {
                                ChatUser contact = _cli.getConversation().findUser(moderator);
                                contactName = ContactTileBinder.getFormattedText(approved ? "img_status_approved_by_moderator" : "img_status_declined_by_moderator", null, null, contact == null ? moderator : contact.getKey(), -1L, null);
                            }
                        } else if (!approved) {
                            contactName = new SpannableStringBuilder(texts.lookupString("img_status_declined"));
                        }
                    }
                }
            }
            votesUp = this.message.getRetries();
            votesDown = this.message.getRetryCount();
        } else {
            contactName = null;
            votesUp = 0;
            votesDown = 0;
        }
        if (desc != null) {
            desc.setText(contactName == null ? "" : contactName.subSequence(0, contactName.length()));
            // The values 8 and 0 are View.GONE and View.VISIBLE, so an empty status hides the
            // line.
            desc.setVisibility(ImageUtils.isEmpty(contactName) ? 8 : 0);
        }
        if (votesUpView != null) {
            votesUpView.setVisibility(votesUp > 0 ? View.VISIBLE : View.GONE);
            if (votesUp > 0) {
                Icons.setTextDrawableForSize(votesUpView, "ic_thumb_up", IconTint.GREEN, ContactTileBinder.getListItemTextSize());
                // NumberFormat uses the default locale, so large counts get locale grouping
                // separators.
                votesUpView.setText(NumberFormat.getInstance().format(votesUp));
            }
        }
        if (votesDownView != null) {
            votesDownView.setVisibility(votesDown > 0 ? View.VISIBLE : View.GONE);
            if (votesDown > 0) {
                Icons.setTextDrawableForSize(votesDownView, "ic_thumb_down", IconTint.RED, ContactTileBinder.getListItemTextSize());
                votesDownView.setText(NumberFormat.getInstance().format(votesDown));
            }
        }
        return pView;
    }
    @Override
    protected final void hideIcon(ImageView pIcon, boolean pSelected) {
        Drawable icon = null;
        if (this.message != null || this.historyItem != null) {
            // The selected state shows the full white status icon. The unselected state shows only
            // the red error icon, under the same error test as createStatusIcon, and nothing for
            // status 5.
            if (pSelected) {
                icon = this.createStatusIcon(true);
            } else {
                boolean mine = (this.message != null) ? this.message.isIncomingMessage() : this.historyItem.isIncoming();
                int status = (this.message != null) ? this.message.getStatus() : this.historyItem.getStatus();
                if (status != 5) {
                    int progress = (this.message != null) ? this.message.getTransferState() : this.historyItem.getTransferState();
                    int length = ((this.message != null) ? this.message.getTransferResult() : this.historyItem.getTransferResult());
                    if ((status != 1 && length != Integer.MAX_VALUE)
                            || (mine && progress == 1)) {
                    } else {
                        icon = Icons.getDrawableForStyle("ic_error", IconTint.RED);
                    }
                }
            }
        }
        // A null icon hides the view, so no blank space is left where the icon would be.
        pIcon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        pIcon.setImageDrawable(icon);
    }
    @Override
    public final void onClick(View pView) {
        Activity activity;
        // Clicks do nothing when no contact was resolved or the view is not attached to an
        // activity.
        if (this.item == null) {
            return;
        }
        activity = UiUtils.getActivity(pView);
        if (activity == null) {
            return;
        }
        // Inside a channel, the profile opens in channel context using the user and channel names;
        // otherwise the plain profile is shown.
        if (this.channel != null) {
            MainActivity.openChannelProfile(activity, this.item.getName(), this.channel.getName());
        } else {
            MainActivity.showProfile(activity, this.item);
        }
    }
    public final void resetButtons() {
        this.buttonsInitialized = false;
    }
    public ImageMessageRow(boolean pShowStatusTextOnly) {
        // Configures the base row for the talk screen with no view bound yet.
        this.setItem(null, ContactRowBinder.ListMode.TALK_SCREEN, true, pShowStatusTextOnly);
    }

    private CharSequence buildTimeText(@Nullable String pSourceId, long pTime) {
        // An empty source gives plain relative time. "camera" selects the camera template and any
        // other source the library template, with %time% replaced by the relative time.
        if (ImageUtils.isEmpty(pSourceId)){
            return UiUtils.formatTimeDifference(pTime, ServerClock.getDeviceTime());
        } else {
            String text = AppState.getLanguageManager().lookupString(pSourceId != null && pSourceId.equals("camera") ? "history_image_time_from_camera" : "history_image_time_from_library");
            String time = UiUtils.formatTimeDifference(pTime, ServerClock.getDeviceTime());
            return text.replace("%time%", time != null ? time : "");
        }
    }
}
