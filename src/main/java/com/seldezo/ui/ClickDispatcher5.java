/*
 * Click listener shared by several screens; actionType picks both the action and the type target
 * is cast to. 0 handles a contact row tap, 1 refreshes a ChatController selection, 2 starts a
 * QRCodeLauncher, 3 calls Dispatcher.onTouchUpDelayed, and any other value saves ProfileActivity
 * changes.
 */
package com.seldezo.ui;

import android.view.View;

import app.channel.ChatEntry;

public final class ClickDispatcher5 implements View.OnClickListener {
    public final int actionType;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (actionType) {
            case 0: {
                ContactRowBinder binder = (ContactRowBinder) target;
                MainActivity activity = MainActivity.getInstance();
                // The contact comes from the tapped view's tag. The current MainActivity tries to
                // select it first and shows its details only when selection is not handled.
                ChatEntry entry = (ChatEntry) view.getTag();
                boolean handled = false;
                if (activity != null) {
                    handled = activity.selectContact(entry);
                    if (!handled) {
                        activity.showContactDetails(entry, 2);
                    }
                }
                // In TALK_SCREEN mode ContactActions gets the click, unless selection was not
                // handled and shouldSkipSelection is true; with no MainActivity, handled stays
                // false.
                if (binder.listMode == ContactRowBinder.ListMode.TALK_SCREEN) {
                    if (!handled) {
                        if (ContactActions.get().shouldSkipSelection()) {
                            break;
                        }
                    }
                    ContactActions.get().onContactClicked(entry);
                }
                break;
            }
            case 1: ChatController.refreshSelection((ChatController) target); break;
            case 2: new QRCodeLauncher((MainActivity) target).start(); break;
            case 3: Dispatcher.onTouchUpDelayed((Dispatcher) target); break;
            default: ProfileActivity.saveChanges((ProfileActivity) target); break;
        }
    }

    public ClickDispatcher5(Object target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }
}
