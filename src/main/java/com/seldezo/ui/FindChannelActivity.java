/*
 * Drives a channel search screen with two pages: a suggestion page listing live suggestions, or
 * recent plus trending searches when there are none, and a results page listing found channels or
 * a "no channels" panel. Typing schedules a delayed suggestion fetch through the handler, and the
 * replies come back through the static accessors such as applySuggestions, applyTrendingSearches
 * and applyChannelResults, which rebuild the list adapters. Running a search keeps the request in
 * searchRequest, whose failure flag later picks the wording of the empty-result panel. Tapping a
 * channel opens its profile, and every list, page choice and scroll position is written to and
 * read back from the saved-state bundle.
 */
package com.seldezo.ui;

import accounts.Account2;
import analytics.ContactEvent;
import androidx.annotation.NonNull;
import app.core2.AppState;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.core2.BuiltInServerConfig;
import app.channel.Channel2;
import app.contacts.model.Contact;
import app.chat.AppServices;
import app.chat.ChannelSearch;
import app.chat.Log2;
import app.chat.SessionManager;
import threading.CameraHandler;
import events.Event;
import app.language.TextFormatter;
import app.profile2.Peer;
import accounts.AccountPreferences;
import app.util2.BooleanHolder;
import app.util2.Counter;
import app.util2.SortedObjectList;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FindChannelActivity extends AddContactActivity {
    /**
     * Copied into searchText only when a new instance initialises its fields, so
     * setDefaultSearchText affects activities created after the call.
     */
    private static String defaultSearchText;
    public final static int INITIAL_STATE = 0;
    private List<String> recentSearches;
    private SortedObjectList suggestions;
    /**
     * Maps query text to the SortedObjectList of suggestions already fetched for it, so
     * onQueryChanged can show them without a new request; it is filled through getSuggestionCache.
     */
    private final HashMap suggestionCache = new HashMap();
    private SortedObjectList channelResults;
    private ChannelSearch searchRequest;
    private LinearLayout noChannelsLayout;
    private TextView noChannelsTitle;
    private TextView noChannelsDescription;
    private TextView noChannelsLink;
    private ListView suggestionsList;
    private ContactEvent.Source searchSource;
    /**
     * 1 means the suggestion page and 2 means the results page; showInitialContent reads this to
     * rebuild results only when they are showing.
     */
    private int flipperState;
    private boolean showAllRecents = false;
    private CameraHandler handler2;
    /**
     * The suggestion result waiting to be shown; FindChannelRunnable clears it.
     */
    Runnable pendingRunnable;
    /**
     * Passed to every suggestion and search URL builder as the first argument, and replaceable
     * through setSearchText.
     */
    private String searchText = defaultSearchText;
    private SortedObjectList trendingSearches;

    @Override
    protected final void onLoaded() {
        TextFormatter lang = AppState.getLanguageManager();
        setTitle(lang.lookupString("add_channel_title"));
        this.searchButton.setContentDescription(lang.lookupString("button_search"));
        this.searchField.setHint(lang.lookupString("add_channel_enter_name"));
        updateNoChannelsView();
    }

    @Override
    protected final void initActivity(Bundle savedInstanceState) {
        setContentView(com.ibnux.banten.R.layout.activity_find_channel);
        this.flipper = (ViewFlipper) findViewById(com.ibnux.banten.R.id.find_channel_flipper);
        this.searchField = (ClearButtonEditText) findViewById(com.ibnux.banten.R.id.find_channel_name);
        this.searchButton = (ImageButton) findViewById(com.ibnux.banten.R.id.find_channel_search);
        this.resultsList = (ListViewEx) findViewById(com.ibnux.banten.R.id.find_channel_list);
        this.noChannelsLayout = (LinearLayout) findViewById(com.ibnux.banten.R.id.find_channel_no_channels_found_layout);
        this.noChannelsTitle = (TextView) findViewById(com.ibnux.banten.R.id.find_channel_no_channels_found);
        this.noChannelsDescription = (TextView) findViewById(com.ibnux.banten.R.id.find_channel_no_channels_found_description);
        this.noChannelsLink = (TextView) findViewById(com.ibnux.banten.R.id.find_channel_no_channels_found_link);
        this.suggestionsList = (ListView) findViewById(com.ibnux.banten.R.id.find_channel_suggestions_list);
        this.resultsList.setOnItemClickListener(new ChannelItemClickListener(this));
        // Any edit resets the source to SEARCH_CHANNEL, so code that fills the field must set a
        // different source only after setText.
        this.searchField.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                FindChannelActivity.resetSearchSource(FindChannelActivity.this);
            }

            public final void afterTextChanged(Editable editable) {
            }
        });
        this.suggestionsList.setOnItemClickListener(new ChannelItemClickListener2(this));
        this.suggestionsList.setOnItemLongClickListener(new ChannelItemLongClickListener(this));
        this.handler2 = new CameraHandler(this);
        // Only a fresh start loads recents, asks for kind 2 suggestions with no text, and opens
        // page 1; a recreated activity gets all of this from onRestoreInstanceState.
        if (savedInstanceState == null) {
            this.recentSearches = AppState.getChannelInfo().getStringKeys();
            updateSuggestions();
            startSearch(null, 2);
            setFlipperState(false, 1);
        }
    }

    @Override
    public final void unregisterListeners() {
        // Clearing searchRequest drops the reference to the running request, and removing what=1
        // messages stops a delayed suggestion fetch from firing after the listeners are gone.
        this.noChannelsTitle = null;
        this.searchRequest = null;
        CameraHandler cameraHandler = this.handler2;
        if (cameraHandler != null) {
            cameraHandler.removeMessages(1);
        }
    }

    @Override
    protected final void performSearch(String search) {
        // Drops any earlier request first so a failure flag from an old search cannot affect the
        // new one.
        this.searchRequest = null;
        AccountPreferences data = AppState.getChannelInfo();
        // Removes the query from the stored search keys and rereads the list, so the recents
        // section is rebuilt from the stored keys.
        data.removeKey(search);
        this.recentSearches = data.getStringKeys();
        updateSuggestions();
        if (this.flipper != null) {
            // An empty query only goes back to the suggestion page; nothing is sent.
            if (ImageUtils.isEmpty(search)) {
                setSearching(false);
                setFlipperState(true, 1);
            } else {
                setSearching(true);
                String query = BuiltInServerConfig.buildChannelSearchUrl(this.searchText, search);
                // A fresh holder and a cloned session go to each request, so every search carries
                // its own flag and session copy.
                BooleanHolder ok = new BooleanHolder(true);
                this.searchRequest = new FindChannelRequestCallback(this, ok, this.sessionProvider.get().clone(), search);
                this.searchRequest.searchChannels(query);
            }
        }
        // A delayed suggestion fetch still queued would otherwise refill the suggestion page after
        // the search was started.
        CameraHandler cameraHandler = this.handler2;
        if (cameraHandler != null) {
            cameraHandler.removeMessages(1);
        }
    }

    /**
     * Reached only for rows whose ContactRowBinder wraps a Channel2; other rows are ignored.
     * Result code 14 from the profile screen is handled in onActivityResult.
     */
    public static void openChannelProfile(FindChannelActivity activity, AdapterView parent, int pos) {
        ContactRowBinder crb;
        Object item = parent.getAdapter().getItem(pos);
        if ((item instanceof ContactRowBinder) && (crb = (ContactRowBinder) item) != null && (crb.item instanceof Channel2)) {
            Channel2 channel = (Channel2) crb.item;
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("type", "ADD");
            intent.putExtra("contact_name", channel.getName());
            intent.putExtra("contact_type", channel.getType());
            intent.putExtra("channel_info", true);
            intent.putExtra("channel_about", channel.getDescription());
            intent.putExtra("channel_owner", channel.getOwner());
            intent.putExtra("channel_subscribers", channel.getSubscriberCount());
            intent.putExtra("channel_type", channel.getChannelType().getCode());
            intent.putExtra("channel_pass_protected", channel.isPasswordProtected());
            intent.putExtra("context", activity.searchSource);
            Peer priority = null;
            SessionManager session = ClientHolder.getClient();
            // A channel already in the conversation list supplies its own profile; otherwise a
            // cached profile is used only when its timestamp equals the channel's stored one.
            Contact inList = session.getConversation().find(channel);
            if (inList != null) {
                priority = (Peer) inList.getProfileInfo();
            } else {
                String name = channel.getName();
                Peer model = session.getProfileCache().getProfile(name == null ? "" : name, ((Account2) session.getCurrentUser()).getCustomStatus(), channel.getType());
                Peer chModel = channel.getStore();
                if (!(model == null || chModel == null || model.getTimestamp() != chModel.getTimestamp())) {
                    priority = model;
                }
            }
            // A profile is attached only when its timestamp is 1 or above 2, so timestamps 0 and 2
            // (and negatives) send no profile and the profile screen gets only the plain extras.
            if (priority != null && (priority.getTimestamp() == 1L || priority.getTimestamp() > 2L)) {
                intent.putExtra("contact_profile", priority.toJson().toString());
            }
            activity.startActivityForResult(intent, 13);
        }
    }

    /**
     * Both row kinds are checked inside the ContactRowBinder test, so they are handled only when
     * they are also ContactRowBinder instances.
     */
    public static void onSearchItemClick(FindChannelActivity activity, AdapterView parent, int pos) {
        Object item = parent.getAdapter().getItem(pos);
        if (item instanceof ContactRowBinder) {
            if (item instanceof SearchMoreItemAdapter) {
                activity.showAllRecents = true;
                activity.updateSuggestions();
            } else if (item instanceof SearchSuggestionItem) {
                SearchSuggestionItem suggestionItem = (SearchSuggestionItem) item;
                String data = suggestionItem.getTitle();
                if (data != null) {
                    // setText fires the TextWatcher, which resets searchSource; assigning the
                    // source on the next line therefore keeps POPULAR for kind 2 rows.
                    activity.searchField.setText(data);
                    activity.searchSource = suggestionItem.getKind() == 2 ? ContactEvent.Source.POPULAR : ContactEvent.Source.SEARCH_CHANNEL;
                    activity.searchFor(data);
                    // Moves the cursor to the end of the filled text; a null text counts as length
                    // 0.
                    ClearButtonEditText clearButtonEditText = activity.searchField;
                    CharSequence text = clearButtonEditText.getText();
                    if (text == null) {
                        text = "";
                    }
                    clearButtonEditText.setSelection(text.length());
                }
            }
        }
    }

    /**
     * Fetches suggestions (kind 1, from typed text) or the initial list (kind 2, with null text)
     * from the client's server list; the callback delivers the answer through applySuggestions or
     * applyTrendingSearches.
     */
    private void startSearch(String text, int kind) {
        String[] servers = ClientHolder.getClient().getServerList();
        String query = BuiltInServerConfig.buildTrendingOrSuggestUrl(this.searchText, text, servers, kind);
        new SearchSuggestionCallback(this, kind, text, new BooleanHolder(true), this.sessionProvider.get().clone(), servers).fetchSuggestions(query);
    }

    @Override
    protected final void showInitialContent() {
        // Rebuilds the results list only when the results page is the current one.
        if (this.flipperState == 2) {
            resetSearchState();
        }
    }

    /**
     * Puts the search text first among the stored recent searches; empty text is not stored.
     */
    public static void saveRecentSearch(String search) {
        // Empty text leaves the stored keys unchanged.
        if (!ImageUtils.isEmpty(search)) {
            AppState.getChannelInfo().removeKey(search);
        }
    }

    /**
     * Offers a "delete all recent searches" dialog only on the recents view: suggestions must be
     * null or empty, the row must be a suggestion item, and id must not exceed the recents count.
     * With five recents collapsed, ids 0 to 2 pass and higher ids do not; once expanded or with
     * three or fewer recents, any id up to the count passes.
     */
    public static void onRecentItemLongClick(FindChannelActivity activity, AdapterView parent, int pos, long id) {
        List<String> list = activity.recentSearches;
        if (!(list == null || list.isEmpty())) {
            Object item = parent.getAdapter().getItem(pos);
            if ((item instanceof SearchSuggestionItem) && id <= ((long)activity.recentSearches.size())) {
                if (activity.showAllRecents || activity.recentSearches.size() <= 3 || id < 3) {
                    SortedObjectList list2 = activity.suggestions;
                    if (list2 == null || list2.size() <= 0) {
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(new Counter(com.ibnux.banten.R.id.menu_delete_all_recent_searches));
                        TextFormatter lang = AppState.getLanguageManager();
                        activity.currentDialog = new RecentSearchesAdapter(activity, arrayList, lang).showDialog(activity, lang.lookupString("add_channel_recent_searches"));
                    }
                }
            }
        }
    }

    public static void clearSearch(FindChannelActivity activity) {
        // Setting empty text also triggers onQueryChanged through the parent, if it listens to the
        // field.
        activity.searchField.setText("");
        activity.setFlipperState(false, 1);
    }

    @Override
    protected final void resetSearchState() {
        // Only Channel2 entries become rows; other contacts in channelResults are skipped.
        if (this.resultsList != null) {
            SortedObjectList results = this.channelResults;
            ItemListAdapter adapter = AdapterUtils.getAdapterOf(this.resultsList);
            ItemListAdapter listAdapter = adapter != null ? adapter : new ItemListAdapter();
            ArrayList list = new ArrayList();
            if (!(results == null || results.size() <= 0)) {
                boolean isNightMode = isNightMode();
                for (int i = 0; i < results.size(); i++) {
                    Contact item = (Contact) results.get(i);
                    if (item instanceof Channel2) {
                        ContactRowBinder crb = new ContactStatusLine();
                        crb.setItem((Channel2) item, ContactRowBinder.ListMode.ADD_CHANNEL, false, isNightMode);
                        list.add(crb);
                    }
                }
            }
            // Old rows are reset only after the adapter holds the new list, and the existing
            // adapter is reused when there is one.
            List<ItemListAdapter.ListItem> oldItems = listAdapter.getItems();
            listAdapter.setItems(list);
            ContactRowBinder.resetRows(oldItems);
            this.resultsList.setAdapter(listAdapter);
            setFlipperState(true, 2);
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        // what=1 messages are the delayed suggestion fetches posted by onQueryChanged; isAlive
        // stops a late message from starting a fetch.
        if (msg.what == 1 && isAlive()) {
            startSearch((String) msg.obj, 1);
        }
    }

    @Override
    public final void onQueryChanged(String query) {
        // Any new query discards shown results and returns to the suggestion page.
        this.channelResults = null;
        setFlipperState(true, 1);
        // An empty query drops suggestions so updateSuggestions falls back to recents and
        // trending, and cancels the queued fetch.
        if (query.equals("")) {
            this.suggestions = null;
            CameraHandler cameraHandler = this.handler2;
            cameraHandler.removeMessages(1);
            updateSuggestions();
        } else if (this.suggestionCache.containsKey(query)) {
            this.suggestions = (SortedObjectList) this.suggestionCache.get(query);
            updateSuggestions();
        } else if (this.handler2 != null) {
            this.handler2.removeMessages(1);
            CameraHandler cameraHandler2 = this.handler2;
            cameraHandler2.sendMessageDelayed(cameraHandler2.obtainMessage(1, query), 1000);
        }
    }

    private void setFlipperState(boolean animated, int state) {
        this.flipperState = state;
        // state 0 is not a valid page
        if (state == 0) {
            throw new NullPointerException();
        }
        int childIndex = 0;
        // State 1 shows flipper child 1 (suggestions); state 2 shows child 0 and, when the results
        // adapter has zero items, hides the list (8, GONE) and shows the no-channels panel (0,
        // VISIBLE). With no adapter the list stays visible.
        if (state - 1 != 0) {
            ItemListAdapter adapter = AdapterUtils.getAdapterOf(this.resultsList);
            this.resultsList.setVisibility(adapter != null && adapter.getCount() == 0 ? 8 : 0);
            this.noChannelsLayout.setVisibility(adapter != null && adapter.getCount() == 0 ? 0 : 8);
        } else {
            childIndex = 1;
        }
        setDisplayedPage(animated, childIndex);
    }

    @Override
    protected final void clearResults() {
        this.suggestionsList.setSelection(0);
    }

    @Override
    public final void showItem(@NonNull Event event) {
        super.showItem(event);
        if (this.flipper != null) {
            int type = event.getType();
            if (type != 4) {
                if (type == 101) {
                    // Event type 101 is handled by a runnable posted to the application with no
                    // delay.
                    SeldezoBaseApplication.getInstance().post(new ChannelRemovalRunnable(this, event), 0);
                }
            } else if (event.getCode() == 15) {
                showToastText(AppState.getLanguageManager().lookupString("add_channel_duplicate"));
            }
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 14 from the profile screen is passed to this activity's caller with the same data
        // before this activity finishes.
        if (resultCode == 14) {
            setResult(14, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Flipper child 0 is the results page, so it maps back to state 2; any other child maps to
        // state 1.
        setFlipperState(false, savedInstanceState.getInt("flipperDisplayedChild") == 0 ? 2 : 1);
        String channelsStr = savedInstanceState.getString("channels");
        // Each section is parsed in its own try, so a bad or missing entry is logged and leaves
        // only that field unchanged.
        try {
            JSONArray channelsData = new JSONArray(channelsStr);
            SortedObjectList channels = new ArrayList2();
            for (int i = 0; i < channelsData.length(); i++) {
                channels.add(Channel2.fromJson(channelsData.getJSONObject(i)));
            }
            setChannelResults(channels);
        } catch (Exception ex) {
            Log2.logException("Error parsing channels", ex);
        }
        this.resultsList.onRestoreInstanceState(savedInstanceState.getParcelable("channelScrollPosition"));
        String recentsStr = savedInstanceState.getString("recentChannelSearches");
        try {
            JSONArray recentData = new JSONArray(recentsStr);
            ArrayList<String> recents = new ArrayList<>();
            for (int i = 0; i < recentData.length(); i++) {
                recents.add(recentData.getString(i));
            }
            this.recentSearches = recents;
        } catch (Exception ex2) {
            Log2.logException("Error parsing suggest searches", ex2);
        }
        String trendingStr = savedInstanceState.getString("trendingSearches");
        try {
            JSONArray trendingData = new JSONArray(trendingStr);
            SortedObjectList trending = new ArrayList2();
            for (int i = 0; i < trendingData.length(); i++) {
                trending.add(trendingData.getString(i));
            }
            this.trendingSearches = trending;
        } catch (Exception ex3) {
            Log2.logException("Error parsing trending searches", ex3);
        }
        // Live suggestions are restored only when the field still holds text; otherwise the page
        // falls back to recents and trending.
        if (!ImageUtils.isEmpty(this.searchField.getText())) {
            String suggestionsStr = savedInstanceState.getString("suggestSearches");
            try {
                JSONArray suggestionsData = new JSONArray(suggestionsStr);
                SortedObjectList suggestions2 = new ArrayList2();
                for (int i = 0; i < suggestionsData.length(); i++) {
                    suggestions2.add(suggestionsData.getString(i));
                }
                this.suggestions = suggestions2;
            } catch (Exception ex4) {
                Log2.logException("Error parsing suggest searches", ex4);
            }
        }
        this.showAllRecents = savedInstanceState.getBoolean("showAllRecents");
        updateSuggestions();
        this.suggestionsList.onRestoreInstanceState(savedInstanceState.getParcelable("suggestScrollPosition"));
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppServices.getLogger().trackScreen("/FindChannel", null);
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the displayed child index, not flipperState; onRestoreInstanceState maps it back.
        outState.putInt("flipperDisplayedChild", this.flipper.getDisplayedChild());
        if (this.channelResults != null) {
            JSONArray channels = new JSONArray();
            // Every entry in channelResults must be a Channel2 here, or the cast fails.
            for (int i = 0; i < this.channelResults.size(); i++) {
                channels.put(((Channel2) this.channelResults.get(i)).toJson());
            }
            outState.putString("channels", channels.toString());
        }
        outState.putParcelable("channelScrollPosition", this.resultsList.onSaveInstanceState());
        JSONArray searches = new JSONArray();
        // recentSearches must be non-null by now; it is set on first start or restore.
        for (int i = 0; i < this.recentSearches.size(); i++) {
            searches.put(this.recentSearches.get(i));
        }
        outState.putString("recentChannelSearches", searches.toString());
        if (this.trendingSearches != null) {
            JSONArray trends = new JSONArray();
            for (int i = 0; i < this.trendingSearches.size(); i++) {
                trends.put((String) this.trendingSearches.get(i));
            }
            outState.putString("trendingSearches", trends.toString());
        }
        if (this.suggestions != null) {
            JSONArray suggestions2 = new JSONArray();
            for (int i = 0; i < this.suggestions.size(); i++) {
                suggestions2.put((String) this.suggestions.get(i));
            }
            outState.putString("suggestSearches", suggestions2.toString());
        }
        outState.putParcelable("suggestScrollPosition", this.suggestionsList.onSaveInstanceState());
        outState.putBoolean("showAllRecents", this.showAllRecents);
    }

    @Override
    public final void releaseResources() {
        this.searchRequest = null;
    }

    static String getSearchText(FindChannelActivity findChannelActivity) {
        return findChannelActivity.searchText;
    }

    static Map getSuggestionCache(FindChannelActivity findChannelActivity) {
        return findChannelActivity.suggestionCache;
    }

    static ChannelSearch getSearchRequest(FindChannelActivity findChannelActivity) {
        return findChannelActivity.searchRequest;
    }

    static void clearSearchRequest(FindChannelActivity findChannelActivity) {
        findChannelActivity.searchRequest = null;
    }

    static void setSearchText(FindChannelActivity findChannelActivity, String text) {
        findChannelActivity.searchText = text;
    }

    static void resetSearchSource(FindChannelActivity findChannelActivity) {
        findChannelActivity.searchSource = ContactEvent.Source.SEARCH_CHANNEL;
    }

    static void applyChannelResults(FindChannelActivity findChannelActivity, SortedObjectList sortedObjectList) {
        findChannelActivity.setChannelResults(sortedObjectList);
    }

    /**
     * Marks each Channel2 as in the list when the conversation holds a contact of the same name,
     * and passes that contact's profile to matchesAccount, before the results are shown.
     */
    private void setChannelResults(SortedObjectList channels) {
        this.channelResults = channels;
        updateNoChannelsView();
        if (channels != null && channels.size() > 0) {
            for (int i = 0; i < channels.size(); i++) {
                Contact ch = (Contact) channels.get(i);
                if (ch instanceof Channel2) {
                    Contact contact = ClientHolder.getClient().getConversation().getContactByName(ch.getName());
                    ch.setInList(contact != null);
                    if (contact != null) {
                        ch.matchesAccount(contact.getProfileInfo());
                    }
                }
            }
        }
        restartSearch();
    }

    /**
     * Empties both the in-memory list and the stored keys, then collapses and rebuilds the
     * suggestion page.
     */
    static void clearRecents(FindChannelActivity findChannelActivity) {
        findChannelActivity.showAllRecents = false;
        AccountPreferences prefs = AppState.getChannelInfo();
        findChannelActivity.recentSearches.clear();
        prefs.reset();
        findChannelActivity.updateSuggestions();
    }

    /**
     * Builds the suggestion rows: live suggestions alone when present, else a recents section and
     * a trending section, each with a header. The counter i is shared, but it is still 0 when the
     * trending loop runs because the first loop only runs on the other branch.
     */
    private void updateSuggestions() {
        ArrayList arrayList = new ArrayList();
        TextFormatter lang = AppState.getLanguageManager();
        boolean isNightMode = isNightMode();
        SortedObjectList list = this.suggestions;
        int i = 0;
        if (list != null) {
            while (i < list.size()) {
                arrayList.add(new SearchSuggestionItem((String) list.get(i), isNightMode, 2));
                i++;
            }
        } else {
            List<String> recents = this.recentSearches;
            if (recents != null && recents.size() > 0) {
                String recentHeader = lang.lookupString("add_channel_recent_searches");
                boolean animationsEnabled = isAnimationsEnabled();
                arrayList.add(new SectionHeaderItem(recentHeader, animationsEnabled, isNightMode));
                // collapsed list shows two entries followed by a "more" row
                int maxRows = (this.showAllRecents || this.recentSearches.size() <= 3) ? this.recentSearches.size() : 2;
                for (int row = 0; row < maxRows; row++) {
                    arrayList.add(new SearchSuggestionItem(this.recentSearches.get(row), isNightMode, 1));
                }
                if (!this.showAllRecents && this.recentSearches.size() > 3) {
                    arrayList.add(new SearchMoreItemAdapter(isNightMode));
                }
            }
            SortedObjectList trending = this.trendingSearches;
            if (trending != null && trending.size() > 0) {
                String trendingHeader = lang.lookupString("add_channel_trending_searches");
                boolean animationsEnabled = isAnimationsEnabled();
                arrayList.add(new SectionHeaderItem(trendingHeader, animationsEnabled, isNightMode));
                while (i < trending.size()) {
                    arrayList.add(new SearchSuggestionItem((String) trending.get(i), isNightMode, 2));
                    i++;
                }
            }
        }
        // A first call creates and attaches the adapter; later calls reset old rows and swap in
        // the new list on the same adapter.
        ItemListAdapter adapter = AdapterUtils.getAdapterOf(this.suggestionsList);
        if (adapter == null) {
            adapter = new ItemListAdapter();
            adapter.setItems(arrayList);
            this.suggestionsList.setAdapter(adapter);
            return;
        }
        ContactRowBinder.resetRows(adapter.getItems());
        adapter.setItems(arrayList);
        adapter.notifyDataSetChanged();
    }

    static void applySuggestions(FindChannelActivity findChannelActivity, SortedObjectList sortedObjectList) {
        findChannelActivity.suggestions = sortedObjectList;
        findChannelActivity.updateSuggestions();
    }

    static void applyTrendingSearches(FindChannelActivity findChannelActivity, SortedObjectList sortedObjectList) {
        findChannelActivity.trendingSearches = sortedObjectList;
        findChannelActivity.updateSuggestions();
    }

    private void updateNoChannelsView() {
        TextFormatter lang = AppState.getLanguageManager();
        // No request, or a request that did not fail, gives the "not found" text with description
        // and link; a failed request shows only the error title.
        if (this.searchRequest == null || !this.searchRequest.getFailed()) {
            this.noChannelsDescription.setVisibility(View.VISIBLE);
            this.noChannelsLink.setVisibility(View.VISIBLE);
            this.noChannelsTitle.setText(lang.lookupString("add_channel_no_channels_found"));
            this.noChannelsDescription.setText(lang.lookupString("add_channel_no_channels_found_description"));
            Clickify.setClickableText(this.noChannelsLink, lang.lookupString("add_channel_no_channels_found_link"), new FindChannelSpanListener(this));
            return;
        }
        this.noChannelsDescription.setVisibility(View.GONE);
        this.noChannelsLink.setVisibility(View.GONE);
        this.noChannelsTitle.setText(lang.lookupString("add_channel_search_error"));
    }

    static void setDefaultSearchText(String text) {
        defaultSearchText = text;
    }
}
