package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.settings.SettingsMenuItem;
import com.ibnux.banten.R;

/**
 * Binding of layout settings_item, as the data binding tool generates it: the item's title and
 * description, and a click on the row launches the item.
 */
public class SettingsItemBinding extends ViewDataBinding {
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        viewIds.put(R.id.title, 1);
        viewIds.put(R.id.description, 2);
    }

    @NonNull
    private final LinearLayout root;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView description;
    @Nullable
    private SettingsMenuItem item;
    private long dirtyFlags = -1L;

    public SettingsItemBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 3, null, viewIds));
    }

    private SettingsItemBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (LinearLayout) bindings[0];
        this.title = (TextView) bindings[1];
        this.description = (TextView) bindings[2];
        this.root.setOnClickListener(v -> {
            SettingsMenuItem current = this.item;
            if (current != null) {
                current.launch(v.getContext());
            }
        });
        setRootTag(root);
        invalidateAll();
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    public void setItem(@Nullable SettingsMenuItem item) {
        this.item = item;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(1);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        if (variableId != 1) {
            return false;
        }
        setItem((SettingsMenuItem) value);
        return true;
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            flags = dirtyFlags;
            dirtyFlags = 0;
        }
        SettingsMenuItem current = this.item;
        if ((flags & 3) != 0) {
            TextViewBindingAdapter.setText(title, current != null ? current.getTitle() : null);
            TextViewBindingAdapter.setText(description, current != null ? current.getDescription() : null);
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
