/*
 * Vertical pager that lets an optional TouchEventListener, set through setEvents, step in before
 * the base logic. The listener can report a child as scrollable before either base scroll check
 * runs. It can also consume a touch event before dispatch. After a resize, the adapter is notified
 * once for each page in the offscreen window around the current item.
 */
package com.seldezo.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewPagerVerticalEx extends ViewPagerVertical {
  public static final int DEFAULT_VALUE = 0;

  /**
   * Stays null until setEvents is called. Each hook checks for null and then falls back to the
   * base behavior.
   */
  private ViewPagerVerticalEx.TouchEventListener eventListener;

  public ViewPagerVerticalEx(Context context) {
    super(context);
  }

  public ViewPagerVerticalEx(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected final boolean canScrollChild(View view, boolean checkView, int delta, int x, int y) {
    ViewPagerVerticalEx.TouchEventListener listener = this.eventListener;
    // A true answer returns immediately and skips the base check. A false answer leaves the
    // decision to the base rule.
    if (listener != null && listener.onInterceptScroll(this, view)) {
      return true;
    }

    return super.canScrollChild(view, checkView, delta, x, y);
  }

  @Override
  protected final boolean canScrollVerticalChild(View view, boolean checkView, int delta, int x, int y) {
    ViewPagerVerticalEx.TouchEventListener listener = this.eventListener;
    if (listener != null && listener.onInterceptScroll(this, view)) {
      return true;
    }

    return super.canScrollVerticalChild(view, checkView, delta, x, y);
  }

  public final boolean dispatchTouchEvent(MotionEvent event) {
    ViewPagerVerticalEx.TouchEventListener listener = this.eventListener;
    // When the listener returns true, the event is reported as handled and never reaches the base
    // dispatch.
    if (listener != null && listener.onInterceptTouch(event)) {
      return true;
    }

    // Errors thrown while dispatching are swallowed and the event is reported as unhandled
    try {
      return super.dispatchTouchEvent(event);
    } catch (Throwable e) {
      return false;
    }
  }

  protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    PagerAdapter2 adapter = this.getAdapter();
    if (adapter != null) {
      int limit = this.getOffscreenPageLimit();
      int current = this.getCurrentItem();
      // Example: current 5, limit 2 and 10 pages give start 3 and end 8, so the loop runs for
      // pages 3 to 7, five times. With current 0, limit 1 and one page, start is 0 and end is 1.
      int end = adapter.getCount();
      // Visit every page within the offscreen limit around the current item
      int start = current - limit;
      if (start < 0) {
        start = 0;
      }

      int last = current + limit;
      // If the window reaches past the last page, end stays at the page count.
      if (last < end) {
        end = last + 1;
      }

      // The index is not passed on, so each pass makes the same notifyDataSetChanged call.
      for (int i = start; i < end; i++) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  public void setEvents(ViewPagerVerticalEx.TouchEventListener listener) {
    this.eventListener = listener;
  }

  public interface TouchEventListener {
    boolean onInterceptScroll(ViewPagerVerticalEx pager, View view);

    boolean onInterceptTouch(MotionEvent event);
  }
}
