/*
 * Click handler for two screens: kind 0 votes on the gallery's current item, and any other kind
 * asks the PTT buttons screen to check permissions and then add.
 */
package com.seldezo.ui;

import android.view.View;

public final class GalleryClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                GalleryMenuProvider provider = (GalleryMenuProvider)target;
                GalleryActivity.voteCurrentItem(provider.activity, true);
                // The menu provider is refreshed after the vote so it reflects the new state.
                provider.refresh();
                break;
            default:
                PttButtonsActivity.checkPermissionsThenAdd((PttButtonsActivity)target);
        }
    }

    public GalleryClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
