/*
 * Contact list row for the talk screen that shows a contact together with an optional outgoing or
 * incoming message. bind stores the contact and the messages and marks the texts dirty. createView
 * inflates and binds the row and shows retry counts. The info and extra text getters recompute
 * status and elapsed time lazily through updateStatusText. While elapsed text is shown, run posts
 * itself on the info view every 50 ms until the text goes away or release cancels it; detailMode,
 * fixed at construction, switches naming, icons, counts and clickability.
 */
package com.seldezo.ui;

import androidx.annotation.Nullable;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.Account2;
import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.chat.IncomingMessage;
import app.chat.OutgoingMessage;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.contacts.model.Contact;
import app.contacts.model.ContactList;
import app.core.ServerClock;
import app.history2.BaseDownloadTask;
import app.icons.IconTint;
import app.icons.Icons;
import app.ui.AppGlobals;

import com.ibnux.banten.R;

import java.text.NumberFormat;

final class TalkContactItemView extends ContactListItemView implements Runnable {
    /**
     * Chosen once in the constructor; it also answers isPendingEnabled and supportsPresence.
     */
    private final boolean detailMode;
    /**
     * Outgoing message shown on this row, or null. When both messages are set, it wins for elapsed
     * time and retry counts.
     */
    private OutgoingMessage channelInfo;
    /**
     * Incoming message shown on this row, or null. It supplies the muted flag and the playback
     * position.
     */
    private IncomingMessage userInfo;
    private LinearLayout container;
    private TextView votesUpView;
    private TextView votesDownView;
    private TextView infoView;
    /**
     * Muted icon built once with square bounds and reused until release clears it.
     */
    private Drawable mutedIcon;
    /**
     * Recomputed on every createView from the incoming message; false when there is none.
     */
    private boolean muted;
    private String elapsedText;
    /**
     * True while run is posted on infoView, so at most one refresh loop is pending.
     */
    private boolean scheduled;
    /**
     * Dirty flag set by bind and createView and cleared by updateStatusText, so both text getters
     * share one computation.
     */
    private boolean needsUpdate;

    private void updateStatusText() {
        // Returns at once when nothing changed since the last computation, so getInfoText and
        // getExtraText called in one pass compute only once.
        if (!needsUpdate)
            return;
        needsUpdate = false;
        CharSequence statusText = null;
        String infoText = null;
        if (item != null) {
            // The status comes from, in order: the connecting text for a paused outgoing message;
            // then elapsed time or a fallback status line when there is an incoming message or no
            // summary text key; otherwise the summary key looked up as text.
            String statusKey = item.getSummary().getTextKey();
            if ((channelInfo != null) && channelInfo.isPaused())
                statusText = AppState.getLanguageManager().lookupString("status_channel_connecting");
            else if ((userInfo != null) || (statusKey == null)){
                // A Channel2 in list mode with no message gets no text here. For example, a
                // removed Channel2 with status 0, no message and no summary text key shows no
                // status in list mode, and shows "status_channel_removed" only in detailMode.
                if (detailMode || (!(item instanceof Channel2)) || (userInfo != null) || (channelInfo != null)) {
                    infoText = getElapsedText();
                    // The status line is used only when there is no elapsed time, and only in
                    // detailMode or for a Channel2.
                    if ((infoText == null) && (detailMode || (item instanceof Channel2))) {
                        // A Channel2 counts as removed only when it is flagged removed and its
                        // status is 0; otherwise the base class info text is used.
                        boolean removed = (item instanceof Channel2) && ((Channel2)item).isRemoved() && (item.getStatus() == 0);
                        statusText = removed ? AppState.getLanguageManager().lookupString("status_channel_removed") : super.getInfoText();
                    }
                }
            } else
                statusText = AppState.getLanguageManager().lookupString(statusKey);
        }
        this.statusText = statusText;
        elapsedText = infoText;
        // Without an info view, before inflation or after release, the texts are stored but no
        // refresh is scheduled.
        if (infoView == null)
            return;
        // Elapsed time is refreshed periodically while it is shown
        if (!ImageUtils.isEmpty(elapsedText)) {
            // Posting only when not yet scheduled keeps a single pending callback.
            if (!scheduled) {
                infoView.postDelayed(this, 50L);
                scheduled = true;
            }
        } else if (scheduled) {
            // Once the elapsed text is empty, the pending refresh is cancelled.
            infoView.removeCallbacks(this);
            scheduled = false;
        }
    }

    /**
     * Formats the outgoing message's elapsed milliseconds, or else the incoming message's playback
     * position. Returns null when the row has neither message.
     */
    private String getElapsedText() {
        String infoText = null;
        if (channelInfo != null)
            infoText = ServerClock.formatDuration(channelInfo.getElapsedMs(), true);
        else if (userInfo != null)
            infoText = ServerClock.formatDuration(userInfo.getPlaybackPosition(), true);
        return infoText;
    }

    @Override
    public final void reset() {
        super.reset();
        // The talk screen list mode is set again after the base reset, so a reused row keeps it.
        listMode = ContactRowBinder.ListMode.TALK_SCREEN;
    }

    @Override
    protected final void hideIcon(ImageView imageView, boolean large) {
        // The incoming icon is checked before the outgoing one, and the view is set GONE when the
        // row has no message.
        String name = null;
        if (userInfo != null)
            name = "ic_message_incoming";
        else if (channelInfo != null)
            name = "ic_message_outgoing";
        Icons.setDrawableForStyle(imageView, name, IconTint.DEFAULT_SECONDARY);
        imageView.setVisibility((name == null) ? View.GONE : View.VISIBLE);
    }

    public final void bind(Contact contact, OutgoingMessage channelInfo,
                     IncomingMessage userInfo, boolean selected) {
        setItem(contact, ContactRowBinder.ListMode.TALK_SCREEN, true, selected);
        // Marks the texts dirty so the next getter call recomputes them for the new messages.
        needsUpdate = true;
        this.channelInfo = channelInfo;
        this.userInfo = userInfo;
        // The unread count is cleared first and then taken from the item, except for a Channel2
        // with status 0, which keeps 0.
        unreadCount = 0;
        statusText = null;
        elapsedText = null;
        if ((item != null) && ((!(item instanceof Channel2)) || (item.getStatus() != 0)))
            unreadCount = item.getCount();
    }

    public TalkContactItemView(boolean detailMode) {
        this.detailMode = detailMode;
        listMode = ContactRowBinder.ListMode.TALK_SCREEN;
    }

    @SuppressLint("InflateParams")
    @Override
    public final synchronized View createView(View convertView, ViewGroup parent) {
        // Retry counts start at zero on every call, so a row with no eligible message hides both
        // count views.
        int failedVotes = 0;
        int upVotes = 0;
        muted = false;
        needsUpdate = true;
        if (channelInfo != null) {
            // A paused outgoing message shows no counts.
            if (!channelInfo.isPaused()) {
                boolean disconnected = !ClientHolder.getClient().isSignedIn2();
                // Retry counts show for a non-paused outgoing message only for a public account, in
                // detail mode and for kind 1.
                if (disconnected && detailMode && (item != null) && (item.getKind() == 1)) {
                    BaseDownloadTask task = channelInfo.getOutgoingRecord();
                    upVotes = task.getRetries();
                    failedVotes = task.getRetryCount();
                }
            }
        } else if (userInfo != null) {
            // The muted flag comes only from an incoming message.
            muted = userInfo.isMuted();
            boolean disconnected = !ClientHolder.getClient().isSignedIn2();
            // Incoming retry counts show only when isSignedIn2 is false, in list mode, and when
            // the message has a download task.
            if (disconnected && !detailMode && (item != null)) {
                BaseDownloadTask task = userInfo.getItem();
                if (task != null) {
                    upVotes = task.getRetries();
                    failedVotes = task.getRetryCount();
                }
            }
        }
        Context context = parent.getContext();
        // A fresh row is inflated here and then bound through super.createView. If inflation
        // fails, container keeps its previous value, which may be null.
        if (convertView == null) {
            try {
                container = (LinearLayout) LayoutInflater.from(context).inflate(
                        R.layout.contact_talk, null);
                ContactTileBinder.configureTextViews(container);
            } catch (Throwable ignored) {
            }
            // Child views are looked up only after a fresh inflation; a recycled convertView keeps
            // the views found for the earlier one.
            if (container != null) {
                votesUpView = (TextView) container.findViewById(R.id.name_votes_up);
                votesDownView = (TextView) container.findViewById(R.id.name_votes_down);
                infoView = (TextView) container.findViewById(R.id.info_more);
            }
            convertView = container;
        }
        // Counts and clickability are set after the base class has bound the row.
        View view = super.createView(convertView, parent);
        if (votesUpView != null) {
            // For example, retries 3 and retry count 0 show the green thumb up with "3" and hide
            // the thumb down view. Numbers use the default locale format, so 1234 may read
            // "1,234".
            votesUpView.setVisibility(upVotes > 0 ? View.VISIBLE : View.GONE);
            if (upVotes > 0) {
                Icons.setTextDrawableForSize(votesUpView, "ic_thumb_up", IconTint.GREEN, ContactTileBinder.getListItemTextSize());
                votesUpView.setText(NumberFormat.getInstance().format(upVotes));
            }
        }
        if (votesDownView != null) {
            votesDownView.setVisibility(failedVotes > 0 ? View.VISIBLE : View.GONE);
            if (failedVotes > 0) {
                Icons.setTextDrawableForSize(votesDownView, "ic_thumb_down", IconTint.RED, ContactTileBinder.getListItemTextSize());
                votesDownView.setText(NumberFormat.getInstance().format(failedVotes));
            }
        }
        // The row is enabled unconditionally; only clickability and focus depend on sign-in state
        // and mode.
        view.setEnabled(true);
        // The row is clickable only for a public account, and then only in detail mode or for kind
        // 0.
        boolean clickable = !ClientHolder.getClient().isSignedIn2() &&
                (item != null) && (detailMode || (item.getKind() == 0));
        // Focusable follows clickable, so a row that can't be clicked can't take focus either.
        view.setClickable(clickable);
        view.setFocusable(clickable);
        return view;
    }

    @Override
    protected final boolean isPendingEnabled() {
        return detailMode;
    }

    @Override
    public final void hideButton(ImageButton button) {
        // Nothing
    }

    @Override
    public final void clearThumbnail(View view) {
        // Nothing
    }

    /**
     * Null before inflation or after release.
     */
    public final View getThumbnailParent() {
        return (container != null) ? container.findViewById(R.id.thumbnail_parent) : null;
    }

    public final LinearLayout getContainer() {
        return container;
    }

    public final void setBackground(Drawable drawable) {
        if (container != null)
            container.setBackgroundDrawable(drawable);
    }

    /**
     * Does nothing when no container exists.
     */
    public final void setInteractive(boolean value) {
        if (container != null) {
            container.setClickable(value);
            container.setFocusable(value);
        }
    }

    public final boolean isVisibleView() {
        return (container != null) && (container.getVisibility() == View.VISIBLE);
    }

    /**
     * The pending refresh is removed before infoView is dropped, because afterwards the callback
     * could no longer be removed through it.
     */
    public final void release() {
        if (infoView != null)
            infoView.removeCallbacks(this);
        container = null;
        infoView = null;
        votesUpView = null;
        votesDownView = null;
        // Clearing the cached muted icon makes the next getInfoEndIcon build it again.
        mutedIcon = null;
    }

    @Override
    protected final boolean supportsPresence() {
        return detailMode;
    }

    @Override
    protected final CharSequence getExtraText() {
        // Both text getters go through updateStatusText, so whichever is called first does the
        // work.
        updateStatusText();
        return elapsedText;
    }

    @Override
    protected final CharSequence getInfoText() {
        updateStatusText();
        return statusText;
    }

    @Override
    @Nullable
    protected final Drawable getInfoStartIcon(View view) {
        // Rows with a message get no start icon, and neither does a Channel2 in list mode.
        if ((channelInfo != null) || (userInfo != null))
            return null;
        if (!detailMode && (item instanceof Channel2))
            return null;
        if (item != null) {
            String status = item.getSummary().getTextKey();
            // Any summary text key gives a red record icon at half the list text size; otherwise
            // the base class decides.
            if (status != null) {
                IconTint tint = IconTint.RED;
                return Icons.getDrawableForSize("ic_record", tint, ContactTileBinder.getListItemTextSize() / 2);
            }
        }
        return super.getInfoStartIcon(view);
    }

    @Override
    @Nullable
    protected final Drawable getInfoEndIcon(View view) {
        // With a message, or without a status count, the end icon is only the muted icon or
        // nothing. The base class icon is used only for a row with no message that has a status
        // count.
        if (!hasStatusCount || (userInfo != null) || (channelInfo != null))
            if (muted) {
                Drawable icon = mutedIcon;
                if (icon == null) {
                    // When the drawable can't be found, null is cached and the lookup is tried
                    // again next time.
                    icon = Icons.getDrawableForStyle("ic_muted_users", IconTint.RED);
                    if (icon != null) {
                        // The icon is made square, sized to the list text dimension in pixels.
                        int s = UiUtils.getDimensionPixelSize(R.dimen.list_item_text);
                        icon.setBounds(0, 0, s, s);
                    }
                    mutedIcon = icon;
                }
                return icon;
            } else
                return null;
        return super.getInfoEndIcon(view);
    }

    @Override
    protected final CharSequence getNameText() {
        // detailMode always shows the display name as it is.
        if (detailMode)
            return displayName;
        if ((item != null) && (name != null)) {
            // Kinds other than 1 resolve a label through the session. This gives the raw name when
            // there is no session, the contact list entry for a non-ChatUser, or the linked
            // channel user label for a ChatUser.
            if (item.getKind() != 1)
            {
                SessionManager sessionManager = AppState.getClient();
                if (sessionManager == null)
                    return name;
                if (!(item instanceof ChatUser)) {
                    ChatEntry entry = sessionManager.getContacts().find(item);
                    return (entry != null) ? ContactTileBinder.getDisplayName(entry, null) : name;
                } else {
                    // The current user must be an Account2 here.
                    Account2 account = (Account2)sessionManager.getCurrentUser();
                    ContactList contactList = account.getServer();
                    ChannelUser linkedEntry = ((ChatUser)item).getLinkedEntry();
                    if (linkedEntry != null)
                        return AppGlobals.getDisplayNames().getChannelUserLabel(contactList, account, linkedEntry, false).getText();
                    // A ChatUser without a linked entry falls back to the formatted contact name.
                    return AppGlobals.getDisplayNames().formatContactName(item, null, false);
                }
            } else if (name.equals("admin") || name.equals("mute"))
                return AppState.getLanguageManager().getInitials(name);
        }
        // Reached for kind 1 names other than admin and mute, which are shown as initials, or when
        // the item or name is missing.
        return null;
    }

    @Override
    protected final int getInitialCount() {
        // A missing item, or a Channel2 with status 0, shows no count.
        if ((item == null) ||
                ((item instanceof Channel2) && (item.getStatus() == 0)))
            return 0;
        return item.getSummary().getCount();
    }

    @Override
    public final void run() {
        // Runs only while scheduled. Each pass rewrites the elapsed text and reposts itself 50 ms
        // later, without recomputing the status text.
        if (scheduled) {
            if (infoView != null) {
                String s = getElapsedText();
                if (s != null) {
                    infoView.setText(s);
                    infoView.invalidate();
                    infoView.postDelayed(this, 50L);
                    return;
                }
            }
            // Reached when the info view is gone or the elapsed text is null. Clearing the flag
            // lets updateStatusText schedule the refresh again.
            scheduled = false;
        }
    }

    @Override
    @Nullable
    protected final Drawable getStatusIcon(boolean side) {
        // A ChatUser whose linked channel user has a profile shows a grey awaiting-authorization
        // icon, sized for the side or normal position according to side.
        if (item instanceof ChatUser) {
            ChannelUser entry = ((ChatUser)item).getLinkedEntry();
            if ((entry != null) && (entry.getProfile() != null))
                return Icons.getDrawableForSize("ic_status_user_awaiting_authorization",
                        IconTint.GREY, side ? ContactTileBinder.getSideStatusIconSize() :
                                ContactTileBinder.getStatusIconSize(false));
        }
        return super.getStatusIcon(side);
    }

    @Override
    @Nullable
    protected final Drawable getNameIcon() {
        IconTint tint = IconTint.DEFAULT_PRIMARY;
        // In list mode for kind 1, admin gets the moderator icon, mute gets the untrusted icon,
        // and other names get none. All other rows use the base icon.
        if (!detailMode && (name != null) && (item != null) && (item.getKind() == 1)) {
            if ("admin".equals(name))
                return Icons.getDrawableForSize("ic_moderator", tint, ContactTileBinder.getListItemTextSize());
            else if ("mute".equals(name))
                return Icons.getDrawableForSize("ic_untrusted", tint, ContactTileBinder.getListItemTextSize());
            return null;
        }
        return super.getNameIcon();
    }
}
