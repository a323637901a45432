package com.seldezo.ui;

import android.view.View;

/**
 * The clock button of a contact menu's block row: asks how long to block the user at position.
 */
final class TempBlockClickListener implements View.OnClickListener {

    private final ContactMenuAdapter menu;
    private final int position;

    TempBlockClickListener(ContactMenuAdapter menu, int position) {
        this.menu = menu;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        DetailsScreen.showBlockTime(menu.owner, position);
    }
}
