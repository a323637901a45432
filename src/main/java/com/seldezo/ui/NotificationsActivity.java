package com.seldezo.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.ibnux.banten.R;

import app.channel.InvitedChannel;
import app.chat.SessionManager;
import app.core2.AppState;
import app.language.TextFormatter;
import app.request.ContactRequest;
import app.request.SortableRequest;
import app.util2.SortedObjectList;
import events.Event;

import java.util.ArrayList;

/**
 * The pending contact requests (extra "type" 1) or channel invitations (type 4) that the main
 * screen's request row opens (request 31). A row opens the request's profile in invite mode, a
 * long press offers accept, decline and block, and the button under the list declines them all.
 */
public final class NotificationsActivity extends SeldezoActivity {

    private int type;
    private ListView listView;
    private Button bulkButton;
    /**
     * ContactRequest or InvitedChannel items, in the order the rows show them.
     */
    private final ArrayList<SortableRequest> requests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 1);
        setContentView(R.layout.activity_notifications);
        TextFormatter strings = AppState.getLanguageManager();
        setTitle(strings.getString(type == 4 ? "channel_invites_title" : "contact_requests_title"));
        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new NotificationItemClickListener(this));
        listView.setOnItemLongClickListener(new ListLongClickListener(this, 1));
        bulkButton = findViewById(R.id.button);
        bulkButton.setText(strings.getString("decline"));
        bulkButton.setOnClickListener(new NavigationClickListener(this, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The profile answers a request with result 32.
        if (resultCode == 32) {
            refreshList();
        }
    }

    @Override
    public void showItem(@NonNull Event item) {
        super.showItem(item);
        refreshList();
    }

    /**
     * Reads the requests again and closes the screen once none is left.
     */
    private void refreshList() {
        SessionManager client = AppState.getClient();
        if (client == null || listView == null || !isAlive()) {
            return;
        }
        requests.clear();
        if (type == 4) {
            client.markInvitesSeen();
            SortedObjectList invites = client.getConversation().getInviteList();
            synchronized (invites) {
                for (int i = 0; i < invites.size(); i++) {
                    requests.add((InvitedChannel) invites.get(i));
                }
            }
        } else {
            client.markUsersSeen();
            SortedObjectList queue = client.getCache().getQueue();
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    if (queue.get(i) instanceof ContactRequest) {
                        requests.add((ContactRequest) queue.get(i));
                    }
                }
            }
        }
        if (requests.isEmpty()) {
            finish();
            return;
        }
        ArrayList<String> rows = new ArrayList<>();
        TextFormatter strings = AppState.getLanguageManager();
        for (SortableRequest request : requests) {
            if (request instanceof InvitedChannel) {
                InvitedChannel invite = (InvitedChannel) request;
                rows.add(invite.getChannelName() + "\n"
                        + strings.getString("channel_invite_info_short").replace("%username%", String.valueOf(invite.getInvitedBy())));
            } else {
                rows.add(((ContactRequest) request).getName() + "\n" + strings.getString("contact_request_info"));
            }
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private static String getName(SortableRequest request) {
        return request instanceof InvitedChannel ? ((InvitedChannel) request).getChannelName() : ((ContactRequest) request).getName();
    }

    /**
     * Answers one request: accepts it, declines it or (a contact request only) blocks its sender.
     */
    private void answer(SortableRequest request, boolean accept, boolean block) {
        SessionManager client = AppState.getClient();
        if (client == null) {
            return;
        }
        String name = getName(request);
        if (request instanceof InvitedChannel) {
            if (accept) {
                client.sendInvitation(name, ((InvitedChannel) request).getPasswordHash(), false);
            } else {
                client.declineChannelInvite(name);
            }
        } else {
            if (accept) {
                client.addContact(name, true, null);
            } else if (block) {
                client.blockContactRequest(name);
            } else {
                client.declineContactRequest(name);
            }
            client.rejectEvent(request);
        }
    }

    /**
     * Opens the profile of the request at row id in invite mode, where it can be answered.
     */
    public static void openItem(NotificationsActivity activity, long id) {
        if (id < 0 || id >= activity.requests.size()) {
            return;
        }
        openRequest(activity, activity.requests.get((int) id));
    }

    /**
     * Opens the request's profile in invite mode (result 32 goes back to the activity).
     */
    public static void openRequest(android.app.Activity activity, SortableRequest request) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("type", "INVITE");
        intent.putExtra("contact_name", getName(request));
        if (request instanceof InvitedChannel) {
            intent.putExtra("contact_type", 1);
            intent.putExtra("channel_passhash", ((InvitedChannel) request).getPasswordHash());
        } else {
            intent.putExtra("contact_type", 0);
            intent.putExtra("notification_id", request.describe());
        }
        activity.startActivityForResult(intent, 32);
    }

    /**
     * The menu of the request at row id: accept, decline and, for a contact request, block.
     */
    public static void showItemMenu(NotificationsActivity activity, long id) {
        if (id < 0 || id >= activity.requests.size() || !activity.isAlive()) {
            return;
        }
        final SortableRequest request = activity.requests.get((int) id);
        TextFormatter strings = AppState.getLanguageManager();
        final boolean canBlock = request instanceof ContactRequest;
        String[] labels = canBlock
                ? new String[] { strings.getString("accept"), strings.getString("decline"), strings.getString("block") }
                : new String[] { strings.getString("accept"), strings.getString("decline") };
        activity.dismissCurrentDialog();
        activity.setCurrentDialog(new AlertDialog.Builder(activity, activity.dialogTheme())
                .setTitle(getName(request))
                .setItems(labels, (dialog, which) -> {
                    activity.answer(request, which == 0, which == 2);
                    activity.refreshList();
                })
                .show());
    }

    /**
     * Declines every request the screen shows.
     */
    public static void onBulkButtonClick(NotificationsActivity activity, View view) {
        for (SortableRequest request : new ArrayList<>(activity.requests)) {
            activity.answer(request, false, false);
        }
        activity.refreshList();
    }
}
