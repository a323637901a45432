/*
 * Long-pressing opens the configuration screen for the default PTT button from AppState, passing
 * the button's id under the "buttonId" extra. It returns true, so the long press counts as
 * handled.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

import app.core2.AppState;

public final class PttButtonLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    @Override
    public final boolean onLongClick(View view) {
        MainActivity it = this.activity;
        Intent intent = new Intent(it, PttButtonConfigureActivity.class);
        intent.putExtra("buttonId", AppState.getPttButtons().getDefaultButton().getId());
        it.startActivity(intent);
        return true;
    }

    public PttButtonLongClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
