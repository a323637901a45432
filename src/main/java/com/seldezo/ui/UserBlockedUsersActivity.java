/*
 * A list screen of blocked contacts built on the shared user-list activity. getItems turns the
 * conversation's blocked user names into contact rows sorted by ContactSortComparator2. Tapping a
 * row opens a menu dialog whose entries come from a list of resource ids, and choosing unblock
 * runs the unblock on the session manager asynchronously. The list is refreshed when event code 75
 * or 96 arrives. Selecting a user elsewhere opens that contact's profile.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.channel.ChatUser;
import app.chat.Log2;
import app.chat.SessionManager;
import com.ibnux.banten.R;
import app.contacts.model.Contact;
import app.core2.AppState;
import events.Event;
import app.icons.Icons;
import app.language.TextFormatter;
import app.util2.Counter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserBlockedUsersActivity extends UserListActivity {
    @Override
    protected final String getTitleText(TextFormatter localization) {
        return localization.lookupString("blocked_contacts");
    }

    @Override
    protected final String getSubtitleText(TextFormatter localization) {
        return localization.lookupString("blocked_contacts_empty");
    }

    @Override
    protected final void clearPendingName() {
    }

    @Override
    protected final String getPendingName() {
        return "/BlockedContacts";
    }

    @Override
    protected final void onUserSelected(String name) {
        MainActivity.openContactProfileFor(this, name, 0);
    }

    @Override
    protected final void loadData() {
    }

    public static final int DEFAULT_ITEM = 0;

    @Override
    public final void onItemAction(final int index) {
        // Returns quietly when there is no list view or adapter, or when the index is outside the
        // adapter's range.
        ListViewEx lv = getListView();
        if (lv == null) {
            return;
        }

        ItemListAdapter list = AdapterUtils.getAdapterOf(lv);
        if (list == null || index < 0 || index >= list.getCount()) {
            return;
        }

        resetSelection();

        Object item = list.getItem(index);
        // Only contact rows get a menu; any other row type is ignored.
        if (!(item instanceof ContactRowBinder)) {
            return;
        }

        final Contact contact = ((ContactRowBinder)item).item;
        if (contact == null) {
            return;
        }

        // The order of this list sets the dialog positions, and every dialog callback maps an
        // index back to a resource id through it.
        final ArrayList<Counter> menuItems = new ArrayList<>();
        menuItems.add(new Counter(R.id.menu_unblock_user));

        currentDialog = new MenuDialogController(true, true) {
            @Override
            public final int getItemCount() {
                return menuItems.size();

            }

            @Override
            public final boolean isItemEnabled(int index) {
                if (index < 0 || index >= menuItems.size()) {
                    return false;
                }

                // Items are enabled only once the application is initialised; bindItemView uses
                // the same check to disable the row and its icon.
                return SeldezoBaseApplication.getInstance().isAppInitialized();
            }

            @Override
            public final void bindItemView(View view, int index) {
                TextFormatter local = AppState.getLanguageManager();

                ImageView iconView = (ImageView)view.findViewById(R.id.info_icon);
                TextView titleText = (TextView)view.findViewById(R.id.name_text);

                // An id with no match leaves both null, so the icon is hidden and the title is set
                // to null.
                String iconId = null;
                String title = null;

                if (index >= 0 && index < menuItems.size()) {
                    int id = menuItems.get(index).getValue();
                    if (id == R.id.menu_unblock_user) {
                        iconId = "ic_unblock_user";
                        title = local.lookupString("unblock");
                    }
                    else if (id == R.id.menu_unblock_all_users) {
                        iconId = "ic_unblock_user";
                        title = local.lookupString("unblock_all");
                    }
                }

                titleText.setText(title);

                int visibility = iconId == null ? View.GONE : View.VISIBLE;
                iconView.setVisibility(visibility);
                Icons.setDrawable(iconView, iconId);

                boolean enabled = isItemEnabled(index);
                iconView.setEnabled(enabled);
                view.setEnabled(enabled);
            }

            @Override
            public final void onItemClick(View view, int index) {
                if (index < 0 || index >= menuItems.size()) {
                    return;
                }
                int id = menuItems.get(index).getValue();
                if (id == R.id.menu_unblock_user) {
                    // The contact is captured when the dialog opens, so the click acts on the row
                    // that was tapped even if the list has changed since.
                    unblockUser(contact.getName());
                }
                else if (id == R.id.menu_unblock_all_users) {
                    unblockAllUsers();
                }
            }

            @Override
            public final void onDismissed() {
                // Hands the controller's dialog to clearDialog once it is dismissed.
                UserBlockedUsersActivity.this.clearDialog(dialog);
            }
        }.showDialog(this, contact.getName());
    }

    private void unblockUser(String name) {
        // When the manager is not ready the request does nothing. The field is copied to a local,
        // so the async task works on the same manager instance that was checked.
        if (manager.isReady()) {
            SessionManager sessionManager = manager;
            sessionManager.runAsync(() -> SessionManager.unblockUser(sessionManager, name));
        }
    }

    private void unblockAllUsers() {
    }

    @Override
    protected final List getItems() {
        ArrayList<Object> items = new ArrayList<Object>();

        // Looks up the blocked names first and then resolves them to contacts in a second call to
        // the conversation.
        List<String> blockedUserNames = manager.getConversation().getBlockedUserNames();
        ArrayList<ChatUser> contacts = (ArrayList<ChatUser>) manager.getConversation().getContacts(blockedUserNames, 0);
        if (!contacts.isEmpty()) {
            boolean nightMode = isNightMode();
            for (ChatUser contact : contacts) {
                // Each contact becomes a row in blocked-contacts mode with the current night-mode
                // flag; sorting follows only after all rows are built.
                ContactRowBinder item = ContactRowBinder.createRowForContact(contact,
                    ContactRowBinder.ListMode.USER_BLOCKED_CONTACTS, true, nightMode);
                items.add(item);
            }
            Collections.sort(items, new ContactSortComparator2());
        }
        else {
            // With no blocked contacts an empty list is returned.
            Log2.logInfo("No blocked contacts");
        }

        return items;
    }

    @Override
    protected final void onDataChanged() {
    }

    @Override
    public final void onOtherEvent(Event event) {
        int code = event.getCode();
        // Only these two codes trigger a reload; any other event is ignored.
        if (code == 75 || code == 96) {
            refresh();
        }
    }
}
