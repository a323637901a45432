/*
 * Stand-in for the data binding runtime's DataBinderMapper (the runtime is not served): finds
 * the binding class of a layout. The app's DataBinderMapperImpl lists its layouts.
 */
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    /** The binding of the layout for this root view, or null for a layout without one. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId);
}
