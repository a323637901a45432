package com.seldezo.ui;

import androidx.annotation.Nullable;
import app.account.Account2;
import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.core.BaseComparator;
import app.contacts.model.Contact;
import app.contacts.model.GroupInfo;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.icons.IconTint;
import app.icons.Icons;
import app.profile2.PictureCache;
import app.profile2.ReferencedResource;
import app.profile2.RequestSender;
import app.request.SortableRequest;
import app.util2.BooleanHolder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.ibnux.banten.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Objects;

/**
 * Base binder for one contact row. A binder is reused across rows, so every bind first cancels
 * pending icon loads and resets what the previous contact set.
 */
@SuppressLint({"InlinedApi", "InflateParams"})
public abstract class ContactRowBinder extends ContactTileBinder implements ItemListAdapter.ListItem {

	@Nullable
	protected Contact item;
	protected int status = 0;
	protected String name;
	protected String displayName;
	protected String subtitle;
	protected boolean selected;
	protected boolean highlighted;
	protected boolean compact;
	protected int unreadCount;
	protected ListMode listMode = ListMode.CONTACT_LIST;
	protected boolean disabled;
	// Set while a crosslink picture request is outstanding.
	private BooleanHolder pendingIconFlag;

	public enum ListMode {
		CONTACT_LIST,
		ADD_CONTACT,
		ADD_CHANNEL,
		NOTIFICATIONS,
		GROUP_USERS,
		CHANNEL_USERS,
		CHANNEL_ADMIN,
		TALK_SCREEN,
		ACTION_BAR,
		USER_BLOCKED_CONTACTS,
		TOP_USERS,
	}

	public static ContactListItemView createRowForContact(
		ChatEntry contact,
		ContactRowBinder.ListMode listMode,
		boolean enableHighlighting,
		boolean selected
	) {
		ContactListItemView res = new ContactListItemView();
		res.reset();
		res.setItem(contact, listMode, enableHighlighting, selected);
		return res;
	}

	// Clears image views so recycled rows hold no stale pictures. Only plain ViewGroups are
	// descended into; image views end the recursion.
	private static void recycleView(View v) {
		if (v instanceof HistoryImageView) {
			((HistoryImageView) v).reset();
		} else if (v instanceof ProfileImageView) {
			ProfileImageView iv = (ProfileImageView) v;
			iv.clearTiles();
			iv.setStatusDrawable(null, 0f);
			iv.setForegroundDrawable(null);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			int l = g.getChildCount();
			for (int i = 0; i < l; i++) {
				recycleView(g.getChildAt(i));
			}
		}
	}

	// Null is a no-op. Children are cleared while still attached, and the adapter is looked up
	// before it is detached so its items can still be reset afterwards.
	public static void recycleListView(ListView view) {
		if (view == null) {
			return;
		}
		int l = view.getChildCount();
		for (int i = 0; i < l; i++) {
			View child = view.getChildAt(i);
			recycleView(child);
		}

		ItemListAdapter adapter = AdapterUtils.getAdapterOf(view);
		// Any throwable from detaching the adapter is ignored so the row reset below still runs.
		try {
			view.setAdapter(null);
		} catch (Throwable ignored) {
		}

		if (adapter == null) {
			return;
		}

		// The items are taken before the adapter drops them, because resetRows needs that list.
		List<ItemListAdapter.ListItem> items = adapter.getItems();
		adapter.setItems(null);
		adapter.notifyDataSetChanged();
		resetRows(items);
	}

	// A null list is a no-op. Items that are not ContactRowBinder are skipped.
	public static void resetRows(List<ItemListAdapter.ListItem> items) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			ContactRowBinder binder = null;
			ItemListAdapter.ListItem item = items.get(i);
			if (item instanceof ContactRowBinder) {
				binder = (ContactRowBinder) item;
			}
			if (binder == null) {
				continue;
			}
			binder.reset();
		}
	}

	public void reset() {
		// Pending loads are cancelled before the item is cleared.
		cancelTileIcons();
		cancelPendingIcon();
		item = null;
		listMode = ListMode.CONTACT_LIST;
		status = 0;
		name = null;
		displayName = null;
		subtitle = null;
		selected = false;
		highlighted = false;
		unreadCount = 0;
		disabled = false;
	}

	@Override
	public final Contact getContact() {
		return item;
	}

	protected void applyBackground(View v) {
		if (v == null) {
			return;
		}

		int color;
		// Only CONTACT_LIST rows for open or online-now contacts get the favorite tint. Color 0 is
		// transparent, which clears a tint left by an earlier bind.
		if ((listMode == ListMode.CONTACT_LIST) && (item != null) && (item.isOpen() || item.isOnlineNow())) {
			color = ContextCompat.getColor(v.getContext(), R.color.list_section_favorite);
		} else {
			color = 0;
		}

		v.setBackgroundColor(color);
	}

	protected final void clearClickState(View v) {
		if (v != null) {
			v.setOnClickListener(null);
			v.setFocusable(false);
			v.setClickable(false);
			v.setContentDescription("");
		}
	}

	// The tag is the channel controller or the linked user's profile. The view is clickable
	// whenever that tag exists, but focusable only in TALK_SCREEN and ACTION_BAR.
	protected final void bindClickTarget(View v) {
		if (v != null) {
			GroupInfo tag;
			View.OnClickListener l;
			boolean isClickable;
			String contentDescription = "";
			if (item != null) {
				tag = null;
				if (item instanceof Channel2) {
					GroupInfo controller = ((Channel2) item).getController();
					if (controller != null) {
						tag = controller;
					}
				} else if (item instanceof ChatUser) {
					ChannelUser linkedEntry = ((ChatUser) item).getLinkedEntry();
					if (linkedEntry != null) {
						tag = linkedEntry.getProfile();
					}
				}
				if (tag != null) {
					l = TaggedViewClickListener.instance;
					contentDescription = AppState.getLanguageManager().getString("details_crosslink");
				} else {
					l = null;
				}
			} else {
				tag = null;
				l = null;
			}
			v.setOnClickListener(l);
			v.setTag(tag);
			if (l != null) {
				isClickable = (listMode == ListMode.TALK_SCREEN) || (listMode == ListMode.ACTION_BAR);
			} else {
				isClickable = false;
			}
			v.setFocusable(isClickable);
			v.setClickable(l != null);
			v.setContentDescription(contentDescription);
		}
	}

	protected void hideButton(ImageButton v) {
		v.setOnClickListener(null);
		v.setFocusable(false);
		v.setClickable(false);
		v.setVisibility(View.GONE);
		v.setContentDescription("");
	}

	protected void bindCounter(View v) {
		Contact c = item;
		// The counter shows only for enabled ChatUser or Channel2 rows with a non-empty name and
		// at least one unread item. Otherwise it is hidden and its listener and tag are cleared.
		if (!disabled && (unreadCount > 0) && (c != null)
			&& ((c instanceof ChatUser) || (c instanceof Channel2)) && !ImageUtils.isEmpty(c.getName())) {
			v.setOnClickListener(new ClickDispatcher5(this, 0));
			((TextView) v.findViewById(R.id.counter_text)).setText(ImageUtils.formatCount(unreadCount));
			v.setTag(c);
			v.setFocusable(listMode == ListMode.TALK_SCREEN);
			v.setClickable(true);
			v.setVisibility((unreadCount > 0) ? View.VISIBLE : View.GONE);
		} else {
			v.setOnClickListener(null);
			v.setTag(null);
			v.setFocusable(false);
			v.setClickable(false);
			v.setVisibility(View.GONE);
		}
	}

	protected void hidePicture(View outer, HistoryImageView inner) {
		outer.setTag(null);
		outer.setOnClickListener(null);
		outer.setFocusable(false);
		outer.setClickable(false);
		outer.setContentDescription("");
		outer.setVisibility(View.GONE);
		if (inner != null) {
			inner.reset();
		}
	}

	protected void hideContactPin(ImageButtonEx btn) {
		btn.setTag(null);
		btn.setOnClickListener(null);
		btn.setFocusable(false);
		btn.setClickable(false);
		btn.setVisibility(View.GONE);
		btn.setContentDescription("");
	}

	protected final void clearClickable(View v) {
		if (v != null) {
			v.setOnClickListener(null);
			v.setFocusable(false);
			v.setClickable(false);
			v.setTag(null);
			v.setContentDescription("");
		}
	}

	protected void bindStatusIcons(ProfileImageView icon, boolean isCircular) {
		if (icon == null) {
			return;
		}
		// The side status badge needs presence support and one of these modes. Non-circular
		// thumbnails show the status as the image itself.
		boolean hasStatus = supportsPresence() && ((listMode == ListMode.CONTACT_LIST)
			|| (listMode == ListMode.CHANNEL_USERS)
			|| (listMode == ListMode.GROUP_USERS)
			|| (listMode == ListMode.TALK_SCREEN)
			|| (listMode == ListMode.NOTIFICATIONS));
		// Example: a spacing of 4 and a side icon size of 24 give 4 - 24/12 = 2.
		float offset = UiUtils.getDimension(R.dimen.contact_profile_side_status_icon_spacing) - (float) getSideStatusIconSize() / 12f;
		Drawable statusIcon = isCircular ? null : getStatusIcon(false);
		Drawable sideStatusIcon = (isCircular && hasStatus) ? getStatusIcon(true) : null;
		icon.setImageDrawable(statusIcon);
		icon.setStatusDrawable(sideStatusIcon, offset);
	}

	@Override
	protected boolean shouldShowIcon(boolean isCircular) {
		// ADD modes always show the icon. Modes outside this list never do. In the list, a
		// non-circular icon is also hidden for an unselected kind-0 contact.
		if ((listMode == ListMode.ADD_CONTACT) || (listMode == ListMode.ADD_CHANNEL)) {
			return true;
		} else if ((listMode != ListMode.CONTACT_LIST) && (listMode != ListMode.TALK_SCREEN) &&
			(listMode != ListMode.CHANNEL_USERS) && (listMode != ListMode.GROUP_USERS) &&
			(listMode != ListMode.NOTIFICATIONS) && (listMode != ListMode.USER_BLOCKED_CONTACTS)) {
			return false;
		} else if ((item == null) || ((!isCircular) && (!item.isSelected()) && (item.getKind() == 0))) {
			return false;
		}
		return true;
	}

	public void updateCachedState() {
		// subtitle is cleared first so that only ChatUser items end up with one.
		subtitle = null;
		if (item == null) {
			name = null;
			displayName = null;
			status = 0;
			return;
		}
		// name must be set before getSubtitle runs, because getSubtitle can return it.
		name = item.getName();
		status = item.getStatus();
		displayName = getSubtitle();
		if (item instanceof ChatUser) {
			subtitle = ((ChatUser) item).getJobTitle();
		}
	}

	public final void bindRow(View result, boolean usePreloadedIcons) {
		SessionManager chat = ChatProvider.getChat();
		boolean isCircular = chat.isInitialized2();
		boolean isReconnecting = chat.isPaused();
		boolean useLazyLoad = SeldezoBaseApplication.isLandscape();
		bindRowViews(
			chat,
			result,
			usePreloadedIcons,
			useLazyLoad,
			isCircular,
			isReconnecting
		);
	}

	protected final View bindRowViews(
		SessionManager chat,
		View result,
		boolean usePreloadedIcons,
		boolean useLazyLoad,
		boolean isCircular,
		boolean isReconnecting
	) {
		// Loads from the previous bind are cancelled before anything else. A null view or any view
		// that is not a LinearLayoutEx is returned unchanged.
		cancelTileIcons();
		cancelPendingIcon();
		if (!(result instanceof LinearLayoutEx)) {
			return result;
		}

		prepareLayout(result);
		View background = result.findViewById(R.id.background);
		ProfileImageView thumbnailView = (ProfileImageView) result.findViewById(R.id.thumbnail);
		View thumbnailContainer = result.findViewById(R.id.thumbnail_parent);
		ProfileImageView crosslinkView = (ProfileImageView) result.findViewById(R.id.crosslink_profile);
		TextView nameView = (TextView) result.findViewById(R.id.name_text);
		TextView nameTitleView = (TextView) result.findViewById(R.id.name_title);
		ImageView mutedView = (ImageView) result.findViewById(R.id.bonus);
		TextView titleView = (TextView) result.findViewById(R.id.text);
		TextView dataView = (TextView) result.findViewById(R.id.data);
		TextView moreView = (TextView) result.findViewById(R.id.more);
		TextView labelView = (TextView) result.findViewById(R.id.label);
		TextView descView = (TextView) result.findViewById(R.id.desc);
		View infoParent = result.findViewById(R.id.info_parent);
		ImageView infoIconBackground = (ImageView) result.findViewById(R.id.info_extra);
		ImageView infoIcon = (ImageView) result.findViewById(R.id.info_icon);
		TextView infoTextView = (TextView) result.findViewById(R.id.info_text);
		TextView infoMoreView = (TextView) result.findViewById(R.id.info_more);
		TextView namePendingView = (TextView) result.findViewById(R.id.name_pending);
		View checkContainer = result.findViewById(R.id.check_parent);
		Button infoButton = (Button) result.findViewById(R.id.info_button);
		TextView secondaryTextView = (TextView) result.findViewById(R.id.feature_label);

		// Rows are recycled, so the check box, info button and thumbnail are reset before binding.
		if (checkContainer != null) {
			checkContainer.setVisibility(View.GONE);
		}
		if (infoButton != null) {
			infoButton.setVisibility(View.GONE);
		}
		if (thumbnailView != null) {
			thumbnailView.setCircular(isCircular);
			thumbnailView.clearTiles();
			thumbnailView.setImageDrawable(null);
			thumbnailView.setStatusDrawable(null, 0f);
			thumbnailView.setForegroundDrawable(null);
		}
		if (!usePreloadedIcons && (crosslinkView != null)) {
			// Example: a width of 48 px and an icon of 24 px give 24/2 + 24/8 = 15 px of padding
			// on each side.
			int buttonIconSize = UiUtils.getDimensionPixelSize(R.dimen.button_icon_size);
			int buttonS = UiUtils.getDimensionPixelSize(R.dimen.actionbar_button_width) - buttonIconSize;
			int buttonP = (buttonS / 2) + (buttonIconSize / 8);
			crosslinkView.setPadding(buttonP, 0, buttonP, 0);
		}
		applyBackground(background);
		clearThumbnail((thumbnailContainer == null) ? thumbnailView : thumbnailContainer);
		bindProfileImage(result, thumbnailView, isCircular, isReconnecting, chat, listMode, compact);
		clearCrosslink(crosslinkView);
		if (crosslinkView == null) {
			cancelPendingIcon();
		} else {
			boolean hasCrosslinkView = false;
			Contact contact = item;
			Account2 account = (Account2) chat.getCurrentUser();
			String customStatus = account.getCustomStatus();
			GroupInfo crosslinkProfile = null;
			if (contact != null) {
				crosslinkProfile = null;
				if (contact instanceof Channel2) {
					crosslinkProfile = ((Channel2) contact).getController();
				} else if (contact instanceof ChatUser) {
					ChannelUser linkedUser = ((ChatUser) contact).getLinkedEntry();
					GroupInfo groupInfo = linkedUser != null ? linkedUser.getProfile() : null;
					if (groupInfo != null) {
						crosslinkProfile = groupInfo;
					}
				}
			}
			if (crosslinkProfile != null) {
				String groupDesc = crosslinkProfile.getDescription();
				if (!ImageUtils.isEmpty(groupDesc)) {
					// The flag is created before the request because the request receives it.
					pendingIconFlag = new BooleanHolder(false);
					RequestSender handler = chat.getChannelsModel();
					PictureCache cache = (PictureCache) handler;
					String groupId = crosslinkProfile.getId();
					// A missing group id is sent as an empty string, never as null.
					if (groupId == null) {
						groupId = "";
					}
					long groupVersion = crosslinkProfile.getCreated();
					int circleCrop = 1;
					ReferencedResource req = cache.sendRequest(
						groupId,
						customStatus,
						circleCrop,
						groupVersion,
						groupDesc,
						this,
						result,
						pendingIconFlag
					);
					crosslinkView.setOnlyTileIcon(req, ChatEntry.getOrCreateId(contact.getName(), contact.getKind()));
					// A non-null result is handed to the view, then released here, and the pending
					// flag is dropped. A null result leaves pendingIconFlag set while the request
					// is outstanding.
					if (req != null) {
						pendingIconFlag = null;
						req.release();
					}
				} else {
					cancelPendingIcon();
					crosslinkView.clearTiles();
				}
				Icons.setDrawable(crosslinkView, "ic_crosslink");
				crosslinkView.setForegroundDrawable(null);
				hasCrosslinkView = true;
			}
			// The crosslink view is shown only for a channel controller or a linked user profile.
			crosslinkView.setVisibility(hasCrosslinkView ? View.VISIBLE : View.GONE);
		}

		bindStatusIcons(thumbnailView, isCircular);
		if (titleView != null) {
			CharSequence title = getTitleText();
			titleView.setText(title);
			titleView.setVisibility(ImageUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}
		if (dataView != null) {
			CharSequence details = getDetailText();
			dataView.setText(details);
			dataView.setVisibility(ImageUtils.isEmpty(details) ? View.GONE : View.VISIBLE);
		}
		if (moreView != null) {
			CharSequence more = getMoreText();
			moreView.setText(more);
			moreView.setVisibility(ImageUtils.isEmpty(more) ? View.GONE : View.VISIBLE);
		}
		if (labelView != null) {
			CharSequence label = getLabelText();
			labelView.setText(label);
			labelView.setVisibility(ImageUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		}
		if (descView != null) {
			styleDetail(descView);
			CharSequence desc = descView.getText();
			descView.setVisibility(ImageUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
		}
		if (secondaryTextView != null) {
			String str = getSecondaryText();
			secondaryTextView.setText(str);
			secondaryTextView.setVisibility(ImageUtils.isEmpty(str) ? View.GONE : View.VISIBLE);
		}

		if (!usePreloadedIcons) {
			View outerPicture = result.findViewById(R.id.picture_parent);
			if (outerPicture != null) {
				HistoryImageView innerPicture = (HistoryImageView) outerPicture.findViewById(R.id.picture);
				hidePicture(outerPicture, innerPicture);
			}
		}

		ImageButtonEx btn = (ImageButtonEx) result.findViewById(R.id.contact_pin);
		if (btn != null) {
			hideContactPin(btn);
		}

		if (mutedView != null) {
			Drawable icon = getBadgeDrawable();
			mutedView.setImageDrawable(icon);
			mutedView.setVisibility((icon == null) ? View.GONE : View.VISIBLE);
		}

		if (nameView != null) {
			CharSequence name = getNameText();
			nameView.setText(name);
			nameView.setVisibility(ImageUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
			Drawable iconLeft = getNameIcon();
			Drawable iconRight;
			IconTint tint = IconTint.ORANGE;
			if (item != null) {
				// Online-now takes precedence over open: only one end icon is shown.
				if (item.isOnlineNow()) {
					iconRight = Icons.getDrawableForSize("ic_default_set", tint, getListItemTextSize());
				} else {
					iconRight = item.isOpen() ? Icons.getDrawableForSize("ic_favorite", tint, getListItemTextSize()) : null;
				}
			} else {
				iconRight = null;
			}
			TextViewCompat.setCompoundDrawablesRelative(nameView, iconLeft, null, iconRight, null);
		}

		if (nameTitleView != null) {
			CharSequence title = styleNameView(nameTitleView);
			nameTitleView.setText(title);
			nameTitleView.setVisibility(ImageUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}

		if (namePendingView != null) {
			int pending;
			String pendingText;
			Drawable pendingIcon;
			// The pending count appears only on enabled rows whose binder allows it, which is
			// RecentsListItem.
			if ((item == null) || disabled || !isPendingEnabled()) {
				pending = 0;
				pendingText = null;
				pendingIcon = null;
			} else {
				pending = item.getFlags();
				if (pending > 0) {
					// The count is formatted for the default locale, so 1234 shows as "1,234" in a
					// US locale.
					pendingText = NumberFormat.getInstance().format(pending);
					pendingIcon = Icons.getDrawableForSize(
						"ic_message_uploading",
						IconTint.DEFAULT_PRIMARY,
						getListItemTextSize()
					);
				} else {
					pendingText = null;
					pendingIcon = null;
				}
			}
			namePendingView.setText(pendingText);
			TextViewCompat.setCompoundDrawablesRelative(namePendingView, pendingIcon, null, null, null);
			namePendingView.setVisibility((pending > 0) ? View.VISIBLE : View.GONE);
		}

		boolean hasInfo = false;

		if (infoIconBackground != null) {
			hideIcon(infoIconBackground, isCircular);
			hasInfo = infoIconBackground.getVisibility() == View.VISIBLE;
		}

		if (infoIcon != null) {
			Drawable iconDrawable = mutedIcon();
			infoIcon.setVisibility(iconDrawable != null ? View.VISIBLE : View.GONE);
			hasInfo |= iconDrawable != null;
			infoIcon.setImageDrawable(iconDrawable);
		}

		if (infoTextView != null) {
			CharSequence text = getInfoText();
			Drawable startIcon = getInfoStartIcon(infoTextView);
			Drawable endIcon = getInfoEndIcon(infoTextView);
			boolean showInfoText = !ImageUtils.isEmpty(text) || startIcon != null || endIcon != null;
			hasInfo = showInfoText;
			infoTextView.setText(text);
			infoTextView.setVisibility(showInfoText ? View.VISIBLE : View.GONE);
			TextViewCompat.setCompoundDrawablesRelative(infoTextView, startIcon, null, endIcon, null);
		}

		if (infoMoreView != null) {
			CharSequence text = getExtraText();
			infoMoreView.setText(text);
			boolean showExtra = !ImageUtils.isEmpty(text);
			hasInfo |= showExtra;
			infoMoreView.setVisibility(showExtra ? View.VISIBLE : View.GONE);
		}

		// The info container is visible only when the steps above left hasInfo true.
		if (infoParent != null) {
			infoParent.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
		}

		View counter = result.findViewById(R.id.counter);
		if (counter != null) {
			bindCounter(counter);
			counter.setDuplicateParentStateEnabled(false);
		}

		ImageButton details = (ImageButton) result.findViewById(R.id.details);
		if (details != null) {
			hideButton(details);
			details.setDuplicateParentStateEnabled(false);
		}

		((LinearLayoutEx) result).setTopRightDrawable(null);
		return result;
	}

	@Override
	public View createView(View view, ViewGroup parent) {
		SessionManager chat = ChatProvider.getChat();
		boolean isCircular = chat.isInitialized2();
		boolean isReconnecting = chat.isPaused();
		// The context comes from the parent, then from the view. If both are null, no row can be
		// inflated.
		Context context = (parent == null) ? ((view == null) ? null : view.getContext()) : parent.getContext();
		boolean isLandscape = SeldezoBaseApplication.isLandscape();
		if (view == null) {
			// If inflation returns null, bindRowViews returns that null unchanged.
			view = inflateRow(context, isLandscape);
			configureTextViews(view);
		}
		return bindRowViews(
			chat,
			view,
			false,
			isLandscape,
			isCircular,
			isReconnecting
		);
	}

	public final void setItem(Contact contact, ListMode listMode, boolean highlighted, boolean selected) {
		// Loads for the old contact are cancelled before it is replaced.
		cancelTileIcons();
		cancelPendingIcon();
		item = contact;
		// listMode and the count are set before updateCachedState, because getSubtitle reads
		// listMode.
		this.listMode = listMode;
		this.selected = highlighted;
		compact = selected;
		unreadCount = getInitialCount();
		updateCachedState();
	}

	// Maps the contact kind to the list item type.
	public long getItemType() {
		// Kind 0 maps to 2, kinds 1 and 3 map to 0, and kind 4 maps to 1. Any other kind, or a
		// null item (-1), maps to 3.
		int contactKind = -1;
		if (item != null)
			contactKind = item.getKind();
		switch (contactKind) {
			case 0:
				return 2;
			case 1:
			case 3:
				return 0;
			case 4:
				return 1;
		}
		return 3;
	}

	protected CharSequence getTitleText() {
		return null;
	}

	protected CharSequence getDetailText() {
		return null;
	}

	protected @Nullable
	String getSubtitle() {
		// Outside CONTACT_LIST and TALK_SCREEN, for non-ChatUser items and for selected ones, the
		// display name is used. Otherwise the cached name is returned.
		if (((listMode != ListMode.CONTACT_LIST) && (listMode != ListMode.TALK_SCREEN))
			|| !(item instanceof ChatUser) || item.isSelected()) {
			return getDisplayName(item, null);
		}
		return name;
	}

	public @Nullable
	String getSecondaryText() {
		return null;
	}

	public CharSequence getMoreText() {
		return null;
	}

	protected @Nullable
	Drawable getBadgeDrawable() {
		return null;
	}

	protected CharSequence getLabelText() {
		return null;
	}

	protected CharSequence getExtraText() {
		return null;
	}

	protected CharSequence getNameText() {
		return displayName;
	}

	protected @Nullable
	Drawable getNameIcon() {
		return null;
	}

	protected CharSequence getInfoText() {
		return null;
	}

	protected @Nullable
	Drawable getInfoStartIcon(View infoTextView) {
		return null;
	}

	protected @Nullable
	Drawable getInfoEndIcon(View infoTextView) {
		return null;
	}

	protected @Nullable
	Drawable getStatusIcon(boolean side) {
		Icons.ThemedIcon statusIcon = ContactTileBinder.getStatusIcon(item, status);
		String statusName = statusIcon.getName();
		IconTint statusTint = statusIcon.getTheme();
		// The side icon always uses the side size. Otherwise the user-list modes pass true to
		// getStatusIconSize.
		int statusSize = side ? getSideStatusIconSize() : getStatusIconSize(
			(listMode == ListMode.CHANNEL_USERS) ||
				(listMode == ListMode.GROUP_USERS) ||
				(listMode == ListMode.CHANNEL_ADMIN) ||
				(listMode == ListMode.USER_BLOCKED_CONTACTS) ||
				(listMode == ListMode.TOP_USERS));
		return Icons.getDrawableForSize(statusName, statusTint, statusSize);
	}

	protected @Nullable
	Drawable mutedIcon() {
		// Shown only in TALK_SCREEN or CONTACT_LIST, for contacts blocked by the current user, and
		// only while the client does not disable the mute indicator.
		boolean showMuted = ((listMode == ListMode.TALK_SCREEN) || (listMode == ListMode.CONTACT_LIST))
			&& (item != null) && (item.isBlockedByMe());
		if (showMuted) {
			// Throws NullPointerException if the application instance is absent.
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			if (!ClientHolder.getClient().isMuteIndicatorDisabled()) {
				return Icons.getDrawableForStyle("ic_muted_users", IconTint.RED);
			}
		}
		return null;
	}

	protected CharSequence styleNameView(TextView nameTitleView) {
		// Replaces only the horizontal gravity with START and keeps the vertical bits.
		nameTitleView.setGravity((nameTitleView.getGravity() & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | Gravity.START);
		return subtitle;
	}

	protected void styleDetail(TextView descView) {
	}

	protected View inflateRow(Context context, boolean isLandscape) {
		if (context == null) {
			return null;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		if (inflater == null) {
			return null;
		}
		// User-list modes use the small layouts, and orientation picks landscape or portrait. The
		// null root is why InflateParams is suppressed.
		return inflater.inflate((listMode == ListMode.CHANNEL_USERS) || (listMode == ListMode.GROUP_USERS) || (listMode == ListMode.CHANNEL_ADMIN) || (listMode == ListMode.USER_BLOCKED_CONTACTS) || (listMode == ListMode.TOP_USERS) ? (isLandscape ? R.layout.contact_small_landscape : R.layout.contact_small_portrait) : (isLandscape ? R.layout.contact_landscape : R.layout.contact_portrait), null);
	}

	public long getStableId() {
		return 0L;
	}

	protected void hideIcon(ImageView v, boolean isCircular) {
		v.setVisibility(View.GONE);
	}

	protected void clearThumbnail(View thumbnailView) {
		clearClickable(thumbnailView);
	}

	protected boolean supportsPresence() {
		return !(this instanceof AddressBookItem);
	}

	protected void prepareLayout(View v) {
	}

	protected int getInitialCount() {
		return 0;
	}

	protected boolean isPendingEnabled() {
		return this instanceof RecentsListItem;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public static ContactRequestRow createRowForUser(SortableRequest req, boolean useReconnectingIcon, boolean isLandscape) {
		ContactRequestRow res = new ContactRequestRow();
		res.setListener(null);
		res.bindItem(req, useReconnectingIcon, isLandscape);
		return res;
	}

	protected void clearCrosslink(View crosslinkView) {
		clearClickState(crosslinkView);
	}

	public static BaseComparator createDefaultRow(boolean onlyOnlineUsers) {
		return new ContactSortComparator2(onlyOnlineUsers, false, false);
	}

	@Override
	protected final ProfileImageView findProfileImage(View result) {
		return (ProfileImageView) result.findViewById(R.id.thumbnail);
	}

	@Override
	protected final ProfileImageView findProfileImageView(View result) {
		return (ProfileImageView) result.findViewById(R.id.crosslink_profile);
	}

	@Override
	protected final boolean usesLazyLoad() {
		return highlighted;
	}

	@Override
	protected final boolean isIconEnabled() {
		return selected;
	}

	@Override
	protected final void onTileDetached(View view) {
		// Cached state is refreshed first, then the row is rebound with preloaded icons, which
		// skips the crosslink padding and the picture reset.
		updateCachedState();
		bindRow(view, true);
	}
}
