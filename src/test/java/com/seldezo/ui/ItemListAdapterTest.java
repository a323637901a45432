package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** List rows: the adapter reports each row's item once its row is shown inside the list. */
@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterTest {

    /** A row of the given height; LinearLayoutEx rows report visibility themselves. */
    static final class Row implements ItemListAdapter.ListItem {
        final String name;
        final boolean own;
        final boolean enabled;

        Row(String name, boolean own, boolean enabled) {
            this.name = name;
            this.own = own;
            this.enabled = enabled;
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            View v = own ? new LinearLayoutEx(parent.getContext()) : new View(parent.getContext());
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return v;
        }

        @Override
        public int getViewType() {
            return own ? 1 : 0;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Test
    public void rowsShownInsideTheListAreReportedOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListViewEx list = new ListViewEx(activity);
        list.setDividerHeight(0);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(root);

        List<ItemListAdapter.ListItem> seen = new ArrayList<>();
        ItemListAdapter adapter = new ItemListAdapter();
        adapter.setListener(seen::add);
        Row plain = new Row("plain", false, true);
        Row own = new Row("own", true, true);
        Row below = new Row("below", true, true);
        adapter.setItems(Arrays.asList(plain, own, below));
        list.setAdapter(adapter);

        // Attaches and lays out the window.
        shadowOf(Looper.getMainLooper()).idle();
        layOut(root, 300, 250);
        // Rows check their place when drawn: "own" (100..200) lies inside the 250 px list,
        // "below" (200..300) has its center at 250, on the list's edge, so it counts too; a
        // second draw reports nothing new.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 250, Bitmap.Config.ARGB_8888));
        root.draw(canvas);
        root.draw(canvas);

        assertEquals(3, seen.size());
        assertEquals(new HashSet<>(Arrays.asList(plain, own, below)), new HashSet<>(seen));
    }

    @Test
    public void rowBeyondTheListEndIsNotReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListViewEx list = new ListViewEx(activity);
        list.setDividerHeight(0);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(300, 220));
        activity.setContentView(root);

        List<ItemListAdapter.ListItem> seen = new ArrayList<>();
        ItemListAdapter adapter = new ItemListAdapter();
        adapter.setListener(seen::add);
        Row first = new Row("first", true, true);
        Row second = new Row("second", true, true);
        Row third = new Row("third", true, true);
        adapter.setItems(Arrays.asList(first, second, third));
        list.setAdapter(adapter);

        // Attaches and lays out the window.
        shadowOf(Looper.getMainLooper()).idle();
        layOut(root, 300, 220);
        root.draw(new Canvas(Bitmap.createBitmap(300, 220, Bitmap.Config.ARGB_8888)));

        // The third row starts at 200 and is centered at 250, past the list's end at 220.
        assertEquals(2, seen.size());
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(seen));
    }

    @Test
    public void focusableOnlyWithAnEnabledRow() {
        ItemListAdapter adapter = new ItemListAdapter();
        assertFalse(adapter.hasEnabledItem());
        adapter.setItems(Arrays.asList(new Row("a", false, false), null));
        assertFalse(adapter.hasEnabledItem());
        adapter.setItems(Arrays.asList(null, new Row("b", false, false), new Row("c", false, true)));
        assertTrue(adapter.hasEnabledItem());
    }

    /** Lays the views out at the given size, whatever state an earlier test left the window in. */
    private static void layOut(View root, int width, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }
}
