/*
 * OverScrollerProxy variant that only this package can construct; its computeScrollOffset reads
 * the inherited OverScroller.
 */
package com.seldezo.ui.photoview.scrollerproxy;

import android.content.Context;

public class PreGingerbreadOverScrollerProxy extends OverScrollerProxy {

	PreGingerbreadOverScrollerProxy(Context context) {
		super(context);
	}

	@Override
	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}
}
