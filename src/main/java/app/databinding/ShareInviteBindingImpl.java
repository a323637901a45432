/*
 * Binds a share-invite screen to an InviteTeamViewModel. Eight LiveData values drive the send
 * button, title, hint, input field and toolbar, while text changes and the input and send clicks
 * flow back to the view model. A ten-bit dirty mask records what changed: setVariable and
 * invalidateAll mark it, and onFieldChange marks one bit per observed LiveData. executeBindings
 * takes and clears the mask, then re-reads and re-applies only the values whose bits are set. The
 * mask is read and written under the instance lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import app.click.PositionClickListener;
import com.ibnux.banten.R;

import com.seldezo.plugininvite.InviteTeamViewModel;
import com.seldezo.ui.ProgressButton;
import com.seldezo.ui.TextViewEx;
import com.seldezo.ui.ViewBindingAdapters;

public final class ShareInviteBindingImpl extends ShareInviteBinding implements PositionClickListener.OnPositionClickCallback {
    /**
     * Values 1 to 128 mark each observed LiveData as changed (send text, title, hint text, input
     * hint, input text, toolbar title, hint visibility, in-progress). 256 marks a new view model
     * and 512 a full rebind. Every mask tested in executeBindings contains 512, and all but the
     * 512-only block also contain 256, so either event refreshes every value.
     */
    private long dirtyFlags;
    /**
     * Maps the ids of the three views that carry no binding tag to slots 6, 7 and 8 of the
     * nine-entry array built by mapBindings.
     */
    @Nullable
    private static final SparseIntArray bindingIndexes = new SparseIntArray();
    @Nullable
    private final PositionClickListener clickCallbackOne;
    /**
     * Created once and rebound to each new view model, so a single watcher object stays attached
     * to the input field.
     */
    private ShareInviteBindingImpl.InviteTextWatcher textWatcher;
    @Nullable
    private final PositionClickListener clickCallbackTwo;

    /**
     * Forwards each text change in the input field to the view model it was last bound to; bind
     * returns the watcher itself so it can be bound and handed on in one expression.
     */
    public static final class InviteTextWatcher implements TextViewBindingAdapter.OnTextChanged {
        private InviteTeamViewModel viewModel;

        public final InviteTextWatcher bind(InviteTeamViewModel viewModel) {
            this.viewModel = viewModel;
            return this;
        }

        @Override
        public final void onTextChanged(CharSequence text, int start, int before, int count) {
            this.viewModel.onInputTextChanged(text);
        }
    }

    static {
        ShareInviteBindingImpl.bindingIndexes.put(R.id.plugInRoot, 6);
        ShareInviteBindingImpl.bindingIndexes.put(R.id.left_guideline, 7);
        ShareInviteBindingImpl.bindingIndexes.put(R.id.right_guideline, 8);
    }

    public ShareInviteBindingImpl(@Nullable DataBindingComponent component, @NonNull View view) {
        // Nine slots: 0 to 5 hold the root and the five bound views, and 6 to 8 come from the id
        // table above.
        this(component, view, ViewDataBinding.mapBindings(component, view, 9, null, bindingIndexes));
    }

    private ShareInviteBindingImpl(@Nullable DataBindingComponent component, @NonNull View view, Object[] bindings) {
        // Slot order the superclass expects: 5 send button, 4 hint, 2 title, 3 input, 1 toolbar;
        // slot 0 is the root ScrollView.
        super(component, view, (ProgressButton)bindings[5], (TextViewEx)bindings[4], (TextViewEx)bindings[2], (EditText)bindings[3], (Toolbar)bindings[1]);
        // invalidateAll below replaces this all-ones value with 512, which every dirty mask also
        // contains, so the first pass still applies every value.
        this.dirtyFlags = -1L;
        ((ScrollView)bindings[0]).setTag(null);
        this.sendButton.setTag(null);
        this.hintText.setTag(null);
        this.titleText.setTag(null);
        this.inputEdit.setTag(null);
        this.toolbar.setTag(null);
        this.setRootTag(view);
        // Ids 2 and 1 are the cases in _internalCallbackOnClick: 2 routes to onSendClick and 1 to
        // onInputClick.
        this.clickCallbackTwo = new PositionClickListener(this, 2);
        this.clickCallbackOne = new PositionClickListener(this, 1);
        this.invalidateAll();
    }

    @Override
    public final void _internalCallbackOnClick(int id, View view) {
        boolean hasViewModel;
        // Reads the view model at click time, so a click after the view model is set to null does
        // nothing.
        switch(id) {
            case 1: {
                InviteTeamViewModel viewModel_ = this.viewModel;
                if(viewModel_ == null) {
                    hasViewModel = false;
                }
                else {
                    hasViewModel = true;
                }
                if(hasViewModel) {
                    viewModel_.onInputClick();
                }
                break;
            }
            case 2: {
                InviteTeamViewModel viewModel = this.viewModel;
                if(viewModel == null) {
                    hasViewModel = false;
                }
                else {
                    hasViewModel = true;
                }
                if(hasViewModel) {
                    viewModel.onSendClick();
                }
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags_;
        synchronized(this) {
            // Snapshot and clear under the lock: a LiveData change arriving during the rest of
            // this pass sets fresh bits and is applied on the next pass instead of being lost.
            dirtyFlags_ = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        InviteTeamViewModel viewModel_ = this.viewModel;
        String sendButtonText;
        String titleTextValue;
        CharSequence hintTextValue;
        String inputEditHint;
        ShareInviteBindingImpl.InviteTextWatcher textWatcher;
        String inputEditText;
        String toolbarTitle;
        boolean hintTextVisible;
        boolean inProgress;
        // 1023 covers all ten bits; with none set, every value keeps its null or false default and
        // every setter below is skipped.
        if((1023L & dirtyFlags_) != 0L) {
            // Example: the send-text LiveData emits, onFieldChange case 0 sets value 1, and the
            // next pass finds only this mask (769 = 512 + 256 + 1) matching, so only the button
            // text is re-read and set.
            if((dirtyFlags_ & 769L) != 0L) {
                LiveData<String> sendButtonTextData = viewModel_ == null ? null : viewModel_.getSendButtonText();
                // Re-registering at local field 0 moves the observer to the current LiveData, or
                // drops it when there is none. This routes later emissions to case 0 of
                // onFieldChange.
                this.updateLiveDataRegistration(0, sendButtonTextData);
                if(sendButtonTextData == null) {
                    sendButtonText = null;
                }
                else {
                    sendButtonText = sendButtonTextData.getValue();
                }
            }
            else {
                sendButtonText = null;
            }

            if((dirtyFlags_ & 770L) != 0L) {
                LiveData<String> titleTextData = viewModel_ == null ? null : viewModel_.getTitleText();
                this.updateLiveDataRegistration(1, titleTextData);
                if(titleTextData == null) {
                    titleTextValue = null;
                }
                else {
                    titleTextValue = titleTextData.getValue();
                }
            }
            else {
                titleTextValue = null;
            }

            if((dirtyFlags_ & 772L) != 0L) {
                LiveData<CharSequence> hintTextData = viewModel_ == null ? null : viewModel_.getHintText();
                this.updateLiveDataRegistration(2, hintTextData);
                if(hintTextData == null) {
                    hintTextValue = null;
                }
                else {
                    hintTextValue = hintTextData.getValue();
                }
            }
            else {
                hintTextValue = null;
            }

            if((dirtyFlags_ & 776L) != 0L) {
                LiveData<String> inputHintData = viewModel_ == null ? null : viewModel_.getInputHint();
                this.updateLiveDataRegistration(3, inputHintData);
                if(inputHintData == null) {
                    inputEditHint = null;
                }
                else {
                    inputEditHint = inputHintData.getValue();
                }
            }
            else {
                inputEditHint = null;
            }

            // Depends only on the view-model and full-rebind bits. With no view model the watcher
            // is null, so no on-text-changed callback is handed to the input field.
            if((dirtyFlags_ & 768L) != 0L && viewModel_ != null) {
                if(this.textWatcher == null) {
                    this.textWatcher = new ShareInviteBindingImpl.InviteTextWatcher();
                }

                textWatcher = this.textWatcher.bind(viewModel_);
            }
            else {
                textWatcher = null;
            }

            if((dirtyFlags_ & 784L) != 0L) {
                LiveData<String> inputTextData = viewModel_ == null ? null : viewModel_.getInputText();
                this.updateLiveDataRegistration(4, inputTextData);
                if(inputTextData == null) {
                    inputEditText = null;
                }
                else {
                    inputEditText = inputTextData.getValue();
                }
            }
            else {
                inputEditText = null;
            }

            if((dirtyFlags_ & 800L) != 0L) {
                LiveData<String> toolbarTitleData = viewModel_ == null ? null : viewModel_.getToolbarTitle();
                this.updateLiveDataRegistration(5, toolbarTitleData);
                if(toolbarTitleData == null) {
                    toolbarTitle = null;
                }
                else {
                    toolbarTitle = toolbarTitleData.getValue();
                }
            }
            else {
                toolbarTitle = null;
            }

            if((dirtyFlags_ & 832L) != 0L) {
                LiveData<Boolean> hintVisibleData = viewModel_ == null ? null : viewModel_.getHintVisible();
                this.updateLiveDataRegistration(6, hintVisibleData);
                // safeUnbox turns a missing LiveData or a null value into false, the same as an
                // explicit false.
                hintTextVisible = ViewDataBinding.safeUnbox(hintVisibleData != null ? hintVisibleData.getValue() : null);
            }
            else {
                hintTextVisible = false;
            }

            if((dirtyFlags_ & 896L) != 0L) {
                LiveData<Boolean> inProgressData = viewModel_ == null ? null : viewModel_.getInProgress();
                this.updateLiveDataRegistration(7, inProgressData);
                inProgress = ViewDataBinding.safeUnbox(inProgressData != null ? inProgressData.getValue() : null);
            }
            else {
                inProgress = false;
            }
        }
        else {
            hintTextValue = null;
            sendButtonText = null;
            titleTextValue = null;
            inProgress = false;
            inputEditHint = null;
            toolbarTitle = null;
            hintTextVisible = false;
            textWatcher = null;
            inputEditText = null;
        }

        // One in-progress flag disables both the input and the send button and switches the
        // button's progress display.
        if((dirtyFlags_ & 896L) != 0L) {
            ViewBindingAdapters.setDisabledWhen(this.sendButton, inProgress);
            ViewBindingAdapters.setShowProgress(this.sendButton, inProgress);
            ViewBindingAdapters.setDisabledWhen(this.inputEdit, inProgress);
        }

        // 512 is set only by invalidateAll, so the click listeners and focus are applied on full
        // rebinds, not each time the view model changes.
        if((dirtyFlags_ & 512L) != 0L) {
            this.sendButton.setOnClickListener(this.clickCallbackTwo);
            ViewBindingAdapters.setFocusMe(this.inputEdit);
            this.inputEdit.setOnClickListener(this.clickCallbackOne);
        }

        if((dirtyFlags_ & 769L) != 0L) {
            TextViewBindingAdapter.setText(this.sendButton, sendButtonText);
        }

        if((dirtyFlags_ & 832L) != 0L) {
            ViewBindingAdapters.setGoneUnless(this.hintText, hintTextVisible);
        }

        if((dirtyFlags_ & 772L) != 0L) {
            TextViewBindingAdapter.setText(this.hintText, hintTextValue);
        }

        if((dirtyFlags_ & 770L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, titleTextValue);
        }

        if((dirtyFlags_ & 776L) != 0L) {
            this.inputEdit.setHint(inputEditHint);
        }

        if((dirtyFlags_ & 784L) != 0L) {
            TextViewBindingAdapter.setText(this.inputEdit, inputEditText);
        }

        if((dirtyFlags_ & 768L) != 0L) {
            // Only the on-text-changed slot is filled; the before- and after-change callbacks are
            // null.
            TextViewBindingAdapter.setTextWatcher(this.inputEdit, null, (TextViewBindingAdapter.OnTextChanged)textWatcher, null, null);
        }

        if((dirtyFlags_ & 800L) != 0L) {
            this.toolbar.setTitle(toolbarTitle);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, including the 512 left by the constructor before the
            // first pass.
            return this.dirtyFlags != 0L ? true : false;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // Plain assignment is enough: 512 is contained in every mask tested in
            // executeBindings, so no other bit needs keeping.
            this.dirtyFlags = 512L;
        }

        this.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each case matches the registration slot used in executeBindings to the flag of the same
        // position. Only field id 0 marks it dirty, and returning true asks the base class to
        // rebind.
        switch(localFieldId) {
            case 0: {
                if(fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 1L;
                    }
                    return true;
                }
                return false;
            }
            case 1: {
                if(fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 2L;
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                if(fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 4L;
                    }
                    return true;
                }
                return false;
            }
            case 3: {
                if(fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 8L;
                    }
                    return true;
                }
                return false;
            }
            case 4: {
                if(fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 16L;
                    }
                    return true;
                }
                return false;
            }
            case 5: {
                if(fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 32L;
                    }
                    return true;
                }
                return false;
            }
            case 6: {
                if(fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 64L;
                    }
                    return true;
                }
                return false;
            }
            case 7: {
                if(fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 128L;
                    }
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public final boolean setVariable(int variableId, @Nullable Object object) {
        boolean result = true;
        // 3 is the id of the viewModel binding variable
        if(3 == variableId) {
            this.viewModel = (InviteTeamViewModel)object;
            synchronized(this) {
                // 256 is in every value mask, so the next pass re-reads and re-registers all eight
                // LiveData values and rebinds the text watcher to the new view model.
                this.dirtyFlags |= 256L;
            }
            this.notifyPropertyChanged(3);
            this.requestRebind();
            return true;
        }
        // Other variable ids are not handled and report false.
        result = false;
        return result;
    }
}
