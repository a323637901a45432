/*
 * Builds a row of tab views for a ViewPager and keeps it in step with the pager. setViewPager
 * registers one PagerObserver for page, adapter and data-set events. Adapter swaps rebuild the
 * tabs through populateTabs, and page selection moves the check. Scroll and data events are
 * forwarded to onPageScrolled2 for subclasses. Detaching from the window unregisters everything
 * and drops the tabs and the factory, so both must be set again after reattaching.
 */
package com.seldezo.ui.viewpager

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

/**
 * Row of tab views for a [ViewPager]. The tabs are created by a [TabViewFactory];
 * the tab of the current page is kept checked and clicking a tab selects its page.
 */
@ViewPager.DecorView
open class ViewPagerTitleStrip: LinearLayout {

	/**
	 * Called once per adapter page, with indices 0 until count in order; a null result ends
	 * populateTabs, so later pages get no tab.
	 */
	interface TabViewFactory {
		fun createTabView(index: Int): View?
	}

	interface TabSizeChangedListener {
		fun onTabSizeChanged()
	}

	private var pager: ViewPager? = null
	/**
	 * Holds the registered adapter weakly; setViewPager reads it to unregister from the previous
	 * adapter, and skips this if the adapter was already collected.
	 */
	private var adapterRef: WeakReference<PagerAdapter>? = null
	/**
	 * Set to -1 on adapter swaps; onChanged treats a negative value as 0.
	 */
	private var positionOffset = 0f

	/**
	 * Assigning a factory rebuilds the tabs at once; with no pager set yet, the row stays empty
	 * until setViewPager rebuilds it.
	 */
	var tabCreateListener: TabViewFactory? = null
		set(value) {
			field = value
			populateTabs()
		}

	/**
	 * Tabs are matched by view id here, not by page index: the tab whose id equals the new value
	 * is checked and all other Checkable tabs are unchecked.
	 */
	var checkedId = -1
		set(value) {
			val inner = getChildAt(0) as? ViewPagerTitleStripInnerLayout
			val count = inner?.childCount ?: 0
			for (i in 0 until count) {
				val child = inner?.getChildAt(i)
				if (child is Checkable) {
					// This walks the tabs inside the inner layout.
					child.setChecked(child.id == value)
				}
			}
			field = value
		}

	constructor(context: Context): super(context) {
		init(context, null, 0)
	}

	constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
		init(context, attrs, 0)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
		init(context, attrs, defStyle)
	}

	private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
		var maxWidth = Int.MAX_VALUE
		if (attrs != null) {
			val ta = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0)
			maxWidth = ta.getDimensionPixelSize(0, maxWidth)
			ta.recycle()
		}
		orientation = HORIZONTAL
		setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
		val inner = ViewPagerTitleStripInnerLayout(context)
		inner.maxWidth = maxWidth
		// super.addView is needed because this class's addView drops children, and the inner
		// layout must stay at index 0, since the code finds it with getChildAt(0).
		super.addView(inner, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
	}

	/**
	 * One object serves as data-set observer, page-change listener and adapter-change listener, so
	 * a single reference registers and unregisters all three.
	 */
	private val observer = PagerObserver()

	private fun swapAdapter(oldAdapter: PagerAdapter?, newAdapter: PagerAdapter?) {
		oldAdapter?.unregisterDataSetObserver(observer)
		oldAdapter?.let {
			adapterRef = null
		}
		newAdapter?.registerDataSetObserver(observer)
		newAdapter?.let {
			adapterRef = WeakReference(it)
		}
		// Tabs are rebuilt only once a pager is set, since populateTabs needs its adapter count
		// and current item.
		if (pager != null) {
			positionOffset = -1f
			populateTabs()
			requestLayout()
		}
	}

	private fun populateTabs() {
		val inner = getChildAt(0) as ViewPagerTitleStripInnerLayout? ?: return
		inner.removeAllViews()
		val pager = this.pager
		val tabCreateListener = tabCreateListener
		if (pager != null && tabCreateListener != null) {
			val len = pager.adapter?.count ?: 0
			for (i in 0 until len) {
				val child = tabCreateListener.createTabView(i) ?: return
				if (child is Checkable) {
					child.setChecked(i == pager.currentItem)
				}
				inner.addTab(child)
				child.setOnClickListener(TitleStripClickListener(this, i))
			}
		}
	}

	/**
	 * Children from inflation or callers are dropped; tabs reach the row only through the inner
	 * layout's addTab.
	 */
	final override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
	}

	/**
	 * The new pager must be stored before swapAdapter runs, because the rebuild inside swapAdapter
	 * only happens when a pager is set.
	 */
	fun setViewPager(pager: ViewPager) {
		val adapter = pager.adapter
		this.pager?.removeOnPageChangeListener(observer)
		this.pager?.removeOnAdapterChangeListener(observer)
		pager.addOnPageChangeListener(observer)
		pager.addOnAdapterChangeListener(observer)
		this.pager = pager
		swapAdapter(adapterRef?.get(), adapter)
	}

	/**
	 * Hook for subclasses, called on each scroll event with the pager's offset and on each adapter
	 * data change with offset 0, always with the adapter's current page count.
	 */
	protected open fun onPageScrolled2(position: Int, count: Int, offset: Float) {
		// Do nothing
	}

	final override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		(getChildAt(0) as? ViewPagerTitleStripInnerLayout)?.let { inner ->
			inner.tabSizeChangedListener = null
		}
	}

	final override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		pager?.let { pager ->
			swapAdapter(pager.adapter, null)
			pager.removeOnPageChangeListener(observer)
			pager.removeOnAdapterChangeListener(observer)
			this.pager = null
		}
		(getChildAt(0) as ViewPagerTitleStripInnerLayout?)?.let { inner ->
			inner.removeAllViews()
		}
		// Setting the factory to null also runs populateTabs, which, with no pager left, only
		// empties the row.
		tabCreateListener = null
	}

	override fun setFocusable(focusable: Boolean) {
		super.setFocusable(focusable)
		val inner = getChildAt(0) as? ViewPagerTitleStripInnerLayout
		val count = inner?.childCount ?: 0
		for (i in 0 until count) {
			val child = inner?.getChildAt(i)
			if (child != null && child is Checkable) {
				child.isFocusable = focusable
			}
		}
	}

	private inner class PagerObserver: DataSetObserver(), ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {

		override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
			val itemCount = pager?.adapter?.count ?: 0
			onPageScrolled2(position, itemCount, positionOffset)
		}

		override fun onPageSelected(position: Int) {
			updateCheckedState(this@ViewPagerTitleStrip)
		}

		override fun onPageScrollStateChanged(state: Int) {
		}

		override fun onAdapterChanged(viewPager: ViewPager, oldAdapter: PagerAdapter?, newAdapter: PagerAdapter?) {
			swapAdapter(oldAdapter, newAdapter)
		}

		/**
		 * A data change re-reports the current item and count but does not rebuild the tabs.
		 */
		override fun onChanged() {
			val currentItem = pager?.currentItem ?: 0
			val itemCount = pager?.adapter?.count ?: 0
			val pageOffset = if (positionOffset >= 0f) { positionOffset } else { 0f }
			onPageScrolled2(currentItem, itemCount, pageOffset)
		}
	}

	companion object {

		private val ATTRS = intArrayOf(android.R.attr.maxWidth)

		/**
		 * Reads the strip's pager at click time, so clicks after detach do nothing.
		 */
		@JvmStatic
		fun selectPage(strip: ViewPagerTitleStrip, position: Int) {
			strip.pager?.setCurrentItem(position, true)
		}

		/**
		 * Toggles only the tabs whose checked state differs from whether their index is the
		 * current item. Example: with current item 2, a checked tab 0 is unchecked and tab 2 is
		 * checked, leaving only index 2 checked.
		 */
		private fun updateCheckedState(strip: ViewPagerTitleStrip) {
			val pager = strip.pager ?: return
			val inner = strip.getChildAt(0) as ViewPagerTitleStripInnerLayout? ?: return
			val currentItem = pager.currentItem
			val count = inner.childCount
			for (i in 0 until count) {
				val child = inner.getChildAt(i)
				if (child is Checkable) {
					if (child.isChecked != (i == currentItem)) {
						child.toggle()
					}
				}
			}
		}
	}
}
