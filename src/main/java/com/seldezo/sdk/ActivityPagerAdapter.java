/*
 * Feeds the activity's page list to a ViewPager, using each page object itself as the item and its
 * page view as the item's view. Count, titles and items are read from Activity.getPages on every
 * call. A null list acts as empty, and positions out of range give null. Pages are added to the
 * container when instantiated and removed when destroyed. getItemPosition matches pages by
 * identity, so after notifyDataSetChanged a page that moved in the list is reported at its new
 * index and one that left the list is dropped.
 */
package com.seldezo.sdk;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import androidx.annotation.NonNull;

final class ActivityPagerAdapter extends PagerAdapter {
    final Activity activity;

    @Override
    public final int getCount() {
        ArrayList pages = Activity.getPages(this.activity);
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    @Override
    public final int getItemPosition(@NonNull Object object) {
        ArrayList pages = Activity.getPages(this.activity);
        if (pages != null) {
            int i = 0;
            // Linear search by reference (==), so an equal but distinct object is not found.
            do {
                if (i >= pages.size()) {
                    // An object missing from the list reports POSITION_NONE, so its page is
                    // destroyed on notifyDataSetChanged instead of being kept.
                    return POSITION_NONE;
                }
                if (object == pages.get(i)) {
                    return i;
                }
                i++;
            } while (true);
        }
        // With no page list, every existing item reports POSITION_NONE and is removed.
        return POSITION_NONE;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        ArrayList pages = Activity.getPages(this.activity);
        if (pages != null) {
            if (position < 0 || position >= pages.size()) {
                return null;
            }
            // The title is the page's tab label, the same text the page change listener announces
            // in lowercase.
            return ((Activity.ContactsPage) pages.get(position)).getTabLabel();
        }
        return null;
    }

    @Override
    public final Object instantiateItem(@NonNull ViewGroup container, int position) {
        ArrayList pages = Activity.getPages(this.activity);
        if (pages != null) {
            if (position < 0 || position >= pages.size()) {
                return null;
            }
            Activity.ContactsPage contactsPage = (Activity.ContactsPage) pages.get(position);
            // The page view is attached here and detached in destroyItem; isViewFromObject relies
            // on this same view.
            container.addView(contactsPage.getPageView());
            return contactsPage;
        }
        return null;
    }

    @Override
    public final boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A view belongs to an item only when it is the very view that page returns from
        // getPageView.
        return view == ((Activity.ContactsPage) object).getPageView();
    }

    ActivityPagerAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(((Activity.ContactsPage) object).getPageView());
    }
}
