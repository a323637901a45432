/*
 * Keeps the activity's tab control in step with the ViewPager when a page is selected. On
 * selection it publishes a result and reads the checked tab from the top tab strip, or else from
 * the tab host. If that tab already matches, it stops there. Otherwise it refreshes the current
 * page, announces the new page's lowercased tab label to accessibility services and moves the tab
 * control to the new position. Scroll callbacks do nothing.
 */
package com.seldezo.sdk;

import android.annotation.SuppressLint;
import android.view.accessibility.AccessibilityEvent;

import androidx.viewpager.widget.ViewPager;

import app.core2.ImageUtils;

final class ActivityPageChangeListener implements ViewPager.OnPageChangeListener {
    final Activity activity;

    ActivityPageChangeListener(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @SuppressLint("InlinedApi")
    @Override
    public final void onPageSelected(int position) {
        // Without a page list there is nothing to sync, so even publishResult is skipped.
        if (Activity.getPages(this.activity) == null) {
            return;
        }

        Activity.publishResult(this.activity);
        // -1 is kept when neither tab control exists, so it never equals a real page position and
        // the sync below always runs.
        int current = -1;
        if (Activity.getTopTabStrip(this.activity) != null) {
            current = Activity.getTopTabStrip(this.activity).getCheckedId();
        } else if (Activity.getTabHost(this.activity) != null) {
            current = Activity.getTabHost(this.activity).getCurrentTab();
        }

        // When the tab control already shows this position, the refresh and the accessibility
        // announcement are skipped as well.
        if (position == current) {
            return;
        }
        Activity.refreshCurrentPage(this.activity);
        // The bounds check guards the get below.
        if (position >= 0 && position < Activity.getPages(this.activity).size()) {
            Activity.ContactsPage page = (Activity.ContactsPage) Activity.getPages(this.activity).get(position);
            String label = ImageUtils.toLowerCaseChars(page.getTabLabel());
            Activity.getViewPager(this.activity).setContentDescription(label);
            // The focus event makes accessibility services read out the content description just
            // set.
            Activity.getViewPager(this.activity).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

        if (Activity.getTopTabStrip(this.activity) != null) {
            Activity.getTopTabStrip(this.activity).setCheckedId(position);
        } else if (Activity.getTabHost(this.activity) != null) {
            Activity.getTabHost(this.activity).setCurrentTab(position);
        }
    }
}
