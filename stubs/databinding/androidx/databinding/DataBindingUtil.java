/*
 * Stand-in for the data binding runtime's DataBindingUtil (the runtime is not served): inflates
 * or sets a layout and makes its binding through the app's DataBinderMapperImpl.
 */
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper MAPPER = new DataBinderMapperImpl();

    private DataBindingUtil() {
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent && parent != null) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return bind(view, layoutId);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bind(content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    /** The binding already made for this root view, if any. */
    public static <T extends ViewDataBinding> T getBinding(View view) {
        @SuppressWarnings("unchecked")
        T binding = (T) ViewDataBinding.getBinding(view);
        return binding;
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        ViewDataBinding existing = ViewDataBinding.getBinding(root);
        return (T) (existing != null ? existing : MAPPER.getDataBinder(null, root, layoutId));
    }
}
