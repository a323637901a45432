/*
 * Drives a per-user action menu for a details screen. getItemCount rebuilds the shared items list
 * from the current session, the contact and the owner's selected channel. bindItemView renders
 * each entry's label, icon and optional timer button, and onItemClick passes the chosen entry to a
 * DetailsScreen action. Because the items list is shared, binds and clicks see the list as
 * getItemCount last rebuilt it. onReady registers an application-wide event listener that rebuilds
 * the list when relevant events arrive, and onDismissed unregisters it, so the two calls are
 * expected as a pair.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.contacts.model.ContactObserver;
import app.core2.AppState;
import events.Event;
import app.icons.Icons;
import app.language.TextFormatter;
import app.request.RecipientSet;
import app.request.TextMessage;
import app.util2.Counter;

import com.ibnux.banten.R;

import java.util.ArrayList;

final class ContactMenuAdapter extends MenuDialogController {

    ContactMenuAdapter(DetailsScreen owner, ArrayList<Counter> items, Contact contact, int position, MainActivity activity) {
        super(true, true);
        this.owner = owner;
        this.items = items;
        this.contact = contact;
        this.position = position;
        this.activity = activity;
    }

    /**
     * Screen whose account flow gates clicks and whose selected contact decides which channel
     * entries appear.
     */
    final DetailsScreen owner;
    /**
     * Menu entries held as Counter values carrying R.id menu ids. The list is cleared and refilled
     * on every getItemCount call, and bind and click index into it by position.
     */
    final ArrayList<Counter> items;
    /**
     * Set in onReady and cleared in onDismissed, so it is null outside that window.
     */
    private EventListener listener;
    private ContactObserver observer;
    final Contact contact;
    /**
     * Handed to the timer-button listeners that bindItemView creates for the block and gag
     * entries.
     */
    final int position;
    final MainActivity activity;

    @Override
    public final void onItemClick(View v, int which) {
        // Clicks are ignored unless the owner's account flow is active.
        if (!owner.accountFlow.isActive()) {
            return;
        }
        // Rejects a position that no longer fits the list, for example after getItemCount has
        // rebuilt it with fewer entries.
        if (which < 0 || which >= items.size()) {
            return;
        }
        Counter item = items.get(which);
        // Each value is an R.id menu id. An id matching none of the branches below does nothing.
        int action = item.getValue();
        if (action == R.id.menu_add_to_contacts) {
            DetailsScreen.addUserContact(owner, contact.getName());
        } else if (action == R.id.menu_open_talk) {
            activity.openContact(contact, 1);
        } else if (action == R.id.menu_block_user) {
            DetailsScreen.callBlockUser(owner, contact.getName());
        } else if (action == R.id.menu_add_gag) {
            DetailsScreen.callGagUser(owner, contact.getName());
        } else if (action == R.id.menu_rem_gag) {
            DetailsScreen.callUngagUser(owner, contact.getName());
        } else if (action == R.id.menu_kick_user) {
            DetailsScreen.callKickUser(owner, contact.getName());
        } else if (action == R.id.menu_add_trust) {
            DetailsScreen.callTrustUser(owner, contact.getName());
        } else if (action == R.id.menu_rem_trust) {
            DetailsScreen.applyGag(owner, contact.getName());
        } else if (action == R.id.menu_add_moder) {
            DetailsScreen.addModerator(owner, contact.getName());
        } else if (action == R.id.menu_rem_moder) {
            DetailsScreen.untrustUser(owner, contact.getName());
        } else if (action == R.id.menu_add_admin) {
            DetailsScreen.addAdmin(owner, contact.getName());
        } else if (action == R.id.menu_rem_admin) {
            DetailsScreen.removeUserRole(owner, contact.getName());
        } else if (action == R.id.menu_report_user) {
            DetailsScreen.reportUser(owner, contact.getName());
        } else if (action == R.id.menu_mute_user) {
            DetailsScreen.muteSender(owner, contact.getName());
        } else if (action == R.id.menu_unmute_user) {
            DetailsScreen.unmuteSender(owner, contact.getName());
        }
    }

    @Override
    public final int getItemCount() {
        // Starts from an empty list on every call, so the count reflects the current session
        // state. With no session, the menu is empty.
        items.clear();
        SessionManager session = AppState.getClient();
        if (session == null) {
            return items.size();
        }

        // A contact already in the conversation gets the talk entry. A contact not yet in it gets
        // the add entry, but only when isSignedIn2 is false, the new contacts flow is enabled and
        // the session is initialized.
        if (session.getConversation().findItem(contact) == null) {
            if (!session.isSignedIn2() && AppState.getConfig().getNewContactsFlow().getValue() && session.isInitialized()) {
                MenuBuilder.addItem(R.id.menu_add_to_contacts, items);
            }
        } else {
            MenuBuilder.addItem(R.id.menu_open_talk, items);
        }

        // Channel and mute entries need an initialized session and a selected contact on the
        // owner.
        if (session.isInitialized() && DetailsScreen.getSelectedContact(owner) != null) {
            int kind = DetailsScreen.getSelectedContact(owner).getKind();
            // Only kind 1 contacts are cast to Channel2, so this kind check must come before the
            // cast.
            if (!session.isSignedIn2() && kind == 1) {
                Channel2 channel = (Channel2)DetailsScreen.getSelectedContact(owner);
                // Users with owner, admin or moderator rights get the moderation entries; everyone
                // else gets only the report entry.
                if (channel.isOwnerAdminOrModerator()) {
                    String userName = contact.getName();
                    boolean namedUser = channel.isNamedUser(userName);
                    boolean gagUser = channel.isMutedUser(userName);
                    boolean moderUser = channel.isModeratorUser(userName);
                    // Block, gag, kick and trust are offered only for users who are not
                    // moderators and not named. Kick also needs the user to
                    // be found in the channel, and trust needs a protected channel.
                    if (!moderUser && !namedUser) {
                        MenuBuilder.addItem(R.id.menu_block_user, items);
                        // Gag works as a toggle: a muted user shows the remove entry and any other
                        // user shows the add entry. Trust further down works the same way.
                        items.add(new Counter(gagUser ? R.id.menu_rem_gag : R.id.menu_add_gag));
                        if (channel.findUser(contact.getName()) != null) {
                            MenuBuilder.addItem(R.id.menu_kick_user, items);
                        }
                        if (channel.isProtected()) {
                            items.add(new Counter(channel.isTrustedUser(contact.getName()) ? R.id.menu_rem_trust : R.id.menu_add_trust));
                        }
                    }
                    // Moderator toggling is offered only to owners or admins, and skips named and
                    // gagged users. For example, an admin viewing an unnamed, ungagged moderator
                    // gets the remove-moderator entry.
                    if (!namedUser && !gagUser && channel.isOwnerOrAdmin()) {
                        items.add(new Counter(moderUser ? R.id.menu_rem_moder : R.id.menu_add_moder));
                    }
                    // Only the channel owner can toggle admin status, and this check also runs for
                    // moderators and named users.
                    if (channel.isOwner()) {
                        items.add(new Counter(channel.isAdminUser(contact.getName()) ? R.id.menu_rem_admin : R.id.menu_add_admin));
                    }
                } else {
                    MenuBuilder.addItem(R.id.menu_report_user, items);
                }
            }
            // Mute entries are tested by type rather than by kind, and are left out when isVibrate
            // is true. canSearchLocally selects unmute over mute.
            if (DetailsScreen.getSelectedContact(owner) instanceof Channel2) {
                if (!session.isVibrate()) {
                    if (session.canSearchLocally(contact.getName())) {
                        items.add(new Counter(R.id.menu_unmute_user));
                    } else {
                        items.add(new Counter(R.id.menu_mute_user));
                    }
                }
            }
        }

        return items.size();
    }

    @Override
    public final void bindItemView(View v, int which) {
        // Fills one row from its menu id: the label, the leading icon and, for block and add-gag
        // only, a trailing clock button with a hint.
        TextFormatter localization = AppState.getLanguageManager();
        View separator1;
        ImageButton button1;
        ImageView icon;
        TextView textView;
        String iconName = null;
        String buttonIconName = null;
        String btn1Text = null;
        String btn1Hint = "";
        View.OnClickListener btn1Listener = null;
        icon = v.findViewById(R.id.info_icon);
        textView = v.findViewById(R.id.name_text);
        separator1 = v.findViewById(R.id.separator1);
        button1 = v.findViewById(R.id.button1);
        // An out-of-range position leaves every text and icon name null, so the row is bound empty
        // with its icon hidden.
        if ((which >= 0) && (which < items.size())) {
            Counter item = items.get(which);
            int itemID = item.getValue();
            if (itemID == R.id.menu_add_to_contacts) {
                btn1Text = localization.lookupString("menu_add_to_contacts");
                iconName = "ic_add_user";
            } else if (itemID == R.id.menu_open_talk) {
                btn1Text = localization.lookupString("menu_talk");
                iconName = "ic_microphone";
            } else if (itemID == R.id.menu_block_user) {
                btn1Text = localization.lookupString("menu_block_user");
                iconName = "ic_block_user";
                btn1Hint = localization.lookupString("block_temp");
                // The trailing button's listener carries this adapter and its position, so the
                // timed action can find the entry.
                btn1Listener = new PageClickListener(this, this.position);
                buttonIconName = "ic_clock";
            } else if (itemID == R.id.menu_add_gag) {
                btn1Text = localization.lookupString("menu_add_gagged");
                iconName = "ic_gag_user";
                btn1Hint = localization.lookupString("gag_temp");
                btn1Listener = new SlotClickListener(this, this.position);
                buttonIconName = "ic_clock";
            } else if (itemID == R.id.menu_rem_gag) {
                btn1Text = localization.lookupString("menu_remove_gagged");
                iconName = "ic_ungag_user";
            } else if (itemID == R.id.menu_kick_user) {
                btn1Text = localization.lookupString("menu_kick_user");
                iconName = "ic_kick_user";
            } else {
                if (itemID == R.id.menu_add_trust) {
                    btn1Text = localization.lookupString("menu_add_trusted");
                    iconName = "ic_trust_user";
                } else if (itemID == R.id.menu_rem_trust) {
                    btn1Text = localization.lookupString("menu_remove_trusted");
                    iconName = "ic_untrust_user";
                } else if (itemID == R.id.menu_add_moder) {
                    btn1Text = localization.lookupString("menu_add_moderator");
                    iconName = "ic_add_moderator";
                } else if (itemID == R.id.menu_rem_moder) {
                    btn1Text = localization.lookupString("menu_remove_moderator");
                    iconName = "ic_remove_moderator";
                } else if (itemID == R.id.menu_add_admin) {
                    btn1Text = localization.lookupString("menu_add_admin");
                    iconName = "ic_add_administrator";
                } else if (itemID == R.id.menu_rem_admin) {
                    btn1Text = localization.lookupString("menu_remove_admin");
                    iconName = "ic_remove_administrator";
                } else if (itemID == R.id.menu_report_user) {
                    btn1Text = localization.lookupString("menu_report_user");
                    iconName = "ic_flag";
                } else if (itemID == R.id.menu_mute_user) {
                    btn1Text = ContactTileBinder.getMuteMenuText(contact, true);
                    iconName = "ic_mute_contact";
                } else if (itemID == R.id.menu_unmute_user) {
                    btn1Text = ContactTileBinder.getMuteMenuText(contact, false);
                    iconName = "ic_speaker_audio";
                }
                // No entry in this branch has a trailing button.
                buttonIconName = null;
            }
        }

        textView.setText(btn1Text);
        // The hint serves as the label's content description and is empty for entries without a
        // timer button.
        textView.setContentDescription(btn1Hint);
        icon.setVisibility(iconName != null ? View.VISIBLE : View.GONE);
        Icons.setDrawable(icon, iconName);

        // The separator and the button are shown only when a listener was set, which happens for
        // block and add-gag alone.
        separator1.setVisibility((btn1Listener != null) ? View.VISIBLE : View.GONE);
        button1.setVisibility((btn1Listener != null) ? View.VISIBLE : View.GONE);
        button1.setOnClickListener(btn1Listener);
        // Made unfocusable so that focus stays with the row rather than the inner button.
        button1.setFocusable(false);
        Icons.setDrawable(button1, buttonIconName);
        icon.setEnabled(true);
        v.setEnabled(true);
    }

    @Override
    public final void onDismissed() {
        // Reverses onReady. Nulling the field afterwards means the next onReady creates a fresh
        // listener.
        owner.detachObserver(observer);
        SeldezoBaseApplication.removeEventListener(listener);
        listener = null;
    }

    @Override
    public final void onReady() {
        // The event code picks the reaction. Codes 0 to 2 reset the owner's details before
        // rebuilding, and 7 and 50 rebuild only when the event concerns the selected contact. 22
        // rebuilds and then hides the owner, the other listed codes always rebuild, and unlisted
        // codes are ignored.
        listener = new EventListener() {
            @Override
            public final void showItem(@NonNull Event event) {
                switch (event.getCode()) {
                    case 0:
                    case 1:
                    case 2:
                        DetailsScreen.resetDetails(owner);
                        rebuildList();
                        return;
                    case 7:
                        // The cast assumes that code 7 events are RecipientSet instances.
                        if ((DetailsScreen.getSelectedContact(owner) != null) && ((RecipientSet)event).contains(DetailsScreen.getSelectedContact(owner))) {
                            rebuildList();
                        }
                        return;
                    case 50:
                        // The cast assumes that code 50 events are TextMessage instances. The list
                        // is rebuilt only when the selected contact is kind 1 and carries the
                        // message text as a tag.
                        if ((DetailsScreen.getSelectedContact(owner) != null) && (DetailsScreen.getSelectedContact(owner).getKind() == 1)
                                && DetailsScreen.getSelectedContact(owner).hasTag(((TextMessage)event).getText())) {
                            rebuildList();
                        }
                        return;
                    case 21:
                    case 23:
                    case 24:
                    case 54:
                    case 100:
                        rebuildList();
                        return;
                    case 22:
                        rebuildList();
                        owner.onHide();
                        return;
                }
            }
        };

        // Registered application-wide, so onDismissed must run to remove it.
        SeldezoBaseApplication.addEventListener(listener);
    }
}
