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
 * Binding of layout activity_settings_root, as the data binding tool generates it: the views the app uses and the model variable.
 */
public class ActivitySettingsRootBinding extends ViewDataBinding {
    @NonNull
    private final LinearLayout root;
    @Nullable
    private Object model;
    private long dirtyFlags = -1L;

    public ActivitySettingsRootBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 1, null, null));
    }

    private ActivitySettingsRootBinding(DataBindingComponent component, View root, Object[] bindings) {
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

    public void setModel(@Nullable Object model) {
        this.model = model;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(2);
        requestRebind();
    }

    @Nullable
    public Object getModel() {
        return model;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        if (variableId != 2) {
            return false;
        }
        setModel(value);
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
