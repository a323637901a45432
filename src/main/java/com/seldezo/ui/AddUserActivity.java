/*
 * Runs a screen for finding users by name or e-mail and adding them as contacts, with buttons to
 * import contacts, scan a QR code or e-mail an install invite. initActivity binds the views and
 * listeners and onLoaded fills in their localized text. performSearch posts the search as a task
 * on the chat session, and showItem takes the returned result list, marks entries already in the
 * local store and switches the "not found" and invite views. resetSearchState rebuilds the list
 * rows from searchResults, and updateFilter picks the flipper page from the query text and the
 * adapter's count.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.chat.AppServices;
import app.chat.AsyncDispatchRunnable;
import app.chat.ChatProvider;
import app.chat.InvitationSender;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import events.Event;
import app.events.StatusEvent;
import app.icons.Icons;
import app.language.TextFormatter;
import app.request.AccountRequest;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import com.ibnux.banten.R;
import com.seldezo.onboarding.view.ImportUsersClickListener;
import com.seldezo.onboarding.view.OnboardingActionClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used to find and add a user.
 */
public class AddUserActivity extends AddContactActivity {
    public static final int DEFAULT_STATE = 0;

    /** Users found by the last search */
    private SortedObjectList searchResults;

    /** Label for the import section */
    private TextView importTitle;

    /** "Not found" message label */
    private TextView noUsersFoundText;

    /** "Invite friends" button */
    private Button inviteButton;

    /** "Import contacts" button */
    private Button importContactsButton;

    /** "Scan QR code" button */
    private Button scanContactButton;

    /**
     * Sends an invitation to the e-mail address that was searched for.
     */
    public static void sendEmailInvite(AddUserActivity activity) {
        String email = activity.lastQuery;
        if (email != null && email.indexOf("@") > 0 && !ImageUtils.isEmpty(email)) {
            // The invitation goes out as a one-element address list under the current client's
            // account id, with the activity wrapped as the sender's listener.
            InvitationSender sender = new AddUserListener(activity);
            ArrayList2 addresses = new ArrayList2();
            addresses.add(email);
            sender.sendInvitations(ClientHolder.getClient().getAccountId(), addresses, null, null);
        }
    }

    @Override
    protected final void initActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_user);

        // get activity views
        flipper = (ViewFlipper)findViewById(R.id.add_contact_flipper);
        resultsList = (ListViewEx)findViewById(R.id.add_contact_search_list);
        searchField = (ClearButtonEditText)findViewById(R.id.add_contact_name);
        searchButton = (ImageButton)findViewById(R.id.add_contact_search);
        importTitle = (TextView)findViewById(R.id.add_contact_import_title);
        importContactsButton = (Button)findViewById(R.id.add_contact_import_contacts);
        scanContactButton = (Button)findViewById(R.id.add_contact_scan_contact);
        noUsersFoundText = (TextView)findViewById(R.id.add_contact_search_not_found);
        inviteButton = (Button)findViewById(R.id.add_contact_search_invite);

        // fix the name/email field
        searchField.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(64)
        });

        // fix the default "Search" button
        Icons.setDrawable(searchButton, "ic_search");
        // The search icon is shown but disabled and skipped by focus navigation, so it cannot
        // start a search itself.
        searchButton.setEnabled(false);
        searchButton.setFocusable(false);

        // fix the "Invite friends" button
        inviteButton.setOnClickListener(new OnboardingActionClickListener(this, 1));
        // The invite button is sized to the inner profile-picture size, while the button group
        // further down uses the full profile-picture size; sizePx is reused for both.
        Icons.setTextDrawable(inviteButton, "ic_email");
        int sizePx = SeldezoActivity.getProfilePictureInnerSize();
        UiUtils.setWidth(inviteButton, sizePx);

        // Result rows, the import button and the QR button each get their own listener, the last
        // two with fixed mode values of 1 and 0.
        resultsList.setOnItemClickListener(new AddUserItemClickListener(this));
        importContactsButton.setOnClickListener(new ImportUsersClickListener(this, 1));
        Icons.setTextDrawable(importContactsButton, "ic_address_book");
        scanContactButton.setOnClickListener(new MultiActionClickListener(this, 0));
        Icons.setTextDrawable(scanContactButton, "ic_qrcode");
        sizePx = SeldezoActivity.getProfilePictureSize();
        UiUtils.setWidth(findViewById(R.id.add_user_buttons), sizePx);
    }

    @Override
    protected final void onSaveInstanceState(@NonNull Bundle state) {
        // The superclass writes its state first and saveDialog then adds dialog state to the same
        // bundle.
        super.onSaveInstanceState(state);
        saveDialog(state);
    }

    @Override
    public final void unregisterListeners() {
        // Only the views this class declares are dropped here; flipper, resultsList, searchField
        // and searchButton belong to the parent and stay set.
        importTitle = null;
        importContactsButton = null;
        scanContactButton = null;
        noUsersFoundText = null;
        inviteButton = null;
    }

    @Override
    public final void releaseResources() {
    }

    @Override
    protected final void onLoaded() {
        TextFormatter t = AppState.getLanguageManager();
        setTitle(t.lookupString("add_contact_title"));
        searchButton.setContentDescription(t.lookupString("button_search"));
        searchField.setHint(t.lookupString("add_contact_enter_name_no_email"));
        importTitle.setText(t.lookupString("add_contact_import_title"));
        importContactsButton.setText(t.lookupString("add_contact_import_contacts"));
        scanContactButton.setText(t.lookupString("add_contact_scan_contact"));
        noUsersFoundText.setText(t.lookupString("add_contact_no_users_found"));
        // "%email%" in the invite text is replaced with the last query, or with "" before any
        // query, so the button never shows the raw placeholder.
        inviteButton.setText(t.lookupString("invite_email_to_install").replace("%email%", lastQuery != null ? lastQuery : ""));
    }

    @Override
    protected final void showInitialContent() {
        resetSearchState();
    }

    @Override
    protected final void performSearch(String name) {
        // Without the flipper the views are not bound, so no search is started and no page is
        // switched.
        if (flipper == null) {
            return;
        }
        // An empty query cancels searching and forces updateFilter, which then selects page 1.
        if (ImageUtils.isEmpty(name)) {
            setSearching(false);
            updateFilter(true);
        } else {
            setSearching(true);
            SessionManager c = ChatProvider.getChat();
            // The lookup runs as a task on the session's queue rather than on the UI thread;
            // results come back through showItem's type-14 branch.
            c.postTask(new AsyncDispatchRunnable(c, name, 1));
        }
        TextFormatter t = AppState.getLanguageManager();
        // The invite text is rebuilt on every search because lastQuery may have changed since
        // onLoaded filled it in.
        inviteButton.setText(t.lookupString("invite_email_to_install").replace("%email%", lastQuery != null ? lastQuery : ""));
    }

    @Override
    protected final void resetSearchState() {
        SortedObjectList items = this.searchResults;
        ListViewEx results = resultsList;
        // Returns early before the views are bound or after they are released.
        if (results == null) {
            return;
        }
        // An existing adapter is reused and gets new items, so the list keeps one adapter across
        // searches.
        ItemListAdapter adapter = AdapterUtils.getAdapterOf(results);
        if (adapter == null) {
            adapter = new ItemListAdapter();
        }
        List<ItemListAdapter.ListItem> newItems = new ArrayList<ItemListAdapter.ListItem>();
        // An empty or missing result list leaves the adapter with no rows; entries that are not
        // ChatUser are skipped.
        if (items != null && items.size() > 0) {
            boolean nightMode = isNightMode();
            for (int i = 0; i < items.size(); i++) {
                ChatEntry item = (ChatEntry)items.get(i);
                if (item instanceof ChatUser) {
                    ContactRowBinder.ListMode mode = ContactRowBinder.ListMode.ADD_CONTACT;
                    ContactRowBinder row = new ChangedFieldItem();
                    row.setItem(item, mode, true, nightMode);
                    newItems.add(row);
                }
            }
        }
        // The old rows must be taken before setItems replaces them, so resetRows can still release
        // them afterwards.
        List<ItemListAdapter.ListItem> oldItems = adapter.getItems();
        adapter.setItems(newItems);
        ContactRowBinder.resetRows(oldItems);
        resultsList.setAdapter(adapter);
    }

    @Override
    final void updateFilter(boolean force) {
        int newSelection = 0;
        String query = UiUtils.getTextOrNull(searchField);
        // Chooses the page: empty query gives 1, a query with rows gives 0, a query with an empty
        // adapter gives 2, and a missing list or adapter gives 3; for example "bob" with no
        // matches shows page 2.
        if (ImageUtils.isEmpty(query)) {
            newSelection = 1;
        } else if (resultsList != null) {
            ItemListAdapter adapter = AdapterUtils.getAdapterOf(resultsList);
            if (adapter == null) {
                newSelection = 3;
            } else if (adapter.getCount() > 0) {
                newSelection = 0;
            } else {
                newSelection = 2;
            }
        } else {
            newSelection = 3;
        }
        setDisplayedPage(force, newSelection);
    }

    @Override
    public final void showItem(@NonNull Event evt) {
        // The superclass sees every event before the flipper check, so it still handles events
        // after this class's views are gone.
        super.showItem(evt);
        if (flipper == null) {
            return;
        }
        switch (evt.getType()) {
            case 4: // Status
                StatusEvent se = (StatusEvent)evt;
                // Only status value 4 shows the duplicate-contact toast; other status events are
                // ignored here.
                if (se.getStatus() == 4) {
                    TextFormatter t = AppState.getLanguageManager();
                    showToastText(t.lookupString("add_contact_duplicate"));
                }
                break;
            case 14: // Search results
                AccountRequest req = (AccountRequest)evt;
                searchResults = req.account;
                if (searchResults != null && searchResults.size() > 0) {
                    for (int i = 0; i < searchResults.size(); i++) {
                        ChatEntry cu = (ChatEntry)searchResults.get(i);
                        // For kind-0 entries the local store is searched by name: a match flags
                        // the entry as already listed and links it to the match's store, and no
                        // match clears the flag.
                        if (cu.getKind() == 0) {
                            ChatEntry entry = PairCombiner.getStore().findUser(cu.getName());
                            cu.setInList(entry != null);
                            if (entry != null) {
                                cu.matchesAccount(entry.getStore());
                            }
                        }
                    }
                }
                restartSearch();
                if (searchResults == null || searchResults.size() <= 0) {
                    noUsersFoundText.setVisibility(View.VISIBLE);
                    // With no results, the invite button appears only when the query is a valid
                    // e-mail, since sendEmailInvite needs an address.
                    inviteButton.setVisibility((StringUtils.isValidEmail(lastQuery) ? View.VISIBLE : View.GONE));
                } else {
                    noUsersFoundText.setVisibility(View.GONE);
                    inviteButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 14 passes its data intent up to the caller and closes this screen; result 12
        // passes on the code alone.
        if (resultCode == 14) {
            // finish the activity passing the result on
            setResult(resultCode, data);
            finish();
            return;
        }
        if (resultCode == 12) {
            setResult(resultCode);
            finish();
            return;
        }
        // A QR sign-in result stops here; any other result goes to the superclass.
        if (handleQrSignin(resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The screen is logged under "/AddUser" on every resume, not just the first.
        AppServices.getLogger().trackScreen("/AddUser", null);
    }

    /**
     * Shows the "Inviting" progress.
     */
    static void showInvitingProgress(AddUserActivity activity) {
        TextFormatter t = AppState.getLanguageManager();
        // The progress shown here stays up until prepareFinish or a failed invitation hides it.
        activity.showProgress(t.lookupString("invite_friends_inviting"));
    }

    /**
     * The invitation link is made: its progress is taken down before the screen closes, as a
     * failed invitation takes it down before the error.
     */
    final void prepareFinish() {
        hideProgress();
    }
}
