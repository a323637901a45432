/*
 * Builds, labels, enables and acts on the context menu for a row in the home tabs contact list.
 * getItemCount rebuilds the shared items list of Counter-wrapped menu ids from the row type and
 * the contact's state. bindItemView turns each id into a localized label and icon and asks
 * isItemEnabled whether the item is usable. onItemClick maps the chosen id to a presenter or
 * activity action. The list is mutated in place and shared by all of these, so a position only
 * means something against the list from the latest getItemCount. An event listener, registered in
 * onReady and removed in onDismissed, rebuilds or redraws the menu when related state changes.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import app.channel.AdhocChat;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.channel.InvitedChannel;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.FeatureFlags;
import events.Event;
import favorites.FavoritesFacade;
import app.icons.Icons;
import app.invite.InvitePlugInHolder;
import app.language.TextFormatter;
import app.request.ContactRequest;
import app.request.RecipientSet;
import app.request.SortableRequest;
import app.settings2.AppSettings;
import app.util2.BooleanHolder;
import app.util2.Counter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.util.ArrayList;

final class ContactMenuAdapter2 extends MenuDialogController {

    private EventListener listener;

    /**
     * isSignedIn is stored as hideActions, and getItemCount treats it like isChannel, sending the
     * entry into the channel branch.
     */
    ContactMenuAdapter2(HomeTabsPage owner, ArrayList items, ContactRowBinder target, boolean isChannel, Contact contact, boolean isSignedIn, boolean showDelete, MainActivity act) {
        super(true, true);
        this.owner = owner;
        this.items = items;
        this.target = target;
        this.isChannel = isChannel;
        this.contact = contact;
        this.hideActions = isSignedIn;
        this.showDelete = showDelete;
        this.activity = act;
    }

    final HomeTabsPage owner;
    /**
     * Holds Counter objects whose value is a menu resource id; getItemCount clears and refills it.
     */
    final ArrayList items;
    final ContactRowBinder target;
    final boolean isChannel;
    final Contact contact;
    final boolean hideActions;
    final boolean showDelete;
    final MainActivity activity;

    @Override
    public final void onItemClick(View view, int itemIndex) {
        // Positions outside the current list do nothing.
        if ((itemIndex >= 0) && (itemIndex < items.size())) {
            int dialogID = ((Counter)items.get(itemIndex)).getValue();
            // Request rows, meaning contact requests and channel invitations, are handled here.
            // Any other row forwards the id together with the contact to MainActivity.
            if (target instanceof ContactRequestRow) {
                ContactRequestRow notice = (ContactRequestRow)target;
                SortableRequest request = notice.getItem2();
                if (request instanceof ContactRequest) {
                    if (dialogID == R.id.menu_accept) {
                        // Every handled choice ends with rejectEvent on the same request, accept
                        // included. An id that matches no branch for the request type does
                        // nothing.
                        owner.presenter.showPrompt(((ContactRequest)request).getName(), true, null);
                        owner.presenter.rejectEvent(request);
                    } else if (dialogID == R.id.menu_decline) {
                        owner.presenter.handleNotice(((ContactRequest)request).getName());
                        owner.presenter.rejectEvent(request);
                    } else if (dialogID == R.id.menu_block) {
                        owner.presenter.showBanner(((ContactRequest)request).getName());
                        owner.presenter.rejectEvent(request);
                    }
                } else if (request instanceof InvitedChannel) {
                    if (dialogID == R.id.menu_accept) {
                        owner.presenter.sendInvitation(((InvitedChannel)request).getChannelName(), ((InvitedChannel)request).getPasswordHash(), false);
                        owner.presenter.rejectEvent(request);
                    } else if (dialogID == R.id.menu_decline) {
                        owner.presenter.sendPendingMessage(((InvitedChannel)request).getChannelName());
                        owner.presenter.rejectEvent(request);
                    }
                }
            } else
                activity.onContactMenuItem(contact, dialogID, null, null);
            return;
        }
    }

    @Override
    public final int getItemCount() {
        // The menu is rebuilt from scratch on every count query, so computing the count and
        // filling the list happen in one pass.
        items.clear();
        if (target instanceof ContactRequestRow) {
            ContactRequestRow notice = (ContactRequestRow)target;
            SortableRequest request = notice.getItem2();
            if (request != null) {
                int noticeType = request.getType();
                // Type 1 gets accept, decline and block, and type 4 gets only accept and decline.
                // Any other type, or a null request, yields an empty menu.
                if ((noticeType == 1) || (noticeType == 4)) {
                    MenuBuilder.addItem(R.id.menu_accept, items);
                    MenuBuilder.addItem(R.id.menu_decline, items);
                }
                if (noticeType == 1)
                    MenuBuilder.addItem(R.id.menu_block, items);
            }
        } else {
            // Status-line rows get a short menu: the profile item when not signed in, and for
            // channels connect at status 0 or disconnect at status 2. Any other status adds no
            // channel item.
            if (target instanceof ContactStatusLine) {
                if (!owner.presenter.isSignedIn2())
                    MenuBuilder.addItem(R.id.menu_show_contact_profile, items);
                if (isChannel) {
                    int contactStatus = contact.getStatus();
                    if (contactStatus == 2)
                        MenuBuilder.addItem(R.id.menu_disconnect_channel, items);
                    else if (contactStatus == 0)
                        MenuBuilder.addItem(R.id.menu_connect_channel, items);
                }
            } else if (target instanceof ContactListItemView) {
                // With no chat entry for the contact, this branch adds nothing. The mute check
                // below looks up the same entry, so it adds nothing either.
                ChatEntry ce = owner.presenter.getConversation().getEntry(contact);
                if (ce != null) {
                    MenuBuilder.addItem(R.id.menu_open_talk, items);
                    HomeTabsPage.addFavoriteOption(owner, ce, items);
                    InvitePlugInHolder.INSTANCE.onReady(new ResendSignOnAction(ce, items));
        			if (!FeatureFlags.getInstance().isDefaultContactHidden())
        			{
	                    // Offers only the toggle that applies: clear when this entry is already
	                    // the default, set otherwise.
	                    int idResource = ce.isDefaultContact() ? R.id.menu_clear_default_contact : R.id.menu_set_default_contact;
	                    items.add(new Counter(idResource));
        			}
                    // This branch casts contact to Channel2, so it requires a Channel2 contact
                    // whether it was entered through isChannel or through hideActions.
                    if (isChannel || hideActions) {
                        int dstatus = ce.getStatus();
                        // Status 2 or 6 offers disconnect unless isFlag1 is set. When not signed
                        // in with channel editing enabled, it also offers invite. Status 0 offers
                        // connect unless isFlag1 or isFlag32 is set. For example, status 6 with
                        // isFlag1 true while signed in adds nothing here.
                        if ((dstatus == 2) || (dstatus == 6)) {
                            if (!((Channel2)contact).isFlag1())
                                MenuBuilder.addItem(R.id.menu_disconnect_channel, items);
                            AppSettings prefs = AppState.getConfig();
                            if (!owner.presenter.isSignedIn2()) {
                                if ((boolean)prefs.getChannelEditingEnabled().getValue())
                                    MenuBuilder.addItem(R.id.menu_channel_invite, items);
                            }
                        } else if ((dstatus == 0) && !(((Channel2)contact).isFlag1() || ((Channel2)contact).isFlag32()))
                            MenuBuilder.addItem(R.id.menu_connect_channel, items);

                    } else {
                        // Locked entries get no send items. Guests get text if text entry is
                        // enabled, then alert, then image, then location. Image also needs the
                        // recents live data to be true and the image-send check to pass. Non-guest
                        // entries get only resend-auth-request. The entry is cast to ChatUser
                        // here.
                        if (ce.isLocked() == false) {
                            if (((ChatUser)ce).isGuest()) {
                                if ((boolean)AppState.getConfig().allowTextMessageEntry().getValue())
                                    MenuBuilder.addItem(R.id.menu_send_text, items);
                                MenuBuilder.addItem(R.id.menu_send_alert, items);
                                if ((HomeTabsPage.getRecentsLiveData(owner) != null) && (boolean)HomeTabsPage.getRecentsLiveData(owner).getValue() && SeldezoActivity.checkImageSendAllowed(((ChatUser)ce), null, null, false))
                                    MenuBuilder.addItem(R.id.menu_send_image, items);
                                MenuBuilder.addItem(R.id.menu_send_location, items);
                            } else
                                MenuBuilder.addItem(R.id.menu_resend_auth_request, items);
                        }
                    }
                    if (HomeTabsPage.getCallback(owner).canDelete(contact))
                        MenuBuilder.addItem(R.id.menu_delete_contact, items);
                    if (!owner.presenter.isSignedIn2()) {
                        if (isChannel)
                            MenuBuilder.addItem(R.id.menu_channel_details, items);

                        AppSettings prefs = AppState.getConfig();
                        // Delete is offered in two cases. The first is showDelete set with channel
                        // editing enabled. The second is a channel with channel deletion enabled
                        // that is either an AdhocChat with a non-null inviter or a Channel2 whose
                        // isOwner is false.
                        if ((this.showDelete && (boolean)prefs.getChannelEditingEnabled().getValue())
                              || ((isChannel) && (boolean)prefs.getChannelDeletionEnabled().getValue()
                              		&& (((contact instanceof AdhocChat) && (((AdhocChat)contact).getInvitedBy() != null)) || (!((Channel2)contact).isOwner()))) )
                            MenuBuilder.addItem(R.id.menu_delete_contact, items);
                    }
                }
            }
            // Any row that is not a request row gets a mute toggle when muting isn't disabled and
            // an entry exists. It reads unmute when isBlockedByMe is true, and mute otherwise.
            if (!owner.presenter.isMuteDisabled()) {
                ChatEntry cm = owner.presenter.getConversation().getEntry(contact);
                if (cm != null) {
                    int itemID = cm.isBlockedByMe() ? R.id.menu_unmute : R.id.menu_mute;
                    items.add(new Counter(itemID));
                }
            }
        }
        return items.size();
    }

    @Override
    public final boolean isItemEnabled(int itemIndex) {
        // Positions outside the list are disabled. Ids with no rule below are enabled by default.
        if ((itemIndex >= 0) && (itemIndex < items.size())) {
            boolean _in;
            int dialogID = ((Counter)items.get(itemIndex)).getValue();
            ChatEntry ce = owner.presenter.getConversation().getEntry(contact);
            if (dialogID == R.id.details_menu_favorite) {
                // Most rules need an initialized presenter and a present, unmuted entry. Favorite
                // and unfavorite then split on whether FavoritesFacade already holds the entry.
                return this.owner.presenter.isInitialized() && (ce != null) && !ce.isMuted() && !FavoritesFacade.INSTANCE.contains(ce);
            } else if (dialogID == R.id.details_menu_unfavorite) {
                boolean itemEnabl = this.owner.presenter.isInitialized() && (ce != null) && !ce.isMuted() && FavoritesFacade.INSTANCE.contains(ce);
                return itemEnabl;
            } else if (dialogID == R.id.menu_delete_contact) {
                return this.owner.presenter.isInitialized() && (ce != null) && !ce.isMuted();
            } else if (dialogID == R.id.menu_connect_channel) {
                // Connect requires entry status 0 and disconnect requires status 2, on top of the
                // common conditions.
                boolean itemEnabl = this.owner.presenter.isInitialized() && (ce != null) && !ce.isMuted() && (ce.getStatus() == 0) ;
                return itemEnabl;
            } else if (dialogID == R.id.menu_disconnect_channel) {
                boolean itemEnabl = owner.presenter.isInitialized() && (ce != null) && !ce.isMuted() && (ce.getStatus() == 2) ;
                return itemEnabl;
            } else if (dialogID == R.id.menu_resend_auth_request) {
                return this.owner.presenter.isInitialized() && (ce != null) && !ce.isMuted();
            } else if (dialogID == R.id.menu_send_image) {
                // The item is enabled only when the check returns true and also sets the flag in
                // the BooleanHolder.
                BooleanHolder _out = new BooleanHolder();
                return SeldezoActivity.checkImageSendAllowed(ce, _out, null, false) && _out.getFlag();
            } else if (dialogID == R.id.menu_send_alert) {
                BooleanHolder _out = new BooleanHolder();
                return SeldezoActivity.checkAudioSendAllowed(ce, _out, null, false) && _out.getFlag();
            } else if (dialogID == R.id.menu_send_location) {
                if (ce != null && (boolean)AppState.getConfig().enableSendLocationEntry().getValue()) {
                    // setMesh's return value picks the check: the alert check when true, otherwise
                    // the audio-send check with its last argument true.
                    if (ce.setMesh(owner.presenter.isSignedIn2()))
                        _in = SeldezoActivity.checkAlertAllowed(ce, null, null);
                    else
                        _in = SeldezoActivity.checkAudioSendAllowed(ce, null, null, true);
                    return _in;
                }
            } else if (dialogID == R.id.menu_send_text) {
                if ((ce != null) && (boolean)AppState.getConfig().allowTextMessageEntry().getValue()) {
                    BooleanHolder _out = new BooleanHolder();
                    // Expanded entries use the text-send check, and the rest reuse the audio-send
                    // check. Both need the returned value and the holder flag.
                    if (ce.isExpanded()) {
                        return SeldezoActivity.checkTextSendAllowed(ce, _out, null) && _out.getFlag();
                    } else {
                        return SeldezoActivity.checkAudioSendAllowed(ce, _out, null, false) && _out.getFlag();
                    }
                }
            } else if (dialogID == R.id.menu_channel_invite) {
                // Invite additionally requires the entry to be the root.
                return this.owner.presenter.isInitialized() && (ce != null) && ce.isRoot();
            }
            return true;
        }
        return false;
    }

    @Override
    public final void bindItemView(View view, int itemIndex) {
        TextFormatter lang = AppState.getLanguageManager();
        ImageView iv = (ImageView)view.findViewById(R.id.info_icon);
        TextView tv = (TextView)view.findViewById(R.id.name_text);
        // The default icon is ic_connect_channel, kept for the connect and disconnect ids, which
        // set only their text. Unknown ids and out-of-range positions clear the icon and leave the
        // text null.
        String itemIcon = "ic_connect_channel";
        String itemText = null;
        if ((itemIndex >= 0) && (itemIndex < items.size())) {
            int itemID = ((Counter)items.get(itemIndex)).getValue();
            if (itemID == R.id.menu_accept) {
                itemText = lang.lookupString("accept");
                itemIcon = "ic_accept_contact";
            } else if (itemID == R.id.menu_decline) {
                itemText = lang.lookupString("decline");
                itemIcon = "ic_decline_contact";
            } else if (itemID == R.id.menu_block) {
                itemText = lang.lookupString("block");
                itemIcon = "ic_block_user";
            } else if (itemID == R.id.menu_show_contact_profile) {
                itemText = lang.lookupString("menu_show_contact_profile");
                itemIcon = "ic_person";
            } else if (itemID == R.id.menu_disconnect_channel) {
                // getConnectMenuText takes false for the disconnect label and true for connect.
                itemText = ContactTileBinder.getConnectMenuText(contact, false);
            } else if (itemID == R.id.menu_connect_channel) {
                itemText = ContactTileBinder.getConnectMenuText(contact, true);
            } else if (itemID == R.id.menu_open_talk) {
                itemText = lang.lookupString("menu_talk");
                itemIcon = "ic_microphone";
            } else if (itemID == R.id.menu_channel_invite) {
                itemText = lang.lookupString("menu_channel_invite");
                itemIcon = "ic_add_user";
            } else if (itemID == R.id.menu_send_alert) {
                itemText = lang.lookupString("menu_send_call_alert");
                itemIcon = "ic_alert_message";
            } else if (itemID == R.id.menu_send_image) {
                itemText = lang.lookupString("menu_send_image");
                itemIcon = "ic_camera";
            } else if (itemID == R.id.menu_send_location) {
                itemText = lang.lookupString("menu_send_location");
                itemIcon = "ic_location";
            } else if (itemID == R.id.menu_send_text) {
                itemText = lang.lookupString("menu_send_text");
                itemIcon = "ic_send";
            } else if (itemID == R.id.details_menu_favorite) {
                itemText = lang.lookupString("details_menu_favorite");
                itemIcon = "ic_favorite";
            } else if (itemID == R.id.details_menu_unfavorite) {
                itemText = lang.lookupString("details_menu_unfavorite");
                itemIcon = "ic_unfavorite";
            } else if (itemID == R.id.menu_set_default_contact) {
                itemText = lang.lookupString("menu_set_default_contact");
                itemIcon = "ic_default_set";
            } else if (itemID == R.id.menu_clear_default_contact) {
                itemText = lang.lookupString("menu_clear_default_contact");
                itemIcon = "ic_default_remove";
            } else if (itemID == R.id.details_menu_resend_signon) {
            	// The feature flag chooses between the reshare wording with a share icon and the
            	// resend wording with a link icon.
            	if (FeatureFlags.getInstance().isManualInviteCoworkersEnabled()) {
                    itemText = lang.lookupString("menu_reshare_signon");
                    itemIcon = "ic_share";
            	} else {
	                itemText = lang.lookupString("menu_resend_signon");
	                itemIcon = "ic_link";
            	}
            } else if (itemID == R.id.menu_resend_auth_request) {
                itemText = lang.lookupString("menu_resend_auth_request");
                itemIcon = "ic_replay";
            } else if (itemID == R.id.menu_channel_details) {
                itemText = lang.lookupString("menu_channel_details");
                itemIcon = "ic_people";
            } else if (itemID == R.id.menu_delete_contact) {
                itemText = lang.lookupString(isChannel ? "menu_delete_channel" : "menu_delete_contact");
                itemIcon = "ic_delete";
            } else if (itemID == R.id.menu_mute) {
                itemText = ContactTileBinder.getMuteMenuText(contact, true);
                itemIcon = "ic_mute_contact";
            } else if (itemID == R.id.menu_unmute) {
                itemText = ContactTileBinder.getMuteMenuText(contact, false);
                itemIcon = "ic_speaker_audio";
            } else
                itemIcon = null;
        } else
            itemIcon = null;
        tv.setText(itemText);
        // A null icon hides the image with GONE, so it takes no layout space.
        iv.setVisibility((itemIcon == null) ? View.GONE : View.VISIBLE);
        Icons.setDrawable(iv, itemIcon);
        // The enabled state is recomputed on each bind, so the row and its icon reflect the
        // entry's current state whenever the row is drawn.
        boolean isEnabl = isItemEnabled(itemIndex);
        iv.setEnabled(isEnabl);
        view.setEnabled(isEnabl);
    }

    @Override
    public final void onDismissed() {
        // Passes this menu's dialog to owner.showDialog, then unregisters and drops the listener
        // added in onReady.
        owner.showDialog(dialog);
        SeldezoBaseApplication.removeEventListener(listener);
        listener = null;
    }

    @Override
    public final void onReady() {
        listener = new EventListener() {
			@Override
	        public final void showItem(@NonNull Event e) {
	            int tag = e.getType();
	            // These types trigger a full rebuild. Type 7 rebuilds only when its RecipientSet
	            // contains this contact. Type 102 only redraws, with no rebuild, when its data is
	            // the same chat entry as the contact. These casts require events of those types to
	            // carry those classes.
	            if ((tag == 0) || (tag == 1) || (tag == 21) || (tag == 22) || (tag == 23) || (tag == 24) || (tag == 100) || (tag == 54))
	                rebuildList();
	            else if (tag == 7) {
	                if (((RecipientSet)e).contains(contact))
	                    rebuildList();
	            } else if (tag == 102) {
	                if (contact.sameAs(((ChatEntry)e.getData())))
	                    notifyDataChanged();
	            }
			}

			@Override
			public final void close2() {
				// Like those in ChannelStatusHandler, the remaining callbacks only forward to
				// EventDispatcher with this listener.
				EventDispatcher.onStop(this);
			}

			@Override
			public final void dismiss() {
				EventDispatcher.onReset(this);
			}

			@Override
			public final void reload() {
				EventDispatcher.onStart(this);
			}

			@Override
			public final void setLoading(boolean isLoading) {
				EventDispatcher.onFlagChanged(this, isLoading);
			}

			@Override
			public final void showContent() {
				EventDispatcher.onResume(this);
			}

			@Override
			public final void showMessage(String msg) {
				EventDispatcher.onNameChanged(this, msg);
			}

        };
        SeldezoBaseApplication.addEventListener(listener);
    }
}
