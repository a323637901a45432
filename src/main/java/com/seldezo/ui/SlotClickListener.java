/*
 * A click listener for one slot entry of a ContactMenuAdapter menu: it dismisses the menu, then
 * selects slot index on the adapter's owning DetailsScreen.
 */
package com.seldezo.ui;

import android.view.View;

public final class SlotClickListener implements View.OnClickListener {
    public final ContactMenuAdapter holder;
    public final int index;

    public SlotClickListener(ContactMenuAdapter holder, int index) {
        this.holder = holder;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        ContactMenuAdapter holder = this.holder;
        int index = this.index;
        holder.dismiss();
        DetailsScreen.selectSlot(holder.owner, index);
    }
}
