/*
 * Adapts android.widget.OverScroller to the ScrollerProxy interface by forwarding each call,
 * including fling's overscroll distances, to one OverScroller built from the context.
 */
package com.seldezo.ui.photoview.scrollerproxy;

import android.content.Context;
import android.widget.OverScroller;

public class OverScrollerProxy extends ScrollerProxy {
	protected final OverScroller scroller;

	public OverScrollerProxy(Context context) {
		scroller = new OverScroller(context);
	}

	@Override
	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX,
		int overY) {
		// overX and overY let the fling run past the bounds by that many pixels before it springs
		// back.
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
	}

	@Override
	public void forceFinished(boolean finished) {
		scroller.forceFinished(finished);
	}

	@Override
	public int getCurrX() {
		return scroller.getCurrX();
	}

	@Override
	public int getCurrY() {
		return scroller.getCurrY();
	}

	@Override
	public boolean isFinished() {
		return scroller.isFinished();
	}
}
