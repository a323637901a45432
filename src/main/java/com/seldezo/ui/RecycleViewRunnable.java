/*
 * Detaches a gallery page view from its parent, resets its row and image, and returns it to the
 * GalleryActivity's reuse pool, creating the pool on first use.
 */
package com.seldezo.ui;

import android.view.View;
import android.view.ViewGroup;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.Objects;

public final class RecycleViewRunnable implements Runnable {
    public final GalleryActivity holder;
    public final ViewGroup parent;
    public final View view;
    public final Object page;

    public RecycleViewRunnable(GalleryActivity holder, ViewGroup parent, View view, Object page) {
        this.holder = holder;
        this.parent = parent;
        this.view = view;
        this.page = page;
    }

    @Override
    public final void run() {
        GalleryActivity holder = this.holder;
        ViewGroup parent = this.parent;
        View view = this.view;
        Object page = this.page;
        Objects.requireNonNull(holder);
        parent.removeView(view);
        // page must be an ImageMessageRow, or the cast throws ClassCastException. The row is reset
        // and then bound to the view before the view is pooled.
        ImageMessageRow row = (ImageMessageRow)page;
        row.reset();
        row.bindContact(view);
        GalleryImageView imageview = view.findViewById(R.id.info_icon);
        imageview.reset();

        // Keep up to five detached views for reuse.
        if (GalleryActivity.getRecycledViews(holder) == null)
            GalleryActivity.setRecycledViews(holder, new ArrayList<View>());
        // With five views already pooled, a sixth is passed to UiUtils.clearView and dropped.
        if (GalleryActivity.getRecycledViews(holder).size() < 5)
            GalleryActivity.getRecycledViews(holder).add(view);
        else
            UiUtils.clearView(view);
    }
}
