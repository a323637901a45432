/*
 * On popup dismissal, detaches the popup menu from its anchor's layout callbacks and resets the
 * menu's state flags.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final BasePopupMenu popup;

    public PopupDismissListener(BasePopupMenu basePopupMenu) {
        this.popup = basePopupMenu;
    }

    @Override
    public final void onDismiss() {
        BasePopupMenu basePopupMenu = this.popup;
        View anchor = basePopupMenu.anchor;
        if (anchor != null) {
            // The menu itself is the registered global layout listener; with no anchor there is
            // nothing to remove.
            anchor.getViewTreeObserver().removeGlobalOnLayoutListener(basePopupMenu);
        }
        basePopupMenu.setState(false, true, false);
    }
}
