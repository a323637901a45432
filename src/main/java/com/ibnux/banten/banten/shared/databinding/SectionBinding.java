package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.ibnux.banten.R;

/**
 * Binding of layout section, as the data binding tool generates it: the views the app uses.
 */
public class SectionBinding extends ViewDataBinding {
    @NonNull
    private final TextView root;
    private long dirtyFlags = -1L;

    public SectionBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 1, null, null));
    }

    private SectionBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (TextView) bindings[0];
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static SectionBinding bind(@NonNull View view) {
        return new SectionBinding(null, view);
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return root;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    /** The layout binds no expressions, so a pass only clears the dirty flags. */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
