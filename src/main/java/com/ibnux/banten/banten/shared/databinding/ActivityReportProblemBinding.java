package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.ibnux.banten.R;

/**
 * Binding of layout activity_report_problem, as the data binding tool generates it: the views the app uses.
 */
public class ActivityReportProblemBinding extends ViewDataBinding {
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        viewIds.put(R.id.reportProblemCaption, 1);
        viewIds.put(R.id.reportProblemEditText, 2);
    }

    @NonNull
    private final LinearLayout root;
    @NonNull
    public final TextView reportProblemCaption;
    @NonNull
    public final EditText reportProblemEditText;
    private long dirtyFlags = -1L;

    public ActivityReportProblemBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 3, null, viewIds));
    }

    private ActivityReportProblemBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (LinearLayout) bindings[0];
        this.reportProblemCaption = (TextView) bindings[1];
        this.reportProblemEditText = (EditText) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static ActivityReportProblemBinding inflate(@NonNull LayoutInflater inflater) {
        return new ActivityReportProblemBinding(null, inflater.inflate(R.layout.activity_report_problem, null, false));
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
