/*
 * Drives a drop-down menu anchored to a view and toggled by registered image buttons. setState
 * captures the current contact and, for a Channel2, a subchannel name, several ChannelUser values
 * and a RateState. It then lets subclass hooks prepare and veto the menu, shows a full-width
 * backdrop PopupWindow plus the menu PopupWindow, and keeps both aligned to the anchor through a
 * global-layout listener. Clicks on registered buttons toggle the menu, while clicks on any other
 * view go to onMenuItemSelected with the captured values. handleEvent reacts to two event types
 * only while the menu is open. release dismisses everything and drops all references, after which
 * setState does nothing.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.Objects;

import app.channel.Channel2;
import app.channel.BaseChannelUser;
import app.channel.LinkedChatItem;
import app.chat.ChannelRef;
import app.chat.Log2;
import app.core2.AppState;
import app.core2.ImageUtils;
import events.Event;
import app.ui.AppGlobals;
import app.history2.RateState;
import app.language.TextFormatter;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.RoleFlag;
import app.request.LoginRequest;
import app.request.RecipientSet;

public abstract class BasePopupMenu implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, ViewTreeObserver.OnGlobalLayoutListener, ButtonController {

	/**
	 * Returns null for a null user; otherwise the display name from the global name formatter,
	 * with its flag false.
	 */
	protected static String getUserName(ChannelUser targetUser) {
		if (targetUser == null) {
			return null;
		}
		String result = AppGlobals.getDisplayNames().formatChannelUser(targetUser, false);
		return result;
	}

	/**
	 * Checks item2 first, then item1, then returns item3 even if it is null. Example: (a, b, c)
	 * gives b, and (a, null, c) gives a.
	 */
	public static ChannelUser firstNonNull(ChannelUser item1, ChannelUser item2, ChannelUser item3) {
		if (item2 != null) {
			return item2;
		}
		if (item1 != null) {
			return item1;
		}
		return item3;
	}

	/**
	 * Для контакта-пользователя без текущего пользователя создает пользователя по имени контакта.
	 */
	public static ChannelUser resolveUser(Contact contact, ChannelUser current, ChannelUser fallback) {
		if (contact == null) {
			return null;
		}
		// A non-null current user yields null, not current; a contact whose kind is not 0 yields
		// fallback unchanged, which may itself be null.
		if (current != null) {
			return null;
		}
		if (contact.getKind() == 0) {
			return BaseChannelUser.createUser(contact.getName());
		}
		return fallback;
	}

	public BasePopupMenu(View anchorView, View menuView, ImageButton buttonView) {
		// Unless both the anchor and menu views are non-null nothing is stored, not even the
		// button, so setState later does nothing.
		if (anchorView != null && menuView != null) {
			this.anchor = anchorView;
			this.popupContent = menuView;
			if (buttonView != null) {
				this.buttons.add(buttonView);
				buttonView.setOnClickListener(this);
			}
		}
	}

	/**
	 * Отцепляет меню от вью и сбрасывает состояние.
	 */
	public void release() {
		// Each dismissal swallows any exception so release always reaches the reference clearing
		// below.
		if (this.backdropWindow != null) {
			try {
				this.backdropWindow.dismiss();
			} catch (Throwable ignored) {

			}
			this.backdropWindow = null;
		}
		if (this.menuWindow != null) {
			try {
				this.menuWindow.dismiss();
			} catch (Throwable ignored) {

			}
			this.menuWindow = null;
		}
		UiUtils.removeFromParent(this.popupContent);
		if (this.anchor != null) {
			// The layout listener is removed before the anchor reference is dropped, since
			// afterwards there is no observer left to remove it from.
			this.anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			this.anchor = null;
		}
		this.popupContent = null;
		this.scrollView = null;
		this.buttons.clear();
		this.currentItem = null;
		this.currentName = null;
		this.channelUser = null;
		this.roleUser = null;
		this.selectedUser = null;
		this.secondaryUser = null;
		this.message = null;
	}

	/**
	 * Re-runs onShow so the subclass can rebuild content, then closes the menu with an animated
	 * icon when canShow now refuses.
	 */
	protected final void refresh() {
		onShow();
		if (!canShow()) {
			this.setState(false, true, false);
		}
	}

	public final void handleEvent(Event e) {
		// Events arriving while hidden or with no captured item are not forwarded to onEvent
		// either.
		if (!isVisible()) {
			return;
		}

		if (this.currentItem == null) {
			return;
		}

		switch (e.getType()) {
			// Type 7 is cast to RecipientSet; if the kind-1 current item is in it and its status
			// is not 2, everything captured except the item is cleared and onReset runs, while the
			// menu stays open.
			case 7:
				if (this.currentItem.getKind() == 1 && ((RecipientSet)e).contains(this.currentItem) && this.currentItem.getStatus() != 2) {
					this.currentName = null;
					this.channelUser = null;
					this.roleUser = null;
					this.selectedUser = null;
					this.secondaryUser = null;
					this.message = null;
					this.onReset();
				}
				break;
			case 85:
				// Type 85 is cast to LoginRequest and acts only when a kind-1 current item matches
				// its username. Modes 3 to 10 come in pairs per role flag, trust, moder, admin and
				// muted, with odd modes calling removeRoleFromUser and even ones applyRoleToUser;
				// any other mode does nothing.
				LoginRequest lr = (LoginRequest)e;
				if (this.currentItem.getKind() == 1 && this.currentItem.matchesName(lr.getUsername())) {
					String password = lr.getPassword();
					// A null password becomes empty because the helpers take a @NonNull string.
					if (password == null) {
						password = "";
					}
					switch (lr.getMode()) {
						case 3:
							this.removeRoleFromUser(password, RoleFlag.ROLE_TRUST);
							break;
						case 4:
							this.applyRoleToUser(password, RoleFlag.ROLE_TRUST);
							break;
						case 5:
							this.removeRoleFromUser(password, RoleFlag.ROLE_MODER);
							break;
						case 6:
							this.applyRoleToUser(password, RoleFlag.ROLE_MODER);
							break;
						case 7:
							this.removeRoleFromUser(password, RoleFlag.ROLE_ADMIN);
							break;
						case 8:
							this.applyRoleToUser(password, RoleFlag.ROLE_ADMIN);
							break;
						case 9:
							this.removeRoleFromUser(password, RoleFlag.ROLE_MUTED);
							break;
						case 10:
							this.applyRoleToUser(password, RoleFlag.ROLE_MUTED);
							break;
					}
				}
				break;
		}
		// Reached for every event type, including 7 and 85, once the two guards above pass.
		this.onEvent(e);
	}

	/**
	 * Tests channelUser, roleUser and secondaryUser in that order; each one whose name matches
	 * overwrites the result, so the last match decides, and with no match the answer is false.
	 */
	private boolean applyRoleToUser(@NonNull String username, RoleFlag r) {
		boolean hasPermission = false;
		if (this.channelUser != null && this.channelUser.hasName(username)) {
			hasPermission = channelUser.hasRoleFlagSet(r);
		}
		if (this.roleUser != null && roleUser.hasName(username)) {
			hasPermission = roleUser.hasRoleFlagSet(r);
		}
		if (this.secondaryUser != null && secondaryUser.hasName(username)) {
			hasPermission = secondaryUser.hasRoleFlagSet(r);
		}
		return hasPermission;
	}

	/**
	 * Same matching order and last-match rule as applyRoleToUser, but reads hasRoleFlag instead of
	 * hasRoleFlagSet.
	 */
	private boolean removeRoleFromUser(@NonNull String username, RoleFlag r) {
		boolean hasPermission = false;
		if (this.channelUser != null && this.channelUser.hasName(username)) {
			hasPermission = channelUser.hasRoleFlag(r);
		}
		if (this.roleUser != null && roleUser.hasName(username)) {
			hasPermission = roleUser.hasRoleFlag(r);
		}
		if (this.secondaryUser != null && secondaryUser.hasName(username)) {
			hasPermission = secondaryUser.hasRoleFlag(r);
		}
		return hasPermission;
	}

	protected void onReset() {

	}

	/**
	 * Leaves buttons alone while the menu is shown; when hidden, every button becomes VISIBLE or
	 * GONE according to areButtonsVisible.
	 */
	public final void updateButtonVisibility() {
		if (isVisible()) {
			return;
		}
		for (ImageButton button : buttons) {
			button.setVisibility(areButtonsVisible() ? View.VISIBLE : View.GONE);
		}
	}

	protected abstract boolean areButtonsVisible();

	public void updateContentDescriptions() {
		TextFormatter lng = AppState.getLanguageManager();
		for (ImageButton button : buttons) {
			button.setContentDescription(lng.lookupString("details_channel_menu"));
		}
	}

	@Override
	public final void setPrimaryButton(@Nullable ImageButton button) {
		// Removes the button from the toggle list and clears its click listener; a null button is
		// simply not found in the list.
		this.buttons.remove(button);
		if (button != null) {
			button.setOnClickListener(null);
		}
	}

	@Override
	public final void setSecondaryButton(@Nullable ImageButton button) {
		if (button != null) {
			this.buttons.add(button);
			button.setOnClickListener(this);
		}
	}

	@Override
	public final void setState(boolean visible, boolean animate, boolean playSound) {
		// Does nothing unless both views exist and canShowMenu allows it.
		if (this.popupContent != null && this.anchor != null && this.canShowMenu()) {
			// The captured values are refreshed only when no menu window exists yet, so asking to
			// show an already open menu keeps the old values; animated records playSound.
			if (visible && this.menuWindow == null) {
				this.animated = playSound;
				Contact contact = getCurrentItem();
				this.currentItem = contact;
				this.currentName = null;
				this.channelUser = null;
				this.selectedUser = null;
				this.roleUser = null;
				this.secondaryUser = null;
				this.message = null;
				if ((contact instanceof Channel2)) {
					// For a kind-1 item, the media manager's subchannel, with empty turned into
					// null, and its channel user are captured.
					if (contact.getKind() == 1) {
						Objects.requireNonNull(SeldezoBaseApplication.getInstance());
						ChannelRef presence = ClientHolder.getClient().getMediaManager();
						this.currentName = ImageUtils.emptyToNull(presence.getSubchannel());
						this.channelUser = (LinkedChatItem)presence.getChannelUser();
					}

					// message is captured only when neither a subchannel name nor a channel user
					// was found and the item is hidden; secondaryUser below follows the same
					// name-and-user rule.
					if (this.currentName == null && this.channelUser == null && this.currentItem.isHidden()) {
						this.message = ((Channel2)this.currentItem).activeSpeakerOrNull();
					}

					this.selectedUser = this.getSecondaryUserValue();
					this.roleUser = ((Channel2)this.currentItem).getCurrentSpeaker();
					if (this.currentName == null && this.channelUser == null) {
						this.secondaryUser = ((Channel2)this.currentItem).getModeratorSpeaker();
					}
				}

				// onShow runs before the canShow veto below, so the subclass has prepared its
				// content before deciding.
				this.onShow();
			}

			if (visible) {
				// canShow can veto even an already open menu, which the hide branch below then
				// closes.
				visible = this.canShow();
			}

			boolean showChanged = visible != this.isVisible();
			if (visible && this.menuWindow == null) {
				// With isDropDownUp true, top is the anchor's bottom edge on screen and the
				// backdrop covers the display below it; otherwise top is 0. Example: anchor at y
				// 200, height 56 and display dimension 1920 give top 256 and a backdrop 1664 high.
				int top = 0;
				int[] location;
				(location = new int[2])[0] = 0;
				location[1] = 0;
				// Measuring first gives popupContent a measured height for the size choice and the
				// y position below.
				UiUtils.measureWrapContent(this.popupContent);
				this.anchor.getLocationOnScreen(location);

				FrameLayout backdrop = new FrameLayout(this.anchor.getContext());
				backdrop.setBackgroundDrawable(new ColorDrawable(backdrop.getResources().getColor(R.color.menu_backdrop)));
				if (this.isDropDownUp()) {
					top = location[1] + this.anchor.getHeight();
				}

				backdrop.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				this.backdropWindow = new PopupWindow(backdrop, -1, ImageUtils.getPortraitDisplayDimension(this.anchor.getContext()) - top);
				this.backdropWindow.setFocusable(false);
				this.backdropWindow.setOutsideTouchable(false);
				this.backdropWindow.setAnimationStyle(R.style.AnimationFade);
				View pc;
				// Content that would reach the display's bottom is capped to the remaining height;
				// otherwise it wraps content (-2), and width -1 fills the screen. Example: top
				// 256, content 1800 and display 1920 give 2056 >= 1920, so the height is 1664.
				if (top + this.popupContent.getMeasuredHeight() >= ImageUtils.getPortraitDisplayDimension(this.popupContent.getContext())) {
					this.menuWindow = new PopupWindow(
						pc = this.popupContent, -1, ImageUtils.getPortraitDisplayDimension(pc.getContext()) - top);
				} else {
					this.menuWindow = new PopupWindow(this.popupContent, -1, -2);
				}

				this.menuWindow.setFocusable(true);
				this.menuWindow.setOutsideTouchable(true);
				this.menuWindow.setBackgroundDrawable(new BitmapDrawable());
				this.menuWindow.setOnDismissListener(new PopupDismissListener(this));
				this.menuWindow.setAnimationStyle(this.isDropDownUp() ? R.style.AnimationDropDownDown : R.style.AnimationDropDownUp);
				// Registered so onGlobalLayout can realign both windows while open; the hide
				// branch and release remove it again.
				this.anchor.getViewTreeObserver().addOnGlobalLayoutListener(this);
				// onPopupShown runs before the windows are placed; if showing throws, visible
				// becomes false and the hide branch dismisses both windows and calls onHide.
				this.onPopupShown();

				try {
					// Gravity 48 is Gravity.TOP. With isDropDownUp the menu starts at the anchor's
					// bottom; otherwise its bottom edge lines up with the anchor's bottom, e.g.
					// anchor bottom 1800 and content 400 high give y 1400.
					this.backdropWindow.showAtLocation(this.anchor, 48, 0, top);
					this.menuWindow.showAtLocation(this.anchor, 48, 0, this.isDropDownUp() ? (location[1] + this.anchor.getHeight()) : (location[1] + this.anchor.getHeight() - this.popupContent.getMeasuredHeight()));
				} catch (Throwable e) {
					Log2.logException("Failed to show a popup", e);
					visible = false;
				}
			}

			if (!visible) {
				// Runs on every call that ends hidden, even when nothing was open, so onHide can
				// be called repeatedly.
				this.animated = false;
				if (this.menuWindow != null) {
					this.anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					try {
						this.menuWindow.dismiss();
					} catch (Throwable ignored) {

					}

					this.menuWindow = null;
				}

				if (this.backdropWindow != null) {
					try {
						this.backdropWindow.dismiss();
					} catch (Throwable ignored) {

					}

					this.backdropWindow = null;
				}

				this.onHide();
			}

			for (ImageButton button : this.buttons) {
				// getButtonIcon returns null by default, which leaves buttons untouched. Animation
				// needs a visibility change and a visible button; once one button fails that test,
				// animate stays false for every later button in the list.
				Drawable icon = this.getButtonIcon(visible);
				if (icon != null) {
					if (animate && (!showChanged || button.getVisibility() != View.VISIBLE)) {
						animate = false;
					}
					if (!animate) {
						button.setImageDrawable(icon);
					} else {
						// The rotating drawable gets -180 when opening and 180 when closing, with
						// the same remaining arguments.
						RotatingDrawable drawable = new RotatingDrawable(icon, visible ? -180.0F : 180.0F, 0.0F, 10, 250L);
						button.setImageDrawable(drawable);
						drawable.start();
					}
				}
			}
		}
	}

	protected Drawable getButtonIcon(boolean visible) {
		return null;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void show() {
		this.buttonsEnabled = false;
		for (ImageButton button : this.buttons) {
			button.setVisibility(View.GONE);
		}
	}

	@Override
	public final void hide() {
		this.buttonsEnabled = true;
	}

	@Override
	public void onClick(View viewItem) {
		// A null view closes the menu and a registered button toggles it. Any other view passes
		// its id, the captured values and the target user computed at this moment to
		// onMenuItemSelected, without closing the menu.
		if (viewItem == null) {
			this.setState(false, true, false);
		} else if (buttons.contains(viewItem)) {
			this.setState(!isVisible(), true, false);
		} else {
			this.onMenuItemSelected(viewItem.getId(), this.currentItem, this.currentName, this.getTargetUser(), this.roleUser, this.secondaryUser, this.message);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View viewItem, int position, long id) {

	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterView) {

	}

	@Override
	public final void onGlobalLayout() {
		// Acts only while the menu window and anchor exist. The y values repeat setState's
		// formulas using the content height measured there, -1 sizes keep the current size, and
		// update failures are ignored.
		if (this.menuWindow != null && this.anchor != null) {
			int[] location;
			(location = new int[2])[0] = 0;
			location[1] = 0;
			this.anchor.getLocationOnScreen(location);
			if (this.menuWindow.getContentView() != null) {
				try {
					this.menuWindow.update(0, this.isDropDownUp() ? (location[1] + this.anchor.getHeight()) : (location[1] + this.anchor.getHeight() - this.popupContent.getMeasuredHeight()), -1, -1, true);
				} catch (Throwable ignored) {

				}
			}

			int top = 0;
			if (this.backdropWindow != null && this.backdropWindow.getContentView() != null) {
				if (this.isDropDownUp()) {
					top = location[1] + this.anchor.getHeight();
				}

				try {
					this.backdropWindow.update(0, top, -1, ImageUtils.getPortraitDisplayDimension(this.anchor.getContext()) - top, true);
				} catch (Throwable ignored) {}


			}

		}
	}

	protected final ChannelUser getTargetUser() {
		// Null for anything but a Channel2; otherwise selectedUser, then channelUser, then
		// roleUser, following firstNonNull's order.
		return !(this.currentItem instanceof Channel2) ? null : firstNonNull(this.channelUser, this.selectedUser, this.roleUser);
	}

	protected boolean isDropDownUp() {
		return true;
	}

	@Override
	public final boolean isVisible() {
		// Visibility means only that the menu window exists; the backdrop is not considered.
		return this.menuWindow != null;
	}

	protected abstract void onEvent(Event event);

	protected abstract void onShow();

	protected abstract Contact getCurrentItem();

	protected abstract ChannelUser getSecondaryUserValue();

	protected abstract boolean canShow();

	protected abstract boolean canShowMenu();

	protected abstract void onHide();

	protected abstract void onMenuItemSelected(int id, Contact item, String name, ChannelUser targetUser, ChannelUser roleUser, ChannelUser secondaryUser, RateState message);

	protected abstract void onPopupShown();

	/**
	 * Fills %username% in the localized format with the user's display name, styled as a white or
	 * black link depending on the config flag; a null user gives null.
	 */
	public static CharSequence getUserVolumeTitle(ChannelUser user) {
		if (user == null) {
			return null;
		}
		TextFormatter languageManager = AppState.getLanguageManager();
		String format = languageManager.lookupString("profile_user_volume_name");
		String username = getUserName(user);
		return AdapterUtils.createPlaceholderSpan(AppGlobals.getAppContext(), format, "%username%", username, AppState.getConfig().booleanEntryAlias().getValue()?R.style.TextStyle_White_Link: R.style.TextStyle_Black_Link);
	}

	public static CharSequence getUserVolumeText(String userName) {
		if (userName == null) {
			return null;
		}

		TextFormatter languageManager = AppState.getLanguageManager();
		String format = languageManager.lookupString("profile_user_volume_name");
		// Formats the raw name; a null display name is replaced with empty so the placeholder is
		// still substituted.
		String displayName = AppGlobals.getDisplayNames().formatName(userName, null, false);
		if (displayName == null) {
			displayName = "";
		}

		return AdapterUtils.createPlaceholderSpan(AppGlobals.getAppContext(), format, "%username%", displayName, AppState.getConfig().booleanEntryAlias().getValue()?R.style.TextStyle_White_Link: R.style.TextStyle_Black_Link);
	}

	protected View anchor;
	protected boolean animated;
	protected PopupWindow backdropWindow;
	protected final ArrayList<ImageButton> buttons = new ArrayList<>();
	protected boolean buttonsEnabled = true;
	protected Contact currentItem;
	protected String currentName;
	/**
	 * Set only for a kind-1 Channel2 item, from the media manager.
	 */
	protected LinkedChatItem channelUser;
	protected ChannelUser roleUser;
	protected ChannelUser selectedUser;
	protected ChannelUser secondaryUser;
	protected RateState message;
	protected View popupContent;
	protected PopupWindow menuWindow;
	protected ScrollViewEx scrollView;
}
