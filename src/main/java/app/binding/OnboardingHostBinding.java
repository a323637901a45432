/*
 * Binds the onboarding host layout by finding its views once and then keeping the toolbar title in
 * step with the view model's title LiveData. Setting the view model, or a change in that LiveData,
 * sets a bit in dirtyFlags and asks for a rebind. executeBindings then takes and clears the flags
 * under the lock, moves the LiveData observer to the current model and copies the current title
 * onto the toolbar.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;
import androidx.lifecycle.LiveData;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.seldezo.onboarding.viewmodel.OnboardingWrapperViewModel;

import onboarding.Ids;

public final class OnboardingHostBinding extends OnboardingBinding {
    @Nullable
    private static final SparseIntArray viewIds = new SparseIntArray();
    /**
     * Bit 1 marks a title LiveData change, bit 2 a new view model and bit 4 a full invalidation;
     * the constructor's invalidateAll replaces the starting value with 4.
     */
    private long dirtyFlags = -1L;

    static {
        // Views with these ids go to slots 2 and 3 of the bindings array, while slots 0 and 1 hold
        // the root and the toolbar.
        viewIds.put(Ids.onboarding_host_progress_indicator, 2);
        viewIds.put(Ids.onboarding_host_fragment, 3);
    }

    public OnboardingHostBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 is the size of the bindings array that mapBindings fills, one slot per mapped view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, (ViewDataBinding.IncludedLayouts) null, viewIds));
    }

    // Takes the views found once by mapBindings so the toolbar can be passed to super
    private OnboardingHostBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super((Object) bindingComponent, root, (Toolbar) bindings[1]);
        final FragmentContainerView bindingObject3 = (FragmentContainerView) bindings[3];
        final LinearProgressIndicator bindingObject2 = (LinearProgressIndicator) bindings[2];
        ((ConstraintLayout) bindings[0]).setTag((Object) null);
        // The root and toolbar tags are cleared once the views have been mapped.
        this.toolbar.setTag((Object) null);
        setRootTag(root);
        // Sets bit 4 so that the first executeBindings call reads the title.
        invalidateAll();
    }

    @Override
    protected final void executeBindings() {
        LiveData<String> data;
        long flags;
        synchronized (this) {
            // Flags are read and reset together inside the lock, so a change that arrives during
            // binding marks a new pass instead of being lost.
            flags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        OnboardingWrapperViewModel onboardingWrapperViewModel = this.viewModel;
        String title = null;
        // Any of the three bits triggers a title refresh; after setVariable, for example, flags is
        // 2 and 2 & 7 = 2, so the title is read again.
        long changed = flags & 7;
        if (changed != 0) {
            if (onboardingWrapperViewModel != null) {
                data = onboardingWrapperViewModel.getTitle();
            } else {
                data = null;
            }
            // Registering in slot 0 moves the observer to the current model's LiveData, or drops
            // it when the model or its LiveData is null; later value changes then arrive in
            // onFieldChange.
            updateLiveDataRegistration(0, data);
            if (data != null) {
                title = data.getValue();
            }
        }
        if (changed != 0) {
            // With no view model or no title LiveData, the title set here is null.
            this.toolbar.setTitle(title);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // True while any dirty bit has not yet been bound.
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Assigning rather than ORing replaces any pending bits, and bit 4 alone is enough for
            // executeBindings to read the title again.
            this.dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0, the title LiveData, is observed, and only fieldId 0 counts as a change.
        if (localFieldId != 0) {
            return false;
        }
        LiveData data = (LiveData) object;
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Returning true tells the data-binding framework to schedule a rebind.
            this.dirtyFlags |= 1;
        }
        return true;
    }

    @Override
    public final boolean setVariable(int variableId, @Nullable Object value) {
        boolean variableSet = true;
        // 3 is the only variable id this binding accepts; it is the view model, and any other id
        // is refused with false.
        if (3 != variableId) {
            return false;
        }
        this.viewModel = (OnboardingWrapperViewModel) value;
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        // Notifies listeners of property 3, then requests a rebind so that bit 2 is processed.
        notifyPropertyChanged(3);
        super.requestRebind();
        return variableSet;
    }
}
