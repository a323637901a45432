/*
 * Single-entry menu dialog for an adhoc users activity that offers select all. getItemCount
 * refills the caller's list with just the select-all id. Binding, enabling and click handling
 * accept a position only when it holds that id; a click there calls
 * AdhocUsersActivityBase.onSelectAllClicked, and dismissal passes the dialog to the owner's
 * clearDialog.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppState;
import app.language.TextFormatter;
import app.util2.Counter;

import com.ibnux.banten.R;

import java.util.ArrayList;

final class SelectAllMenuAdapter extends MenuDialogController {
    final AdhocUsersActivityBase owner;
    final ArrayList<Counter> menuItems;

    SelectAllMenuAdapter(AdhocUsersActivityBase adhocUsersActivityBase, ArrayList list) {
        super(true, true);
        this.owner = adhocUsersActivityBase;
        this.menuItems = list;
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final void bindItemView(View view, int position) {
        boolean isSelectAll;
        TextFormatter languageManager = AppState.getLanguageManager();
        ImageView imageView = (ImageView) view.findViewById(R.id.info_icon);
        TextView textView = (TextView) view.findViewById(R.id.name_text);
        String text = null;
        // Any other position, including one out of range, binds a null title, leaving the row
        // blank.
        if (position >= 0 && position < this.menuItems.size() && this.menuItems.get(position).getValue() == R.id.menu_select_all) {
            isSelectAll = true;
        } else {
            isSelectAll = false;
        }
        if (isSelectAll) {
            text = languageManager.lookupString("menu_select_all");
        }
        textView.setText(text);
        // This menu never shows an icon.
        imageView.setVisibility(View.GONE);
        // The row and its hidden icon take the same enabled state, so a row that is not select all
        // is disabled.
        boolean isItemEnabled = isItemEnabled(position);
        imageView.setEnabled(isItemEnabled);
        view.setEnabled(isItemEnabled);
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final int getItemCount() {
        // Clearing before adding keeps the count at exactly 1 however often this is called.
        this.menuItems.clear();
        MenuBuilder.addItem(R.id.menu_select_all, this.menuItems);
        return this.menuItems.size();
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final boolean isItemEnabled(int position) {
        // After getItemCount only position 0 passes, because the list holds one entry; every other
        // position is disabled.
        if (position >= 0 && position < this.menuItems.size() && this.menuItems.get(position).getValue() == R.id.menu_select_all) {
            return true;
        }
        return false;
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final void onItemClick(View view, int position) {
        if (position >= 0 && position < this.menuItems.size() && this.menuItems.get(position).getValue() == R.id.menu_select_all) {
            AdhocUsersActivityBase.onSelectAllClicked(this.owner);
        }
    }

    @Override // com.seldezo.ui.MenuDialogController
    public final void onDismissed() {
        this.owner.clearDialog(this.dialog);
    }
}
