/*
 * A ListView that keeps its header views in one vertical LinearLayout and its footer views in
 * another, so views can be queued before an adapter exists and padding on those two layouts gives
 * adjustable space above the first item and below the last. Header views added while no header
 * layout exists wait in a pending list. setAdapter builds both layouts and moves the queued views
 * in when overscroll is on and an adapter is given; a null adapter tears them down and returns
 * header children to the queue. Scroll, size and visibility changes call checkVisibility on each
 * registered LinearLayoutEx. The class also forwards scroll callbacks to one outside listener,
 * saves and restores position, can report overridden selection values, and can keep the last item
 * in view after layout.
 */
package com.seldezo.ui;

import com.ibnux.banten.R;
import androidx.annotation.Nullable;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ListViewEx extends ListView implements AbsListView.OnScrollListener
{
  /**
   * Nesting counter changed by setIgnoreRequestLayout; requestLayout is dropped while it is above
   * zero, so each true call needs a matching false call.
   */
  private int ignoreRequestLayoutDepth;
  /**
   * Set before layout and size changes: true only when keepLastItemVisible is on and the list is
   * empty or its last row is on screen.
   */
  private boolean atBottom;
  /**
   * Pixel top of the first visible child, paired with savedPosition, where -1 means nothing is
   * saved.
   */
  private int savedTop;
  private boolean enableBaseTopOverscroll = true;
  
  private boolean enableBaseBottomOverscroll = true;
  
  /**
   * Header views queued while headerLayout is null; setAdapter adds them in list order, then
   * clears the list.
   */
  private final ArrayList<View> pendingViews = new ArrayList();
  
  /**
   * -1 and Long.MIN_VALUE mean unset; while a value is set, the matching getSelected method
   * returns it instead of ListView's own value.
   */
  private int cheaterSelectedItemPosition = -1;
  private long cheaterSelectedItemId = Long.MIN_VALUE;
  /**
   * Outside listener; the list registers itself with the superclass while attached and forwards
   * both callbacks here.
   */
  private AbsListView.OnScrollListener scrollListener;
  private int savedPosition = -1;
  /**
   * Padding in pixels, with this rule: use topOverscroll or bottomOverscroll when it is nonzero,
   * otherwise the base value if its enable flag is on, otherwise 0.
   */
  private int baseTopOverscroll;
  private int baseBottomOverscroll;
  private int bottomOverscroll;
  private boolean keepLastItemVisible;
  private boolean overscrollEnabled = false;
  private LinearLayout headerLayout;
  private LinearLayout footerLayout;
  /**
   * Created on first add and set back to null when emptied or on detach, so null means there are
   * no observers.
   */
  private HashSet scrollObservers;
  @Nullable
  private Drawable topForegroundDrawable;
  private int topForegroundHeight;
  
  private void updateScrollObservers()
  {
    if (this.scrollObservers == null) { return;
    }
    HashSet observers = this.scrollObservers;
    Iterator i = observers.iterator();
    while (i.hasNext()) {
      // The cast holds because addScrollObserver only inserts LinearLayoutEx objects.
      LinearLayoutEx layout = (LinearLayoutEx)i.next();
      layout.checkVisibility();
    }
  }
  
  private void readAttributes(Context context, AttributeSet attrs, int defStyle)
  {
    // Missing attributes fall back to defaults: overscroll off, sizes 0 and no drawable; the
    // TypedArray is recycled and must not be read afterwards.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListViewEx, defStyle, 0);
    this.overscrollEnabled = a.getBoolean(R.styleable.ListViewEx_overscroll, false);
    this.baseTopOverscroll = a.getDimensionPixelSize(R.styleable.ListViewEx_baseTopOverscroll, 0);
    this.baseBottomOverscroll = a.getDimensionPixelSize(R.styleable.ListViewEx_baseBottomOverscroll, 0);
    this.topForegroundDrawable = a.getDrawable(R.styleable.ListViewEx_listViewExTopForegroundDrawable);
    this.topForegroundHeight = a.getDimensionPixelSize(R.styleable.ListViewEx_listViewExTopForegroundHeight, 0);
    a.recycle();
  }
  
  /**
   * An argument below zero keeps the stored value, and nothing happens when all three values are
   * unchanged. Fields update even while footerLayout is null, so a later setAdapter uses them. The
   * padding sits on top of the footer layout, below the last item. Example: base 40 and enabled
   * with bottomOverscroll 0 gives 40; bottomOverscroll 100 gives 100; base disabled with 0 gives
   * 0.
   */
  private void applyBottomOverscroll(int baseBottomOverscroll, boolean enableBaseBottomOverscroll, int bottomOverscroll)
  {
    // With overscroll off, the new values are not stored at all.
    if (!this.overscrollEnabled) {
      return;
    }
    if (baseBottomOverscroll < 0) {
      baseBottomOverscroll = this.baseBottomOverscroll;
    }
    if (bottomOverscroll < 0) {
      bottomOverscroll = this.bottomOverscroll;
    }
    if ((this.baseBottomOverscroll == baseBottomOverscroll) && (this.enableBaseBottomOverscroll == enableBaseBottomOverscroll) && (this.bottomOverscroll == bottomOverscroll)) {
      return;
    }
    this.baseBottomOverscroll = baseBottomOverscroll;
    this.enableBaseBottomOverscroll = enableBaseBottomOverscroll;
    this.bottomOverscroll = bottomOverscroll;
    if (this.footerLayout == null) { return;
    }
    LinearLayout f = this.footerLayout;
    if (bottomOverscroll == 0) {
      bottomOverscroll = enableBaseBottomOverscroll ? baseBottomOverscroll : 0;
    }
    f.setPadding(0, bottomOverscroll, 0, 0);
  }
  
  /**
   * Same rule as applyBottomOverscroll, but the padding goes on the bottom of the header layout,
   * between the header views and the first item.
   */
  private void applyTopOverscroll(int baseTopOverscroll, boolean enableBaseTopOverscroll, int topOverscroll) {
    if (!this.overscrollEnabled) {
      return;
    }
    if (baseTopOverscroll < 0) {
      baseTopOverscroll = this.baseTopOverscroll;
    }
    if (topOverscroll < 0) {
      topOverscroll = this.topOverscroll;
    }
    if ((this.baseTopOverscroll == baseTopOverscroll) && (this.enableBaseTopOverscroll == enableBaseTopOverscroll) && (this.topOverscroll == topOverscroll)) {
      return;
    }
    this.baseTopOverscroll = baseTopOverscroll;
    this.enableBaseTopOverscroll = enableBaseTopOverscroll;
    this.topOverscroll = topOverscroll;
    if (this.headerLayout == null) { return;
    }
    LinearLayout h = this.headerLayout;
    if (topOverscroll == 0) {
      topOverscroll = enableBaseTopOverscroll ? baseTopOverscroll : 0;
    }
    h.setPadding(0, 0, 0, topOverscroll);
  }
  
  /**
   * Explicit top space in pixels; 0 falls back to the base value.
   */
  private int topOverscroll;
  /**
   * Turns an item index that ignores header and footer rows into a ListView position by adding the
   * header count, which includes headerLayout once it exists; returns -1 without an adapter.
   */
  private int toAdapterPosition(int position, boolean hasFooter) {
    Adapter adapter = getAdapter();
    if (adapter == null) return -1;
    int headerCount = getHeaderViewsCount();
    int footerCount = getFooterViewsCount();
    int count = adapter.getCount() - headerCount - footerCount;
    // A position one past the last item maps onto the footer row. For example, with 1 header, 1
    // footer and getCount 12, count is 10. Position 3 maps to 4, and position 10 with hasFooter
    // maps to 11.
    if ((hasFooter) && (position == count)) {
      position += footerCount - 1;
    }
    return position + headerCount;
  }
  
  // Scrollbar is disabled while a child is attached and enabled again afterwards
  protected final void attachViewToParent(View child, int index, ViewGroup.LayoutParams params)
  {
    setVerticalScrollBarEnabled(false);
    super.attachViewToParent(child, index, params);
    setVerticalScrollBarEnabled(true);
  }
  
  public ListViewEx(Context context)
  {
    super(context, null);
    readAttributes(context, null, 0);
  }
  
  public ListViewEx(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }
  
  public ListViewEx(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }
  
  /**
   * Goes straight into headerLayout when it exists, otherwise is queued for the next setAdapter.
   */
  public final void addHeader(View view) {
    if (view == null) {
      return;
    }
    if (this.headerLayout != null) {
      this.headerLayout.addView(view);
    } else {
      this.pendingViews.add(view);
    }
  }
  
  /**
   * Inserted at index 0 in either place, so it ends up above the other headers.
   */
  public final void addHeaderFirst(View view) {
    if (view == null) {
      return;
    }
    if (this.headerLayout != null) {
      this.headerLayout.addView(view, 0);
    } else {
      this.pendingViews.add(0, view);
    }
  }
  
  public final void addScrollObserver(LinearLayoutEx layout) {
    if (layout == null) {
      return;
    }
    if (this.scrollObservers == null) {
      this.scrollObservers = new HashSet();
    }
    this.scrollObservers.add(layout);
  }
  
  public final void clearFocus()
  {
    // An IllegalStateException from ListView.clearFocus is swallowed here, so callers never see
    // it.
    try {
      super.clearFocus();
    } catch (IllegalStateException e) {}
  }
  
  /**
   * Removes both queued and placed header views; headerLayout itself stays in the list as an empty
   * header row.
   */
  public final void clearHeaders()
  {
    this.pendingViews.clear();
    if (this.headerLayout != null) {
      this.headerLayout.removeAllViews();
    }
  }

  // The footer counterpart of clearHeaders: the views put into the footer layout are removed.
  public final void removeExtraFooters()
  {
    if (this.footerLayout != null) {
      this.footerLayout.removeAllViews();
    }
  }
  
  protected final void dispatchDraw(Canvas canvas) {
    try {
      // An IndexOutOfBoundsException while drawing children is caught, and the rest of that child
      // drawing is skipped for the frame.
      super.dispatchDraw(canvas);
    } catch (IndexOutOfBoundsException e) {}
  }
  
  public final void draw(Canvas canvas)
  {
    super.draw(canvas);
    // Drawn after super.draw so it lies over the list content, spanning the view's full width from
    // the top edge.
    if ((this.topForegroundHeight > 0) && (this.topForegroundDrawable != null)) {
      this.topForegroundDrawable.setBounds(0, 0, getWidth(), this.topForegroundHeight);
      this.topForegroundDrawable.draw(canvas);
    }
  }
  
  public final long getSelectedItemId()
  {
    if (this.cheaterSelectedItemId != Long.MIN_VALUE) return this.cheaterSelectedItemId;
    return super.getSelectedItemId();
  }
  
  public final int getSelectedItemPosition()
  {
    if (this.cheaterSelectedItemPosition != -1) return this.cheaterSelectedItemPosition;
    return super.getSelectedItemPosition();
  }
  
  /**
   * The view is removed from whichever place holds it, the queue or the layout.
   */
  public final void removeHeader(View header)
  {
    this.pendingViews.remove(header);
    if (this.headerLayout != null) {
      this.headerLayout.removeView(header);
    }
  }
  
  public final void removeScrollObserver(LinearLayoutEx layout)
  {
    if (layout == null) {
      return;
    }
    if (this.scrollObservers == null) { return;
    }
    this.scrollObservers.remove(layout);
    // Returning to null keeps the cheap null check in updateScrollObservers valid.
    if (this.scrollObservers.isEmpty()) {
      this.scrollObservers = null;
    }
  }
  
  public final void resetCheaterSelectedItemId()
  {
    this.cheaterSelectedItemId = Long.MIN_VALUE;
  }
  
  public final void resetCheaterSelectedItemPosition() {
    this.cheaterSelectedItemPosition = -1;
  }
  
  /**
   * Restores only once: savedPosition is reset to -1, so a second call does nothing until
   * savePosition runs again.
   */
  public final void restorePosition() {
    if (this.savedPosition < 0) { return;
    }
    setSelectionFromTop(this.savedPosition, this.savedTop);
    this.savedPosition = -1;
  }
  
  protected final void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // Calls the superclass directly because this class's setOnScrollListener only stores the
    // outside listener.
    super.setOnScrollListener(this);
  }
  
  protected final void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Observers are dropped on detach and must be added again after the view is reattached.
    if (this.scrollObservers != null) {
      this.scrollObservers.clear();
      this.scrollObservers = null;
    }
    super.setOnScrollListener(null);
  }
  
  protected final void onLayout(boolean plugged, int left, int top, int right, int bottom) {
    // Checked before super.onLayout, which can change the visible range. Example: 20 rows, first
    // visible 15, 5 children gives 15 + 5 = 20, so atBottom is true.
    this.atBottom = ((this.keepLastItemVisible) && 
      ((getCount() < 1) || 
      (getFirstVisiblePosition() + getChildCount() == getCount())));
    try {
      super.onLayout(plugged, left, top, right, bottom);
    }
    catch (Throwable t) {
      // If layout throws, the step that keeps the last item in view is skipped for this pass.
      return;
    }
    // Keep the last item in view after a relayout
    if ((!this.keepLastItemVisible) || (!this.atBottom) || (getScrollY() <= 0)) return;
    // Selects the last row and lays out again so the new selection takes effect in this same pass.
    setSelection(getCount() - 1);
    try {
      super.onLayout(plugged, left, top, right, bottom);
    }
    catch (Throwable t) {}
  }
  
  
  public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    if (this.scrollListener == null) return;
    this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
  }
  
  protected final void onScrollChanged(int l, int t, int oldl, int oldt)
  {
    super.onScrollChanged(l, t, oldl, oldt);
    updateScrollObservers();
  }
  
  public final void onScrollStateChanged(AbsListView view, int scrollState) {
    if (this.scrollListener == null) return;
    this.scrollListener.onScrollStateChanged(view, scrollState);
  }
  
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Checked before the size change for the same reason as in onLayout.
    this.atBottom = ((this.keepLastItemVisible) && 
      ((getCount() < 1) || 
      (getFirstVisiblePosition() + getChildCount() == getCount())));
    super.onSizeChanged(w, h, oldw, oldh);
    updateScrollObservers();
  }
  
  public final void savePosition() {
    // Needs at least one child; the saved top can be negative when the first row is partly
    // scrolled out.
    View view = getChildAt(0);
    if (view == null) return;
    this.savedPosition = getFirstVisiblePosition();
    this.savedTop = view.getTop();
  }
  
  public final void selectItem(int position) {
    // With hasFooter true, an index one past the last item reaches the footer row.
    position = toAdapterPosition(position, true);
    if (position < 0) return;
    setSelection(position);
  }
  
  public final void selectItemFromTop(int position, int top) {
    position = toAdapterPosition(position, false);
    if (position < 0) return;
    setSelectionFromTop(position, top);
  }
  
  public void setBaseBottomOverscroll(int value)
  {
    // Negative values become 0, and -1 for the explicit value keeps the current one.
    applyBottomOverscroll(Math.max(value, 0), this.enableBaseBottomOverscroll, -1);
  }
  
  public void setBaseTopOverscroll(int value)
  {
    applyTopOverscroll(Math.max(value, 0), this.enableBaseTopOverscroll, -1);
  }
  
  public void setCheaterSelectedItemId(long id)
  {
    this.cheaterSelectedItemId = id;
  }
  
  public void setCheaterSelectedItemPosition(int position)
  {
    this.cheaterSelectedItemPosition = position;
  }
  
  public void setOnScrollListener(AbsListView.OnScrollListener listener)
  {
    this.scrollListener = listener;
  }
  
  public void setAdapter(ListAdapter adapter) {
    // The layouts are only built if overscroll is on when this runs; enabling it later does not
    // build them. Each layout is created once and reused for later adapters, and is added as a
    // non-selectable row before super.setAdapter.
    if (this.overscrollEnabled) {
      if (adapter != null)
      {
        if ((this.headerLayout == null) && (this.headerLayout == null))
        {
          this.headerLayout = new LinearLayout(getContext());
          this.headerLayout.setOrientation(1);
          // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; orientation 1 is vertical.
          this.headerLayout.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
          this.headerLayout.setPadding(0, 0, 0, this.topOverscroll == 0 ? this.enableBaseTopOverscroll ? this.baseTopOverscroll : 0 : this.topOverscroll);
          Iterator i = this.pendingViews.iterator();
          while (i.hasNext()) {
            this.headerLayout.addView((View)i.next());
          }
          this.pendingViews.clear();
          addHeaderView(this.headerLayout, null, false);
        }
        
        if ((this.footerLayout == null) && (this.footerLayout == null))
        {
          this.footerLayout = new LinearLayout(getContext());
          this.footerLayout.setOrientation(1);
          this.footerLayout.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
          this.footerLayout.setPadding(0, this.bottomOverscroll == 0 ? this.enableBaseBottomOverscroll ? this.baseBottomOverscroll : 0 : this.bottomOverscroll, 0, 0);
          
          addFooterView(this.footerLayout, null, false);
        }
      }
      else {
        // Header children go back to the queue, so the next non-null adapter adds them again;
        // footer children are dropped along with the footer layout.
        if (this.headerLayout != null) {
          int count = this.headerLayout.getChildCount();
          for (int i = 0; i < count; i++) {
            this.pendingViews.add(this.headerLayout.getChildAt(i));
          }
          
          this.headerLayout.removeAllViews();
          removeHeaderView(this.headerLayout);
          this.headerLayout = null;
        }
        
        if (this.footerLayout != null) {
          removeFooterView(this.footerLayout);
          this.footerLayout = null;
        }
      }
    }
    
    super.setAdapter(adapter);
  }
  
  public void setEnableBaseBottomOverscroll(boolean value)
  {
    applyBottomOverscroll(-1, value, -1);
  }
  
  public void setEnableBaseTopOverscroll(boolean value)
  {
    applyTopOverscroll(-1, value, -1);
  }
  
  public void setIgnoreRequestLayout(boolean value) {
    if (value) {
      this.ignoreRequestLayoutDepth += 1;
    } else
      this.ignoreRequestLayoutDepth -= 1;
  }
  
  public void setKeepLastItemVisible(boolean value) {
    this.keepLastItemVisible = value;
  }
  
  /**
   * Only sets the flag, which the next setAdapter and overscroll update read.
   */
  public void setOverscroll(boolean value) {
    this.overscrollEnabled = value;
  }
  
  public void setOverscrollBottom(final int value) {
    // Deferred with post, so the change runs later on the UI thread with the value clamped at 0.
    post(new Runnable()
    {
      public void run() {
        ListViewEx.this.applyBottomOverscroll(-1, ListViewEx.this.enableBaseBottomOverscroll, Math.max(value, 0));
      }
    });
  }
  
  public void setOverscrollTop(final int value) {
    post(new Runnable()
    {
      public void run() {
        ListViewEx.this.applyTopOverscroll(-1, ListViewEx.this.enableBaseTopOverscroll, Math.max(value, 0));
      }
    });
  }
  
  public final void smoothScrollToItem(int position) {
    // Uses the same footer mapping as selectItem.
    position = toAdapterPosition(position, true);
    if (position < 0) return;
    smoothScrollToPosition(position);
  }
  
  public final void requestLayout()
  {
    if (this.ignoreRequestLayoutDepth > 0) return;
    super.requestLayout();
  }
  
  public void setVisibility(int visibility)
  {
    super.setVisibility(visibility);
    // A visibility change also notifies observers, as scroll and size changes do.
    updateScrollObservers();
  }
}
