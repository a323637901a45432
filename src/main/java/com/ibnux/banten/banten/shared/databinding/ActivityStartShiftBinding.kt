package com.ibnux.banten.banten.shared.databinding

import android.graphics.Bitmap
import android.util.SparseIntArray
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import com.ibnux.banten.R
import com.seldezo.ui.shareddevicesplugin.BitmapChangeListener
import com.seldezo.ui.shareddevicesplugin.StartShiftBindings
import com.seldezo.ui.shareddevicesplugin.StartShiftProfile
import com.seldezo.ui.shareddevicesplugin.StartShiftViewModel
import com.seldezo.ui.shareddevicesplugin.TrackingButton

/**
 * Binding of layout activity_start_shift, as the data binding tool generates it: the name field
 * (its hint, its text to onNameTextChanged), the error text, the start button (its label, its
 * click to startShift) and the picture (the one taken goes to setAvatarBitmap). Fields 0 to 2 are
 * the view model's nameHint, userError and buttonLabel.
 */
class ActivityStartShiftBinding private constructor(component: DataBindingComponent?, root: View, bindings: Array<Any?>) :
    ViewDataBinding(component, root, 3) {
    constructor(component: DataBindingComponent?, root: View) : this(component, root, mapBindings(component, root, 6, null, viewIds))

    private val rootLayout = bindings[0] as LinearLayout
    val profile = bindings[2] as StartShiftProfile
    val name = bindings[3] as EditText
    val error = bindings[4] as TextView
    val startButton = bindings[5] as TrackingButton
    private var viewModel: StartShiftViewModel? = null
    private var dirty = -1L

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun getRoot(): View = rootLayout

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 3) return false
        viewModel = value as StartShiftViewModel?
        synchronized(this) { dirty = -1L }
        requestRebind()
        return true
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        synchronized(this) { dirty = dirty or (1L shl localFieldId) }
        return true
    }

    override fun executeBindings() {
        synchronized(this) { dirty = 0 }
        val model = viewModel
        updateLiveDataRegistration(0, model?.nameHint)
        updateLiveDataRegistration(1, model?.userError)
        updateLiveDataRegistration(2, model?.buttonLabel)
        name.hint = model?.nameHint?.value
        TextViewBindingAdapter.setText(error, model?.userError?.value)
        TextViewBindingAdapter.setText(startButton, model?.buttonLabel?.value)
        TextViewBindingAdapter.setTextWatcher(name, null, model?.let { m -> TextViewBindingAdapter.OnTextChanged(m::onNameTextChanged) }, null, null)
        startButton.setOnClickListener(model?.let { m -> View.OnClickListener { m.startShift() } })
        StartShiftBindings.bindOnBitmapChanged(profile, pictureListener, model?.let { m ->
            object : BitmapChangeListener {
                override fun onBitmapChanged(bitmap: Bitmap?, hasDefault: Boolean) = m.setAvatarBitmap(bitmap, hasDefault)
            }
        }.also { pictureListener = it })
    }

    private var pictureListener: BitmapChangeListener? = null

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirty != 0L }

    override fun invalidateAll() {
        synchronized(this) { dirty = -1L }
        requestRebind()
    }

    companion object {
        private val viewIds = SparseIntArray().apply {
            put(R.id.toolbar, 1)
            put(R.id.startShiftProfile, 2)
            put(R.id.startShiftName, 3)
            put(R.id.startShiftError, 4)
            put(R.id.startShiftButton, 5)
        }
    }
}
