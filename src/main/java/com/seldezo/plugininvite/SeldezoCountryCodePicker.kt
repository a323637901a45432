/*
 * Country code picker that forwards each country change to one optional listener as the selected
 * code.
 */
package com.seldezo.plugininvite

import android.content.Context
import android.util.AttributeSet
import com.hbb20.CountryCodePicker

class SeldezoCountryCodePicker: CountryCodePicker {
  /**
   * Every constructor installs the same hook, which forwards later country changes.
   */
  constructor(context: Context?) : super(context) {
    setOnCountryChangeListener { notifyListener(this) }
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    setOnCountryChangeListener { notifyListener(this) }
  }

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    setOnCountryChangeListener { notifyListener(this) }
  }

  interface CountryChangeListener {
    fun onCountryChanged(selectedCountryCode: String)
  }

  companion object {
    private fun notifyListener(picker: SeldezoCountryCodePicker) {
      picker.seldezoListener?.onCountryChanged(picker.selectedCountryCode)
    }
  }

  var seldezoListener: CountryChangeListener? = null
    set(value) {
      // Assigning a listener sends it the current code at once, before it is stored, so it starts
      // in sync with the picker.
      val code = selectedCountryCode
      value?.onCountryChanged(code)
      field = value
    }
}
