package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WrapContentHeightViewPagerTest {
    private static View child(int minHeight) {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setMinimumHeight(minHeight);
        return v;
    }

    @Test
    public void heightIsTheTallestPageCappedByTheLimitUnlessExact() {
        WrapContentHeightViewPager pager = new WrapContentHeightViewPager(RuntimeEnvironment.getApplication());
        pager.addView(child(120));
        pager.addView(child(500));
        int width = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);

        pager.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(500, pager.getMeasuredHeight());

        pager.measure(width, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, pager.getMeasuredHeight());

        pager.measure(width, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(200, pager.getMeasuredHeight());
        assertEquals(400, pager.getMeasuredWidth());
    }
}
