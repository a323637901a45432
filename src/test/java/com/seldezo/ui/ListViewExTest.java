package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.ibnux.banten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Lists with overscroll: the gap after the last row follows the base value and its switch. */
@RunWith(RobolectricTestRunner.class)
public class ListViewExTest {

    private static View footerOf(ListViewEx list) {
        ListAdapter adapter = list.getAdapter();
        HeaderViewListAdapter wrapped = (HeaderViewListAdapter) adapter;
        return wrapped.getView(wrapped.getCount() - 1, null, list);
    }

    private static ListViewEx list(Activity activity, boolean overscroll) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.overscroll, overscroll ? "true" : "false")
                .build();
        ListViewEx list = new ListViewEx(activity, attrs);
        list.setBaseBottomOverscroll(16);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        return list;
    }

    @Test
    public void bottomGapFollowsTheBaseValueAndItsSwitch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListViewEx list = list(activity, true);
        View footer = footerOf(list);
        assertNotNull(footer);
        assertEquals(16, footer.getPaddingTop());

        list.setBaseBottomOverscroll(40);
        assertEquals(40, footer.getPaddingTop());

        list.setEnableBaseBottomOverscroll(false);
        assertEquals(0, footer.getPaddingTop());
    }

    @Test
    public void withoutOverscrollNoGapRowIsAdded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListViewEx list = list(activity, false);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(0, list.getHeaderViewsCount());
    }
}
