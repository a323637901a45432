package com.seldezo.ui;

import android.view.View;

/**
 * The clock button of a contact menu's gag row: asks how long to gag the user at position.
 */
final class TempGagClickListener implements View.OnClickListener {

    private final ContactMenuAdapter menu;
    private final int position;

    TempGagClickListener(ContactMenuAdapter menu, int position) {
        this.menu = menu;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        DetailsScreen.showGagTime(menu.owner, position);
    }
}
