package com.seldezo.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Pager of full-size pages from a PagerAdapter2. It scrolls horizontally, or vertically after
 * setVertical(true). The pages within the offscreen limit of the current item are kept and the
 * others are destroyed. A drag moves the pages; on release the pager settles on the nearest page,
 * or on the next one in the direction of a fling. A drag that a child can scroll itself is left to
 * the child (canScrollChild, canScrollVerticalChild).
 */
public class ViewPagerVertical extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int MAX_SETTLE_DURATION = 600;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** A page the adapter made, and its position. */
    static final class ItemInfo {
        final Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<ItemInfo> items = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private PagerAdapter2 adapter;
    private OnPageChangeListener listener;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private boolean vertical;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean dragging;
    private boolean unableToDrag;
    private float lastMotion;
    private float initialMotion;
    private float initialOther;
    private VelocityTracker velocityTracker;

    public ViewPagerVertical(Context context) {
        this(context, null);
    }

    public ViewPagerVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, QuinticEaseOutInterpolator.INSTANCE);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledPagingTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** Destroys the pages of the old adapter and starts the new one at its first page. */
    public void setAdapter(PagerAdapter2 adapter) {
        if (this.adapter != null) {
            for (ItemInfo info : items) {
                this.adapter.destroyItem(this, info.object);
            }
            items.clear();
            removeAllViews();
        }
        this.adapter = adapter;
        currentItem = 0;
        scroller.abortAnimation();
        scrollTo(0, 0);
        populate();
    }

    public PagerAdapter2 getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Pages kept on each side of the current one; at least 1. */
    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(limit, 1);
        if (limit != offscreenPageLimit) {
            offscreenPageLimit = limit;
            populate();
        }
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    public void setVertical(boolean vertical) {
        if (this.vertical != vertical) {
            this.vertical = vertical;
            scroller.abortAnimation();
            scrollTo(0, 0);
            requestLayout();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to item (clamped to the adapter's pages), animated when smooth. */
    public void setCurrentItem(int item, boolean smooth) {
        setCurrentItem(item, smooth, 0);
    }

    private void setCurrentItem(int item, boolean smooth, int velocity) {
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, count - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        int destination = item * pageSize();
        if (smooth && pageSize() > 0) {
            int from = axisScroll();
            int distance = destination - from;
            if (distance != 0) {
                int duration = velocity != 0
                        ? Math.min(MAX_SETTLE_DURATION, 4 * Math.round(1000f * Math.abs(distance) / Math.abs(velocity)))
                        : MAX_SETTLE_DURATION;
                if (vertical) {
                    scroller.startScroll(0, from, 0, distance, duration);
                } else {
                    scroller.startScroll(from, 0, distance, 0, duration);
                }
                setScrollState(SCROLL_STATE_SETTLING);
                postInvalidateOnAnimation();
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        } else {
            scroller.abortAnimation();
            scrollToAxis(destination);
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed && listener != null) {
            listener.onPageSelected(item);
        }
    }

    /** Makes the pages within the offscreen limit of the current item and destroys the rest. */
    private void populate() {
        int count = adapter != null ? adapter.getCount() : 0;
        int start = Math.max(0, currentItem - offscreenPageLimit);
        int end = Math.min(count - 1, currentItem + offscreenPageLimit);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo info = items.get(i);
            if (info.position < start || info.position > end) {
                adapter.destroyItem(this, info.object);
                items.remove(i);
            }
        }
        for (int position = start; position <= end; position++) {
            if (find(position) == null) {
                items.add(new ItemInfo(adapter.instantiateItem(this, position), position));
            }
        }
        Collections.sort(items, ItemOffsetComparator.INSTANCE);
        requestLayout();
    }

    private ItemInfo find(int position) {
        for (ItemInfo info : items) {
            if (info.position == position) {
                return info;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo info : items) {
            if (adapter.isViewFromObject(child, info.object)) {
                return info;
            }
        }
        return null;
    }

    private int pageSize() {
        return vertical ? getHeight() : getWidth();
    }

    private int axisScroll() {
        return vertical ? getScrollY() : getScrollX();
    }

    private void scrollToAxis(int value) {
        if (vertical) {
            scrollTo(0, value);
        } else {
            scrollTo(value, 0);
        }
        dispatchScrolled();
    }

    private void dispatchScrolled() {
        int size = pageSize();
        if (listener != null && size > 0) {
            int scroll = axisScroll();
            listener.onPageScrolled(scroll / size, (float) (scroll % size) / size, scroll % size);
        }
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    /** Pages come without layout params (addView(page, -1, null)): they get the default ones. */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo info = adapter != null ? infoForChild(child) : null;
            if (info != null) {
                int left = vertical ? 0 : info.position * width;
                int top = vertical ? info.position * height : 0;
                child.layout(left, top, left + width, top + height);
            }
        }
        if (!dragging && scroller.isFinished()) {
            scrollToAxis(currentItem * pageSize());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scroller.abortAnimation();
        scrollToAxis(currentItem * pageSize());
    }

    @Override
    public void computeScroll() {
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollToAxis(vertical ? scroller.getCurrY() : scroller.getCurrX());
            postInvalidateOnAnimation();
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            scrollToAxis(currentItem * pageSize());
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /**
     * True when v, or the child of v under (x, y), can scroll horizontally against a drag of dx;
     * v itself counts only when checkV is set.
     */
    protected boolean canScrollChild(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScrollChild(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }

    /** As canScrollChild, for a vertical drag of dy. */
    protected boolean canScrollVerticalChild(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScrollVerticalChild(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }

    private float axis(MotionEvent event) {
        return vertical ? event.getY() : event.getX();
    }

    private float other(MotionEvent event) {
        return vertical ? event.getX() : event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endDrag();
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            initialMotion = lastMotion = axis(event);
            initialOther = other(event);
            unableToDrag = false;
            if (scrollState == SCROLL_STATE_SETTLING) {
                // A touch stops a settling pager and takes over the drag.
                scroller.abortAnimation();
                startDrag();
            } else {
                dragging = false;
            }
        } else if (action == MotionEvent.ACTION_MOVE && !dragging && !unableToDrag) {
            float delta = axis(event) - lastMotion;
            float otherDelta = Math.abs(other(event) - initialOther);
            if (Math.abs(delta) > touchSlop && Math.abs(delta) * 0.5f > otherDelta) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                boolean childScrolls = vertical
                        ? canScrollVerticalChild(this, false, (int) delta, x, y)
                        : canScrollChild(this, false, (int) delta, x, y);
                if (childScrolls) {
                    unableToDrag = true;
                } else {
                    lastMotion = axis(event);
                    startDrag();
                }
            } else if (otherDelta > touchSlop) {
                unableToDrag = true;
            }
        }
        trackVelocity(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                initialMotion = lastMotion = axis(event);
                initialOther = other(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(axis(event) - lastMotion) > touchSlop) {
                    lastMotion = axis(event);
                    startDrag();
                }
                if (dragging) {
                    float position = axis(event);
                    int max = (adapter.getCount() - 1) * pageSize();
                    int target = Math.round(Math.max(0, Math.min(max, axisScroll() + lastMotion - position)));
                    lastMotion = position;
                    scrollToAxis(target);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocity = (int) (vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity());
                    int size = pageSize();
                    float page = size > 0 ? (float) axisScroll() / size : currentItem;
                    int target;
                    if (Math.abs(velocity) > minimumVelocity && Math.abs(axis(event) - initialMotion) > touchSlop) {
                        // A fling goes on to the next page in its direction.
                        target = velocity < 0 ? (int) Math.ceil(page) : (int) Math.floor(page);
                    } else {
                        target = Math.round(page);
                    }
                    endDrag();
                    setCurrentItem(target, true, velocity);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                    setCurrentItem(currentItem, true, 0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void endDrag() {
        dragging = false;
        unableToDrag = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }
}
