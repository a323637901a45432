/*
 * Layout inflater factory that swaps AppCompat's `ListMenuItemView` for `ListMenuItemViewEx`. It
 * hands every other tag to the activity's AppCompat delegate, so the usual AppCompat view
 * substitution still happens.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.menu.ListMenuItemView;

import com.seldezo.ui.control.ListMenuItemViewEx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class ViewFactory
implements LayoutInflater.Factory2
{
    final SeldezoActivityBase base;

    @Nullable
    @Override
    public final View onCreateView(@Nullable View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // The match uses the fully qualified class name, so only tags written with that full name
        // in the layout get the replacement.
        if (name.equals(ListMenuItemView.class.getCanonicalName())) {
            return new ListMenuItemViewEx(context, attrs);
        }
        return this.base.getDelegate().createView(parent, name, context, attrs);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // The variant without a parent forwards with a null parent, so both entry points share the
        // same logic.
        return this.onCreateView(null, name, context, attrs);
    }

    ViewFactory(SeldezoActivityBase base) {
        this.base = base;
    }
}
