/*
 * A contact list row with a check box whose checked state and visibility are stored in the item
 * itself. They survive view recycling and are reapplied to the view each time it is created or
 * reused.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ibnux.banten.R;

public final class CheckableContactItem extends ContactListItemView {
    private boolean checked;

    private boolean checkVisible = true;

    @Override
    public final void reset() {
        // After the base reset, the row is back to unchecked with its check box visible.
        super.reset();
        this.checked = false;
        this.checkVisible = true;
    }

    @Override
    @SuppressLint({"InflateParams"})
    public final View createView(View view, ViewGroup parent) {
        Context context = parent.getContext();
        if (view == null) {
            // A view is inflated only when there is none to reuse, and the layout is picked by
            // screen orientation.
            view = LayoutInflater.from(context).inflate(SeldezoBaseApplication.isLandscape() ? R.layout.contact_landscape : R.layout.contact_portrait, (ViewGroup) null);
        }
        view.setTag(null);
        super.createView(view, parent);
        View checkParent = view.findViewById(R.id.check_parent);
        // Pushes the stored checked state into this view's check box. INVISIBLE rather than GONE
        // keeps the check box's space in the row when it is hidden.
        setChecked2(this.checked, view);
        checkParent.setVisibility(this.checkVisible ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    /**
     * With a null view only the stored state changes, and the check box picks it up on the next
     * createView.
     */
    public final void setChecked2(boolean value, View itemView) {
        this.checked = value;
        if (itemView != null) {
            ((CheckBox) itemView.findViewById(R.id.check)).setChecked(this.checked);
        }
    }

    public final void hideCheckbox(boolean hide) {
        this.checkVisible = false;
    }
}
