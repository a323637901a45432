/*
 * Dialog button handler for a multi-choice list. It dismisses the menu, gathers the items whose
 * checked flag is set in list order, and hands them to the callback's sort.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import app.profile.ListFormatter;

public final class MultiChoiceListener implements DialogInterface.OnClickListener {

    public final MenuDialogController owner;
    public final boolean[] checked;
    public final String[] items;
    public final ListFormatter callback;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.dismiss();
        // A first pass counts the checked flags so the result array can be sized exactly.
        int selectedCount = 0;
        for (int index = 0; index < this.checked.length; index++) {
            if (this.checked[index]) {
                selectedCount++;
            }
        }
        String[] selected;
        if (selectedCount > 0) {
            selected = new String[selectedCount];
            int filled = 0;
            // With checked {true,false,true} and items {a,b,c}, the result is {a,c}. The loop
            // stops once filled reaches the count, and items must be at least as long as checked.
            for (int index = 0; index < this.checked.length && filled < selectedCount; index++) {
                if (this.checked[index]) {
                    selected[filled] = this.items[index];
                    filled++;
                }
            }
        } else {
            // When nothing is checked, the callback receives null rather than an empty array.
            selected = null;
        }
        this.callback.sort(selected);
    }

    public MultiChoiceListener(MenuDialogController owner, boolean[] checked, String[] items, ListFormatter callback) {
        this.owner = owner;
        this.checked = checked;
        this.items = items;
        this.callback = callback;
    }
}
