/*
 * Shows one paged, searchable list of a channel's users, chosen by the "type" extra: 1 blocked, 2
 * trusted, 3 moderators, 4 administrators, 5 gagged, 6 alert subscribers. The screen opens only if
 * the caller's role in the channel allows that list. requestUsers records the wanted search and
 * page as pending, then starts a UserListRequest (types 1, 2, 5, 6) or a ChannelAdminListTask
 * (types 3, 4). Results come back as handler messages 3 or 4 and are turned into UserItem rows on
 * the UI thread, and only then do the pending search and page become the shown ones. The loading
 * flag blocks new page and search requests, and refreshPending forces a fresh adapter after a page
 * change.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ibnux.banten.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.chat.AppServices;
import app.chat.Log2;
import app.chat.SessionManager;
import app.chat.UserListRequest;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.contacts.model.Contact;
import app.contacts.model.ContactNames;
import notifications.ChannelNameEvent;
import app.contacts.model.RoleFlag;
import app.core.ServerClock;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import threading.CameraHandler;
import events.Event;
import threading.ThreadUtils;
import threading.UiThreadHost;
import app.request.LoginRequest;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelAdminUserListActivity extends SeldezoActivity implements UiThreadHost {
   public static final int NONE = 0;

   /**
    * Number of rows per page, used both for request offsets and for cutting pages out of a full
    * name list.
    */
   private final static int PAGE_SIZE = 50;

   private ListViewEx listView;
   /**
    * Rows of the page on screen. It stays null until a result arrives and is set back to null
    * whenever the list is cleared; several checks treat null as "nothing loaded".
    */
   private List<ItemListAdapter.ListItem> items;
   private TextView emptyView;
   private ClearButtonEditText searchEdit;
   private ImageButton searchButton;
   private View statusWrapper;
   private TextView statusText;
   private ImageButton previousButton;
   private ImageButton nextButton;

   /**
    * List kind from the intent, 1 to 6. Any other value makes onCreate finish the activity.
    */
   private int listType;
   private String channelName;

   /**
    * Search text and page of the rows on screen. They are set only when a result is applied, while
    * pendingSearch and pendingPage hold what was last asked for.
    */
   private String searchText = "";
   private int totalCount;
   private int page;

   /**
    * True from the start of a request until its result is applied. While it is set, page changes,
    * searches and refreshList are ignored.
    */
   private boolean loading;
   private boolean hasError;

   private String pendingSearch = "";
   private int pendingPage = 0;

   /**
    * Carries message 1 (delayed reload), 3 (full name list) and 4 (finished UserListRequest) to
    * handleMessage.
    */
   private CameraHandler handler;
   /**
    * Thread id recorded in onCreate. setLoading2 compares against it to decide whether it may
    * touch views directly.
    */
   private long uiThreadId;
   /**
    * When set, the next updateAdapter attaches a new adapter instead of reusing the current one.
    * updateAdapter always clears it.
    */
   private boolean refreshPending;

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // Must be recorded before any request starts, because setLoading2 relies on it.
      uiThreadId = Thread.currentThread().getId();
      handler = new CameraHandler(this);
      String name = getIntent().getStringExtra("channel_name");
      channelName = name == null ? "" : name;
      listType = getIntent().getIntExtra("type", -1);
      // Without a channel name or with an unknown list type, control falls through to the finish
      // call at the end.
      if (channelName.length() != 0) {
         if (listType == 1 || listType == 5 || listType == 2 || listType == 6 || listType == 3 || listType == 4) {
            Channel2 channel = AppState.getClient().getContactList().findChannel(channelName);
            boolean allowed;
            if (channel != null) {
               // Blocked, trusted, gagged and alert lists need owner, admin or moderator rights.
               // The moderator list needs owner or admin, and the administrator list needs the
               // owner. An unknown channel means no access.
               switch (listType) {
                  case 1:
                  case 2:
                  case 5:
                  case 6:
                     allowed = channel.isOwnerAdminOrModerator();
                     break;
                  case 3:
                     allowed = channel.isOwnerOrAdmin();
                     break;
                  case 4:
                     allowed = channel.isOwner();
                     break;
                  default:
                     allowed = false;
                     break;
               }
            } else {
               allowed = false;
            }
            if (!allowed) {
               finish();
               return;
            }
            try {
               setContentView(R.layout.activity_channel_admin_user_list);
               emptyView = (TextView) findViewById(R.id.empty);
               searchEdit = (ClearButtonEditText) findViewById(R.id.name_text);
               searchButton = (ImageButton) findViewById(R.id.search);
               statusWrapper = findViewById(R.id.status_wrapper);
               statusText = (TextView) statusWrapper.findViewById(R.id.status);
               previousButton = (ImageButton) statusWrapper.findViewById(R.id.previous);
               nextButton = (ImageButton) statusWrapper.findViewById(R.id.next);
               listView = (ListViewEx) findViewById(R.id.list);
               // A missing view is turned into an exception so the catch below logs it and closes
               // the screen, rather than failing later on a null field.
               if (emptyView == null || searchEdit == null || searchButton == null || statusWrapper == null
                     || statusText == null || listView == null || previousButton == null || nextButton == null) {
                  throw new UnknownError("can't find a control");
               }
            } catch (Throwable e) {
               Log2.logException("Can't start channel " + getListTypeName() + " activity", e);
               finish();
               return;
            }
            updateEmptyState();
            listView.setOnItemLongClickListener(new ChannelAdminLongClickListener(this));
            listView.setOnItemClickListener(new ChannelAdminItemClickListener(this));
            searchEdit.addTextChangedListener(new ChannelAdminTextWatcher());
            searchEdit.setOnFocusChangeListener(new ChannelAdminFocusListener(this));
            searchEdit.setOnEditorActionListener(new EditorActionDispatcher(this, 0));
            searchEdit.setClearButtonDrawable(Icons.getDrawableForStyle("ic_clear_text", IconTint.DEFAULT));
            // Previous and next buttons page through results; their enabled state is set in
            // updateStatusBar.
            previousButton.setOnClickListener(new AdminClickListener(this, 0));
            Icons.setDrawable(previousButton, "ic_navigate_previous");
            nextButton.setOnClickListener(new ActionClickListener(this, 1));
            Icons.setDrawable(nextButton, "ic_navigate_next");
            searchButton.setOnClickListener(new ReportAdminClickListener(this, 0));
            Icons.setDrawable(searchButton, "ic_search");
            // The search button starts disabled. onLoaded calls updateEmptyState, which enables it
            // and the edit field only when the client is online.
            searchButton.setEnabled(false);
            searchButton.setFocusable(false);
            onLoaded();
            updateListStyle();
            // A null search becomes the empty pending search, so the first page of the unfiltered
            // list is requested.
            requestUsers(null, 0);
            return;
         }
      }
      finish();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Drops a reload scheduled by scheduleRetry so it cannot fire after the screen is gone.
      handler.removeMessages(1);
      KeyboardUtils.hideKeyboard(this);
      if (listView != null) {
         ContactRowBinder.recycleListView(listView);
         listView.setOnItemLongClickListener(null);
         listView.setOnItemClickListener(null);
      }
      // The view fields are nulled so that callbacks arriving later, all of which check listView
      // for null, do nothing.
      emptyView = null;
      searchEdit = null;
      searchButton = null;
      previousButton = null;
      nextButton = null;
      listView = null;
      statusWrapper = null;
      statusText = null;
   }

   @Override
   public void onResume() {
      super.onResume();
      // The screen is reported under a path naming the list type, with the channel name. Unknown
      // types return null and are not reported.
      String name = getListTypeName();
      if (name != null) {
         AppServices.getLogger().trackScreen("/Details/Channel/" + name, channelName);
      }
   }

   @Override
   protected void onLoaded() {
      if (listView == null) {
         return;
      }
      // Title strings contain a %channel% placeholder that is replaced with the channel name.
      // Moderator and administrator lists have no search hint, so the hint stays empty.
      TextFormatter tf = AppState.getLanguageManager();
      String title = "";
      String hint = "";
      switch (listType) {
         case 1:
            title = tf.lookupString("blocked_channel_users");
            hint = tf.lookupString("blocked_channel_users_search_hint");
            break;
         case 5:
            title = tf.lookupString("gagged_channel_users");
            hint = tf.lookupString("gagged_channel_users_search_hint");
            break;
         case 2:
            title = tf.lookupString("trusted_channel_users");
            hint = tf.lookupString("trusted_channel_users_search_hint");
            break;
         case 6:
            title = tf.lookupString("alert_channel_users");
            hint = tf.lookupString("alert_channel_users_search_hint");
            break;
         case 3:
            title = tf.lookupString("moderators");
            break;
         case 4:
            title = tf.lookupString("administrators");
            break;
      }
      // Rebuilds the options menu, which onPrepareOptionsMenu always leaves empty.
      supportInvalidateOptionsMenu();
      setTitle(StringUtils.replaceAll(title, "%channel%", channelName));
      searchButton.setContentDescription(tf.lookupString("button_search"));
      searchEdit.setHint(hint);
      updateStatusBar();
      updateEmptyState();
      updateAdapter();
   }

   @Override
   protected void onOrientationChanged2() {
      if (listView == null) {
         return;
      }
      // Detaches the adapter, attaches one again through updateAdapter, then reapplies divider and
      // overscroll for the new orientation.
      listView.setAdapter(null);
      updateAdapter();
      updateListStyle();
   }

   private void updateStatusBar() {
      if (listView == null) {
         return;
      }

      // The bar is shown only when a page is loaded without error and the total exceeds the rows
      // shown, that is, when there is more than one page.
      boolean statusVisible = !hasError && (items != null) && !items.isEmpty() && (totalCount > items.size());
      if (statusVisible) {
         TextFormatter tf = AppState.getLanguageManager();
         String status = "";
         switch (listType) {
            case 1:
               status = tf.lookupString("blocked_channel_users_shown");
               break;
            case 5:
               status = tf.lookupString("gagged_channel_users_shown");
               break;
            case 2:
               status = tf.lookupString("trusted_channel_users_shown");
               break;
            case 6:
               status = tf.lookupString("alert_channel_users_shown");
               break;
            case 3:
               status = tf.lookupString("channel_moderators_shown");
               break;
            case 4:
               status = tf.lookupString("channel_administrators_shown");
               break;
         }
         // Example: page 2 with 50 rows and a total of 180 gives "101 - 150" and "180". Next is
         // enabled because 180 > 150, and previous because the page is above 0.
         String beg = NumberFormat.getInstance().format(page * PAGE_SIZE + 1);
         String end = NumberFormat.getInstance().format(page * PAGE_SIZE + items.size());
         String count = NumberFormat.getInstance().format(totalCount);
         status = status.replace("%count%", beg + " - " + end).replace("%total%", count);
         statusText.setText(status);
         previousButton.setEnabled(page > 0);
         nextButton.setEnabled(totalCount > (page + 1) * PAGE_SIZE);
      }
      statusWrapper.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
   }

   private void updateEmptyState() {
      if (listView == null) {
         return;
      }
      // showEmpty is true when there are results to show. In that case the empty view is hidden,
      // and otherwise it gets a message chosen by the checks below.
      boolean connected = AppState.getClient().isOnline();
      boolean showEmpty = connected && !hasError && (totalCount > 0);
      boolean showList = showEmpty && (items != null) && (totalCount > items.size());

      if (!showEmpty) {
         // The message is picked in order: offline, error, no match for a search, empty list. If
         // no search ran and items is null, the text stays blank because nothing has loaded yet.
         String text = "";
         TextFormatter tf = AppState.getLanguageManager();
         switch (listType) {
            case 1:
               if (!connected) {
                  text = tf.lookupString("blocked_channel_users_offline");
               } else if (hasError) {
                  text = tf.lookupString("blocked_channel_users_error");
               } else if (searchText.length() != 0) {
                  text = tf.lookupString("blocked_channel_users_search_none");
               } else {
                  if (items != null) {
                     text = tf.lookupString("blocked_channel_users_empty");
                  }
               }
               break;
            case 5:
               if (!connected) {
                  text = tf.lookupString("gagged_channel_users_offline");
               } else if (hasError) {
                  text = tf.lookupString("gagged_channel_users_error");
               } else if (searchText.length() != 0) {
                  text = tf.lookupString("gagged_channel_users_search_none");
               } else {
                  if (items != null) {
                     text = tf.lookupString("gagged_channel_users_empty");
                  }
               }
               break;
            case 2:
               if (!connected) {
                  text = tf.lookupString("trusted_channel_users_offline");
               } else if (hasError) {
                  text = tf.lookupString("trusted_channel_users_error");
               } else if (searchText.length() != 0) {
                  text = tf.lookupString("trusted_channel_users_search_none");
               } else {
                  if (items != null) {
                     text = tf.lookupString("trusted_channel_users_empty");
                  }
               }
               break;
            case 6:
               if (!connected) {
                  text = tf.lookupString("alert_channel_users_offline");
               } else if (hasError) {
                  text = tf.lookupString("alert_channel_users_error");
               } else if (searchText.length() != 0) {
                  text = tf.lookupString("alert_channel_users_search_none");
               } else {
                  if (items != null) {
                     text = tf.lookupString("alert_channel_users_empty");
                  }
               }
               break;
            // Moderator and administrator lists have no error message; after an error they fall
            // through to the search or empty text.
            case 3:
               if (!connected) {
                  text = tf.lookupString("channel_moderators_offline");
               } else if (searchText.length() != 0) {
                  text = tf.lookupString("channel_moderators_search_none");
               } else {
                  if (items != null) {
                     text = tf.lookupString("channel_moderators_empty");
                  }
               }
               break;
            case 4:
               if (!connected) {
                  text = tf.lookupString("channel_administrators_offline");
               } else if (searchText.length() != 0) {
                  text = tf.lookupString("channel_administrators_search_none");
               } else {
                  if (items != null) {
                     text = tf.lookupString("channel_administrators_empty");
                  }
               }
               break;
         }
         emptyView.setText(text);
      }
      // Search controls follow the connection state, so no search can be started while offline.
      searchEdit.setEnabled(connected);
      searchEdit.setFocusable(connected);
      searchButton.setEnabled(connected);
      searchButton.setFocusable(connected);
      emptyView.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
      listView.setVisibility(showList ? View.VISIBLE : View.GONE);
      listView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
   }

   private void updateAdapter() {
      if (listView != null) {
         ItemListAdapter adapter = AdapterUtils.getAdapterOf(listView);
         // A new adapter is used when none is attached, when the list was cleared, or after a page
         // change. Otherwise the current adapter gets the new rows and is notified.
         if ((adapter == null) || (items == null) || refreshPending) {
            adapter = new ItemListAdapter();
            adapter.setItems(items);
            listView.setAdapter(adapter);
         } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
         }
      }
      refreshPending = false;
   }

   /**
    * Long press on a row. The id is taken as a position and checked against the adapter before
    * use, and open dialogs are dismissed before a new one is shown.
    */
   public static void onUserLongClick(ChannelAdminUserListActivity activity, long id) {
      int position = (int) id;
      ListViewEx listView = activity.listView;
      if (listView == null) {
         return;
      }
      ItemListAdapter adapter = AdapterUtils.getAdapterOf(listView);
      if (adapter == null || position < 0 || position >= adapter.getCount()) {
         return;
      }
      activity.dismissDialogs();
      Object item = adapter.getItem(position);
      if (!(item instanceof UserItem)) {
         return;
      }
      UserListRequest.UserListEntry info = ((UserItem) item).getUserInfo();
      if (info == null) {
         return;
      }
      String name = info.getName();
      if (ImageUtils.isEmpty(name)) {
         return;
      }
      // Own account and protected ranks get no menu
      if (ContactNames.namesEqual(name, AppState.getClient().getUsername())
            || ChannelUser.isSquelched(info.getRank())) {
         return;
      }
      // Each list type offers one action: unblock, remove trust, remove moderator, remove admin or
      // remove gag. Alert subscribers are offered blocking.
      ArrayList list = new ArrayList<>();
      switch (activity.listType) {
         case 1:
            MenuBuilder.addItem(R.id.menu_unblock_user, list);
            break;
         case 2:
            MenuBuilder.addItem(R.id.menu_rem_trust, list);
            break;
         case 3:
            MenuBuilder.addItem(R.id.menu_rem_moder, list);
            break;
         case 4:
            MenuBuilder.addItem(R.id.menu_rem_admin, list);
            break;
         case 5:
            MenuBuilder.addItem(R.id.menu_rem_gag, list);
            break;
         case 6:
            MenuBuilder.addItem(R.id.menu_block_user, list);
            break;
      }
      // The dialog is kept in currentDialog so a later dismissDialogs call can close it.
      activity.currentDialog = new ChannelAdminUserListAdapter(activity, list, name).showDialog(activity, name);
   }

   /**
    * Tap on a row opens that user's details in the context of this channel. The id is
    * bounds-checked against items before the cast.
    */
   public static void onUserClick(ChannelAdminUserListActivity activity, long id) {
      List<ItemListAdapter.ListItem> items = activity.items;
      if (items == null || id < 0 || id >= items.size()) {
         return;
      }
      UserListRequest.UserListEntry info = ((UserItem) activity.items.get((int) id)).getUserInfo();
      if (info == null) {
         return;
      }
      String name = info.getName();
      if (!ImageUtils.isEmpty(name)) {
         MainActivity.showUserDetails(activity, name, activity.channelName);
      }
   }

   /**
    * Ignored while a load runs. Example with total 120: page 1 < 120 / 50 = 2, so page 2 (entries
    * 100 to 119) is requested. With total 100 the same check lets page 2 through, and an empty
    * reply then goes through the last-page fallback in onUserListReceived.
    */
   public static void nextPage(ChannelAdminUserListActivity activity) {
      if (activity.isAlive() && !activity.loading) {
         int page = activity.page;
         if (page < activity.totalCount / PAGE_SIZE) {
            activity.refreshPending = true;
            activity.requestUsers(activity.searchText, page + 1);
         }
      }
   }

   /**
    * Ignored while a load runs or on the first page. refreshPending makes the new page get a fresh
    * adapter.
    */
   public static void previousPage(ChannelAdminUserListActivity activity) {
      if (activity.isAlive() && !activity.loading) {
         int page = activity.page;
         if (page > 0) {
            activity.refreshPending = true;
            activity.requestUsers(activity.searchText, page - 1);
         }
      }
   }

   public static void startSearch(ChannelAdminUserListActivity activity) {
      activity.searchFromText();
   }

   /**
    * Static entry points for the listener and helper classes, which forward to the private
    * methods.
    */
   public static void setLoadingState(ChannelAdminUserListActivity activity, boolean value) {
      activity.setLoading2(value);
   }

   public static boolean handleEditorAction(ChannelAdminUserListActivity activity, int actionId) {
      // 3 is the search action of the soft keyboard
      if (actionId == 3) {
         activity.searchFromText();
         return true;
      }
      return false;
   }

   /**
    * Runs when a UserListRequest finishes; it only logs or reschedules, and hands the result to
    * the UI thread through message 4.
    */
   public static void onUserListReceived(ChannelAdminUserListActivity activity, UserListRequest req, boolean retry, int page, String text) {
      if (!req.isComplete()) {
         String type;
         switch (activity.listType) {
            case 1:
               type = "blocked";
               break;
            case 2:
               type = "trusted";
               break;
            case 3:
               type = "moderators";
               break;
            case 4:
               type = "administrators";
               break;
            case 5:
               type = "muted";
               break;
            case 6:
               type = "alert subscribers";
               break;
            default:
               type = "unknown";
               break;
         }
         Log2.logError("Failed to get channel " + type + " list (" + req.getError() + ")");
      }
      // Only the first empty reply for a page above 0 triggers the fallback; the retry flag sends
      // the second reply straight through, so it cannot loop.
      if (!retry && req.isComplete() && (req.getCount() == 0) && (page > 0)) {
         // The requested page is past the end, load the last one instead
         int lastPage = activity.pendingPage = (req.getTotalCount() - 1) / PAGE_SIZE;
         activity.refreshPending = true;
         activity.fetchPage(text, lastPage, true);
      } else {
         Handler handler = activity.handler;
         handler.sendMessage(handler.obtainMessage(4, req));
      }
   }

   @Override
   public void handleMessage(Message msg) {
      switch (msg.what) {
         // Reload scheduled by scheduleRetry. That message carries no object, so it restarts the
         // unfiltered list at page 0.
         case 1:
            requestUsers((String)msg.obj, 0);
            break;
         case 3:
            // The whole sorted name list arrives at once, and the current page is cut out of it
            // here.
            SortedObjectList users = (SortedObjectList)msg.obj;
            if (isAlive() && (listView != null)) {
               totalCount = users.size();
               if (totalCount == 0) {
                  page = 0;
               } else {
                  page = pendingPage;
                  // Clamps a page past the end. Example: 120 names with pendingPage 3 gives 150 >=
                  // 120, so the page becomes 2 and rows 100 to 119 are built.
                  if (page * PAGE_SIZE >= totalCount) {
                     page = (totalCount - 1) / PAGE_SIZE;
                     pendingPage = page;
                     refreshPending = true;
                  }
               }
               ArrayList<ItemListAdapter.ListItem> newList = new ArrayList<>(PAGE_SIZE);
               boolean night = isNightMode();
               Channel2 channel = AppState.getClient().getContactList().findChannel(channelName);
               for (int i = page * PAGE_SIZE; (i < (page + 1) * PAGE_SIZE) && (i < users.size()); i++) {
                  String userName = (String)users.get(i);
                  UserListRequest.UserListEntry entry = new UserListRequest.UserListEntry(userName);
                  UserItem item = new UserItem(entry, listType, channel);
                  item.setItem(ContactTileBinder.getOrCreateContact(userName), ContactRowBinder.ListMode.CHANNEL_ADMIN, true, night);
                  newList.add(item);
               }
               items = newList;
               updateAdapter();
               updateStatusBar();
               updateEmptyState();
               setLoading2(false);
            }
            break;
         case 4:
            // Applies a finished UserListRequest. Here the pending search and page become the
            // shown ones.
            UserListRequest req = (UserListRequest)msg.obj;
            if (isAlive() && (listView != null)) {
               hasError = !req.isComplete();
               searchText = pendingSearch;
               if (!hasError) {
                  SortedObjectList users2 = req.getUsers();
                  // The server's total, not the row count, drives the status bar and paging.
                  totalCount = req.getTotalCount();
                  page = pendingPage;

                  ArrayList<ItemListAdapter.ListItem> add = new ArrayList<>();
                  if (users2 != null) {
                     add.ensureCapacity(PAGE_SIZE);
                     boolean night = isNightMode();
                     Channel2 channel = AppState.getClient().getContactList().findChannel(channelName);
                     for (int i = 0; i < users2.size(); i++) {
                        UserListRequest.UserListEntry entry = (UserListRequest.UserListEntry)users2.get(i);
                        // Mark the channel owner with the owner role
                        if ((channel != null) && ContactNames.namesEqual(entry.getName(), channel.getOwner())) {
                           entry.setRank(ChannelUser.applyRoleChanges(entry.getRank(),
                              Collections.singletonList(RoleFlag.ROLE_OWNER), null));
                        }
                        UserItem item = new UserItem(entry, listType, channel);
                        item.setItem(ContactTileBinder.getOrCreateContact(entry.getName()), ContactRowBinder.ListMode.CHANNEL_ADMIN, true, night);
                        add.add(item);
                     }
                  }
                  items = add;
                  updateAdapter();
               } else {
                  // On error the list is emptied so updateEmptyState shows the error text.
                  totalCount = 0;
                  page = 0;
                  items = null;
                  refreshPending = false;
               }
               updateStatusBar();
               updateEmptyState();
               setLoading2(false);
            }
            break;
      }
   }

   @Override
   public void showItem(@NonNull Event e) {
      super.showItem(e);
      switch (e.getType()) {
         // Reload event: pending messages are dropped and state is reset, but the current search
         // text is kept and requested again from page 0.
         case 1:
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.removeMessages(4);
            String text = searchText;
            hasError = false;
            searchText = "";
            items = null;
            totalCount = 0;
            if (listView != null) {
               listView.setAdapter(null);
               updateStatusBar();
               updateEmptyState();
               requestUsers(text, 0);
            }
            break;

         // Rows are recycled and rebuilt with a new adapter and list style.
         case 69:
            ContactRowBinder.recycleListView(listView);
            if (listView != null) {
               listView.setAdapter(null);
               updateAdapter();
               updateListStyle();
            }
            break;

         case 22:
         // These events clear the list and any pending results without starting a new request.
         case 23:
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.removeMessages(4);
            hasError = false;
            searchText = "";
            items = null;
            if (listView != null) {
               listView.setAdapter(null);
               updateStatusBar();
               updateEmptyState();
            }
            break;

         // The channel's administrators and moderators are in (SessionManager.requestChannelModerators).
         case 50:
            // Only moderator and administrator lists depend on this event, and only for this
            // channel. The current pending search is reapplied.
            if (((listType == 3) || (listType == 4)) && ContactNames.namesEqual(((ChannelNameEvent)e).getChannelName(), channelName)) {
               new ChannelAdminListTask(this, pendingSearch).startTask();
            }
            break;

         case 85:
            // The event's username is compared with this channel's name, and its mode tells which
            // role list changed.
            LoginRequest request = (LoginRequest)e;
            if (ContactNames.namesEqual(request.getUsername(), channelName)) {
               int act = request.getMode();
               // Moderator and administrator lists reload at once through refreshList, which does
               // nothing while loading or offline.
               if (listType == 3) {
                  if ((act == 5) || (act == 6)) {
                     // Remove the list and refresh the view
                     items = null;
                     refreshList();
                  }
                  return;
               }
               if (listType == 4) {
                  if ((act == 7) || (act == 8)) {
                     // Remove the list and refresh the view
                     items = null;
                     refreshList();
                  }
                  return;
               }
               // The other lists reload one second later through scheduleRetry, which returns to
               // the unfiltered first page.
               if (listType == 1) {
                  if ((act == 1) || (act == 2)) {
                     // Remove the list and refresh the view
                     items = null;
                     scheduleRetry();
                  }
                  return;
               }
               if (listType == 2) {
                  if ((act == 3) || (act == 4)) {
                     // Remove the list and refresh the view
                     items = null;
                     scheduleRetry();
                  }
                  return;
               }
               if (listType == 5) {
                  if ((act == 9) || (act == 10)) {
                     // Remove the list and refresh the view
                     items = null;
                     scheduleRetry();
                  }
                  return;
               }
               // For alert subscribers, modes 1 and 2 reload the list, while moderator and admin
               // changes only patch the rank of the affected row.
               if (listType == 6) {
                  if ((act == 1) || (act == 2)) {
                     // Remove the list and refresh the view
                     items = null;
                     scheduleRetry();
                  } else {
                     // Update roles on the spot
                     String userName = request.getPassword();
                     switch (act) {
                        case 5:
                           updateUserRoles(userName, Collections.singletonList(RoleFlag.ROLE_MODER), null);
                           break;
                        case 7:
                           updateUserRoles(userName, Collections.singletonList(RoleFlag.ROLE_ADMIN), null);
                           break;
                        case 6:
                           updateUserRoles(userName, null, Collections.singletonList(RoleFlag.ROLE_MODER));
                           break;
                        case 8:
                           updateUserRoles(userName, null, Collections.singletonList(RoleFlag.ROLE_ADMIN));
                           break;
                     }
                  }
               }
            }
            break;
      }
   }

   /**
    * Applies role additions and removals to the first row whose name matches. Rows are cast to
    * UserItem, the only row type built here, and a null items list is ignored.
    */
   private void updateUserRoles(String contact, @Nullable List<RoleFlag> add, @Nullable List<RoleFlag> remove) {
      if (items == null) {
         return;
      }
      for (int i = 0; i < items.size(); i++) {
         UserItem item = (UserItem)items.get(i);
         UserListRequest.UserListEntry info = item.getUserInfo();
         if ((info != null) && ContactNames.namesEqual(info.getName(), contact)) {
            info.setRank(ChannelUser.applyRoleChanges(info.getRank(), add, remove));
            return;
         }
      }
   }

   /**
    * Asks for the pending search and page again, but not while loading or offline.
    */
   private void refreshList() {
      if (!isAlive() || loading) {
         return;
      }
      if (!AppState.getClient().isOnline()) {
         return;
      }
      requestUsers(pendingSearch, pendingPage);
   }

   /**
    * A search starts only when nothing is loaded or the trimmed text differs from the shown
    * search. New text starts at page 0, and the same text reloads the current page.
    */
   private void searchFromText() {
      if (!isAlive() || loading) {
         return;
      }
      if (!AppState.getClient().isOnline()) {
         return;
      }
      CharSequence text = searchEdit.getText();
      if (text == null) {
         text = "";
      }
      String search = text.toString().trim();
      boolean search2 = !search.equals(searchText);
      if ((items == null) || search2) {
         requestUsers(search, (search2 ? 0 : page));
      }
   }

   /**
    * Central request path. Pending retry and result messages are dropped first so stale results
    * cannot overwrite the new request.
    */
   private void requestUsers(String text, int page) {
      handler.removeMessages(1);
      handler.removeMessages(3);
      handler.removeMessages(4);
      // Pending values are stored even when the method returns early below, so the next applied
      // result uses them.
      pendingSearch = text == null ? "" : text;
      if (text == null) {
         text = "";
      }
      pendingPage = page;
      if (listView != null) {
         // Returns early only when the requested page equals the shown page and either a load is
         // running or the same search is already on screen without error.
         if (loading || (text.equalsIgnoreCase(searchText) && !hasError && (items != null) && (listView.getAdapter() != null))) {
            if (this.page == page) {
               return;
            }
         }
         setLoading2(true);
         KeyboardUtils.hideKeyboard(this);
         // Moderator and administrator lists come from ChannelAdminListTask; the other lists are
         // fetched page by page from the server.
         if ((listType != 3) && (listType != 4)) {
            fetchPage(text, page, false);
         } else {
            new ChannelAdminListTask(this, text).startTask();
         }
      }
   }

   private void scheduleRetry() {
      // Message 1 with no search, one second later; handleMessage turns it into requestUsers(null,
      // 0).
      handler.sendMessageDelayed(handler.obtainMessage(1), 1000L);
   }

   /**
    * The request asks for rows starting at page times PAGE_SIZE, so page 2 starts at offset 100.
    * Its callback runs onUserListReceived with the same page, text and retry flag.
    */
   private void fetchPage(final String text, final int page, final boolean retry) {
      SessionManager session = AppState.getClient();
      if (session == null) {
         return;
      }
      final UserListRequest req = new UserListRequest(
         session, listType, channelName, page * PAGE_SIZE, text
         );
      req.schedule(null, () -> onUserListReceived(this, req, retry, page, text));
   }

   /**
    * Calls from other threads are passed to the UI thread as an ActivityFlagRunnable instead of
    * touching views here.
    */
   private void setLoading2(final boolean value) {
      if (uiThreadId != Thread.currentThread().getId()) {
         runOnUiThread(new ActivityFlagRunnable(this, value, 1));
         return;
      }
      loading = value;
      if (listView != null) {
         // The list is disabled while loading so rows cannot be tapped during a reload.
         listView.setEnabled(!value);
      }
      setToolbarEnabled(value);
   }

   private String getListTypeName() {
      switch (listType) {
         case 1:
            return "Blocked";
         case 2:
            return "Trusted";
         case 3:
            return "Moderators";
         case 4:
            return "Administrators";
         case 5:
            return "Gagged";
         case 6:
            return "AlertSubscribers";
      }
      return null;
   }

   /**
    * Reapplies divider and overscroll. The first visible position is saved and restored so the
    * divider change keeps the scroll place.
    */
   private void updateListStyle() {
      if (listView == null) {
         return;
      }
      Drawable divider = SeldezoBaseApplication.getInstance().getListDivider(true, false);
      int dividerHeight = SeldezoBaseApplication.getListDividerHeight();
      int handle = listView.getFirstVisiblePosition();
      listView.setDivider(divider);
      listView.setDividerHeight(dividerHeight);
      listView.setSelection(handle);

      listView.setBaseTopOverscroll(SeldezoBaseApplication.getTopOverscroll(!isPortrait()));
      listView.setBaseBottomOverscroll(SeldezoBaseApplication.getBottomOverscroll(!isPortrait()));
   }

   /**
    * Static accessors give helper classes in this package read and write access to private state.
    */
   static String getChannelName(ChannelAdminUserListActivity activity) {
      return activity.channelName;
   }

   static boolean hasListError(ChannelAdminUserListActivity activity) {
      return activity.hasError;
   }

   static CameraHandler getHandler(ChannelAdminUserListActivity activity) {
      return activity.handler;
   }

   static ListViewEx getListView(ChannelAdminUserListActivity activity) {
      return activity.listView;
   }

   static int getListType(ChannelAdminUserListActivity activity) {
      return activity.listType;
   }

   static List getItems(ChannelAdminUserListActivity activity) {
      return activity.items;
   }

   static void clearError(ChannelAdminUserListActivity activity) {
      activity.hasError = false;
   }

   static void setSearchText(ChannelAdminUserListActivity activity, String searchText) {
      activity.searchText = searchText;
   }

   static void clearItems(ChannelAdminUserListActivity activity) {
      activity.items = null;
   }

   static void refreshEmptyState(ChannelAdminUserListActivity activity) {
      activity.updateEmptyState();
   }

   static void refreshStatusBar(ChannelAdminUserListActivity activity) {
      activity.updateStatusBar();
   }

   /**
    * Runs the runnable on the UI thread through ThreadUtils.
    */
   public void post(Runnable runnable) {
      ThreadUtils.runOnUiThread(this, runnable);
   }

   @Override
   public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
      // Clearing the menu leaves the toolbar without option items; only the home button is
      // handled.
      menu.clear();
      return true;
   }

   @Override
   public boolean onCreateOptionsMenu(@NonNull Menu menuIn) {
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == android.R.id.home) {
         finish();
         return true;
      }
      return false;
   }

   /**
    * One row of the list, holding the entry from the server, the list type and the channel it
    * belongs to.
    */
   @SuppressLint("InflateParams")
   private static final class UserItem extends ContactRowBinder {
      UserItem(UserListRequest.UserListEntry info, int type, Channel2 channel) {
         this.userInfo = info;
         this.type = type;
         this.contact = channel;
      }

      @Override
      public void reset() {
         super.reset();
         type = 0;
         userInfo = null;
         contact = null;
      }

      private int type;

      private UserListRequest.UserListEntry userInfo;

      private Channel2 contact;

      @Override
      protected CharSequence getTitleText() {
         Contact c = this.item;
         if (c == null) {
            return null;
         }
         return ContactTileBinder.getProfileName(c, c.getName());
      }

      /**
       * Blocked and gagged rows show the entry's status text; other list types show none.
       */
      @Override
      protected CharSequence getInfoText() {
         Contact c = this.item;
         UserListRequest.UserListEntry ui = this.userInfo;
         if ((c == null) || (ui == null)) {
            return null;
         }
         switch (type) {
            case 1:
            case 5:
               return ui.getStatus();
         }
         return null;
      }

      /**
       * For blocked and gagged rows, shows when the user was last seen. Under 24 hours (86,400,000
       * ms) it gives a fuzzy time, so 2 hours gives 7,200,000 ms. Older times show a date and time
       * after conversion with ServerClock.toServerTime. A time not in the past shows nothing.
       */
      @Override
      public CharSequence getExtraText() {
         switch (type) {
            case 1:
            case 5:
               long time = userInfo.getLastSeen();
               long dif = ServerClock.getDeviceTime() - time;
               if (dif <= 0) {
                  return null;
               }
               if (dif < 24 * 3600 * 1000) {
                  return AppState.getLanguageManager().formatFuzzyTime(dif, false);
               }
               time = ServerClock.toServerTime(time);
               String date = ServerClock.formatDate(time);
               String time2 = ServerClock.formatTime(time);
               return date + " " + time2;
         }
         return null;
      }

      @Override
      protected CharSequence getNameText() {
         Contact c = this.item;
         if (c != null) {
            return c.getName();
         }
         return null;
      }

      /**
       * Alert subscribers show their alert level 1, 2 or 3 as text. Any other case sets null,
       * which clears text left from an earlier row.
       */
      @Override
      protected void styleDetail(TextView view) {
         String text = null;
         Contact c = this.item;
         UserListRequest.UserListEntry ui = this.userInfo;
         if ((c != null) && (ui != null)) {
            switch (type) {
               case 6:
                  TextFormatter tf = AppState.getLanguageManager();
                  int level = ui.getLevel();
                  if (level == 1) {
                     text = tf.lookupString("profile_alerts_receive_connect");
                  } else if (level == 2) {
                     text = tf.lookupString("profile_alerts_receive_online");
                  } else if (level == 3) {
                     text = tf.lookupString("profile_alerts_receive_all");
                  }
                  break;
            }
         }
         view.setText(text);
      }

      @Nullable
      @Override
      protected Drawable getInfoStartIcon(View view) {
         UserListRequest.UserListEntry ui = this.userInfo;
         if (ui != null) {
            switch (type) {
               case 1:
               case 5:
                  String name = ui.getStatus();
                  if (ImageUtils.isEmpty(name)) {
                     return null;
                  }
                  String icon = null;
                  Channel2 channel = this.contact;
                  if ((channel != null) && !ImageUtils.isEmpty(name)) {
                     if (ContactNames.namesEqual(name, channel.getOwner())) {
                        icon = "ic_owner";
                     } else if (channel.isMutedUser(name)) {
                        icon = "ic_administrator";
                     }
                  }
                  Drawable busy = Icons.getDrawableForStyle(icon == null ? "ic_moderator" : icon, IconTint.DEFAULT_SECONDARY);
                  if (busy != null) {
                     int size = ContactTileBinder.getListItemTextSize();
                     busy.setBounds(0, 0, size, size);
                  }
                  return busy;
            }
         }
         return null;
      }

      @Nullable
      @Override
      protected Drawable getStatusIcon(boolean header) {
         String icon = null;
         switch (type) {
            case 1:
               icon = "ic_blocked_user";
               break;
            case 5:
               icon = "ic_gagged_user";
               break;
            case 2:
               icon = "ic_trusted_user";
               break;
            case 6:
               icon = "ic_channel_alert_subscriber";
               break;
            case 3:
               icon = "ic_moderator";
               break;
            case 4:
               icon = "ic_administrator";
               break;
            default:
               break;
         }
         return Icons.getDrawable(icon);
      }

      /**
       * For blocked and gagged rows whose time lies in the future, the remaining time is shown
       * right-aligned. Otherwise the text is left-aligned and the subtitle is shown. The mask
       * keeps the vertical gravity bits.
       */
      @Override
      protected CharSequence styleNameView(TextView view) {
         switch (type) {
            case 1:
            case 5:
               long time = userInfo.getTime();
               long dif = 0;
               if (time > 0) {
                  dif = time - ServerClock.getDeviceTime();
                  if (dif > 0) {
                     view.setGravity((view.getGravity() & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | Gravity.END);
                     return AppState.getLanguageManager().formatDate(dif);
                  }
               }
         }
         view.setGravity((view.getGravity() & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | Gravity.START);
         return subtitle;
      }

      /**
       * The icon shows when the row is selected or its contact is marked selected.
       */
      @Override
      protected boolean shouldShowIcon(boolean selected) {
         if (selected) {
            return true;
         }
         Contact c = this.item;
         return (c != null) && c.isSelected();
      }

      @Override
      public int getViewType() {
         return 1;
      }

      final UserListRequest.UserListEntry getUserInfo() {
         return userInfo;
      }
   }

   /**
    * Any edit after a loaded result or an error clears the list, so results never stay under text
    * they were not searched for. The user starts the new search with the button or keyboard
    * action.
    */
   private final class ChannelAdminTextWatcher implements TextWatcher {
      public void afterTextChanged(Editable s) {
         if (listView == null) {
            return;
         }
         // Nothing to clear when no rows are loaded and no error is shown.
         if ((items == null) && !hasError) {
            return;
         }
         items = null;
         searchText = "";
         hasError = false;
         updateEmptyState();
         updateStatusBar();
         listView.setAdapter(null);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
   }
}
