/*
 * Binds one contact or channel row for a list shown in one of several ListMode values: it picks
 * the layout, the subtitle and info text, the badge, status, name and role icons, the thumbnail's
 * click target and a connect button for channels. Info text is computed lazily by updateStatusText
 * into statusText and hasStatusCount, which getInfoText, getInfoStartIcon and getInfoEndIcon all
 * read; reset, updateCachedState and setChannel clear that cache so the next read rebuilds it.
 * contactSelection, an account taken from the session, gates profile clicks, subtitles and profile
 * names when that account is blocked. The row owns the spinning connecting drawable and stops it
 * in reset.
 */
package com.seldezo.ui;

import androidx.annotation.Nullable;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.ibnux.banten.R;

import java.text.NumberFormat;
import java.util.Objects;

import accounts.Account2;
import accounts.AccountStore;
import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.channel.ChatUser;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.ui.AppGlobals;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import app.contacts.model.Contact;
import app.contacts.model.GroupInfo;

@SuppressLint("InflateParams")
public class ContactListItemView extends ContactRowBinder {

    /**
     * Account whose blocked state and display name gate profile clicks, subtitles and profile
     * names; filled lazily by updateCachedState from the session's default instance and cleared by
     * reset.
     */
    @Nullable
    private Account2 contactSelection;
    /**
     * Spinning drawable for the connect button; hideButton stops and drops it whenever status is
     * not 2, then builds a fresh one when status is also not 0.
     */
    private RotatingDrawable connectingAnimation;
    /**
     * True when statusText holds a numeric count, which is what makes getInfoStartIcon and
     * getInfoEndIcon return an icon beside it.
     */
    protected boolean hasStatusCount;
    /**
     * Channel whose member list this row belongs to; it enables the member subtitle, the name role
     * icon and the restricted profile click rule. Set through setChannel.
     */
    protected Channel2 channel = null;
    /**
     * Cached info text from updateStatusText; null means not yet computed, and a computed null
     * leaves it null, so that case is rebuilt on every read.
     */
    protected CharSequence statusText = null;

    /**
     * Returned by getSecondaryText; reset clears it to null.
     */
    @Nullable
    protected String statusKey = null;

    /**
     * Returns the row to an unbound state on top of the base reset: the connecting animation is
     * stopped so it is not left running for a recycled row, and every cached field is cleared.
     */
    @Override
    public void reset() {
        super.reset();
        RotatingDrawable rotatingDrawable = this.connectingAnimation;
        if (rotatingDrawable != null) {
            rotatingDrawable.stop();
            this.connectingAnimation = null;
        }
        this.channel = null;
        this.statusText = null;
        this.hasStatusCount = false;
        this.statusKey = null;
        this.contactSelection = null;
    }

    /**
     * Configures the channel connect button. It is shown only in CONTACT_LIST mode for an enabled
     * Channel2 row that is not connect-disabled and whose restriction has run out or whose status
     * is nonzero; every other case falls through to hiding it. Example: status 0 with
     * remainingRestrictionMs 5000 hides the button.
     */
    @Override
    protected void hideButton(ImageButton imageButton) {
        if (this.listMode == ContactRowBinder.ListMode.CONTACT_LIST) {
            Contact contact = this.item;
            if (contact instanceof Channel2 && !this.disabled) {
                Channel2 channel2 = (Channel2) contact;
                if (!channel2.isConnectDisabled() && ((channel2.remainingRestrictionMs() <= 0) || this.status != 0)) {
                    // Any status other than 2 drops the current animation; the branch below then
                    // creates a new one when the status is also not 0.
                    if (this.status != 2) {
                        RotatingDrawable rotatingDrawable = this.connectingAnimation;
                        if (rotatingDrawable != null) {
                            rotatingDrawable.stop();
                            this.connectingAnimation = null;
                        }
                    }
                    int status = this.status;
                    if (status != 2 && status != 0) {
                        // Connecting: show the spinning indicator instead of a clickable button
                        imageButton.setOnClickListener(null);
                        imageButton.setTag(null);
                        imageButton.setFocusable(false);
                        imageButton.setClickable(false);
                        RotatingDrawable rotatingDrawable = this.connectingAnimation;
                        if (rotatingDrawable == null) {
                            if (rotatingDrawable == null) {
                                Drawable drawable = Icons.getDrawable("ic_connecting_channel");
                                if (drawable != null) {
                                    // Bounds are set to the intrinsic size before wrapping, since
                                    // a Drawable with empty bounds draws nothing.
                                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                }
                                RotatingDrawable newAnimation = new RotatingDrawable(drawable);
                                this.connectingAnimation = newAnimation;
                                newAnimation.start();
                            }
                            imageButton.setImageDrawable(this.connectingAnimation);
                        }
                        imageButton.setVisibility(View.VISIBLE);
                        imageButton.setContentDescription("");
                    } else {
                        // Status 0 or 2 gives a clickable button routed to
                        // ContactActionClickListener for this channel; it is enabled only while
                        // the client allows connecting, tinted green for status 2, and its content
                        // description depends on whether status is 0.
                        imageButton.setOnClickListener(new ContactActionClickListener(this, channel2, 0));
                        imageButton.setTag(this.item);
                        imageButton.setFocusable(false);
                        imageButton.setClickable(true);
                        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
                        imageButton.setEnabled(ClientHolder.getClient().isConnectAllowed());
                        Icons.setDrawableForStyle(imageButton, "ic_connect_channel", this.status != 0 ? IconTint.GREEN : IconTint.DEFAULT);
                        imageButton.setContentDescription(ContactTileBinder.getConnectMenuText(this.item, this.status == 0));
                        imageButton.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            }
        }
        // Fallback for every row without a connect button: listener and tag are removed and
        // View.GONE collapses the button so it takes no space.
        imageButton.setOnClickListener(null);
        imageButton.setTag(null);
        imageButton.setFocusable(false);
        imageButton.setClickable(false);
        imageButton.setVisibility(View.GONE);
        imageButton.setContentDescription("");
    }

    /**
     * Makes the thumbnail open profile details or leaves it inert. A listener is attached only for
     * enabled rows of kind 0 or 1 whose name is not empty, when contactSelection is absent or not
     * blocked, and outside USER_BLOCKED_CONTACTS and NOTIFICATIONS modes.
     */
    @Override
    protected void clearThumbnail(View view) {
        if (view == null) {
            return;
        }
        Contact contact = this.item;
        ListItemClickListener2 listItemClickListener2 = null;
        Object[] tag = null;
        String description = "";
        if (!this.disabled && contact != null) {
            int kind = contact.getKind();
            if ((kind == 0 || kind == 1) && !ImageUtils.isEmpty(contact.getName())) {
                Account2 account2 = this.contactSelection;
                if (account2 == null || !account2.isBlocked()) {
                    ContactRowBinder.ListMode listMode = this.listMode;
                    if (listMode != ContactRowBinder.ListMode.USER_BLOCKED_CONTACTS && listMode != ContactRowBinder.ListMode.NOTIFICATIONS) {
                        Channel2 channel2 = this.channel;
                        boolean showProfile = true;
                        // Inside a channel list the profile opens only for a kind 0 member other
                        // than the selected account, and only when the channel reports
                        // isOwnerAdminOrModerator and the member has a linked entry.
                        if (channel2 != null) {
                            showProfile = false;
                            if (kind == 0 && (account2 == null || !contact.matchesName(account2.getDisplayName()))) {
                                if (channel2.isOwnerAdminOrModerator() && ((ChatUser) this.item).getLinkedEntry() != null) {
                                    showProfile = true;
                                }
                            }
                        }
                        if (showProfile) {
                            listItemClickListener2 = new ListItemClickListener2(this, 0);
                            // The tag pairs the contact with the channel, which is null outside
                            // channel lists.
                            tag = new Object[]{contact, channel2};
                            description = AppState.getLanguageManager().lookupString("details_profile");
                        }
                    }
                }
            }
        }
        // Runs in every case, so a recycled view loses the previous row's listener and tag when
        // this row gets none.
        view.setOnClickListener(listItemClickListener2);
        view.setTag(tag);
        boolean clickable = true;
        // Keyboard focus is granted only in TALK_SCREEN and ACTION_BAR modes, and only when a
        // listener was attached.
        boolean focusable = listItemClickListener2 != null && (this.listMode == ContactRowBinder.ListMode.TALK_SCREEN || this.listMode == ContactRowBinder.ListMode.ACTION_BAR);
        view.setFocusable(focusable);
        if (listItemClickListener2 == null) {
            clickable = false;
        }
        view.setClickable(clickable);
        view.setContentDescription(description);
    }

    /**
     * Clears the cached info text before the base class refreshes, and loads contactSelection from
     * AppGlobals.getSession only while it is still null, so an account already set is kept; a
     * missing session leaves it null.
     */
    @Override
    public final void updateCachedState() {
        this.statusText = null;
        this.hasStatusCount = false;
        if (this.contactSelection == null) {
            AccountStore accounts = AppGlobals.getSession();
            this.contactSelection = accounts != null ? accounts.getDefaultInstance() : null;
        }
        super.updateCachedState();
    }

    /**
     * A new channel changes the info text, so the cache is cleared here as well.
     */
    public final void setChannel(Channel2 channel2) {
        this.channel = channel2;
        this.statusText = null;
        this.hasStatusCount = false;
    }

    /**
     * Kind 0 rows with a linked channel entry get a subtitle formatted from that entry, flagged as
     * blocked only in CHANNEL_USERS mode when contactSelection is blocked; every other row uses
     * the base subtitle.
     */
    @Override
    @Nullable
    protected final String getSubtitle() {
        Contact contact = this.item;
        if (contact != null && contact.getKind() == 0) {
            ChannelUser linkedEntry = ((ChatUser) this.item).getLinkedEntry();
            if (linkedEntry == null) {
                return super.getSubtitle();
            }
            ContactRowBinder.ListMode listMode = this.listMode;
            ContactRowBinder.ListMode listMode2 = ContactRowBinder.ListMode.CHANNEL_USERS;
            Account2 account2 = this.contactSelection;
            boolean blocked = listMode == listMode2 && account2 != null && account2.isBlocked();
            return AppGlobals.getDisplayNames().formatSubtitle(linkedEntry, blocked);
        }
        return super.getSubtitle();
    }

    /**
     * Badges only kind 0 rows with a linked entry in CHANNEL_USERS or GROUP_USERS mode. The
     * entry's own muted flag is checked first, so the gagged icon wins over the muted-users icon,
     * which needs the chat session to have vibrate off and to find the entry's name locally. Both
     * are red and sized to the list text.
     */
    @Override
    @Nullable
    protected final Drawable getBadgeDrawable() {
        IconTint iconTint = IconTint.RED;
        Contact contact = this.item;
        if (contact == null) {
            return null;
        }
        ContactRowBinder.ListMode listMode = this.listMode;
        if (listMode == ContactRowBinder.ListMode.CHANNEL_USERS || listMode == ContactRowBinder.ListMode.GROUP_USERS) {
            if (contact.getKind() == 0) {
                ChannelUser linkedEntry = ((ChatUser) contact).getLinkedEntry();
                if (linkedEntry != null) {
                    if (linkedEntry.isMuted()) {
                        return Icons.getDrawableForSize("ic_gagged_users", iconTint, ContactTileBinder.getListItemTextSize());
                    }
                    SessionManager session = ChatProvider.getChat();
                    if (!session.isVibrate() && session.canSearchLocally(linkedEntry.getName())) {
                        return Icons.getDrawableForSize("ic_muted_users", iconTint, ContactTileBinder.getListItemTextSize());
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Fills the cache if it is empty and returns it; the result is null when no text applies to
     * the mode or contact.
     */
    @Override
    protected CharSequence getInfoText() {
        updateStatusText();
        return this.statusText;
    }

    /**
     * The person icon appears only in the five modes updateStatusText serves, and only when that
     * text turned out to be a count.
     */
    @Override
    @Nullable
    protected Drawable getInfoStartIcon(View view) {
        if (this.item == null) {
            return null;
        }
        ContactRowBinder.ListMode listMode = this.listMode;
        if (listMode != ContactRowBinder.ListMode.CONTACT_LIST && listMode != ContactRowBinder.ListMode.TALK_SCREEN && listMode != ContactRowBinder.ListMode.CHANNEL_USERS && listMode != ContactRowBinder.ListMode.GROUP_USERS && listMode != ContactRowBinder.ListMode.ACTION_BAR) {
            return null;
        }
        updateStatusText();
        if (this.hasStatusCount) {
            return ContactTileBinder.getPersonIcon();
        }
        return null;
    }

    /**
     * Shows the channel role icon beside a count for kind 1 rows in CONTACT_LIST or TALK_SCREEN,
     * unless the client hides role icons; the icon name comes from the channel's own role bits.
     */
    @Override
    @Nullable
    protected Drawable getInfoEndIcon(View view) {
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        if (ClientHolder.getClient().hideChannelRoleIcons()) {
            return null;
        }
        Contact contact = this.item;
        if (contact != null) {
            ContactRowBinder.ListMode listMode = this.listMode;
            if (listMode == ContactRowBinder.ListMode.CONTACT_LIST || listMode == ContactRowBinder.ListMode.TALK_SCREEN) {
                if (contact.getKind() == 1) {
                    updateStatusText();
                    if (this.hasStatusCount) {
                        return Icons.getDrawableForSize(ContactTileBinder.getRoleIconName(((Channel2) contact).getRoleBits(), (Channel2) contact), IconTint.DEFAULT_SECONDARY, ContactTileBinder.getListItemTextSize());
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * In CHANNEL_USERS and GROUP_USERS, a kind 0 row whose linked entry has a profile gets a grey
     * online icon sized for the side or main slot; other kind 0 rows fall back to the base icon,
     * but in the side slot only when selected. Other kinds get no side icon there, and all other
     * modes use the base icon.
     */
    @Override
    @Nullable
    protected Drawable getStatusIcon(boolean side) {
        Contact contact = this.item;
        if (contact == null) {
            return null;
        }
        ContactRowBinder.ListMode listMode = this.listMode;
        if (listMode == ContactRowBinder.ListMode.CHANNEL_USERS || listMode == ContactRowBinder.ListMode.GROUP_USERS) {
            if (contact.getKind() == 0) {
                ChannelUser linkedEntry = ((ChatUser) contact).getLinkedEntry();
                if (linkedEntry != null && linkedEntry.getProfile() != null) {
                    return Icons.getDrawableForSize("ic_status_channel_online", IconTint.GREY, side ? ContactTileBinder.getSideStatusIconSize() : ContactTileBinder.getStatusIconSize(true));
                }
                if (!side || contact.isSelected()) {
                    return super.getStatusIcon(side);
                }
                return null;
            } else if (side) {
                return null;
            } else {
                return super.getStatusIcon(side);
            }
        }
        return super.getStatusIcon(side);
    }

    /**
     * Only kind 0 rows get a name icon: a role icon from the linked entry's role bits and the
     * current channel in CHANNEL_USERS or TALK_SCREEN, none there without a channel, or a
     * blocked-user icon in USER_BLOCKED_CONTACTS.
     */
    @Override
    @Nullable
    protected Drawable getNameIcon() {
        IconTint iconTint = IconTint.DEFAULT_PRIMARY;
        Contact contact = this.item;
        if (contact == null) {
            return null;
        }
        if (contact.getKind() != 0) {
            return null;
        }
        ContactRowBinder.ListMode listMode = this.listMode;
        if (listMode == ContactRowBinder.ListMode.CHANNEL_USERS || listMode == ContactRowBinder.ListMode.TALK_SCREEN) {
            if (this.channel == null) {
                return null;
            }
            ChannelUser linkedEntry = ((ChatUser) contact).getLinkedEntry();
            Channel2 channel2 = this.channel;
            return Icons.getDrawableForSize(linkedEntry != null ? ContactTileBinder.getRoleIconName(linkedEntry.getRoleBits(), channel2) : null, iconTint, ContactTileBinder.getListItemTextSize());
        } else if (listMode == ContactRowBinder.ListMode.USER_BLOCKED_CONTACTS) {
            return Icons.getDrawableForSize("ic_blocked_user", iconTint, ContactTileBinder.getListItemTextSize());
        } else {
            return null;
        }
    }

    /**
     * Picks the layout by mode: ACTION_BAR uses the landscape contact layout, TALK_SCREEN has its
     * own, member, admin, blocked and top-user lists use the small layouts, and all others the
     * regular ones, with landscape choosing the orientation variant.
     */
    @Override
    protected final View inflateRow(Context context, boolean landscape) {
        int layout;
        if (context == null) {
            return null;
        }
        // The string is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        if (layoutInflater != null) {
            ContactRowBinder.ListMode listMode = this.listMode;
            ContactRowBinder.ListMode listMode2 = ContactRowBinder.ListMode.ACTION_BAR;
            if (listMode == listMode2) {
                layout = R.layout.contact_landscape;
            } else if (listMode == ContactRowBinder.ListMode.TALK_SCREEN) {
                layout = R.layout.contact_talk;
            } else if (listMode == ContactRowBinder.ListMode.CHANNEL_USERS || listMode == ContactRowBinder.ListMode.GROUP_USERS || listMode == ContactRowBinder.ListMode.CHANNEL_ADMIN || listMode == ContactRowBinder.ListMode.USER_BLOCKED_CONTACTS || listMode == ContactRowBinder.ListMode.TOP_USERS) {
                layout = landscape ? R.layout.contact_small_landscape : R.layout.contact_small_portrait;
            } else {
                layout = landscape ? R.layout.contact_landscape : R.layout.contact_portrait;
            }
            // Inflated with no parent, which is what the class-level InflateParams suppression
            // covers.
            return layoutInflater.inflate(layout, null);
        }
        return null;
    }

    @Override
    protected void clearCrosslink(View view) {
        bindClickTarget(view);
    }

    @Override
    public int getViewType() {
        return 1;
    }

    /**
     * Builds statusText and hasStatusCount once per cache cycle and returns at once while a cached
     * text exists. Text is produced only in CONTACT_LIST, TALK_SCREEN, CHANNEL_USERS, GROUP_USERS
     * and ACTION_BAR modes, with separate rules for member rows (ChatUser) and channel rows
     * (Channel2).
     */
    private void updateStatusText() {
        ContactRowBinder.ListMode listMode = ContactRowBinder.ListMode.ACTION_BAR;
        ContactRowBinder.ListMode listMode2 = ContactRowBinder.ListMode.TALK_SCREEN;
        ContactRowBinder.ListMode listMode3 = ContactRowBinder.ListMode.CHANNEL_USERS;
        if (this.statusText != null) {
            return;
        }
        // Reset first so a path that yields no count leaves the flag false.
        this.hasStatusCount = false;
        Contact contact = this.item;
        Channel2 channel2 = this.channel;
        String text = null;
        if (contact != null) {
            ContactRowBinder.ListMode listMode4 = ContactRowBinder.ListMode.CONTACT_LIST;
            ContactRowBinder.ListMode currentMode = this.listMode;
            if (currentMode == listMode4 || currentMode == listMode2 || currentMode == listMode3 || currentMode == ContactRowBinder.ListMode.GROUP_USERS || currentMode == listMode) {
                if (contact instanceof ChatUser) {
                    ChannelUser linkedEntry = ((ChatUser) contact).getLinkedEntry();
                    GroupInfo profile = linkedEntry != null ? linkedEntry.getProfile() : null;
                    boolean muted = false;
                    boolean gagged;
                    // Muted and gagged are evaluated only for a member with a linked entry in
                    // CHANNEL_USERS mode with a channel set; elsewhere both stay false.
                    if (channel2 != null && this.listMode == listMode3 && linkedEntry != null) {
                        SessionManager chat = ChatProvider.getChat();
                        if (!chat.isVibrate() && chat.canSearchLocally(linkedEntry.getName())) {
                            muted = true;
                        }
                        gagged = linkedEntry.isMuted();
                    } else {
                        gagged = false;
                    }
                    // A plain member row in CHANNEL_USERS shows the entry's status as a count when
                    // it has a profile, or else the profile name unless contactSelection is
                    // blocked; muted or gagged members, selected rows without a profile and every
                    // other mode use getContactSubtitle.
                    if (!muted && !gagged && (!contact.isSelected() || profile != null) && channel2 != null && this.listMode == listMode3) {
                        if (profile != null) {
                            text = NumberFormat.getInstance().format(linkedEntry.getStatus());
                            this.hasStatusCount = true;
                        } else {
                            Account2 account2 = this.contactSelection;
                            if (account2 == null || !account2.isBlocked()) {
                                text = ContactTileBinder.getProfileName(contact, this.displayName);
                            }
                        }
                    } else {
                        text = ContactTileBinder.getContactSubtitle(contact, muted, gagged, this.status, this.listMode);
                    }
                } else if (contact instanceof Channel2) {
                    Channel2 channelContact = (Channel2) contact;
                    int kind = contact.getKind();
                    ContactRowBinder.ListMode channelMode = this.listMode;
                    // Given the mode check above, this branch is reached only in GROUP_USERS mode.
                    if (channelMode != listMode4 && channelMode != listMode2 && channelMode != listMode && channelMode != listMode3) {
                        this.hasStatusCount = true;
                        int status = this.status;
                        // Example: status 1 with 12 online and 1500 subscribers gives "12/1,500"
                        // in an English locale; status 0 or 6 drops the online part, giving
                        // "1,500".
                        text = (status == 0 || status == 6) ? "" : NumberFormat.getInstance().format(channelContact.getOnlineCount()) + "/";
                        StringBuilder builder = new StringBuilder(text);
                        builder.append(NumberFormat.getInstance().format(channelContact.getSubscriberCount()));
                        text = builder.toString();
                    } else {
                        TextFormatter languageManager = AppState.getLanguageManager();
                        // Password and verification problems replace the count unless status is 2.
                        if (channelContact.hasInvalidPassword() && this.status != 2) {
                            text = languageManager.lookupString("status_invalid_password");
                        } else if (channelContact.getRequiredVerification() != 0 && this.status != 2) {
                            text = languageManager.lookupString("status_verified_phone_required");
                        } else {
                            int status = this.status;
                            // Outside CHANNEL_USERS with status not 2 a localized status string is
                            // shown; otherwise the online count.
                            if (status != 2 && this.listMode != listMode3) {
                                text = languageManager.formatContactStatus(kind, status, true, true, true, false, false);
                            } else {
                                this.hasStatusCount = true;
                                text = NumberFormat.getInstance().format(channelContact.getOnlineCount());
                                // Kinds 3 and 4 append the subscriber total when it is positive: 7
                                // online and 40 subscribers give "7/40", while 0 subscribers leave
                                // just "7".
                                if ((kind == 3 || kind == 4) && channelContact.getSubscriberCount() > 0) {
                                    StringBuilder builder = new StringBuilder(text).append("/");
                                    builder.append(NumberFormat.getInstance().format(channelContact.getSubscriberCount()));
                                    text = builder.toString();
                                }
                            }
                        }
                    }
                }
            }
        }
        this.statusText = text;
    }

    @Override
    @Nullable
    public final String getSecondaryText() {
        return this.statusKey;
    }

    /**
     * Pending state applies only to rows in CONTACT_LIST mode.
     */
    @Override
    protected boolean isPendingEnabled() {
        return this.listMode == ContactRowBinder.ListMode.CONTACT_LIST;
    }
}
