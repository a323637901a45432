/*
 * Adds nothing to SwitchMaterial. Its constructors pass arguments straight through, for creation
 * from code or inflation from XML.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.switchmaterial.SwitchMaterial

class SwitchEx : SwitchMaterial {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
