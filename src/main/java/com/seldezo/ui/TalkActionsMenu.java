/*
 * Builds and renders the per-contact actions popup on a talk screen. The static buildMenuActions
 * turns the current contact, the session state and the active, linked and rating inputs into a
 * list of ContactAction values. onShow walks that list in its own fixed order and puts one item
 * view per action into the menu layout, reusing views cached in the groups map. areButtonsVisible
 * runs the same builder only to test whether the list is non-empty, and onEvent picks event codes
 * that should trigger refresh. release drops the cached views and the two setting subscriptions
 * made in the constructor.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.ibnux.banten.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.channel.DefaultContactUpdater;
import app.chat.ChannelRef;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactAction;
import app.contacts.model.ContactNames;
import app.core.Scheduler;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.FeatureFlags;
import app.core2.ImageUtils;
import app.history2.RateState;
import app.icons.IconTint;
import app.icons.Icons;
import app.invite.InvitePlugInHolder;
import app.language.TextFormatter;
import app.overlay.OverlayHolder;
import app.request.LoginRequest;
import app.request.RecipientSet;
import app.request.TextMessage;
import app.settings2.SettingEntry;
import app.ui.AppGlobals;
import events.Event;
import favorites.FavoritesFacade;

/**
 * Suppresses the Android lint hint about replacing HashMap with sparse arrays, which would
 * otherwise be raised for the groups map.
 */
@SuppressLint("UseSparseArrays")
public abstract class TalkActionsMenu extends BasePopupMenu {
	
	/**
	 * When content is null, no views are looked up and no settings are subscribed. menuLayout then
	 * stays null, so canShow returns false and the menu never has items.
	 */
	public TalkActionsMenu(View anchor, View content, ImageButton button) {
		super(anchor, content, button);
		if (content != null) {
			menuLayout = (LinearLayout)content.findViewById(R.id.menu);
			scrollView = (ScrollViewEx)content.findViewById(R.id.scroll);
			if (menuLayout == null || scrollView == null) {
				// release runs before the throw so the base popup state is torn down even though
				// construction fails; the flags are not yet assigned, so only the super call and
				// groups.clear have effect.
				release();
				throw new RuntimeException("can't init talk screen actions menu");
			}
			
			Scheduler uiQueue = AppState.getUiRunner();
			// A single listener instance, bound to this menu and the UI runner, is added to both
			// setting entries; release() later releases each entry.
			ConnectionAction uiListener = new ConnectionAction(this, uiQueue);
			primaryFlag = AppState.getConfig().enableFavoritesEntry();
			primaryFlag.addListener(uiListener);
			secondaryFlag = AppState.getConfig().enableSendLocationEntry();
			secondaryFlag.addListener(uiListener);
		}
	}

	/**
	 * The null checks and reassignments make a second call harmless. Nulling menuLayout makes
	 * canShow false and makes updateContentDescriptions skip its view cleanup.
	 */
	@Override
	public final void release() {
		super.release();
		menuLayout = null;
		groups.clear();
		if (primaryFlag != null) {
			primaryFlag.release();
			primaryFlag = null;
		}
		if (secondaryFlag != null) {
			secondaryFlag.release();
			secondaryFlag = null;
		}
	}
	
	/**
	 * Clearing groups discards every cached item view, so the next build creates each item anew
	 * with freshly looked-up text instead of updating old views. The rebuild runs at once only
	 * while the popup is visible; otherwise it waits for the next show.
	 */
	@Override
	public final void updateContentDescriptions() {
		super.updateContentDescriptions();
		if (menuLayout != null) {
			menuLayout.removeAllViews();
			groups.clear();
		}
		if (isVisible()) {
			refresh();
		}
	}
	
	private LinearLayout menuLayout;
	/**
	 * One item view per action, kept across rebuilds so each view keeps its click listener and any
	 * extra buttons set up at creation; entries are only ever removed all at once.
	 */
	private final HashMap<ContactAction, ViewGroup> groups = new HashMap<ContactAction, ViewGroup>();
	private SettingEntry<Boolean> primaryFlag;
	private SettingEntry<Boolean> secondaryFlag;
	
	/**
	 * Returns an empty list when there is no client session, or the contact is null or deleted.
	 * The order of adds here does not set display order, because onShow tests contains in its own
	 * sequence. Example: kind 1, status 2, not signed in, no subchannel or active user, owner or
	 * admin, linkedUser offline, unprotected channel, and the name not an admin user gives
	 * SEND_ALERT, BLOCK_LAST, KICK_LAST, GAG_LAST, plus whatever the shared checks below add.
	 */
	private static List<ContactAction> buildMenuActions(Contact contact, ChannelUser activeOrErrorUser, String activeSubchannel, 
			ChannelUser otherActiveUser, ChannelUser linkedUser, RateState rateChannelMsg) {
		ArrayList<ContactAction> result = new ArrayList<ContactAction>();
		SessionManager session = AppState.getClient();
		if (session == null || contact == null || contact.isDeleted()) {
			return result;
		}
		int kind = contact.getKind();
		int status = contact.getStatus();
		if (session.isInitialized()) {
			// A favorite toggle is offered only for contacts the favorites facade already holds;
			// isOpen picks UNFAVORITE over FAVORITE.
			if (FavoritesFacade.INSTANCE.contains(contact)) {
				if (contact.isOpen()) {
					result.add(ContactAction.UNFAVORITE);
				} else {
					result.add(ContactAction.FAVORITE);
				}
			}
		}
		if (kind == 0) {
			if (session.isInitialized()) {
				boolean allowRename = !session.isSignedIn2() && !contact.isMuted();
				if (allowRename) {
					result.add(ContactAction.RENAME);
				}
				// The collector is handed the live result list, not a copy, so anything it adds
				// goes into the list this method returns, subject to the badge filter at the end.
				InvitePlugInHolder.INSTANCE.onReady(new ResendLinkCollector(contact, result));
				if (session.isInitialized() && !contact.isLocked() && session.getConversation().isSignOnSupported() && AppGlobals.getActiveConfig().isSignOnSupported()) {
					result.add(ContactAction.RESEND_SIGNON_LINK);
				}
				if (session.isInitialized() && !contact.isLocked() && contact.isBusy() && session.isContactSyncEnabled() && contact.isGuest()) {
					result.add(ContactAction.INVITE);
				}
			}
		} else if (kind == 1 || kind == 3 || kind == 4) {
			if (session.isInitialized()) {
				boolean canRename = kind == 1 && !session.isSignedIn2();
				if (canRename) {
					result.add(ContactAction.RENAME);
				}
			}
			if (status == 2) {
				if (session.isVibrate() == false) {
					// MUTE_SENDER needs a user resolved from the contact and the two channel
					// users; with none, the action is left out.
					ChannelUser user = resolveUser(contact, activeOrErrorUser, otherActiveUser);
					if (user != null) {
						result.add(ContactAction.MUTE_SENDER);
					}
				}
				if (session.isInitialized()) {
					if(kind == 4) {
						result.add(ContactAction.RENAME);
					}
					// Kind 4 can always invite here; kind 1 only when not signed in and with no
					// active subchannel and no active user.
					boolean canInvite = ((kind == 4) || (kind == 1 && !session.isSignedIn2() && activeSubchannel == null && activeOrErrorUser == null));
					if (canInvite) {
						result.add(ContactAction.INVITE);
					}
				}
				// The cast relies on every contact reaching this branch being a Channel2; any
				// other class would throw ClassCastException.
				Channel2 channel = (Channel2)contact;
				// In the signed-in branch, at most SEND_ALERT is offered, and only when the
				// channel has no dispatch state and its mode is allowed.
				if (session.isSignedIn2()) {
					if (channel.hasDispatchState() == false) {
						if (channel.isAllowedMode()) {
							result.add(ContactAction.SEND_ALERT);
						}
					}					
				} else {
					// With no subchannel and no active user, moderation targets linkedUser through
					// the LAST actions. Otherwise DISCONNECT is always offered, and the per-user
					// actions target activeOrErrorUser.
					if ((activeSubchannel == null) && (activeOrErrorUser == null)) {
						if (kind == 1) {
							if (channel.isOwnerOrAdmin()) {
								result.add(ContactAction.SEND_ALERT);
							}
							if (linkedUser != null && !linkedUser.isOnline() && channel.isOwnerAdminOrModerator()) {
								// TRUST_LAST is added only for protected channels and a linked
								// user who is not an admin. Block and kick follow for every
								// offline linked user that passes the check above.
								if(channel.isProtected() && !linkedUser.isAdmin()) {
									result.add(ContactAction.TRUST_LAST);
								}
								result.add(ContactAction.BLOCK_LAST);
								result.add(ContactAction.KICK_LAST);
								if (channel.isAdminUser(linkedUser.getName())) {
									result.add(ContactAction.UNGAG_LAST);
								} else {
									result.add(ContactAction.GAG_LAST);
								}
							}
						} else if (kind == 4) {
							result.add(ContactAction.SEND_ALERT);
						}
						// Rating needs both a rate state passed in and a ratable channel.
						if (rateChannelMsg != null && channel.isRatable()) {
							result.add(ContactAction.RATE_LAST);
						}
					} else {
						result.add(ContactAction.DISCONNECT);
						if (activeOrErrorUser != null && channel.isOwnerAdminOrModerator() && !activeOrErrorUser.isOnline()) {
							if(channel.isProtected() && !activeOrErrorUser.isAdmin()) {
								result.add(ContactAction.TRUST);
							}
							result.add(ContactAction.BLOCK);
							result.add(ContactAction.KICK);
							if(activeOrErrorUser.isTrusted()) {
								result.add(ContactAction.UNGAG);
							} else {
								result.add(ContactAction.GAG);
							}
						}
					}
				}
			} else if (status == 0) {
				// With status 0, kind 4 is the only kind that gets an action here, LEAVE.
				boolean canLeave = (kind == 4);
				if (canLeave) {
					result.add(ContactAction.LEAVE);
				}
			}
		}
		// This check runs for every kind, outside the kind branches, and only when no subchannel
		// or active user is set and the session is not in vibrate mode.
		if (activeSubchannel == null && activeOrErrorUser == null && !session.isVibrate()) {
			if (session.getConversation().findMute(contact) != null) {
				result.add(ContactAction.MUTE);
			}
		}
		// The config flag is read fresh on each build. The boolean returned by setMesh picks which
		// permission check applies, and in the second path only ChatUser contacts can get the
		// action.
		if (AppState.getConfig().enableSendLocationEntry().getValue()) {
			if (contact.setMesh(session.isSignedIn2())) {
				if (SeldezoActivity.checkAlertAllowed(contact, null, null)) {
					result.add(ContactAction.SEND_LOCATION);
				}
			} else {
				if (contact instanceof ChatUser) {
					if (SeldezoActivity.checkAudioSendAllowed(contact, null, null, true)) {
						result.add(ContactAction.SEND_LOCATION);
					}
				}
			}
		}
		// The cast assumes the feature-flags object is a DefaultContactUpdater; any other type
		// throws ClassCastException. DEFAULT_CONTACT is offered only while it reports inactive.
		if(!((DefaultContactUpdater)AppState.getFeatureFlags()).isActive()) {
			result.add(ContactAction.DEFAULT_CONTACT);
		}
		// Every action listed in the contact's badges is removed, including repeated entries, so
		// badges hide actions whatever branch added them.
		result.removeAll(contact.getBadges());
		return result;
	}
	
	/**
	 * A null view is ignored, which lets the RATE_LAST path pass null when its preconditions fail.
	 * Each item is unchecked before it is attached, and menuLayout must be non-null.
	 */
	private void addMenuItem(ViewGroup menu) {
		if (menu == null) {
			return;
		}
		MenuItemHelper.setMenuItemChecked(menu, false, false);
		menuLayout.addView(menu);
	}
	
	/**
	 * On first use, the view is created with the given id and this as its click listener, then
	 * cached. Later calls refresh only the text and icon; the id argument is then ignored, which
	 * is why DEFAULT_CONTACT sets its id itself.
	 */
	private ViewGroup getOrCreateItem(@NonNull ContactAction action, @IdRes int id, @Nullable String icon, @NonNull CharSequence text) {
		ViewGroup r = groups.get(action);
		if (r == null) {
			r = MenuItemHelper.createMenuItem(menuLayout.getContext(), id, icon, text, this);
			groups.put(action, r);
		} else {
			MenuItemHelper.setMenuText(r, text);
			MenuItemHelper.setMenuImage(r, icon);
		}
		return r;
	}
	
	private ViewGroup getOrCreateItemByKey(@NonNull ContactAction action, @IdRes int id, @Nullable String icon, @NonNull String key) {
		return getOrCreateItem(action, id, icon, AppState.getLanguageManager().lookupString(key));
	}
	
	/**
	 * Fills %username% in the localized template with secondaryUser's name, styled by the alias
	 * flag. It returns an empty string unless the item is a Channel2 and both secondaryUser and
	 * popupContent exist.
	 */
	private CharSequence getBlockLastText() {
		if (currentItem instanceof Channel2 && secondaryUser != null && popupContent != null) {
			String template = AppState.getLanguageManager().lookupString("details_menu_block_last");
			return AdapterUtils.createPlaceholderSpan(
					popupContent.getContext(), 
					template,
					"%username%", 
					getUserName(secondaryUser),
					AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
		}
		return "";
	}

	private CharSequence getGagLastText() {
		if (currentItem instanceof Channel2 && secondaryUser != null && popupContent != null) {
			String template = AppState.getLanguageManager().lookupString("details_menu_gag_last");
			return AdapterUtils.createPlaceholderSpan(
					popupContent.getContext(), 
					template,
					"%username%", 
					getUserName(secondaryUser),
					AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
		}
		return "";
	}

	/**
	 * Picks one of three localized strings from getLimitedCount. A count of 0 or below gives the
	 * no-votes string, 1 gives the one-vote string, and 1234 gives the many-votes string with
	 * %count% replaced by the default-locale formatting, for example "1,234".
	 */
	public static CharSequence getRateSummary(Contact channel) {
		if (channel instanceof Channel2) {
			TextFormatter f = AppState.getLanguageManager();
			int count = ((Channel2)channel).getLimitedCount();
			if (count < 1) {
				return f.lookupString("menu_rate_no_votes");
			} else if (count == 1) {
				return f.lookupString("menu_rate_one_vote");
			} else {
				return f.lookupString("menu_rate_many_votes").replace("%count%", NumberFormat.getInstance().format(count));
			}			
		}
		return "";
	}

	/**
	 * The name comes from the user of the stored message, and a null name becomes an empty string
	 * before substitution.
	 */
	private CharSequence getRateLastText() {
		if (currentItem instanceof Channel2 && message != null && popupContent != null) {
			String template = AppState.getLanguageManager().lookupString("details_menu_rate_last");
			String name = getUserName(message.getUser());
			return AdapterUtils.createPlaceholderSpan(
					popupContent.getContext(), 
					template,
					"%username%", 
					name != null ? name : "",
					AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
		}
		return "";
	}

	/**
	 * Nothing happens without a current item and a client session. Each handled code sets
	 * doUpdate, and refresh runs once at the end; unknown codes leave the menu as it is.
	 */
	@Override
	protected final void onEvent(Event e) {
		Contact channel = currentItem;
		if (channel == null) {
			return;
		}
		SessionManager session = AppState.getClient();
		if (session == null) {
			return;
		}
		boolean doUpdate = false;
		int code = e.getCode();
		switch (code) {
			case 7:
				// For code 7, a refresh happens for a KIND_CHANNEL contact while not signed in, or
				// whenever the recipient set contains the contact.
				doUpdate = (channel.getKind() == ChatEntry.KIND_CHANNEL) && !session.isSignedIn2();
				doUpdate |= ((RecipientSet)e).contains(channel);
				break;
			case 50:
				doUpdate = (channel.getKind() == ChatEntry.KIND_CHANNEL) && (channel.hasTag(((TextMessage)e).getText()));
				break;
			case 69:
				// For code 69, setState is called with false and then true around the clearing.
				// Because groups is emptied, every item is rebuilt from scratch, without an
				// explicit refresh call.
				setState(false, false, false);
				if (menuLayout != null) {
					menuLayout.removeAllViews();
					groups.clear();
				}
				setState(true, false, false);
				break;
			case 85:
				LoginRequest pic = (LoginRequest)e;
				// For code 85, only kind 1 channels with a matching name and mode 1 are handled.
				// If the value from getPassword names channelUser, setState is called and the
				// method returns without a refresh. If it names secondaryUser, that field is
				// cleared and the menu refreshes, so the LAST actions lose their target.
				if (channel.getKind() == 1) {
					if (ContactNames.namesEqual(pic.getUsername(), channel.getName())) {
						int mode = pic.getMode();
						if (mode == 1) {
							if (channelUser != null && channelUser.hasName(pic.getPassword())) {
								setState(false, true, false);
								return;
							} else if (secondaryUser != null && secondaryUser.hasName(pic.getPassword())) {
								doUpdate = true;
								secondaryUser = null;
							}
						}
					}
				}
				break;
			case 103:
				// The cast assumes that code 103 carries a Channel2 as its data.
				doUpdate = channel.sameAs((Channel2)e.getData());
				break;
		}
		if (doUpdate) {
			refresh();
		}
	}
	
	/**
	 * When the menu is not yet visible, it scrolls to the top. When it is visible, it records the
	 * focused child's position among the focusable children so focus can be restored after the
	 * rebuild. The actions are then rebuilt from the popup's current fields.
	 */
	@Override
	protected final void onShow() {
		IconTint currentColorStyle = IconTint.DEFAULT;
		if (popupContent == null) {
			return;
		}
		View focusedView = null;
		int focusedItemIndex = -1;
		if (!isVisible()) {
			scrollView.scrollTo(0, 0);
		} else {
			int childCount = menuLayout.getChildCount();
			int itemIndex = 0;
			// Only focusable children are counted, so focusedItemIndex is a position in the
			// focusable sequence, not a raw child index.
			for (int i = 0; i < childCount; i++) {
				View child = menuLayout.getChildAt(i);
				if (child.isFocusable()) {
					if (child.isFocused()) {
						focusedView = child;
						focusedItemIndex = itemIndex;
					}
					itemIndex++;
				}
			}
		}

		List<ContactAction> actions = buildMenuActions(currentItem, channelUser, currentName, roleUser, secondaryUser, message);
		
		// removeAllViews detaches the views, but groups still holds them, so the adds below
		// reattach the same instances with updated content.
		menuLayout.removeAllViews();
		SessionManager session = AppState.getClient();

		// The overlay entry does not come from buildMenuActions. It depends only on offline
		// delivery, an enabled overlay manager and a touchscreen, and hasOverlay picks remove or
		// create.
		boolean addXolo = session != null && session.canDeliverOffline(currentItem) && OverlayHolder.instance.getManager().isEnabled() && DeviceInfo2.hasTouchscreen();
		if (addXolo) {
			if (OverlayHolder.instance.getManager().hasOverlay(currentItem)) {
				addMenuItem(getOrCreateItemByKey(ContactAction.REMOVE_OVERLAY, R.id.details_menu_remove_overlay, "ic_xolo", "details_menu_remove_overlay"));
			} else {
				addMenuItem(getOrCreateItemByKey(ContactAction.CREATE_OVERLAY, R.id.details_menu_create_overlay, "ic_xolo", "details_menu_create_overlay"));
			}
		}
		if (actions.contains(ContactAction.SEND_ALERT)) {
			addMenuItem(getOrCreateItemByKey(ContactAction.SEND_ALERT, R.id.details_menu_send_alert, "ic_alert_message", "details_menu_send_alert"));
		}
		if (actions.contains(ContactAction.SEND_LOCATION)) {
			CharSequence name;
			if (currentItem != null || popupContent == null) {
				String template = AppState.getLanguageManager().lookupString("details_menu_send_location");
				name = AdapterUtils.createPlaceholderSpan(
					popupContent.getContext(), 
					template,
					"%name%", 
					ContactTileBinder.getDisplayName(currentItem, null),
					AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
			} else {
				name = "";
			}
			addMenuItem(getOrCreateItem(ContactAction.SEND_LOCATION, R.id.details_menu_send_location, "ic_location", name));
		}
		if (actions.contains(ContactAction.RENAME)) {
			// The label is chosen by kind: 4 uses the ad hoc text, 1 uses the channel text, and
			// every other kind or a null item uses the contact text.
			String renameText=(currentItem != null && currentItem.getKind()==4 ? AppState.getLanguageManager().lookupString("menu_rename_adhoc"): 
							(currentItem != null && currentItem.getKind() == 1 ? AppState.getLanguageManager().lookupString("menu_rename_channel"): 
							AppState.getLanguageManager().lookupString("menu_rename_contact")));
			addMenuItem(getOrCreateItem(ContactAction.RENAME, R.id.details_menu_rename, "ic_edit", renameText));
		}
		if (actions.contains(ContactAction.INVITE)) {
			String inviteText=(currentItem != null && (currentItem.getKind() == 4 || currentItem.getKind() == 0) ? AppState.getLanguageManager().lookupString("menu_adhoc_invite"): AppState.getLanguageManager().lookupString("menu_channel_invite"));
			addMenuItem(getOrCreateItem(ContactAction.INVITE, R.id.details_menu_invite, "ic_add_user", inviteText));
		}
		if (actions.contains(ContactAction.RESEND_SIGNON_LINK)) {
			String s = "menu_resend_signon";
			String icon = "ic_link";
			if (FeatureFlags.getInstance().isManualInviteCoworkersEnabled()) {
				s = "menu_reshare_signon";
				icon = "ic_share";
			}
			addMenuItem(getOrCreateItemByKey(ContactAction.RESEND_SIGNON_LINK, R.id.details_menu_resend_signon, icon, s));
		}
		if (actions.contains(ContactAction.MUTE)) {
			// isBlockedByMe switches both the icon and the template between mute and unmute. The
			// template also differs for kind 4 channels, other channels and non-channel contacts.
			String icon = currentItem != null && currentItem.isBlockedByMe() ? "ic_speaker_audio" : "ic_mute_contact";
			CharSequence label;
			if (currentItem != null && popupContent != null) {
				String template = null;
				if (currentItem instanceof Channel2) {
					if (currentItem.getKind() == 4) {
						template = currentItem.isBlockedByMe() ? "details_menu_unmute_adhoc" : "details_menu_mute_adhoc";
					} else {
						template = currentItem.isBlockedByMe() ? "details_menu_unmute_channel" : "details_menu_mute_channel";
					}
				} else {
					template = currentItem.isBlockedByMe() ? "details_menu_unmute_user" : "details_menu_mute_user";
				}
				label = AdapterUtils.createPlaceholderSpan(
						popupContent.getContext(), 
						AppState.getLanguageManager().lookupString(template),
						"%name%", 
						ContactTileBinder.getDisplayName(currentItem, null),
						AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
			} else {
				label = "";
			}
			addMenuItem(getOrCreateItem(ContactAction.MUTE, R.id.details_menu_mute, icon, label));
		}
		if (actions.contains(ContactAction.MUTE_SENDER)) {
			String icon;
			if (currentItem == null) {
				icon = "";
			} else {
				// The sender is resolved again here, once for the icon and once for the label.
				// canSearchLocally on its name picks the unmute or mute wording, and the label is
				// built with the application context.
				ChannelUser sender = resolveUser(currentItem, channelUser, roleUser);
				icon = sender != null && ChatProvider.getChat().canSearchLocally(sender.getName()) ? "ic_speaker_audio" : "ic_mute_contact";
			}
			CharSequence label;
			ChannelUser user;
			if (currentItem != null && ((user = resolveUser(currentItem, channelUser, roleUser))!=null)) {
				String template = ChatProvider.getChat().canSearchLocally(user.getName()) ? AppState.getLanguageManager().lookupString("details_menu_unmute_user") : AppState.getLanguageManager().lookupString("details_menu_mute_user");
				label = AdapterUtils.createPlaceholderSpan(
						AppGlobals.getAppContext(), 
						template,
						"%name%", 
						getUserName(user),
						AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
			} else {
				label = "";
			}
			addMenuItem(getOrCreateItem(ContactAction.MUTE_SENDER, R.id.details_menu_mute_channel_sender, icon, label));
		}
		if (actions.contains(ContactAction.TRUST)) {
			addMenuItem(getOrCreateItemByKey(ContactAction.TRUST, R.id.details_menu_add_trust, "ic_trust_user", "menu_add_trusted"));
		}
		if (actions.contains(ContactAction.BLOCK)) {
			// BLOCK is built by hand so that a clock button can be enabled at creation. That
			// button is renumbered to details_menu_block_time and wired to this. On reuse only the
			// text is refreshed, because the button setup stays with the cached view.
			ViewGroup item = groups.get(ContactAction.BLOCK);
			if (item == null) {
				item = MenuItemHelper.createMenuItem(menuLayout.getContext(), R.id.details_menu_block, "ic_block_user", AppState.getLanguageManager().lookupString("menu_block_user"), this);
				groups.put(ContactAction.BLOCK, item);
				
				View sep = item.findViewById(R.id.menu_separator1);
				sep.setVisibility(View.VISIBLE);
				
				ImageButton b1 = (ImageButton)item.findViewById(R.id.menu_button1);
				b1.setVisibility(View.VISIBLE);
				b1.setId(R.id.details_menu_block_time);
				Icons.setDrawable(b1, "ic_clock");
				b1.setOnClickListener(this);
				b1.setContentDescription(AppState.getLanguageManager().lookupString("block_temp"));
			} else {
				MenuItemHelper.setMenuText(item, AppState.getLanguageManager().lookupString("menu_block_user"));				
			}
			addMenuItem(item);
		}
		if (actions.contains(ContactAction.GAG)) {
			ViewGroup item = groups.get(ContactAction.GAG);
			if (item == null) {
				item = MenuItemHelper.createMenuItem(menuLayout.getContext(), R.id.details_menu_gag, "ic_gag_user", AppState.getLanguageManager().lookupString("menu_gag_user"), this);
				groups.put(ContactAction.GAG, item);
				
				View sep = item.findViewById(R.id.menu_separator1);
				sep.setVisibility(View.VISIBLE);

				ImageButton b1 = (ImageButton)item.findViewById(R.id.menu_button1);
				b1.setVisibility(View.VISIBLE);
				b1.setId(R.id.details_menu_gag_time);
				Icons.setDrawable(b1, "ic_clock");
				b1.setOnClickListener(this);
				b1.setContentDescription(AppState.getLanguageManager().lookupString("gag_temp"));
			} else {
				MenuItemHelper.setMenuText(item, AppState.getLanguageManager().lookupString("menu_gag_user"));				
			}
			addMenuItem(item);
		}
		if (actions.contains(ContactAction.UNGAG)) {
			addMenuItem(getOrCreateItemByKey(ContactAction.UNGAG, R.id.details_menu_ungag, "ic_ungag_user", "menu_ungag_user"));
		}
		if (actions.contains(ContactAction.KICK)) {
			addMenuItem(getOrCreateItemByKey(ContactAction.KICK, R.id.details_menu_kick, "ic_kick_user", "menu_kick_user"));
		}
		if (actions.contains(ContactAction.DISCONNECT)) {
			addMenuItem(getOrCreateItemByKey(ContactAction.DISCONNECT, R.id.details_menu_disconnect, "ic_cancel", "details_menu_disconnect"));
		}
		if (actions.contains(ContactAction.RATE_LAST)) {
			ViewGroup item = null;
			// When the item is not a Channel2 or there is no message, item stays null and
			// addMenuItem skips it.
			if (currentItem instanceof Channel2 && message != null) {
				item = groups.get(ContactAction.RATE_LAST);
				ImageButton b1a;
				ImageButton b2a;
				if (item == null) {					
					item = MenuItemHelper.createMenuItem(menuLayout.getContext(), -1, "ic_rate_user", getRateLastText(), null);
					groups.put(ContactAction.RATE_LAST, item);
					MenuItemHelper.setMenuInfo(item, getRateSummary(currentItem));

					View sep1 = item.findViewById(R.id.menu_separator1);
					sep1.setVisibility(View.VISIBLE);
					View sep2 = item.findViewById(R.id.menu_separator2);
					sep2.setVisibility(View.VISIBLE);
	
					b1a = (ImageButton)item.findViewById(R.id.menu_button1);
					b2a = (ImageButton)item.findViewById(R.id.menu_button2);
					b1a.setVisibility(View.VISIBLE);
					b2a.setVisibility(View.VISIBLE);
					b1a.setId(R.id.menu_vote_up);
					b2a.setId(R.id.menu_vote_down);
					b1a.setOnClickListener(this);
					b2a.setOnClickListener(this);
					b1a.setContentDescription(AppState.getLanguageManager().lookupString("button_vote_up"));
					b2a.setContentDescription(AppState.getLanguageManager().lookupString("button_vote_down"));
				} else {
					// The cached buttons are found by the vote ids assigned at creation; looking
					// up menu_button1 again would no longer find them.
					b1a = (ImageButton)item.findViewById(R.id.menu_vote_up);
					b2a = (ImageButton)item.findViewById(R.id.menu_vote_down);
					MenuItemHelper.setMenuText(item, getRateLastText());
					MenuItemHelper.setMenuInfo(item, getRateSummary(currentItem));				
				}
				
				int votes = ((Channel2)currentItem).getLimitedCount();
				int value = message.getVoteValue();
				// The buttons are active when the user already voted or the channel count is
				// positive. Example: votes 0 and value 0 disables both. A value of 1 tints
				// thumbs-up green and leaves thumbs-down default, while -1 tints thumbs-down red.
				b1a.setEnabled(value != 0 || votes > 0);
				b2a.setEnabled(value != 0 || votes > 0);
				Icons.setDrawableForStyle(b1a, "ic_thumb_up", value < 1 ? currentColorStyle : IconTint.GREEN);
				Icons.setDrawableForStyle(b2a, "ic_thumb_down", value > -1 ? currentColorStyle : IconTint.RED);
				b1a.setClickable(value != 0 || votes > 0);
				b2a.setClickable(value != 0 || votes > 0);
			}
			
			addMenuItem(item);
		}
		if (actions.contains(ContactAction.TRUST_LAST)) {
			CharSequence name;
			if (currentItem instanceof Channel2 && secondaryUser != null && popupContent != null) {
				String template = AppState.getLanguageManager().lookupString("details_menu_trust_last");
				name = AdapterUtils.createPlaceholderSpan(
						popupContent.getContext(), 
						template,
						"%username%", 
						getUserName(secondaryUser),
						AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
			} else {
				name = "";
			}
			addMenuItem(getOrCreateItem(ContactAction.TRUST_LAST, R.id.details_menu_trust_last, "ic_trust_user", name));
		}
		if (actions.contains(ContactAction.BLOCK_LAST)) {
			// Follows the same one-time clock-button setup as BLOCK, but with the last-user id.
			// getBlockLastText supplies the text both at creation and on reuse.
			ViewGroup item = groups.get(ContactAction.BLOCK_LAST);
			if (item == null) {
				CharSequence name = getBlockLastText();
				item = MenuItemHelper.createMenuItem(menuLayout.getContext(), R.id.details_menu_block_last, "ic_block_user", name, this);
				groups.put(ContactAction.BLOCK_LAST, item);
				
				View sep = item.findViewById(R.id.menu_separator1);
				sep.setVisibility(View.VISIBLE);

				ImageButton b1 = (ImageButton)item.findViewById(R.id.menu_button1);
				b1.setVisibility(View.VISIBLE);
				b1.setId(R.id.details_menu_block_time_last);
				Icons.setDrawable(b1, "ic_clock");
				b1.setOnClickListener(this);
				b1.setContentDescription(AppState.getLanguageManager().lookupString("block_temp"));
			} else {
				MenuItemHelper.setMenuText(item, getBlockLastText());				
			}
			addMenuItem(item);
		}
		if (actions.contains(ContactAction.GAG_LAST)) {
			// Follows the same pattern as BLOCK_LAST, with the gag icon, ids and template.
			ViewGroup item = groups.get(ContactAction.GAG_LAST);
			if (item == null) {
				CharSequence name = getGagLastText();
				item = MenuItemHelper.createMenuItem(menuLayout.getContext(), R.id.details_menu_gag_last, "ic_gag_user", name, this);
				groups.put(ContactAction.GAG_LAST, item);
				
				View sep = item.findViewById(R.id.menu_separator1);
				sep.setVisibility(View.VISIBLE);

				ImageButton b1 = (ImageButton)item.findViewById(R.id.menu_button1);
				b1.setVisibility(View.VISIBLE);
				b1.setId(R.id.details_menu_gag_time_last);
				Icons.setDrawable(b1, "ic_clock");
				b1.setOnClickListener(this);
				b1.setContentDescription(AppState.getLanguageManager().lookupString("gag_temp"));
			} else {
				MenuItemHelper.setMenuText(item, getGagLastText());				
			}
			addMenuItem(item);
		}
		if (actions.contains(ContactAction.UNGAG_LAST)) {
			CharSequence name;
			if (currentItem instanceof Channel2 && secondaryUser != null && popupContent != null) {
				String template = AppState.getLanguageManager().lookupString("details_menu_ungag_last");
				name = AdapterUtils.createPlaceholderSpan(
						popupContent.getContext(), 
						template,
						"%username%", 
						getUserName(secondaryUser),
						AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
			} else {
				name = "";
			}
			addMenuItem(getOrCreateItem(ContactAction.UNGAG_LAST, R.id.details_menu_ungag_last, "ic_ungag_user", name));
		}
		if (actions.contains(ContactAction.KICK_LAST)) {
			CharSequence name;
			if (currentItem instanceof Channel2 && secondaryUser != null && popupContent != null) {
				String template = AppState.getLanguageManager().lookupString("details_menu_kick_last");
				name = AdapterUtils.createPlaceholderSpan(
						popupContent.getContext(), 
						template,
						"%username%", 
						getUserName(secondaryUser),
						AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
			} else {
				name = "";
			}
			addMenuItem(getOrCreateItem(ContactAction.KICK_LAST, R.id.details_menu_kick_last, "ic_kick_user", name));
		}
		if (actions.contains(ContactAction.LEAVE)) {
			addMenuItem(getOrCreateItemByKey(ContactAction.LEAVE, R.id.details_menu_leave, "ic_delete", "menu_leave_adhoc"));
		}
		// Favorite actions are shown only while the facade is enabled, even when the builder
		// listed them.
		if (FavoritesFacade.INSTANCE.isEnabled()) {
			if (actions.contains(ContactAction.FAVORITE)) {
				addMenuItem(getOrCreateItemByKey(ContactAction.FAVORITE, R.id.details_menu_favorite, "ic_favorite", "details_menu_favorite"));
			}
			if (actions.contains(ContactAction.UNFAVORITE)) {
				addMenuItem(getOrCreateItemByKey(ContactAction.UNFAVORITE, R.id.details_menu_unfavorite, "ic_unfavorite", "details_menu_unfavorite"));
			}
		}
		if (actions.contains(ContactAction.DEFAULT_CONTACT)) {
			Contact item = getCurrentItem();
			// isOnlineNow decides between the clear and set variants. The cached view gets its id,
			// icon and text swapped, so a click reports whichever variant is current.
			boolean selected = (item != null) && item.isOnlineNow();

			
			int id = selected ? R.id.details_menu_clear_default_contact : R.id.details_menu_set_default_contact;
			String label = AppState.getLanguageManager().lookupString(selected ? "menu_clear_default_contact" : "menu_set_default_contact");
			String icon = selected ? "ic_default_remove" : "ic_default_set";

			ViewGroup menuItem = groups.get(ContactAction.DEFAULT_CONTACT);
			if (menuItem == null) {
				menuItem = MenuItemHelper.createMenuItem(menuLayout.getContext(), id, icon, label, this);
				groups.put(ContactAction.DEFAULT_CONTACT, menuItem);
			} else {
				menuItem.setId(id);
				MenuItemHelper.setMenuIcon(menuItem, icon);
				MenuItemHelper.setMenuText(menuItem, label);
			}
			addMenuItem(menuItem);
		}
		
		// Restore focus to the previously focused item, if any.
		if (focusedView != null) {
			// The same view object is refocused only if it is still attached under its id.
			// Otherwise focus moves to the focusable child at the old position, or to the last
			// child, but only if that last child is itself focusable.
			if (menuLayout.findViewById(focusedView.getId()) == focusedView) {
				// Restore focus to this view.
				focusedView.requestFocus();
			} else {
				// Otherwise focus the item at the previously focused position.
				int childCount = menuLayout.getChildCount();
				int focusableItemIndex = 0;
				for (int i = 0; i < childCount; i++) {
					View child = menuLayout.getChildAt(i);
					if (child.isFocusable()) {
						// If this item corresponds to the previously focused item
						// or this is the last item and we have not matched a previously
						// focused item, => set focus.
						if (focusableItemIndex == focusedItemIndex ||
							i == childCount - 1) {
							child.requestFocus();
							break;
						}
						focusableItemIndex++;
					}
				}
			}
		}
	}
	
	@Override
	protected final Drawable getButtonIcon(boolean expanded) {
		// Bounds are set to the intrinsic size so the drawable can be drawn directly; a null
		// lookup is returned unchanged.
		Drawable d = expanded ? Icons.getDrawable("ic_collapse") : Icons.getDrawable("ic_expand");
		if (d != null) {
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		return d;
	}
	
	@Override
	protected final boolean canShow() {
		// A rebuild that adds no items makes the popup unshowable.
		return (menuLayout != null) && (menuLayout.getChildCount() > 0);
	}
	
	@Override
	protected final boolean areButtonsVisible() {
		// Rebuilds the builder's inputs from the chat session instead of the popup fields and only
		// asks whether any action results. The subchannel passes through emptyToNull. The rate
		// state and the last user are fetched only when no subchannel and no channel user are
		// active, the same condition under which the builder uses them.
		if (!buttonsEnabled) {
			return false;
		}
		Contact channel = getCurrentItem();
		if (channel == null) {
			return false;
		}
		SessionManager session = ChatProvider.getChat();	
		String chan = null;
		ChannelUser subuser = null;
		ChannelUser lastuser = null;
		ChannelUser activeuser = null;
		RateState rate = null;
		if (channel instanceof Channel2) {
			if (channel.getKind() == 1) {
				ChannelRef r = session.getMediaManager();
				chan = ImageUtils.emptyToNull(r.getSubchannel());
				subuser = r.getChannelUser();
				if (chan == null && subuser == null) {
					rate = ((Channel2)channel).getActiveSpeakerOrNull();
				}
			}					
			activeuser = ((Channel2)channel).getCurrentSpeaker();
			if (chan == null && subuser == null) {
				lastuser = ((Channel2)channel).getModeratorSpeaker();
			}
		}	
		// Argument order matters: subuser fills the active-or-error slot, and activeuser is passed
		// as the other active user.
		return !buildMenuActions(channel, subuser, chan, activeuser, lastuser, rate).isEmpty();
	}
	
	@Override
	protected final void onReset() {
		// A reset simply rebuilds the menu through refresh.
		refresh();
	}
}
