package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.ibnux.banten.R;

/**
 * Binding of layout activity_location_tracking, as the data binding tool generates it: the views the app uses and the viewModel variable.
 */
public class ActivityLocationTrackingBinding extends ViewDataBinding {
    @NonNull
    private final LinearLayout root;
    @Nullable
    private Object viewModel;
    private long dirtyFlags = -1L;

    public ActivityLocationTrackingBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 1, null, null));
    }

    private ActivityLocationTrackingBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (LinearLayout) bindings[0];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    public void setViewModel(@Nullable Object viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(3);
        requestRebind();
    }

    @Nullable
    public Object getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        if (variableId != 3) {
            return false;
        }
        setViewModel(value);
        return true;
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
