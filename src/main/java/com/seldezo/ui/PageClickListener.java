/*
 * A click listener for one page entry of a ContactMenuAdapter menu: it dismisses the menu, then
 * selects page index on the adapter's owning DetailsScreen.
 */
package com.seldezo.ui;

import android.view.View;

public final class PageClickListener implements View.OnClickListener {
    public final ContactMenuAdapter holder;
    public final int index;

    public PageClickListener(ContactMenuAdapter holder, int index) {
        this.holder = holder;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        ContactMenuAdapter holder = this.holder;
        int index = this.index;
        holder.dismiss();
        DetailsScreen.selectPage(holder.owner, index);
    }
}
