/*
 * Handles a click on a search-result row: when the row's bound contact is a ChatUser, it opens
 * ProfileActivity in add mode for that user, carrying its name, kind, the search source and, if
 * present, its profile as JSON, and waits for a result.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import analytics.ContactEvent;
import app.avatar.StoredItem;
import app.channel.ChatUser;
import app.contacts.model.Contact;

import java.util.Objects;

/**
 * Opens the profile of the clicked user so that the user can be added.
 */
public final class AddUserItemClickListener implements AdapterView.OnItemClickListener {
  public final AddUserActivity activity;

  public AddUserItemClickListener(AddUserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    AddUserActivity activity = this.activity;
    Objects.requireNonNull(activity);
    ItemListAdapter a = AdapterUtils.getAdapterOf(parent);
    if (a == null) {
      return;
    }

		// The row is looked up by the id argument, not by position; any adapter entry other than a
		// ContactRowBinder, or a contact that is not a ChatUser, ends the click silently.
		Object o = a.getItem((int) id);
    if (!(o instanceof ContactRowBinder)) {
      return;
    }

		Contact ri = ((ContactRowBinder)o).item;
    if (!(ri instanceof ChatUser)) {
      return;
    }

    Intent intent = new Intent(activity, ProfileActivity.class);
    intent.putExtra("type", "ADD");
    intent.putExtra("contact_name", ri.getName());
    intent.putExtra("contact_type", ri.getKind());
    intent.putExtra("context", ContactEvent.Source.SEARCH_USER);
    StoredItem profile = ri.getProfileInfo();
    if (profile != null) {
      intent.putExtra("contact_profile", profile.toJson().toString());
    }
    activity.startActivityForResult(intent, 11);
  }
}
