package app.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.seldezo.plugininvite.InviteTeamViewModel;
import com.seldezo.ui.ProgressButton;
import com.seldezo.ui.TextViewEx;

/**
 * Base of the team invite screen's binding (layout activity_invite_team), as the data binding tool
 * generates it: the bound views and the viewModel variable. ShareInviteBindingImpl binds the 8
 * LiveData fields.
 */
public abstract class ShareInviteBinding extends ViewDataBinding {
    @NonNull
    public final ProgressButton sendButton;
    @NonNull
    public final TextViewEx hintText;
    @NonNull
    public final TextViewEx titleText;
    @NonNull
    public final EditText inputEdit;
    @NonNull
    public final Toolbar toolbar;
    @Nullable
    protected InviteTeamViewModel viewModel;

    protected ShareInviteBinding(@Nullable DataBindingComponent component, @NonNull View root,
            ProgressButton sendButton, TextViewEx hintText, TextViewEx titleText, EditText inputEdit,
            Toolbar toolbar) {
        super(component, root, 8);
        this.sendButton = sendButton;
        this.hintText = hintText;
        this.titleText = titleText;
        this.inputEdit = inputEdit;
        this.toolbar = toolbar;
    }
}
