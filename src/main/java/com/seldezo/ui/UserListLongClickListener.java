/*
 * Turns a long press on a user list row into a call to onItemAction on UserListActivity, keyed by
 * the row id.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class UserListLongClickListener implements AdapterView.OnItemLongClickListener {

    public UserListLongClickListener(UserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int index, long id) {
        // The long id is narrowed to int, so ids outside int range lose their high bits.
        activity.onItemAction((int) id);
        return true;
    }

    public final UserListActivity activity;
}
