package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Expanding panels and cancelled height animations (HeightAnimator with its end listeners). */
@RunWith(RobolectricTestRunner.class)
public class HeightAnimatorExpandTest {

    private static View panelIn(LinearLayout parent, int height) {
        FrameLayout panel = new FrameLayout(parent.getContext());
        View content = new View(parent.getContext());
        content.setMinimumHeight(height);
        panel.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        parent.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return panel;
    }

    private static LinearLayout root() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        root.layout(0, 0, 400, 800);
        return root;
    }

    @Test
    public void expandShowsThePanelAndEndsAtWrapContent() {
        LinearLayout root = root();
        View panel = panelIn(root, 120);
        panel.setVisibility(View.GONE);

        HeightAnimator.factory.expandView(panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().height);
    }

    @Test
    public void cancelledCollapseLeavesThePanelShown() {
        LinearLayout root = root();
        View panel = panelIn(root, 120);
        panel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));

        HeightAnimator running = HeightAnimator.factory.collapseView(panel);
        running.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // No end listener ran: the panel stays shown.
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
