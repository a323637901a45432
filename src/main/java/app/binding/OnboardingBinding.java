/*
 * Abstract data-binding base for a layout that holds a toolbar and an onboarding view model
 * variable, which subclasses bind onto their views.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.seldezo.onboarding.viewmodel.OnboardingWrapperViewModel;

public abstract class OnboardingBinding extends ViewDataBinding {
    @Bindable
    protected OnboardingWrapperViewModel viewModel;
    @NonNull
    public final Toolbar toolbar;

    protected OnboardingBinding(Object bindingComponent, View view, Toolbar toolbar) {
        // The 1 passed to super is the number of observable local fields this binding tracks; the
        // subclass registers its title LiveData in slot 0.
        super(bindingComponent, view, 1);
        this.toolbar = toolbar;
    }
}
