package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.button.MaterialButton;
import com.ibnux.banten.R;

/**
 * Binding of layout activity_settings_history, as the data binding tool generates it: the views the app uses and the model variable.
 */
public class ActivitySettingsHistoryBinding extends ViewDataBinding {
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        viewIds.put(R.id.clear, 1);
        viewIds.put(R.id.error, 2);
        viewIds.put(R.id.errorDescription, 3);
        viewIds.put(R.id.errorLink, 4);
        viewIds.put(R.id.errorTitle, 5);
        viewIds.put(R.id.imageSize, 6);
        viewIds.put(R.id.imageSizeTitle, 7);
        viewIds.put(R.id.retention, 8);
        viewIds.put(R.id.retentionInfo, 9);
        viewIds.put(R.id.retentionTitle, 10);
        viewIds.put(R.id.voiceSize, 11);
        viewIds.put(R.id.voiceSizeTitle, 12);
    }

    @NonNull
    private final LinearLayout root;
    @NonNull
    public final MaterialButton clear;
    @NonNull
    public final LinearLayout error;
    @NonNull
    public final TextView errorDescription;
    @NonNull
    public final TextView errorLink;
    @NonNull
    public final TextView errorTitle;
    @NonNull
    public final Spinner imageSize;
    @NonNull
    public final TextView imageSizeTitle;
    @NonNull
    public final Spinner retention;
    @NonNull
    public final TextView retentionInfo;
    @NonNull
    public final TextView retentionTitle;
    @NonNull
    public final Spinner voiceSize;
    @NonNull
    public final TextView voiceSizeTitle;
    @Nullable
    private Object model;
    private long dirtyFlags = -1L;

    public ActivitySettingsHistoryBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 13, null, viewIds));
    }

    private ActivitySettingsHistoryBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (LinearLayout) bindings[0];
        this.clear = (MaterialButton) bindings[1];
        this.error = (LinearLayout) bindings[2];
        this.errorDescription = (TextView) bindings[3];
        this.errorLink = (TextView) bindings[4];
        this.errorTitle = (TextView) bindings[5];
        this.imageSize = (Spinner) bindings[6];
        this.imageSizeTitle = (TextView) bindings[7];
        this.retention = (Spinner) bindings[8];
        this.retentionInfo = (TextView) bindings[9];
        this.retentionTitle = (TextView) bindings[10];
        this.voiceSize = (Spinner) bindings[11];
        this.voiceSizeTitle = (TextView) bindings[12];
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
