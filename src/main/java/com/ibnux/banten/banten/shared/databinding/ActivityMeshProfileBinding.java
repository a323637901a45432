package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.ibnux.banten.R;
import com.seldezo.ui.ProfileImageView;
import com.seldezo.ui.ScrollViewEx;

/**
 * Binding of layout activity_mesh_profile, as the data binding tool generates it: the views the app uses.
 */
public class ActivityMeshProfileBinding extends ViewDataBinding {
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        viewIds.put(R.id.profilePicture, 1);
        viewIds.put(R.id.infoRows, 2);
        viewIds.put(R.id.profileToolbar, 3);
        viewIds.put(R.id.profileActions, 4);
        viewIds.put(R.id.scroll, 5);
        viewIds.put(R.id.profilePictureWrapper, 6);
    }

    @NonNull
    private final LinearLayout root;
    @NonNull
    public final ProfileImageView profilePicture;
    @NonNull
    public final LinearLayout infoRows;
    @NonNull
    public final LinearLayout profileToolbar;
    @NonNull
    public final LinearLayout profileActions;
    @NonNull
    public final ScrollViewEx scroll;
    @NonNull
    public final FrameLayout profilePictureWrapper;
    private long dirtyFlags = -1L;

    public ActivityMeshProfileBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 7, null, viewIds));
    }

    private ActivityMeshProfileBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (LinearLayout) bindings[0];
        this.profilePicture = (ProfileImageView) bindings[1];
        this.infoRows = (LinearLayout) bindings[2];
        this.profileToolbar = (LinearLayout) bindings[3];
        this.profileActions = (LinearLayout) bindings[4];
        this.scroll = (ScrollViewEx) bindings[5];
        this.profilePictureWrapper = (FrameLayout) bindings[6];
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static ActivityMeshProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return new ActivityMeshProfileBinding(null, inflater.inflate(R.layout.activity_mesh_profile, null, false));
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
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
