/*
 * Keeps the invite screen's views in step with an InviteViewModel through Android data binding.
 * Each change sets a bit in mDirtyFlags: setVariable sets one for a new view model, onFieldChange
 * for a changed LiveData, and invalidateAll for a full refresh. executeBindings later takes and
 * clears those bits under the lock, re-reads and re-registers only the LiveData whose bits are
 * set, and pushes the values into the views. User input flows back two ways: through the nested
 * listener classes, which are cached on the binding and re-pointed at the current view model, and
 * through _internalCallbackOnClick, which routes clicks by callback id.
 */
package app.databinding

import android.util.SparseIntArray
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import androidx.lifecycle.LiveData
import app.click.PositionClickListener
import app.invite.InviteBindingAdapters
import com.ibnux.banten.R.id as ViewIds
import com.google.android.material.tabs.TabLayout
import com.seldezo.plugininvite.InviteViewModel
import com.seldezo.plugininvite.SeldezoCountryCodePicker
import com.seldezo.ui.ProgressButton
import com.seldezo.ui.TextViewEx
import com.seldezo.ui.ViewBindingAdapters
import com.seldezo.ui.ViewFlipper

/**
 * Acts as the click target for its own PositionClickListener instances, which call back into
 * _internalCallbackOnClick with their fixed id.
 */
class InviteBindingImpl : InviteBinding, PositionClickListener.OnPositionClickCallback {
    /**
     * mapBindings fills a 14-slot array and hands it to the private constructor. Slots 0 to 10
     * come from tagged views, and slots 11 to 13 from the IDs listed in sViewsWithIds.
     */
    constructor(parent: DataBindingComponent?, root: View):
    this(parent, root, ViewDataBinding.mapBindings(parent, root, 14, null, sViewsWithIds))

    /**
     * Casts slots 1 to 10 to the typed view fields of InviteBinding, so each slot must hold that
     * exact view type or the cast throws. Slot 0, the root ScrollView, is only untagged and is not
     * kept as a field.
     */
    private constructor(parent: DataBindingComponent?, root: View, bindings: Array<out Any?>):
    super(parent, root,
        bindings[9] as ProgressButton,
        bindings[6] as SeldezoCountryCodePicker,
        bindings[5] as EditText,
        bindings[8] as TextViewEx,
        bindings[4] as ViewFlipper,
        bindings[3] as EditText,
        bindings[7] as EditText,
        bindings[10] as Button,
        bindings[2] as TabLayout,
        bindings[1] as Toolbar) {
        // Tags are cleared once the views are mapped, and setRootTag then ties the root view to
        // this binding.
        this.nextButton.setTag(null)
        this.countryPicker.setTag(null)
        this.phoneEdit.setTag(null)
        this.titleText.setTag(null)
        this.flipper.setTag(null)
        (bindings[0] as ScrollView).setTag(null)
        this.nameEdit.setTag(null)
        this.codeEdit.setTag(null)
        this.cancelButton.setTag(null)
        this.tabs.setTag(null)
        this.toolbar.setTag(null)
        this.setRootTag(root)
        // listeners
        mCallback4 = PositionClickListener(this, 4)
        mCallback3 = PositionClickListener(this, 3)
        mCallback2 = PositionClickListener(this, 2)
        mCallback5 = PositionClickListener(this, 5)
        mCallback1 = PositionClickListener(this, 1)
        // Runs last, so the first executeBindings sees bit 0x8000 and performs both the one-time
        // setup and every value copy.
        invalidateAll()
    }
    /**
     * Replaces all flags with 0x8000 alone. Every mask in executeBindings includes 0x8000, so
     * every branch runs on the next pass.
     */
    override fun invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x8000L
        }
        requestRebind()
    }
    /**
     * Reads the flags under the same lock the writers use. Any set bit means a rebind is pending,
     * including 0x4000 after a new view model.
     */
    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            if (mDirtyFlags != 0L) {
                return true
            }
        }
        return false
    }
    /**
     * Only variable id 3 is accepted, and it becomes the view model; any other id returns false
     * and changes nothing. Setting it marks bit 0x4000, which every read mask includes. As a
     * result, all LiveData are re-read and re-registered against the new model, and all listeners
     * are re-initialized.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean  {
        var variableSet = true
        if (3 == variableId) {
            this.viewModel = value as InviteViewModel?
            synchronized(this) {
                mDirtyFlags = mDirtyFlags.or(0x4000L)
            }
            // Tells observers of this binding that variable 3 changed, before the rebind is
            // requested.
            notifyPropertyChanged(3)
            super.requestRebind()
        }
        else {
            variableSet = false
        }
        return variableSet
    }
    /**
     * Called when a registered LiveData emits. localFieldId is the slot passed to
     * updateLiveDataRegistration in executeBindings, from 0 for buttonLabel to 13 for hasError.
     * Slot n sets bit 1 shl n, so slot 10 sets 0x400. An unknown slot returns false and asks for
     * no rebind.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        when (localFieldId) {
            0 -> {
                return onChangeViewModelButtonLabel((`object` as LiveData<String>?), fieldId)
            }
            1 -> {
                return onChangeViewModelSmsTabLabel((`object` as LiveData<String>?), fieldId)
            }
            2 -> {
                return onChangeViewModelErrorText((`object` as LiveData<CharSequence>?), fieldId)
            }
            3 -> {
                return onChangeViewModelName((`object` as LiveData<String>?), fieldId)
            }
            4 -> {
                return onChangeViewModelEmailInput((`object` as LiveData<String>?), fieldId)
            }
            5 -> {
                return onChangeViewModelTitle((`object` as LiveData<String>?), fieldId)
            }
            6 -> {
                return onChangeViewModelPhoneInput((`object` as LiveData<String>?), fieldId)
            }
            7 -> {
                return onChangeViewModelEmailHint((`object` as LiveData<String>?), fieldId)
            }
            8 -> {
                return onChangeViewModelSending((`object` as LiveData<Boolean>?), fieldId)
            }
            9 -> {
                return onChangeViewModelNameHint((`object` as LiveData<String>?), fieldId)
            }
            10 -> {
                return onChangeViewModelTabIndex((`object` as LiveData<Int>?), fieldId)
            }
            11 -> {
                return onChangeViewModelPickerLabel((`object` as LiveData<String>?), fieldId)
            }
            12 -> {
                return onChangeViewModelEmailTabLabel((`object` as LiveData<String>?), fieldId)
            }
            13 -> {
                return onChangeViewModelHasError((`object` as LiveData<Boolean>?), fieldId)
            }
        }
        return false
    }
    /**
     * Only fieldId 0 marks the slot dirty and returns true; any other field id returns false. Bit
     * 0x1 selects the buttonLabel read and the nextButton text update.
     */
    private fun onChangeViewModelButtonLabel(viewModelButtonLabel: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x1L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelSmsTabLabel(viewModelSmsTabLabel: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x2L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    /**
     * Bit 0x4 updates only titleText's text. The visibility of titleText follows hasError on bit
     * 0x2000.
     */
    private fun onChangeViewModelErrorText(viewModelErrorText: LiveData<CharSequence>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x4L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelName(viewModelName: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x8L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelEmailInput(viewModelEmailInput: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x10L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelTitle(viewModelTitle: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x20L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelPhoneInput(viewModelPhoneInput: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x40L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelEmailHint(viewModelEmailHint: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x80L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    /**
     * Bit 0x100 feeds one unboxed value to six adapter calls in executeBindings.
     */
    private fun onChangeViewModelSending(viewModelSending: LiveData<Boolean>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x100L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelNameHint(viewModelNameHint: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x200L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    /**
     * Slot 10 marks 1 shl 10 = 0x400, the bit tested in mask 0xc400 before the flipper child
     * changes.
     */
    private fun onChangeViewModelTabIndex(viewModelTabIndex: LiveData<Int>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x400L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelPickerLabel(viewModelPickerLabel: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x800L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelEmailTabLabel(viewModelEmailTabLabel: LiveData<String>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x1000L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    private fun onChangeViewModelHasError(viewModelHasError: LiveData<Boolean>?, fieldId: Int): Boolean {
        return when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags.or(0x2000L)
                }
                true
            }
            else -> {
                false
            }
        }
    }
    /**
     * Takes and clears the flags in one locked step, so a change that arrives while views update
     * sets fresh bits for another pass. Each mask is one data bit ORed with 0xc000, the
     * invalidate-all and new-view-model bits. For example, if only sending changed, dirtyFlags is
     * 0x100, so only the 0xc100 branches run.
     */
    override fun executeBindings() {
        var dirtyFlags = 0L
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0
        }
        // Locals default to null, false or 0. With no view model, every bound view receives those
        // defaults and every adapter receives a null listener.
        var viewModel = viewModel
        var stringViewModelNameHint: String? = null
        var intViewModelTabIndex: Int = 0
        var stringViewModelButtonLabel: String? = null
        var stringViewModelEmailHint: String? = null
        var stringViewModelPhoneInput: String? = null
        var stringViewModelPickerLabel: String? = null
        var stringViewModelTitle: String? = null
        var stringViewModelName: String? = null
        var booleanViewModelSending = false
        var stringViewModelEmailInput: String? = null
        var viewModelFocusChangeListener: FocusChangeListener? = null
        var viewModelPhoneTextWatcher: PhoneTextWatcher? = null
        var viewModelCountryListener: CountryListener? = null
        var viewModelFocusListener: FocusListener? = null
        var viewModelNameTextWatcher: NameTextWatcher? = null
        var viewModelCodeTextWatcher: CodeTextWatcher? = null
        var viewModelCodeListener: CodeChangeListener? = null
        var charSequenceViewModelErrorText: CharSequence? = null
        var booleanViewModelHasError = false
        var stringViewModelEmailTabLabel: String? = null
        var stringViewModelSmsTabLabel: String? = null
        // 0xffff covers all sixteen flag bits, so the reads below run only if some bit is set.
        if ((dirtyFlags and 0xffffL) != 0L) {
            if ((dirtyFlags and 0xc001L) != 0L) {
                // read viewModel.buttonLabel
                val viewModelButtonLabel = viewModel?.buttonLabel
                // Registering at slot 0 routes later emissions to onFieldChange with localFieldId
                // 0. Passing null, as happens when the view model is null, drops that slot's
                // observer.
                updateLiveDataRegistration(0, viewModelButtonLabel)
                stringViewModelButtonLabel = viewModelButtonLabel?.value
            }
            if ((dirtyFlags and 0xc002L) != 0L) {
                // read viewModel.smsTabLabel
                val viewModelSmsTabLabel = viewModel?.smsTabLabel
                updateLiveDataRegistration(1, viewModelSmsTabLabel)
                stringViewModelSmsTabLabel = viewModelSmsTabLabel?.value
            }
            // Listener setup needs a non-null view model and runs only on full invalidation or a
            // view model change. Each listener is created once, cached in its field and re-pointed
            // by init, so the adapters keep receiving the same instances.
            if ((dirtyFlags and 0xc000L) != 0L && viewModel != null) {
                viewModelFocusListener = (this.focusListener ?: FocusListener().also { this.focusListener = it }).init(viewModel)
                viewModelCountryListener = (this.countryListener ?: CountryListener().also { this.countryListener = it }).init(viewModel)
                viewModelNameTextWatcher = (this.nameTextWatcher ?: NameTextWatcher().also { this.nameTextWatcher = it }).init(viewModel)
                viewModelFocusChangeListener = (this.focusChangeListener ?: FocusChangeListener().also { this.focusChangeListener = it }).init(viewModel)
                viewModelCodeTextWatcher = (this.codeTextWatcher ?: CodeTextWatcher().also { this.codeTextWatcher = it }).init(viewModel)
                viewModelCodeListener = (this.codeListener ?: CodeChangeListener().also { this.codeListener = it }).init(viewModel)
                viewModelPhoneTextWatcher = (this.phoneTextWatcher ?: PhoneTextWatcher().also { this.phoneTextWatcher = it }).init(viewModel)
            }
            if ((dirtyFlags and 0xc004L) != 0L) {
                // read viewModel.errorText
                val viewModelErrorText = viewModel?.errorText
                updateLiveDataRegistration(2, viewModelErrorText)
                charSequenceViewModelErrorText = viewModelErrorText?.value
            }
            if ((dirtyFlags and 0xc008L) != 0L) {
                // read viewModel.name
                val viewModelName = viewModel?.name
                updateLiveDataRegistration(3, viewModelName)
                stringViewModelName = viewModelName?.value
            }
            if ((dirtyFlags and 0xc010L) != 0L) {
                // read viewModel.emailInput
                val viewModelEmailInput = viewModel?.emailInput
                updateLiveDataRegistration(4, viewModelEmailInput)
                stringViewModelEmailInput = viewModelEmailInput?.value
            }
            if ((dirtyFlags and 0xc020L) != 0L) {
                // read viewModel.title
                val viewModelTitle = viewModel?.title
                updateLiveDataRegistration(5, viewModelTitle)
                stringViewModelTitle = viewModelTitle?.value
            }
            if ((dirtyFlags and 0xc040L) != 0L) {
                // read viewModel.phoneInput
                val viewModelPhoneInput = viewModel?.phoneInput
                updateLiveDataRegistration(6, viewModelPhoneInput)
                stringViewModelPhoneInput = viewModelPhoneInput?.value
            }
            if ((dirtyFlags and 0xc080L) != 0L) {
                // read viewModel.emailHint
                val viewModelEmailHint = viewModel?.emailHint
                updateLiveDataRegistration(7, viewModelEmailHint)
                stringViewModelEmailHint = viewModelEmailHint?.value
            }
            if ((dirtyFlags and 0xc100L) != 0L) {
                // read viewModel.sending
                val viewModelSending = viewModel?.sendingState
                updateLiveDataRegistration(8, viewModelSending)
                // safeUnbox turns a null value into false before it reaches the adapters.
                booleanViewModelSending = ViewDataBinding.safeUnbox(viewModelSending?.value)
            }
            if ((dirtyFlags and 0xc200L) != 0L) {
                // read viewModel.nameHint
                val viewModelNameHint = viewModel?.nameHint
                updateLiveDataRegistration(9, viewModelNameHint)
                stringViewModelNameHint = viewModelNameHint?.value
            }
            if ((dirtyFlags and 0xc400L) != 0L) {
                // read viewModel.tabIndex
                val viewModelTabIndex = viewModel?.tabIndex
                updateLiveDataRegistration(10, viewModelTabIndex)
                // A null tabIndex unboxes to 0, so the flipper shows its first child.
                intViewModelTabIndex = ViewDataBinding.safeUnbox(viewModelTabIndex?.value)
            }
            if ((dirtyFlags and 0xc800L) != 0L) {
                // read viewModel.pickerLabel
                val viewModelPickerLabel = viewModel?.pickerLabel
                updateLiveDataRegistration(11, viewModelPickerLabel)
                stringViewModelPickerLabel = viewModelPickerLabel?.value
            }
            // 0xd000 is bit 0x1000 merged with 0xc000 in one hex digit. Likewise, 0xe000 below is
            // 0x2000 plus 0xc000.
            if ((dirtyFlags and 0xd000L) != 0L) {
                // read viewModel.emailTabLabel
                val viewModelEmailTabLabel = viewModel?.emailTabLabel
                updateLiveDataRegistration(12, viewModelEmailTabLabel)
                stringViewModelEmailTabLabel = viewModelEmailTabLabel?.value
            }
            if ((dirtyFlags and 0xe000L) != 0L) {
                // read viewModel.hasError
                val viewModelHasError = viewModel?.hasError
                updateLiveDataRegistration(13, viewModelHasError)
                booleanViewModelHasError = ViewDataBinding.safeUnbox(viewModelHasError?.value)
            }
        }
        // Bit 0x100 disables nextButton and shows its progress, and disables the three edits and
        // cancelButton, all from the same value.
        if ((dirtyFlags and 0xc100L) != 0L) {
            ViewBindingAdapters.setDisabledWhen(this.nextButton, booleanViewModelSending)
            ViewBindingAdapters.setShowProgress(this.nextButton, booleanViewModelSending)
            ViewBindingAdapters.setDisabledWhen(this.phoneEdit, booleanViewModelSending)
            ViewBindingAdapters.setDisabledWhen(this.nameEdit, booleanViewModelSending)
            ViewBindingAdapters.setDisabledWhen(this.codeEdit, booleanViewModelSending)
            ViewBindingAdapters.setDisabledWhen(this.cancelButton, booleanViewModelSending)
        }
        // Bit 0x8000 comes only from invalidateAll here. So click listeners, the carrier number
        // link from countryPicker to codeEdit, and the focus on nameEdit are set on a full
        // refresh, not on a view model swap.
        if ((dirtyFlags and 0x8000L) != 0L) {
            this.nextButton.setOnClickListener(mCallback4)
            this.countryPicker.registerCarrierNumberEditText(this.codeEdit)
            this.phoneEdit.setOnClickListener(mCallback2)
            ViewBindingAdapters.setFocusMe(this.nameEdit)
            this.nameEdit.setOnClickListener(mCallback1)
            this.codeEdit.setOnClickListener(mCallback3)
            this.cancelButton.setOnClickListener(mCallback5)
        }
        if ((dirtyFlags and 0xc001L) != 0L) {
            TextViewBindingAdapter.setText(this.nextButton, stringViewModelButtonLabel)
        }
        // phoneEdit gets NameTextWatcher, which calls setEmail. nameEdit gets PhoneTextWatcher,
        // which calls setName. codeEdit gets CodeTextWatcher, which calls setPhoneNumber. All
        // three edits share one FocusListener.
        if ((dirtyFlags and 0xc000L) != 0L) {
            InviteBindingAdapters.bindCountryChange(this.countryPicker, viewModelCodeListener)
            InviteBindingAdapters.bindPhoneValidity(this.countryPicker, viewModelFocusChangeListener)
            InviteBindingAdapters.bindFocusChange(this.phoneEdit, viewModelFocusListener)
            TextViewBindingAdapter.setTextWatcher(this.phoneEdit, null, viewModelNameTextWatcher, null, null)
            InviteBindingAdapters.bindFocusChange(this.nameEdit, viewModelFocusListener)
            TextViewBindingAdapter.setTextWatcher(this.nameEdit, null, viewModelPhoneTextWatcher, null, null)
            InviteBindingAdapters.bindFocusChange(this.codeEdit, viewModelFocusListener)
            TextViewBindingAdapter.setTextWatcher(this.codeEdit, null, viewModelCodeTextWatcher, null, null)
            InviteBindingAdapters.bindTabSelected(this.tabs, viewModelCountryListener)
        }
        // phoneEdit shows the email hint and the email input, and its typed text returns through
        // setEmail.
        if ((dirtyFlags and 0xc080L) != 0L) {
            this.phoneEdit.setHint(stringViewModelEmailHint)
        }
        if ((dirtyFlags and 0xc010L) != 0L) {
            TextViewBindingAdapter.setText(this.phoneEdit, stringViewModelEmailInput)
        }
        // titleText shows or hides on the hasError bit, and its text comes from errorText on bit
        // 0x4, so the two update separately.
        if ((dirtyFlags and 0xe000L) != 0L) {
            ViewBindingAdapters.setGoneUnless(this.titleText, booleanViewModelHasError)
        }
        if ((dirtyFlags and 0xc004L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, charSequenceViewModelErrorText)
        }
        if ((dirtyFlags and 0xc400L) != 0L) {
            this.flipper.setDisplayedChild(intViewModelTabIndex)
        }
        if ((dirtyFlags and 0xc200L) != 0L) {
            this.nameEdit.setHint(stringViewModelNameHint)
        }
        if ((dirtyFlags and 0xc008L) != 0L) {
            TextViewBindingAdapter.setText(this.nameEdit, stringViewModelName)
        }
        if ((dirtyFlags and 0xc040L) != 0L) {
            TextViewBindingAdapter.setText(this.codeEdit, stringViewModelPhoneInput)
        }
        if ((dirtyFlags and 0xc800L) != 0L) {
            TextViewBindingAdapter.setText(this.cancelButton, stringViewModelPickerLabel)
        }
        if ((dirtyFlags and 0xd000L) != 0L) {
            // Requires the TabLayout to hold tabs at index 0 and, below, index 1; the !! throws
            // NullPointerException if one is missing.
            this.tabs.getTabAt(0)!!.setText(stringViewModelEmailTabLabel)
        }
        if ((dirtyFlags and 0xc002L) != 0L) {
            this.tabs.getTabAt(1)!!.setText(stringViewModelSmsTabLabel)
        }
        if ((dirtyFlags and 0xc020L) != 0L) {
            this.toolbar.setTitle(stringViewModelTitle)
        }
    }
    /**
     * Routes clicks by the id given to each PositionClickListener, and the view argument is not
     * read. Ids 1 to 3, the three edits, clear the error; 4 sends the invite and 5 calls onPick.
     * With no view model, or with an unknown id, a click does nothing.
     */
    override fun _internalCallbackOnClick(sourceId: Int, callbackArg_0: View) {
        var viewModel = viewModel
        when(sourceId) {
            1 -> {
                viewModel?.clearError()

            }
            2 -> {
                viewModel?.clearError()

            }
            3 -> {
                viewModel?.clearError()

            }
            4 -> {
                viewModel?.invite()

            }
            5 -> {
                viewModel?.onPick()

            }
        }
    }
    /**
     * Passed to bindTabSelected for tabs, and reports the selected position to setSelectedTab.
     * init must run before the first callback, because reading the lateinit field unset throws.
     * executeBindings calls init before handing the instance out.
     */
    class CountryListener : InviteViewModel.TabListener {
        private lateinit var viewModel: InviteViewModel
        override fun onTabChanged(position: Int) {
            viewModel.setSelectedTab(position)
        }
        fun init(viewModel: InviteViewModel): CountryListener {
            this.viewModel = viewModel
            return this
        }
    }
    /**
     * Forwards the picked country code to setCountryCode.
     */
    class CodeChangeListener : InviteViewModel.StringCallback {
        /**
         * Set by init on each view model change, so a reused instance targets the current model.
         */
        private lateinit var viewModel: InviteViewModel
        override fun onCountryCode(code: String) {
            viewModel.setCountryCode(code)
        }
        fun init(viewModel: InviteViewModel): CodeChangeListener {
            this.viewModel = viewModel
            return this
        }
    }
    /**
     * Bound to countryPicker through bindPhoneValidity, and forwards the picker's validity result
     * to setPhoneValid.
     */
    class FocusChangeListener : InviteViewModel.ResultCallback {
        private lateinit var viewModel: InviteViewModel
        override fun onComplete(valid: Boolean) {
            viewModel.setPhoneValid(valid)
        }
        fun init(viewModel: InviteViewModel): FocusChangeListener {
            this.viewModel = viewModel
            return this
        }
    }
    /**
     * Shared by all three edit fields. Any focus change, gained or lost, logs a debug line and
     * clears the error, because hasFocus is never checked.
     */
    class FocusListener : InviteViewModel.BooleanCallback {
        private lateinit var viewModel: InviteViewModel
        override fun onResult(hasFocus: Boolean) {
            viewModel.environment.logger.debug("(InviteViewModel) OnFocusChangeListener")
            viewModel.clearError()
        }
        fun init(viewModel: InviteViewModel): FocusListener {
            this.viewModel = viewModel
            return this
        }
    }
    /**
     * Attached to phoneEdit. Every text change sends the whole current text to setEmail, and the
     * range arguments are not used.
     */
    class NameTextWatcher : TextViewBindingAdapter.OnTextChanged {
        private lateinit var viewModel: InviteViewModel
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            viewModel.setEmail(s)
        }
        fun init(viewModel: InviteViewModel): NameTextWatcher {
            this.viewModel = viewModel
            return this
        }
    }
    /**
     * Attached to nameEdit, and passes the whole text to setName on every change.
     */
    class PhoneTextWatcher : TextViewBindingAdapter.OnTextChanged {
        private lateinit var viewModel: InviteViewModel
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            viewModel.setName(s)
        }
        fun init(viewModel: InviteViewModel): PhoneTextWatcher {
            this.viewModel = viewModel
            return this
        }
    }
    /**
     * Attached to codeEdit, which countryPicker also watches as its carrier number field. Every
     * change passes the whole text to setPhoneNumber.
     */
    class CodeTextWatcher : TextViewBindingAdapter.OnTextChanged {
        private lateinit var viewModel: InviteViewModel
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            viewModel.setPhoneNumber(s)
        }
        fun init(viewModel: InviteViewModel): CodeTextWatcher {
            this.viewModel = viewModel
            return this
        }
    }
    companion object {
        /**
         * Views found by ID rather than by binding tag take slots 11 to 13, after slots 0 to 10.
         * The total of 14 must match the count passed to mapBindings.
         */
        private val sViewsWithIds: SparseIntArray? = SparseIntArray().apply {
            put(ViewIds.plugInRoot, 11)
            put(ViewIds.left_guideline, 12)
            put(ViewIds.right_guideline, 13)
        }
    }
    /**
     * Created in the constructor and attached in the 0x8000 branch. Their numbers are the ids that
     * _internalCallbackOnClick switches on.
     */
    private val mCallback4: PositionClickListener
    private val mCallback3: PositionClickListener
    private val mCallback2: PositionClickListener
    private val mCallback5: PositionClickListener
    private val mCallback1: PositionClickListener
    /**
     * Bits 0x1 to 0x2000 are LiveData slots 0 to 13, 0x4000 marks a new view model and 0x8000 a
     * full invalidation. Each read and write of the flags holds the lock on this object. The
     * starting value of -1 is replaced by 0x8000 when the constructor calls invalidateAll.
     */
    private var mDirtyFlags: Long = -1L
    /**
     * Listener cache filled in executeBindings and re-targeted by init on each view model change.
     * The fields stay null until a non-null view model has been bound.
     */
    private var countryListener: CountryListener? = null
    private var focusChangeListener: FocusChangeListener? = null
    private var focusListener: FocusListener? = null
    private var codeListener: CodeChangeListener? = null
    private var nameTextWatcher: NameTextWatcher? = null
    private var phoneTextWatcher: PhoneTextWatcher? = null
    private var codeTextWatcher: CodeTextWatcher? = null
}
