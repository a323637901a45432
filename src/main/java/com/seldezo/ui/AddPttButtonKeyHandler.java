/*
 * Forwards every key press and release to the add-PTT-button activity's shared key handler, after
 * normalising the key code through KeyCodeButton. Each key is reported as consumed, so nothing
 * else acts on it. Dismissing this dialog finishes the activity.
 */
package com.seldezo.ui;

import android.view.KeyEvent;

import app.buttons2.KeyCodeButton;

final class AddPttButtonKeyHandler extends BaseDialog {
    final AddPttButtonActivity activity;

    @Override
    public final void onDismissed() {
        this.activity.finish();
    }

    @Override
    public final boolean handleKeyDown(int keyCode, KeyEvent event) {
        AddPttButtonActivity addPttButtonActivity = this.activity;
        // Down and up go through the same call, and only the passed event tells them apart.
        AddPttButtonActivity.handleKeyEvent(addPttButtonActivity, KeyCodeButton.normalizeKeyCode(keyCode), event);
        return true;
    }

    @Override
    public final boolean handleKeyUp(int keyCode, KeyEvent event) {
        AddPttButtonActivity addPttButtonActivity = this.activity;
        AddPttButtonActivity.handleKeyEvent(addPttButtonActivity, KeyCodeButton.normalizeKeyCode(keyCode), event);
        return true;
    }

    AddPttButtonKeyHandler(AddPttButtonActivity addPttButtonActivity) {
        super(true, false);
        this.activity = addPttButtonActivity;
    }
}
