/*
 * Presents a pending contact request or channel invitation as a list row. It reuses the contact
 * row machinery by wrapping the request in a temporary ChatUser or Channel2 entry that is marked
 * as not in the list. bindItem builds that entry, hands it to setItem with a list mode chosen by
 * whether the row sits in the contact list or in notifications, and then keeps the original
 * request in item2. The overridden text, icon, counter and id methods read item2 and listMode;
 * with no request bound the row acts as a summary header for requests or invites. A weakly held
 * listener hears about visibility changes reported by the row's layout.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.channel.InvitedChannel;
import app.contacts.model.Contact;
import app.core.ServerClock;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.icons.IconTint;
import app.icons.Icons;
import app.request.ContactRequest;
import app.request.SortableRequest;
import app.chat.SessionManager;

import com.ibnux.banten.R;

import androidx.annotation.Nullable;

import view.events.VisibilityListener;

import java.lang.ref.WeakReference;
import java.util.Objects;

 class ContactRequestRow extends ContactListItemView implements VisibilityListener, NotificationItem {

	ContactRequestRow() {

	}

	@Override
	public void reset() {
		super.reset();
		// Clears the bound request and the listener as well, so a recycled row does not keep the
		// previous request or listener.
		item2 = null;
		listenerRef = null;
	}

	@Override
	protected void hideButton(ImageButton button) {
		button.setOnClickListener(null);
		button.setFocusable(false);
		button.setClickable(false);
		button.setVisibility(View.GONE);
		button.setContentDescription("");
	}
	
	@Override
	protected void bindCounter(View counter) {
		// In contact list mode the badge shows the unread count raised to at least 1, so a request
		// with zero unread still shows 1. In notification mode text stays null and the badge is
		// hidden.
		int count = 0;
		String text = null;
		if (listMode == ListMode.CONTACT_LIST) {
			count = unreadCount;
			if (count <= 0) {
				count = 1;
			}
			text = ImageUtils.formatCount(count);
		}

		counter.setOnClickListener(null);
		counter.setTag(null);
		counter.setFocusable(false);
		counter.setClickable(false);
		TextView tv = counter.findViewById(R.id.counter_text);
		tv.setText(text);
		counter.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void bindProfileImage(View rootView, ProfileImageView thumbnail, boolean hasCover, boolean showStatusIcons, SessionManager chat, ListMode listMode, boolean useParentLayout) {
		// Only a bound request with a cover uses the normal avatar. Otherwise the thumbnail is
		// cleared and gets the add-user icon for kind 0, and the add-channel icon for any other
		// kind or a null item.
		if (item2 != null && hasCover) {
			super.bindProfileImage(rootView, thumbnail, hasCover, showStatusIcons, chat, listMode, useParentLayout);
			return;
		}

		thumbnail.clearTiles();
		thumbnail.setStatusDrawable(null, 0F);
		thumbnail.setForegroundDrawable(null);

		if (item != null && item.getKind() == 0)
			Icons.setDrawable(thumbnail, "ic_add_user");
		else {
			Icons.setDrawable(thumbnail, "ic_add_channel");
		}
	}

	@Override
	protected boolean supportsPresence() {
		return item2 != null;
	}

	@Override
	protected CharSequence getNameText() {
		// Without a request the row is a section title chosen by the placeholder entry's type, or
		// empty text for anything else. With a request it shows the inherited displayName.
		if (item2 == null) {
			if (item != null) {
				if (item instanceof ChatUser) {
					return AppState.getLanguageManager().lookupString("contact_requests_title");
				}

				if (item instanceof Channel2) {
					return AppState.getLanguageManager().lookupString("channel_invites_title");
				}
			}
			return "";
		}
		return displayName;
	}

	@Override
	protected CharSequence getInfoText() {
		ListMode listMode = this.listMode;
		SortableRequest request = item2;
		
		if (request instanceof ContactRequest) {
			// Notifications show the request's server timestamp converted to local time as date
			// then time. The contact list shows a fixed localized hint instead.
			if (listMode == ListMode.NOTIFICATIONS) {
				long time = ServerClock.toLocalTime(request.getTimestamp());
				return ServerClock.formatDate(time) + " " + ServerClock.formatTime(time);
			}
			return AppState.getLanguageManager().lookupString("contact_request_info");
		}
		if (request instanceof InvitedChannel) {
			String invitedBy = ((InvitedChannel)request).getInvitedBy();
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			// Looks the inviter up among known contacts and, when found, replaces invitedBy with
			// that contact's key before it is substituted into the text.
			ChatUser c = ClientHolder.getClient().getConversation().findContact(invitedBy);
			if (c != null) {
				invitedBy = c.getKey();
			}
			long date = request.getTimestamp();
			// The long text with %date% is used only in notifications and only for a positive
			// timestamp. A null inviter becomes an empty string in either text.
			return listMode == ListMode.NOTIFICATIONS && date > 0L
				?
				AppState.getLanguageManager().lookupString("channel_invite_info_long")
				.replace("%username%", invitedBy != null ? invitedBy : "")
				.replace("%date%", ServerClock.formatDate(date))
				:
				AppState.getLanguageManager().lookupString("channel_invite_info_short")
				.replace("%username%", invitedBy != null ? invitedBy : "")
			;
		}
		return null;
	}
	
	@Nullable
	@Override
	protected Drawable getStatusIcon(boolean isLarge) {
		Contact c = this.item;
		// A missing item or kind 0 gets the awaiting-authorization user icon, and other kinds get
		// the offline channel icon. The large variant uses the side status icon size.
		String icon = c == null || c.getKind() == 0 ? "ic_status_user_awaiting_authorization" : "ic_status_channel_offline";
		int size = isLarge ? ContactTileBinder.getSideStatusIconSize() : ContactTileBinder.getStatusIconSize(false);
		return Icons.getDrawableForSize(icon, IconTint.GREY, size);
	}
	
	@Override
	public long getStableId()
	{
		// The id is the negated request timestamp, so timestamp 1000 gives -1000 and later
		// requests get more negative ids. A row with no request uses -1.
		return item2 != null ? -item2.getTimestamp() : -1;
	}

	@Override
	public long getItemType() {
		return -1L;
	}

	@Override
	public int getViewType() {
		return 4;
	}
	
	private SortableRequest item2;

	/** 
	 * Gets a request that this view displays, if any.
	 */
	public SortableRequest getItem2()
	{
		return item2;
	}
	
	/** 
	 * Sets the request to display.
	 * */
	public void bindItem(SortableRequest value, boolean silent, boolean isFromList) {
		// Only ContactRequest and InvitedChannel produce an entry. Null or any other request type
		// leaves item null, which also passes false as setItem's third argument.
		ChatEntry item = null;
		if (value != null) {
			if (value instanceof ContactRequest) {
				item = new ChatUser(((ContactRequest)value).getName());
				((ChatUser)item).setInList(false);
			} else if (value instanceof InvitedChannel) {
				item = new Channel2(((InvitedChannel)value).getChannelName());
				((Channel2)item).setInList(false);
			}
		}
		setItem(item, isFromList ? ListMode.CONTACT_LIST : ListMode.NOTIFICATIONS, item != null, silent);
		// item2 is stored after setItem. Moving it earlier risks losing it if setItem leads to
		// reset, which clears item2.
		this.item2 = value;
	}

	@Override
	protected void clearCrosslink(View thumbnail) {
		clearClickState(thumbnail);
	}

	@Override
	protected void clearThumbnail(View thumbnail) {
		clearClickable(thumbnail);
	}
	
	// state

	@Override
	public final void setContactData(ChatEntry item, int unreadCount) {
		clearCounters(item, unreadCount);
	}

	@Override
	public final void refreshView(View view, boolean usePreloadedIcons) {
		bindRow(view, usePreloadedIcons);
	}

	final void clearCounters(ChatEntry item, int unreadCount) {
		// Resets the row (pending icon loads cancelled, old item cleared) before storing the new
		// item and count.
		reset();
		this.item = item;
		this.unreadCount = unreadCount;
	}
	
	// listener
	
	private WeakReference<RecentItemListener> listenerRef;

	final void setListener(RecentItemListener listener) {
		// A weak reference keeps the row from holding the listener alive, and passing null removes
		// it.
		listenerRef = (listener != null) ? new WeakReference<>(listener) : null;
	}

	// implementation

	@Override
	protected void bindStatusIcons(ProfileImageView thumbnail, boolean showStatusIcons) {

	}

	/**
	 * The row's root view must be a LinearLayoutEx, since the cast fails otherwise; the row
	 * registers itself there as the visibility listener.
	 */
	@Override
	protected void prepareLayout(View view) {
		((LinearLayoutEx)view).setVisibilityEvents(this);
	}

	@Override
	public void onVisibilityChanged(View v) {
		if (listenerRef == null) {
			return;
		}
		RecentItemListener l = listenerRef.get();
		if (l == null) {
			return;
		}
		l.onItemSelected(item2, this.item != null && item instanceof Channel2 ? 4 : 1);
	}

}
