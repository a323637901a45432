/*
 * Runs a two-page contact picker for an ad hoc conversation. Page 0 lists eligible contacts with
 * checkboxes, and page 1 lists the chosen users, each of which can be unchecked. The state lives
 * in three name lists, all kept in the case-insensitive order that every lookup here passes:
 * selectedUsers holds the names checked on page 0, chosenUsers holds checked non-editable names
 * collected outside limited mode, and excludedUsers holds chosen names unchecked on page 1.
 * Changes only mark a page pending or dirty. A page is rebuilt when it is on screen and the
 * activity has started, so onStart and showPage pick up any deferred work.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.channel.ChatEntry;
import app.channel.ChatUser;
import contacts.ContactList;
import app.chat.AdhocConversationHandler;
import app.chat.AppServices;
import app.chat.ChatProvider;
import app.chat.Log2;
import app.chat.SessionManager;
import app.settings2.ConfigAccess;
import app.core.BaseComparator;
import app.core2.AppState;
import app.core2.ArrayList2;
import events.Event;
import app.language.TextFormatter;
import app.request.RecipientSet;
import app.util2.ListUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class AdhocUsersActivityBase extends SeldezoActivity implements AdhocConversationHandler.Callback {

    /**
     * Child 0 is the available-contacts page and child 1 the chosen-users page; every page index
     * used in this class refers to these two children.
     */
    private ViewFlipper flipper;
    private ListViewEx availableList;
    private ListViewEx selectedList;
    private TextView availableEmptyText;
    private TextView selectedEmptyText;

    /**
     * Set once in onCreate from isSignedIn2. When true, non-editable contacts cannot be toggled
     * and are listed in their own section. When false, checking one also adds it to chosenUsers.
     */
    private boolean limitedMode;
    /**
     * A pending flag means a refresh was requested while its page was not shown or the activity
     * had not started. A dirty flag means the rows must be rebuilt rather than only redrawn;
     * showPage checks both before switching pages.
     */
    private boolean availableRefreshPending;
    private boolean selectedRefreshPending;
    private boolean availableDirty;
    private boolean selectedDirty;

    /**
     * Names checked on page 0. refreshAvailableList replaces this list with the checked names it
     * actually listed, so names of contacts that have dropped out are pruned.
     */
    final ArrayList2 selectedUsers = new ArrayList2();
    /**
     * Checked names that are not editable, shown on page 1. Entries are added and removed by
     * handleItemClick and resynced by refreshAvailableList.
     */
    private final ArrayList2 chosenUsers = new ArrayList2();
    /**
     * Chosen names the user unchecked on page 1. Each rebuild of page 1 trims this list to names
     * still in chosenUsers, and onSelectAllClicked empties it.
     */
    private final ArrayList2 excludedUsers = new ArrayList2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while finding the views is caught here: a missing flipper child, a wrong
        // view type or the null check below. The activity then logs, finishes and returns before
        // touching other state.
        try {
            setContentView(com.ibnux.banten.R.layout.activity_adhoc_users);

            flipper = (ViewFlipper) findViewById(com.ibnux.banten.R.id.flipper);
            View availabePage = flipper.getChildAt(0);
            View selectedPage = flipper.getChildAt(1);

            availableList = (ListViewEx) availabePage.findViewById(com.ibnux.banten.R.id.list);
            availableEmptyText = (TextView) availabePage.findViewById(com.ibnux.banten.R.id.text);

            selectedList = (ListViewEx) selectedPage.findViewById(com.ibnux.banten.R.id.list);
            selectedEmptyText = (TextView) selectedPage.findViewById(com.ibnux.banten.R.id.text);

            // Turns a missing id into an exception so that it takes the same logged-finish path as
            // the other failures.
            if (availableEmptyText == null || availableList == null || selectedList == null || selectedEmptyText == null) {
                throw new Exception("broken layout");
            }
        } catch (Throwable ex) {
            Log2.logException("Can't start " + getActivityName() + " activity", ex);
            finish();
            return;
        }

        SessionManager chat = ChatProvider.getChat();
        // Without contact sync the screen has nothing to offer, so it closes before any listener
        // or refresh is set up.
        if (!chat.isContactSyncEnabled()) {
            finish();
            return;
        }

        limitedMode = chat.isSignedIn2();

        // One listener serves both lists; handleItemClick tells them apart by comparing the parent
        // view.
        AdhocUsersClickListener handler = new AdhocUsersClickListener(this);
        availableList.setOnItemClickListener(handler);
        selectedList.setOnItemClickListener(handler);
        selectedList.setOnItemLongClickListener(new AdhocSelectedLongClickListener(this));

        // Styling needs the lists found above. onLoaded is called directly here; the activity has
        // not started yet, so the refreshes it requests stay pending until onStart.
        applyListStyle();
        onLoaded();
    }

    @Override
    protected final void onOrientationChanged2() {
        // Restyles for the new orientation and drops both adapters. A missing adapter forces a
        // full rebuild, so the displayed page is rebuilt now and the other when it is shown.
        applyListStyle();

        availableList.setAdapter(null);
        selectedList.setAdapter(null);

        requestAvailableRefresh();
        requestSelectedRefresh();
    }

    @Override
    protected final void onLoaded() {
        // Only the displayed page refreshes at once; the other keeps its pending flag for
        // showPage.
        requestAvailableRefresh();
        requestSelectedRefresh();

        TextFormatter pc = AppState.getLanguageManager();
        availableEmptyText.setText(pc.lookupString("adhoc_no_users"));
        selectedEmptyText.setText(pc.lookupString("adhoc_no_support_desc"));

        updateTitle();
        // The menu depends on the page and the name lists, so it is rebuilt after every state
        // change.
        supportInvalidateOptionsMenu();
    }

    /**
     * Filters selectedUsers against the contact store and returns the names of users that exist,
     * are active and authorized, and are not blocking. In limited mode it also drops users that
     * are not editable. For example, with selected {ann, bob, cy}, where bob is missing and cy
     * blocks, it returns ["ann"]. It returns null, never an empty array, when no name passes.
     */
    final String[] getSelectedUserNames() {
        ContactList ml = PairCombiner.getStore();
        ArrayList2 matchedNames = null;
        for (int i = 0; i < selectedUsers.size(); i++) {
            String name = (String) selectedUsers.get(i);
            ChatUser u = ml.findUser(name);
            if (u == null) {
                continue;
            }
            if (!u.isActive() || !u.isAuthorized() || u.isBlockingMe()) {
                continue;
            }
            if (limitedMode && !u.isEditable()) {
                continue;
            }
            if (matchedNames == null) {
                matchedNames = new ArrayList2();
            }
            matchedNames.add(u.getName());
        }
        if (matchedNames == null) {
            return null;
        }
        // Counts only non-null names so that the array below has no empty slots; a null getName
        // result is left out.
        int count = 0;
        for (int i = 0; i < matchedNames.size(); i++) {
            if (matchedNames.get(i) != null) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        String[] names = new String[count];
        for (int i = 0, k = 0; i < matchedNames.size(); i++) {
            Object o = matchedNames.get(i);
            if (o == null) {
                continue;
            }
            names[k] = o.toString();
            k++;
        }
        return names;
    }

    @Override
    public void showItem(@NonNull Event ev) {
        super.showItem(ev);
        switch (ev.getType()) {
            case 69: {
                markAvailableDirty();

                // Sets the flag directly so that page 1 is rebuilt the next time showPage displays
                // it.
                selectedDirty = true;
                if (getDisplayedPage() == 1) {
                    refreshSelectedList();
                }
                break;
            }
            case 7: {
                RecipientSet set = (RecipientSet) ev;
                if (set.matchesDefault()) {
                    requestAvailableRefresh();
                    requestSelectedRefresh();
                }
                break;
            }
        }
    }

    /**
     * Sends the no-support alert text as an info request to each chosen user who is not excluded,
     * looking users up in the conversation's user list and skipping names it cannot find. With
     * chosen {ann, bob} and excluded {bob}, only ann is contacted.
     */
    final void notifyUnsupportedUsers() {
        SessionManager sm = ChatProvider.getChat();
        String message = AppState.getLanguageManager().lookupString("adhoc_no_support_alert");
        for (int i = 0; i < chosenUsers.size(); i++) {
            String name = (String) chosenUsers.get(i);
            if (ListUtils.searchSorted(StringUtils.getIgnoreCaseOrder(), excludedUsers, name) != null) {
                continue;
            }
            ChatUser contact = sm.getConversation().findUser(name);
            if (contact == null) {
                continue;
            }
            sm.requestInfo(contact, message, null, false);
        }
    }

    /**
     * Forces a rebuild of page 0, done now if it is displayed and otherwise when showPage next
     * shows it.
     */
    final void markAvailableDirty() {
        availableDirty = true;
        if (getDisplayedPage() == 0) {
            refreshAvailableList();
        }
    }

    /**
     * Returns -1 before the flipper is set, so no page index matches and refresh requests only set
     * flags.
     */
    private int getDisplayedPage() {
        return flipper != null ? flipper.getDisplayedChild() : -1;
    }

    private void refreshAvailableList() {
        // Returning here leaves the pending and dirty flags as they were, so onStart or showPage
        // retries the refresh later.
        if (!isStarted() || availableList == null || availableEmptyText == null) {
            return;
        }

        ItemListAdapter adapter = AdapterUtils.getAdapterOf(availableList);
        // A rebuild happens when the data is dirty or no rows exist yet. Otherwise the else branch
        // only redraws the existing rows.
        if (availableDirty || adapter == null || adapter.getItems() == null) {
            // When the subclass hook returns true, the rebuild is skipped and both flags stay set.
            if (canShowUsers()) {
                return;
            }

            availableDirty = false;
            availableRefreshPending = false;

            // Regenerate the list
            ContactList cl = PairCombiner.getStore();
            SortedObjectList list = cl == null ? null : cl.getEntryList();
            boolean nightMode = isNightMode();
            ArrayList<ItemListAdapter.ListItem> availableItems = null;
            ArrayList<ItemListAdapter.ListItem> unsupportedItems = null;

            if (list != null) {
                ArrayList2 selectedNames = new ArrayList2();
                ArrayList2 unsupportedNames = new ArrayList2();
                ChatEntry u;
                CheckableContactItem row;
                // The shared entry list is read while holding its monitor, so its size and indexes
                // are taken under the same lock.
                synchronized (list) {
                    if (!list.empty()) {
                        for (int i = 0; i < list.size(); i++) {
                            u = (ChatEntry) list.get(i);
                            String name;

                            // A contact is listed only when it is active, passes the null filter,
                            // has type 0, is authorized, is not blocking, has a non-zero status
                            // and is not hidden by the subclass.
                            if (!u.isActive()) continue;
                            if (!u.matchesFilter(null, null)) continue;
                            if (u.getType() != 0) continue;

                            if (!u.isAuthorized() || u.isBlockingMe() || u.getStatus() == 0 || isHiddenContact((ChatUser) u)) {
                                continue;
                            }

                            if (availableItems == null) {
                                availableItems = new ArrayList<>();
                            }

                            row = new CheckableContactItem();
                            row.setItem(u, ContactRowBinder.ListMode.CONTACT_LIST, true, nightMode);
                            row.disabled = true;

                            boolean isEditable = u.isEditable();
                            // In limited mode a non-editable contact never reaches the selection
                            // logic below, so it can never be checked or added to selectedUsers.
                            if (!isEditable && limitedMode) {
                                // in limited mode unsupported users go to a separate section
                                if (limitedMode) {
                                    row.hideCheckbox(false);
                                    if (unsupportedItems == null) {
                                        unsupportedItems = new ArrayList<>();
                                    }
                                    unsupportedItems.add(row);
                                }
                                continue;
                            }

                            name = u.getName();

                            // The checked state comes from selectedUsers. selectedNames records
                            // the checked names actually listed, and unsupportedNames records
                            // those among them that are not editable, which can occur only outside
                            // limited mode.
                            boolean isSelected = ListUtils.findSorted(StringUtils.getIgnoreCaseOrder(), selectedUsers, name) != null;
                            row.setChecked2(isSelected, null);
                            if (isSelected) {
                                selectedNames.add(name);

                                if (!isEditable) {
                                    unsupportedNames.add(name);
                                }
                            }
                            availableItems.add(row);
                        }
                    }
                }

                // Replaces selectedUsers with the listed checked names. For example, selected
                // {ann, bob} with only ann listed becomes {ann}.
                selectedNames.sort(StringUtils.getIgnoreCaseOrder());
                selectedUsers.copyFrom(selectedNames);
                // chosenUsers is resynced only when its size differs from the checked non-editable
                // count, and page 1 is then marked for a rebuild.
                if (chosenUsers.size() != unsupportedNames.size()) {
                    // Sync chosen users with selected users
                    unsupportedNames.sort(StringUtils.getIgnoreCaseOrder());
                    chosenUsers.copyFrom(unsupportedNames);
                    selectedDirty = true;
                }
            }

            // sort rows
            BaseComparator comparator = ContactRowBinder.createDefaultRow(true);
            if (availableItems != null) {
                Collections.sort(availableItems, comparator);
            }

            // Unsupported rows follow the sorted eligible rows, framed by a divider header and a
            // footer text row.
            if (unsupportedItems != null) {
                Collections.sort(unsupportedItems, comparator);
                String divTitle = AppState.getLanguageManager().lookupString("adhoc_no_support_divider");
                boolean filterEnabled = isAnimationsEnabled();
                availableItems.add(new SectionHeaderItem(divTitle, filterEnabled, nightMode));
                availableItems.addAll(unsupportedItems);
                availableItems.add(new FooterTextItem(AppState.getLanguageManager().lookupString("adhoc_no_support_footer"), null));
            }

            // An existing adapter is refilled and notified; otherwise a new one is attached, which
            // also covers the adapters cleared after an orientation change.
            if (adapter != null) {
                adapter.setItems(availableItems);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new ItemListAdapter();
                adapter.setItems(availableItems);
                availableList.setAdapter(adapter);
            }

            // Exactly one of the list and its empty text is visible; both an absent and an empty
            // row list show the text.
            availableList.setVisibility(availableItems == null || availableItems.isEmpty() ? View.GONE : View.VISIBLE);
            availableEmptyText.setVisibility(availableItems == null || availableItems.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            availableRefreshPending = false;
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshSelectedList() {
        if (!isStarted() || selectedList == null) {
            return;
        }

        ItemListAdapter adapter = AdapterUtils.getAdapterOf(selectedList);
        // The full rebuild makes one row per chosen name. The else branch only re-derives the
        // checked states from excludedUsers.
        if (selectedDirty || adapter == null || adapter.getItems() == null) {
            selectedDirty = false;
            selectedRefreshPending = false;

            ContactList ml = PairCombiner.getStore();
            boolean nightMode = isNightMode();
            ArrayList2 includedUsers = null;
            ArrayList<ItemListAdapter.ListItem> selectedItems = null;

            for (int i = 0; i < chosenUsers.size(); i++) {
                CheckableContactItem row;
                String name = (String) chosenUsers.get(i);
                // A name missing from the store still gets a row, backed by a bare ChatUser
                // holding just that name.
                ChatUser u = ml.findUser(name);
                if (u == null) {
                    u = new ChatUser(name);
                }

                if (selectedItems == null) {
                    selectedItems = new ArrayList<>();
                }

                row = new CheckableContactItem();
                row.setItem(u, ContactRowBinder.ListMode.CONTACT_LIST, true, nightMode);
                row.disabled = true;

                // A row is checked unless its name is excluded. Excluded names are collected
                // again, so excludedUsers keeps only names still chosen; chosen {ann, bob} with
                // excluded {bob, cy} leaves excluded {bob}.
                boolean isMember = ListUtils.searchSorted(StringUtils.getIgnoreCaseOrder(), excludedUsers, name) == null;
                if (isMember) {
                    // no actions needed
                } else {
                    if (includedUsers == null) {
                        includedUsers = new ArrayList2();
                    }
                    includedUsers.add(name);
                }
                row.setChecked2(isMember, null);
                selectedItems.add(row);
            }

            // rebuild the list of included users
            if (includedUsers == null) {
                includedUsers = new ArrayList2();
            }
            includedUsers.sort(StringUtils.getIgnoreCaseOrder());
            excludedUsers.copyFrom(includedUsers);

            // sort rows
            BaseComparator comparator = ContactRowBinder.createDefaultRow(true);
            if (selectedItems != null) {
                Collections.sort(selectedItems, comparator);
            }

            if (isStarted()) {
                if (adapter != null) {
                    adapter.setItems(selectedItems);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new ItemListAdapter();
                    adapter.setItems(selectedItems);
                    selectedList.setAdapter(adapter);
                }
            }
        } else {
            // The fast path casts every row to CheckableContactItem, which holds because the
            // rebuild path adds only that type.
            selectedRefreshPending = false;

            // refresh selected states
            List<ItemListAdapter.ListItem> items = adapter.getItems();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    CheckableContactItem row = (CheckableContactItem) items.get(i);
                    boolean isMember = ListUtils.searchSorted(StringUtils.getIgnoreCaseOrder(), excludedUsers, row.name) == null;
                    row.setChecked2(isMember, null);
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the change at once when page 1 is on screen; otherwise the flag defers it to showPage.
     */
    private void requestSelectedRefresh() {
        selectedRefreshPending = true;
        if (getDisplayedPage() == 1) {
            refreshSelectedList();
        }
    }

    private void requestAvailableRefresh() {
        availableRefreshPending = true;
        if (getDisplayedPage() == 0) {
            refreshAvailableList();
        }
    }

    /**
     * Page 1 uses a fixed language string for its title, and page 0 uses the subclass text.
     */
    private void updateTitle() {
        if (flipper == null) {
            return;
        }
        TextFormatter pc = AppState.getLanguageManager();
        if (flipper.getDisplayedChild() == 1) {
            setTitle(pc.lookupString("adhoc_no_support_title"));
        } else {
            setTitle(getTitleText());
        }
    }

    /**
     * Both lists get the same divider and overscroll values, and the overscroll depends on
     * orientation, so orientation changes call this again.
     */
    private void applyListStyle() {
        boolean isLandscape = !isPortrait();
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        Drawable divider = app.getListDivider(false, true);
        int dividerHeight = SeldezoBaseApplication.getListDividerHeight();
        int topOverscroll = SeldezoBaseApplication.getTopOverscroll(isLandscape);
        int bottomOverscroll = SeldezoBaseApplication.getBottomOverscroll(isLandscape);

        availableList.setDivider(divider);
        availableList.setDividerHeight(dividerHeight);
        availableList.setBaseTopOverscroll(topOverscroll);
        availableList.setBaseBottomOverscroll(bottomOverscroll);

        selectedList.setDivider(divider);
        selectedList.setDividerHeight(dividerHeight);
        selectedList.setBaseTopOverscroll(topOverscroll);
        selectedList.setBaseBottomOverscroll(bottomOverscroll);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on page 1 returns to page 0 instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && getDisplayedPage() == 1) {
            showPage(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing when the flipper is missing or the page is already shown.
     */
    private void showPage(int index) {
        if (flipper == null) {
            return;
        }

        int displayed = flipper.getDisplayedChild();
        if (displayed == index) {
            return;
        }

        Animation in = null;
        Animation out = null;

        // Animations are loaded only while the activity is resumed; otherwise, or when loading
        // fails, both stay null and the page switches without animation.
        if (isResumed()) {
            // Moving to a higher index slides in from the right and out to the left. Going from 0
            // to 1 uses in-from-right and out-to-left, and going back uses the mirror pair.
            int animRes = index > displayed ? com.ibnux.banten.R.anim.ani_in_from_right : com.ibnux.banten.R.anim.ani_in_from_left;
            try {
                in = AnimationUtils.loadAnimation(this, animRes);
                animRes = index > displayed ? com.ibnux.banten.R.anim.ani_out_to_left : com.ibnux.banten.R.anim.ani_out_to_right;
                out = AnimationUtils.loadAnimation(this, animRes);

                // Both animations last 200 ms and decelerate, so the two pages move in step.
                final int animationDuration = (int) 200F;
                in.setDuration(animationDuration);
                out.setDuration(animationDuration);

                in.setInterpolator(new DecelerateInterpolator());
                out.setInterpolator(new DecelerateInterpolator());
            } catch (Throwable ex) {
                in = null;
                out = null;
            }
        }

        // The target page is not displayed yet, so a request would only set flags. The refresh is
        // called directly so that the page appears with current rows.
        if (index == 0) {
            if (availableRefreshPending || availableDirty) {
                refreshAvailableList();
            }
        } else {
            if (selectedRefreshPending || selectedDirty) {
                refreshSelectedList();
            }
        }

        // Setting null animations clears any from an earlier switch.
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        flipper.setDisplayedChild(index);

        // update action bar items
        supportInvalidateOptionsMenu();
        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getDisplayedPage() == 1) {
                showPage(0);
            } else {
                finish();
            }
            return true;
        }
        if (id == com.ibnux.banten.R.id.menu_next) {
            showPage(1);
            return true;
        }
        if (id == com.ibnux.banten.R.id.menu_skip) {
            onSkipAction();
            return true;
        }
        if (id == com.ibnux.banten.R.id.menu_create) {
            onCreateAction();
            return true;
        }
        if (id == com.ibnux.banten.R.id.menu_send) {
            onSendAction();
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        // The menu is rebuilt from scratch on each invalidation. Page 0 offers Next when
        // chosenUsers is non-empty and Create otherwise, both enabled only with a selection. Page
        // 1 offers Skip and Send. index orders the items as added.
        menu.clear();

        int index = 0;
        TextFormatter lm = AppState.getLanguageManager();

        boolean isNextPage = flipper != null && flipper.getDisplayedChild() == 0 && !chosenUsers.isEmpty();
        if (isNextPage) {
            MenuItem op = menu.add(0, com.ibnux.banten.R.id.menu_next, index, lm.lookupString("button_next"));
            op.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            op.setEnabled(!selectedUsers.isEmpty());
            addAppBarButton(op, true, "ic_next_step");
            index++;
        }

        boolean isCancelPage = flipper != null && 1 == flipper.getDisplayedChild();
        if (isCancelPage) {
            MenuItem op = menu.add(0, com.ibnux.banten.R.id.menu_skip, index, lm.lookupString("button_skip"));
            op.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            op.setEnabled(true);
            addAppBarButton(op, true, "ic_cancel");
            index++;
        }

        boolean isCreatePage = flipper != null && flipper.getDisplayedChild() == 0 && chosenUsers.isEmpty();
        if (isCreatePage) {
            MenuItem op = menu.add(0, com.ibnux.banten.R.id.menu_create, index, getCreateButtonText());
            op.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            op.setEnabled(!selectedUsers.isEmpty());
            addAppBarButton(op, true, "ic_accept");
            index++;
        }

        boolean isSendPage = flipper != null && flipper.getDisplayedChild() == 1;
        if (isSendPage) {
            MenuItem op = menu.add(0, com.ibnux.banten.R.id.menu_send, index, lm.lookupString("button_send"));
            op.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Send needs at least one chosen user still checked: with 2 chosen and 1 excluded it
            // is enabled, and with 2 excluded it is disabled.
            op.setEnabled(excludedUsers.size() < chosenUsers.size());
            addAppBarButton(op, true, "ic_accept");
            index++;
        }

        return true;
    }

    /**
     * The id is used as the row position and bounds-checked against the adapter. The dialog opens
     * only when some chosen user is excluded, and it is kept in currentDialog.
     */
    public static void onSelectedItemLongClick(AdhocUsersActivityBase activity, long id) {
        final int position = (int) id;
        if (activity.selectedList == null) return;
        KeyboardUtils.hideKeyboard(activity);
        ItemListAdapter adapter = AdapterUtils.getAdapterOf(activity.selectedList);
        if (adapter == null || position < 0 || position >= adapter.getCount()) return;

        if (activity.excludedUsers.isEmpty()) return; // Everything is selected, skip.

        ArrayList items = new ArrayList<>();
        activity.currentDialog = new SelectAllMenuAdapter(activity, items).showDialog(activity, null);
    }

    /**
     * The id is taken as the position and checked against the adapter of the clicked list. Items
     * that are not contact rows are ignored.
     */
    public static void handleItemClick(AdhocUsersActivityBase activity, AdapterView parent, View v, long id) {
        final int position = (int) id;
        ItemListAdapter adapter = AdapterUtils.getAdapterOf(parent);
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }

        KeyboardUtils.hideKeyboard(activity);

        Object o = adapter.getItem(position);
        if (!(o instanceof ContactRowBinder)) {
            return;
        }

        ContactRowBinder r = (ContactRowBinder) o;
        if (parent == activity.availableList) {
            // Rows that have no contact, or are not editable in limited mode, cannot be toggled on
            // page 0.
            if (!(r instanceof CheckableContactItem) || (r.item == null) || (activity.limitedMode && !r.item.isEditable())) {
                return;
            }

            CheckableContactItem row = (CheckableContactItem) r;
            // The new state is the inverse of the row's current state, and the name is inserted
            // into or removed from selectedUsers in sorted position.
            boolean checked = !row.isChecked();
            String name = r.item.getName();

            if (checked) {
                ListUtils.addSorted(StringUtils.getIgnoreCaseOrder(), activity.selectedUsers, name);
            } else {
                ListUtils.removeSorted(StringUtils.getIgnoreCaseOrder(), activity.selectedUsers, name);
            }

            // Outside limited mode, non-editable names are mirrored into chosenUsers. Page 1 is
            // marked dirty on an add, or on a removal only when the name was present.
            if (!activity.limitedMode && !r.item.isEditable()) {
                if (checked) {
                    ListUtils.addSorted(StringUtils.getIgnoreCaseOrder(), activity.chosenUsers, name);
                    activity.selectedDirty = true;
                } else if (ListUtils.removeSorted(StringUtils.getIgnoreCaseOrder(), activity.chosenUsers, name) != null) {
                    activity.selectedDirty = true;
                }
            }

            // The clicked view is redrawn in place, and the menu is invalidated because Next and
            // Create depend on selectedUsers.
            row.setChecked2(checked, v);
            activity.supportInvalidateOptionsMenu();
        } else if (parent == activity.selectedList) {
            if (!(r instanceof CheckableContactItem) || (r.item == null)) {
                return;
            }

            String name = r.item.getName();
            // Toggles the name in excludedUsers at its sorted position. With excluded {amy, cy},
            // clicking bob gives position 1, where cy does not match, so bob is inserted and the
            // row is unchecked. Clicking again finds bob at 1, removes it and checks the row.
            int pos = activity.excludedUsers.findInsertionIndex(StringUtils.getIgnoreCaseOrder(), name);
            boolean checked = true;

            if (pos >= 0 && pos <= activity.excludedUsers.size()) {
                if (pos < activity.excludedUsers.size() && StringUtils.getIgnoreCaseOrder().compare(name, activity.excludedUsers.get(pos)) == 0) {
                    activity.excludedUsers.remove(pos);
                } else {
                    activity.excludedUsers.insertAt(name, pos);
                    checked = false;
                }

                ((CheckableContactItem) r).setChecked2(checked, v);
                activity.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Emptying excludedUsers checks every chosen row. The refresh then re-derives the states, at
     * once if page 1 is shown.
     */
    static void onSelectAllClicked(AdhocUsersActivityBase activity) {
        if (activity.selectedList == null) return;
        ItemListAdapter adapter = AdapterUtils.getAdapterOf(activity.selectedList);
        if (adapter == null || adapter.getItems() == null) return;

        activity.excludedUsers.clear();
        activity.requestSelectedRefresh();
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The lists onLoaded asked for in onCreate, before the screen had started, are built now.
        if (availableRefreshPending) {
            requestAvailableRefresh();
        }
        if (selectedRefreshPending) {
            requestSelectedRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the subclass analytics name each time the screen resumes.
        AppServices.getLogger().trackScreen(getAnalyticsName(), null);
    }

    /**
     * The three actions run from the menu. isHiddenContact removes contacts from page 0, the text
     * hooks supply the button and title texts, and canShowUsers returning true makes
     * refreshAvailableList skip its rebuild.
     */
    protected abstract void onSkipAction();
    protected abstract void onCreateAction();
    protected abstract void onSendAction();
    protected abstract boolean isHiddenContact(ChatUser user);
    protected abstract String getCreateButtonText();
    protected abstract String getTitleText();
    protected abstract String getActivityName();
    protected abstract String getAnalyticsName();
    protected abstract boolean canShowUsers();
}
