package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewFlipperTest {
    @Test
    public void pageSwitchReportsBothPagesAndBringsBackTheFocusedField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewFlipper flipper = new ViewFlipper(activity);
        LinearLayout page0 = new LinearLayout(activity);
        EditText first = new EditText(activity);
        EditText second = new EditText(activity);
        page0.addView(first);
        page0.addView(second);
        LinearLayout page1 = new LinearLayout(activity);
        EditText other = new EditText(activity);
        page1.addView(other);
        flipper.addView(page0);
        flipper.addView(page1);
        activity.setContentView(flipper);
        flipper.initFocusMap();

        List<String> events = new ArrayList<>();
        flipper.setEvents(new TabListener() {
            @Override
            public void onShow(int index) {
                events.add("show " + index);
            }

            @Override
            public void onHide(int index) {
                events.add("hide " + index);
            }

            @Override
            public void onEnable(int index) {
                events.add("enable " + index);
            }

            @Override
            public void onDisable(int index) {
                events.add("disable " + index);
            }
        });

        second.requestFocus();
        flipper.setDisplayedChild(1);
        other.requestFocus();
        flipper.setDisplayedChild(0);
        assertTrue(flipper.requestFocus());

        assertTrue(second.isFocused());
        assertEquals(List.of("hide 0", "show 1", "disable 0", "enable 1",
                "hide 1", "show 0", "disable 1", "enable 0"), events);
    }

    @Test
    public void flippingPastTheLastPageReportsTheSwitchToTheFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewFlipper flipper = new ViewFlipper(activity);
        flipper.addView(new LinearLayout(activity));
        flipper.addView(new LinearLayout(activity));
        activity.setContentView(flipper);
        flipper.setDisplayedChild(1);

        List<String> events = new ArrayList<>();
        flipper.setEvents(new TabListener() {
            @Override
            public void onShow(int index) {
                events.add("show " + index);
            }

            @Override
            public void onHide(int index) {
                events.add("hide " + index);
            }

            @Override
            public void onEnable(int index) {
                events.add("enable " + index);
            }

            @Override
            public void onDisable(int index) {
                events.add("disable " + index);
            }
        });

        // As showNext and the auto-flip do on the last page: one past the end.
        flipper.setDisplayedChild(flipper.getDisplayedChild() + 1);

        assertEquals(List.of("hide 1", "show 0", "disable 1", "enable 0"), events);
        assertEquals(0, flipper.getDisplayedChild());
    }
}
