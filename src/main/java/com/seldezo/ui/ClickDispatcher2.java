/*
 * Click listener shared by two screens. Kind 0 calls `ChatController.onEditClick`, and any other
 * kind toggles collapse on a `ProfileActivity`.
 */
package com.seldezo.ui;

import android.view.View;

public final class ClickDispatcher2
implements View.OnClickListener
{
    public final int kind;
    public final Object target;

    public ClickDispatcher2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default: {
                // A target that is not a `ProfileActivity` fails here with `ClassCastException`.
                ProfileActivity.toggleCollapse((ProfileActivity)target);
                break;
            }
            case 0: {
                ChatController.onEditClick((ChatController)target);
            }
        }
    }
}
