package com.seldezo.ui.viewpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerVerticalExTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> selected = new ArrayList<>();

    /** Pages as the gallery makes them: a view added to the pager, removed when destroyed. */
    private final PagerAdapter2 pages = new PagerAdapter2() {
        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(context);
            page.setText("page " + position);
            page.setClickable(true);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    private ViewPagerVerticalEx gallery() {
        ViewPagerVerticalEx pager = new ViewPagerVerticalEx(context);
        pager.setOnPageChangeListener(new ViewPagerVertical.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setVertical(true);
        pager.setAdapter(pages);
        pager.setOffscreenPageLimit(1);
        relayout(pager);
        return pager;
    }

    private static void relayout(View pager) {
        pager.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 100, 200);
    }

    private static void drag(ViewGroup pager, int fromY, int toY, long millis) {
        long start = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            int y = fromY + (toY - fromY) * step / 4;
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + millis * step / 4, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + millis, MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
    }

    /** The gallery keeps the current page and one on each side, stacked downwards. */
    @Test
    public void pagesNextToTheCurrentOneAreKept() {
        ViewPagerVerticalEx pager = gallery();
        pager.setCurrentItem(3, false);
        relayout(pager);

        assertEquals(3, pager.getChildCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView page = (TextView) pager.getChildAt(i);
            texts.add(page.getText() + " at " + page.getTop());
        }
        Collections.sort(texts);
        assertEquals(List.of("page 2 at 400", "page 3 at 600", "page 4 at 800"), texts);
        assertEquals(600, pager.getScrollY());
        assertEquals(List.of(3), selected);
    }

    /**
     * A short quick swipe up goes to the next page, a short slow one falls back; while the image is
     * zoomed (the touch listener claims the scroll) the swipe is left to the page.
     */
    @Test
    public void swipesTurnPagesUnlessTheImageIsZoomed() {
        ViewPagerVerticalEx pager = gallery();
        drag(pager, 150, 90, 4000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, pager.getScrollY());

        drag(pager, 150, 90, 40);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(200, pager.getScrollY());

        pager.setEvents(new ViewPagerVerticalEx.TouchEventListener() {
            @Override
            public boolean onInterceptScroll(ViewPagerVerticalEx swiped, View view) {
                return true;
            }

            @Override
            public boolean onInterceptTouch(MotionEvent event) {
                return false;
            }
        });
        drag(pager, 150, 20, 40);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(200, pager.getScrollY());
        assertEquals(List.of(1), selected);
    }
}
