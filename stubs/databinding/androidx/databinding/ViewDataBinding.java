/*
 * Stand-in for the data binding runtime's ViewDataBinding (the runtime is not served): the base
 * of the generated binding classes. It finds the bound views of a layout, observes the LiveData
 * fields a binding registers, and runs executeBindings on the main thread after a change.
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding extends BaseObservable {
    private static final Map<View, ViewDataBinding> BINDINGS = new WeakHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final DataBindingComponent mBindingComponent;
    private final View root;
    private final LiveDataField[] fields;
    private LifecycleOwner lifecycleOwner;
    private boolean rebindPending;
    private final Runnable rebind = () -> {
        synchronized (this) {
            rebindPending = false;
        }
        executePendingBindings();
    };
    private final LifecycleEventObserver startObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_START) {
            executePendingBindings();
        }
    };

    /** Layouts included by a layout; the app's bindings pass none. */
    public static class IncludedLayouts {
    }

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.mBindingComponent = (DataBindingComponent) bindingComponent;
        this.root = root;
        this.fields = new LiveDataField[localFieldCount];
    }

    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public abstract boolean setVariable(int variableId, Object value);

    public View getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    /** LiveData fields are observed only while an owner is set. */
    public void setLifecycleOwner(LifecycleOwner owner) {
        if (owner == lifecycleOwner) {
            return;
        }
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(startObserver);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(startObserver);
        }
        for (LiveDataField field : fields) {
            if (field != null) {
                field.observe(owner);
            }
        }
    }

    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /** Runs the bindings on the main thread soon; while the owner is not started, at its start. */
    protected void requestRebind() {
        LifecycleOwner owner = lifecycleOwner;
        if (owner != null && !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        synchronized (this) {
            if (rebindPending) {
                return;
            }
            rebindPending = true;
        }
        MAIN.post(rebind);
    }

    /** Observes data as local field localFieldId, replacing what that field observed before. */
    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> data) {
        LiveDataField field = fields[localFieldId];
        if (field != null && field.data == data) {
            return false;
        }
        if (field != null) {
            field.unregister();
            fields[localFieldId] = null;
        }
        if (data != null) {
            field = new LiveDataField(localFieldId, data);
            fields[localFieldId] = field;
            field.observe(lifecycleOwner);
        }
        return true;
    }

    protected void setRootTag(View view) {
        synchronized (BINDINGS) {
            BINDINGS.put(view, this);
        }
    }

    static ViewDataBinding getBinding(View view) {
        synchronized (BINDINGS) {
            return view != null ? BINDINGS.get(view) : null;
        }
    }

    /**
     * The bound views of a layout by index: the root at 0 (or its "binding_N" tag), views tagged
     * "binding_N" at N, and views whose id is in viewsWithIds at the index given there.
     */
    protected static Object[] mapBindings(DataBindingComponent component, View root, int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        if (!isRoot && getBinding(view) != null) {
            return;
        }
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith("binding_")) {
            try {
                index = Integer.parseInt(((String) tag).substring("binding_".length()));
            } catch (NumberFormatException ignore) {
            }
        } else if (isRoot) {
            index = 0;
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    public static boolean safeUnbox(Boolean value) {
        return value != null && value;
    }

    public static int safeUnbox(Integer value) {
        return value != null ? value : 0;
    }

    public static long safeUnbox(Long value) {
        return value != null ? value : 0L;
    }

    public static float safeUnbox(Float value) {
        return value != null ? value : 0f;
    }

    public static double safeUnbox(Double value) {
        return value != null ? value : 0d;
    }

    private final class LiveDataField implements Observer<Object> {
        final int id;
        final LiveData<?> data;
        private LifecycleOwner observedWith;

        LiveDataField(int id, LiveData<?> data) {
            this.id = id;
            this.data = data;
        }

        @SuppressWarnings("unchecked")
        void observe(LifecycleOwner owner) {
            unregister();
            if (owner != null) {
                observedWith = owner;
                ((LiveData<Object>) data).observe(owner, this);
            }
        }

        void unregister() {
            if (observedWith != null) {
                ((LiveData<?>) data).removeObserver(this);
                observedWith = null;
            }
        }

        @Override
        public void onChanged(Object value) {
            if (onFieldChange(id, data, 0)) {
                requestRebind();
            }
        }
    }
}
