/*
 * ViewPager subclass whose only change is how saved instance state is restored.
 */
package com.seldezo.ui.viewpager

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class ViewPagerHorizontal: ViewPager {

	 constructor(context: Context) : super(context)
	 constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	 constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs)
	
	override fun onRestoreInstanceState(state: Parcelable) {
		// The given state is ignored and null is handed to ViewPager instead, so no saved page
		// position is restored from it.
		super.onRestoreInstanceState(null)
	}
	
}
