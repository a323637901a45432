/*
 * Runs a search in the add-contact screen when the keyboard's search action fires, passing the
 * trimmed text of the activity's search field to searchFor.
 */
package com.seldezo.ui;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public final class AddContactEditorListener implements TextView.OnEditorActionListener {
    public final AddContactActivity activity;

    public AddContactEditorListener(AddContactActivity addContactActivity) {
        this.activity = addContactActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        CharSequence text;
        AddContactActivity addContactActivity = this.activity;
        // Returning false lets the editor apply its default handling once the activity is no
        // longer alive.
        if (!addContactActivity.isAlive()) {
            return false;
        }
        AppCompatEditText appCompatEditText = addContactActivity.searchField;
        // Only the search IME action is consumed; any other action, or a missing field, falls
        // through with false.
        if (appCompatEditText == null || actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        Editable editable = appCompatEditText.getText();
        // A null Editable counts as empty, so searchFor receives an empty string instead of
        // failing.
        if (editable == null) {
            text = "";
        } else {
            text = editable;
        }
        addContactActivity.searchFor(text.toString().trim());
        return true;
    }
}
