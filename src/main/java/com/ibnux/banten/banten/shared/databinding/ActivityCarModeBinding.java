package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.ibnux.banten.R;

/**
 * Binding of layout activity_car_mode, as the data binding tool generates it: the views the app uses.
 */
public class ActivityCarModeBinding extends ViewDataBinding {
    @NonNull
    private final ConstraintLayout root;
    private long dirtyFlags = -1L;

    public ActivityCarModeBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 1, null, null));
    }

    private ActivityCarModeBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (ConstraintLayout) bindings[0];
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static ActivityCarModeBinding inflate(@NonNull LayoutInflater inflater) {
        return new ActivityCarModeBinding(null, inflater.inflate(R.layout.activity_car_mode, null, false));
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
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
