/*
 * Menu dialog for one recents entry on the home tabs page. getItemCount rebuilds the shared
 * menuItems list from the presenter's state, the contact's entry in the contact list, the mode and
 * the type of the source chat item. bindItemView, isItemEnabled and onItemClick then read that
 * list by position, so they rely on getItemCount having filled it. Copy, open-location and
 * recents-delete clicks are handled here, and the other ids go to MainActivity.onContactMenuItem.
 * While the menu is shown, an event listener rebuilds the list or dismisses the menu for certain
 * event codes.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.channel.ChatEntry;
import app.channel.Channel2;
import app.contacts.model.Contact;
import app.contacts.model.ContactAction;
import app.core2.AppState;
import app.core2.FeatureFlags;
import app.core2.ImageUtils;
import app.icons.Icons;
import app.invite.InvitePlugInHolder;
import app.language.TextFormatter;
import app.messages.ChatItem;
import app.util2.Counter;

import com.ibnux.banten.R;

import events.Event;

import favorites.FavoritesFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class RecentsMenuAdapter extends MenuDialogController {
    final HomeTabsPage host;
    /**
     * Set only while the menu is shown: registered in onReady, unregistered and cleared in
     * onDismissed.
     */
    private EventListener listener;
    final Contact item;
    /**
     * Only the values 1, 3 and 4 change the menu. All three allow connect and disconnect entries,
     * and 4 also replaces recents delete with the leave-adhoc entry when the contact is in the
     * contact list.
     */
    final int mode;
    /**
     * List supplied by the caller and refilled on every getItemCount call. Each Counter carries a
     * menu id as its value, and every position argument in this class indexes into it.
     */
    final ArrayList<Counter> menuItems;
    /**
     * Chat item the menu was opened for, possibly null. Its type decides which copy and location
     * entries appear.
     */
    final ChatItem source;

    RecentsMenuAdapter(HomeTabsPage homeTabsPage, ArrayList arrayList, Contact contact, int mode, ChatItem chatItem) {
        super(true, true);
        this.host = homeTabsPage;
        this.menuItems = arrayList;
        this.item = contact;
        this.mode = mode;
        this.source = chatItem;
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final void bindItemView(View view, int position) {
        TextFormatter languageManager = AppState.getLanguageManager();
        ImageView imageView = (ImageView) view.findViewById(R.id.info_icon);
        TextView textView = (TextView) view.findViewById(R.id.name_text);
        // Starts as the delete icon, which only the leave-adhoc and recents-delete entries keep.
        // Unknown ids and out-of-range positions set it to null.
        String icon = "ic_delete";
        String title = null;
        // An out-of-range position binds a null title and hides the icon instead of throwing.
        if (position >= 0 && position < this.menuItems.size()) {
            int itemId = this.menuItems.get(position).getValue();
            if (itemId == R.id.menu_open_history) {
                title = languageManager.lookupString("menu_show_history");
                icon = "ic_history";
            } else if (itemId == R.id.details_menu_favorite) {
                title = languageManager.lookupString("details_menu_favorite");
                icon = "ic_favorite";
            } else if (itemId == R.id.details_menu_unfavorite) {
                title = languageManager.lookupString("details_menu_unfavorite");
                icon = "ic_unfavorite";
            } else if (itemId == R.id.menu_set_default_contact) {
                title = languageManager.lookupString("menu_set_default_contact");
                icon = "ic_default_set";
            } else if (itemId == R.id.menu_clear_default_contact) {
                title = languageManager.lookupString("menu_clear_default_contact");
                icon = "ic_default_remove";
            } else if (itemId == R.id.menu_disconnect_channel) {
                // ContactTileBinder builds the connect, disconnect, mute and unmute titles for
                // this contact. Disconnect and unmute pass false; connect and mute pass true.
                title = ContactTileBinder.getConnectMenuText(this.item, false);
                icon = "ic_connect_channel";
            } else if (itemId == R.id.menu_connect_channel) {
                title = ContactTileBinder.getConnectMenuText(this.item, true);
                icon = "ic_connect_channel";
            } else if (itemId == R.id.menu_recents_copy_alert) {
                title = languageManager.lookupString("menu_recents_copy_alert");
                icon = "ic_copy";
            } else if (itemId == R.id.menu_recents_copy_location) {
                title = languageManager.lookupString("menu_recents_copy_location");
                icon = "ic_copy";
            } else if (itemId == R.id.menu_recents_open_location) {
                title = languageManager.lookupString("menu_recents_open_location");
                icon = "ic_location";
            } else if (itemId == R.id.menu_delete_contact) {
                title = languageManager.lookupString("menu_leave_adhoc");
            } else if (itemId == R.id.menu_recents_copy_text_message) {
                title = languageManager.lookupString("menu_recents_copy_text_message");
                icon = "ic_copy";
            } else if (itemId == R.id.menu_recents_delete) {
                title = languageManager.lookupString("menu_recents_delete");
            } else if (itemId == R.id.menu_mute) {
                title = ContactTileBinder.getMuteMenuText(this.item, true);
                icon = "ic_mute_contact";
            } else if (itemId == R.id.menu_unmute) {
                title = ContactTileBinder.getMuteMenuText(this.item, false);
                icon = "ic_speaker_audio";
            } else if (itemId == R.id.details_menu_resend_signon) {
                // With the manual-invite feature flag on, the entry reads as reshare with the
                // share icon; with it off, it reads as resend with the link icon.
                if (FeatureFlags.getInstance().isManualInviteCoworkersEnabled()) {
                    title = languageManager.lookupString("menu_reshare_signon");
                    icon = "ic_share";
                } else {
                    title = languageManager.lookupString("menu_resend_signon");
                    icon = "ic_link";
                }
            } else {
                icon = null;
            }
        } else {
            icon = null;
        }
        textView.setText(title);
        // A null icon hides the image. The row and the icon then take the enabled state from
        // isItemEnabled, so entries that cannot act look disabled.
        imageView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        Icons.setDrawable(imageView, icon);
        boolean enabled = isItemEnabled(position);
        imageView.setEnabled(enabled);
        view.setEnabled(enabled);
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final int getItemCount() {
        // Clearing first makes each call a full rebuild, so repeated calls do not duplicate
        // entries and the count follows the presenter's current state.
        this.menuItems.clear();
        // History is offered only when history is allowed, enabled and present.
        if (this.host.presenter.isHistoryAllowed() && this.host.presenter.isHistoryEnabled() && this.host.presenter.getHistory() != null) {
            MenuBuilder.addItem(R.id.menu_open_history, this.menuItems);
        }
        // Favourite, resend sign-on, default, mute and channel entries are added only when the
        // contact is found in the contact list.
        ChatEntry entry = this.host.presenter.getContactList().find(this.item);
        if (entry != null) {
            HomeTabsPage.addFavoriteOption(this.host, entry, this.menuItems);
            HomeTabsPage homeTabsPage = this.host;
            ArrayList<Counter> arrayList = this.menuItems;
            Objects.requireNonNull(homeTabsPage);
            // Any resend sign-on entry is added by ResendSignOnAction, which gets the entry and
            // this same list and runs through InvitePlugInHolder.onReady.
            InvitePlugInHolder.INSTANCE.onReady(new ResendSignOnAction(entry, arrayList));
            List<ContactAction> badges = entry.getBadges();
            // The default-contact toggle is skipped when the feature flags lock it or the entry
            // carries a DEFAULT_CONTACT badge. Otherwise it offers clear for the current default
            // and set for any other entry.
            if (!AppState.getFeatureFlags().isDefaultContactLocked() && !badges.contains(ContactAction.DEFAULT_CONTACT)) {
                this.menuItems.add(new Counter(entry.isDefaultContact() ? R.id.menu_clear_default_contact : R.id.menu_set_default_contact));
            }
            // The mute toggle is skipped when mute is disabled or the entry carries a MUTE badge.
            // Otherwise it offers unmute when isBlockedByMe is true and mute when it is false.
            if (!this.host.presenter.isMuteDisabled() && !badges.contains(ContactAction.MUTE)) {
                this.menuItems.add(new Counter(entry.isBlockedByMe() ? R.id.menu_unmute : R.id.menu_mute));
            }
            int status = entry.getStatus();
            int mode = this.mode;
            // In modes 1, 3 and 4 the contact must be a Channel2, or the cast throws. isFlag1
            // suppresses both channel entries. Status 2 or 6 adds disconnect, and status 0 adds
            // connect unless isFlag32 is set. Example: mode 3, status 6 and isFlag1 false give
            // disconnect, while status 1 gives neither.
            if (mode == 1 || mode == 3 || mode == 4) {
                Contact contact = this.item;
                if (!((Channel2) contact).isFlag1()) {
                    if (status != 2 && status != 6) {
                        if (status == 0 && !((Channel2) contact).isFlag32()) {
                            MenuBuilder.addItem(R.id.menu_connect_channel, this.menuItems);
                        }
                    } else {
                        MenuBuilder.addItem(R.id.menu_disconnect_channel, this.menuItems);
                    }
                }
            }
        }
        ChatItem chatItem = this.source;
        // Type 2 adds copy alert when the text is not empty. Type 512 always adds open location,
        // plus copy location when the text is not empty. Type 4096 adds copy text message when the
        // text is not empty. A null source or any other type adds nothing here.
        if (chatItem != null && chatItem.getType() == 2) {
            if (!ImageUtils.isEmpty(this.source.getText())) {
                MenuBuilder.addItem(R.id.menu_recents_copy_alert, this.menuItems);
            }
        } else {
            ChatItem chatItem2 = this.source;
            if (chatItem2 != null && chatItem2.getType() == 512) {
                MenuBuilder.addItem(R.id.menu_recents_open_location, this.menuItems);
                if (!ImageUtils.isEmpty(this.source.getText())) {
                    MenuBuilder.addItem(R.id.menu_recents_copy_location, this.menuItems);
                }
            } else {
                ChatItem chatItem3 = this.source;
                if (chatItem3 != null && chatItem3.getType() == 4096 && !ImageUtils.isEmpty(this.source.getText())) {
                    MenuBuilder.addItem(R.id.menu_recents_copy_text_message, this.menuItems);
                }
            }
        }
        // Exactly one closing entry is added: leave-adhoc in mode 4 with the contact in the list,
        // recents delete in every other case. As a result the returned count is never 0.
        if (entry != null && this.mode == 4) {
            MenuBuilder.addItem(R.id.menu_delete_contact, this.menuItems);
        }
        if (this.mode != 4 || entry == null) {
            MenuBuilder.addItem(R.id.menu_recents_delete, this.menuItems);
        }
        return this.menuItems.size();
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final boolean isItemEnabled(int position) {
        // Out-of-range positions report false.
        boolean enabled = false;
        if (position >= 0 && position < this.menuItems.size()) {
            int itemId = this.menuItems.get(position).getValue();
            // The entry is looked up again on every call, so enabled states follow contact-list
            // changes made after getItemCount.
            ChatEntry entry = this.host.presenter.getContactList().find(this.item);
            // Favourite needs sign-in, a present entry that is not muted, and an entry not yet in
            // FavoritesFacade. Unfavourite has the same first three conditions but needs the entry
            // to be a favourite already.
            if (itemId == R.id.details_menu_favorite) {
                if (this.host.presenter.isSignedIn() && entry != null && !entry.isMuted()) {
                    enabled = !FavoritesFacade.INSTANCE.contains(entry);
                }
            } else if (itemId == R.id.details_menu_unfavorite) {
                if (this.host.presenter.isSignedIn() && entry != null && !entry.isMuted() && FavoritesFacade.INSTANCE.contains(entry)) {
                    return true;
                }
                return false;
            } else if (itemId == R.id.menu_connect_channel) {
                // Connect needs status 0 and disconnect needs status 2, each with sign-in and a
                // present, unmuted entry. A disconnect entry added for status 6 is therefore shown
                // disabled.
                if (this.host.presenter.isSignedIn() && entry != null && !entry.isMuted() && entry.getStatus() == 0) {
                    return true;
                }
                return false;
            } else if (itemId == R.id.menu_disconnect_channel) {
                if (this.host.presenter.isSignedIn() && entry != null && !entry.isMuted() && entry.getStatus() == 2) {
                    return true;
                }
                return false;
            } else if (itemId == R.id.menu_delete_contact) {
                // Leave-adhoc needs sign-in and a present entry. Every id not tested above, such
                // as history, copy or recents delete, is always enabled.
                return this.host.presenter.isSignedIn() && entry != null;
            } else {
                return true;
            }
        }
        return enabled;
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final void onItemClick(View view, int position) {
        boolean copyFailed;
        MainActivity mainActivity = this.host.activity;
        // Clicks are ignored when the host has no activity or the position is out of range.
        if (mainActivity != null && position >= 0 && position < this.menuItems.size()) {
            int itemId = this.menuItems.get(position).getValue();
            boolean failed = false;
            if (itemId == R.id.menu_recents_copy_alert) {
                // A null source counts as success, so no toast is shown. Only a copy that
                // copyToClipboard reports as failed shows the unknown-error toast, and the
                // location and text-message copies below follow the same rule.
                if (this.source != null && !UiUtils.copyToClipboard(this.source.getText())) {
                    copyFailed = true;
                } else {
                    copyFailed = false;
                }
                if (copyFailed) {
                    mainActivity.showToastText(AppState.getLanguageManager().lookupString("error_unknown"));
                    return;
                }
                return;
            } else if (itemId == R.id.menu_recents_copy_location) {
                if (this.source != null && !UiUtils.copyToClipboard(this.source.getText())) {
                    failed = true;
                }
                if (failed) {
                    mainActivity.showToastText(AppState.getLanguageManager().lookupString("error_unknown"));
                    return;
                }
                return;
            } else if (itemId == R.id.menu_recents_open_location) {
                UiUtils.pickMapLocation(mainActivity, this.item, null, this.source, true);
                return;
            } else if (itemId == R.id.menu_recents_copy_text_message) {
                if (this.source != null && !UiUtils.copyToClipboard(this.source.getText())) {
                    failed = true;
                }
                if (failed) {
                    mainActivity.showToastText(AppState.getLanguageManager().lookupString("error_unknown"));
                    return;
                }
                return;
            } else {
                // Recents delete removes the contact from the presenter's recents directly.
                // Leave-adhoc and every other id, such as history, favourite, mute or connect, are
                // passed to MainActivity.onContactMenuItem.
                if (itemId != R.id.menu_delete_contact) {
                    if (itemId == R.id.menu_recents_delete) {
                        this.host.presenter.getRecents().removeItem(this.item);
                        return;
                    }
                }
                mainActivity.onContactMenuItem(this.item, itemId, null, null);
            }
        }
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final void onDismissed() {
        // Unregisters the listener added in onReady so events stop reaching a dismissed menu.
        this.host.activity.clearDialog(this.dialog);
        SeldezoBaseApplication.removeEventListener(this.listener);
        // Clearing the field drops the unregistered listener, so the next onReady starts with a
        // fresh one.
        this.listener = null;
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final void onReady() {
        // Registered only while shown. Every callback except showItem keeps the default.
        EventListener menuViewCallbacks = new EventListener() {
            @Override // com.seldezo.ui.EventListener
            public final void close2() {
                EventListener.super.close2();
            }

            @Override // com.seldezo.ui.EventListener
            public final void dismiss() {
                EventListener.super.dismiss();
            }

            @Override // com.seldezo.ui.EventListener
            public final void reload() {
                EventListener.super.reload();
            }

            @Override // com.seldezo.ui.EventListener
            public final void setLoading(boolean loading) {
                EventListener.super.setLoading(loading);
            }

            @Override // com.seldezo.ui.EventListener
            public final void showContent() {
                EventListener.super.showContent();
            }

            @Override // com.seldezo.ui.EventListener
            public final void showMessage(String message) {
                EventListener.super.showMessage(message);
            }

            @Override // com.seldezo.ui.EventListener
            public final void showItem(@NonNull Event event) {
                // Codes 0, 1, 54 and 21 to 24 rebuild the list so the shown entries track the
                // change. Codes 55 and 100 dismiss the menu, and every other code is ignored.
                switch (event.getCode()) {
                    case 0:
                    case 1:
                    case 54:
                        RecentsMenuAdapter.this.rebuildList();
                        return;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        RecentsMenuAdapter.this.rebuildList();
                        return;
                    case 55:
                    case 100:
                        RecentsMenuAdapter.this.dismiss();
                        return;
                    default:
                        return;
                }
            }
        };
        // The instance is kept so onDismissed can remove exactly the listener that was added.
        this.listener = menuViewCallbacks;
        SeldezoBaseApplication.addEventListener(menuViewCallbacks);
    }
}
