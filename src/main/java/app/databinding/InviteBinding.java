package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.tabs.TabLayout;
import com.seldezo.plugininvite.InviteViewModel;
import com.seldezo.plugininvite.SeldezoCountryCodePicker;
import com.seldezo.ui.ProgressButton;
import com.seldezo.ui.TextViewEx;
import com.seldezo.ui.ViewFlipper;

/**
 * Base of the invite screen's binding (layout activity_invite), as the data binding tool generates
 * it: the bound views and the viewModel variable. InviteBindingImpl binds the 14 LiveData fields.
 */
public abstract class InviteBinding extends ViewDataBinding {
    @NonNull
    public final ProgressButton nextButton;
    @NonNull
    public final SeldezoCountryCodePicker countryPicker;
    @NonNull
    public final EditText phoneEdit;
    @NonNull
    public final TextViewEx titleText;
    @NonNull
    public final ViewFlipper flipper;
    @NonNull
    public final EditText nameEdit;
    @NonNull
    public final EditText codeEdit;
    @NonNull
    public final Button cancelButton;
    @NonNull
    public final TabLayout tabs;
    @NonNull
    public final Toolbar toolbar;
    @Nullable
    protected InviteViewModel viewModel;

    protected InviteBinding(@Nullable DataBindingComponent component, @NonNull View root,
            ProgressButton nextButton, SeldezoCountryCodePicker countryPicker, EditText phoneEdit,
            TextViewEx titleText, ViewFlipper flipper, EditText nameEdit, EditText codeEdit,
            Button cancelButton, TabLayout tabs, Toolbar toolbar) {
        super(component, root, 14);
        this.nextButton = nextButton;
        this.countryPicker = countryPicker;
        this.phoneEdit = phoneEdit;
        this.titleText = titleText;
        this.flipper = flipper;
        this.nameEdit = nameEdit;
        this.codeEdit = codeEdit;
        this.cancelButton = cancelButton;
        this.tabs = tabs;
        this.toolbar = toolbar;
    }
}
