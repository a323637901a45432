package com.seldezo.ui.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerTitleStripTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A tab click selects its page, and only that page's tab stays checked. */
    @Test
    public void tabClickSelectsItsPage() {
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(context);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        ViewPagerTitleStrip strip = new ViewPagerTitleStrip(context);
        strip.setViewPager(pager);
        strip.setTabCreateListener(index -> new CheckedTextView(context));

        ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertTrue(((CheckedTextView) tabs.getChildAt(0)).isChecked());

        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(((CheckedTextView) tabs.getChildAt(0)).isChecked());
        assertTrue(((CheckedTextView) tabs.getChildAt(2)).isChecked());
    }
}
