/*
 * Runnable carrying one deferred action chosen by kind: 0 flushes an AppNotification's pending
 * update, 1 notifies a SoundFilesImpl's listeners, and any other value refreshes a vertical view
 * pager. The target must match the kind, because each branch casts it.
 */
package app.notification;

import com.seldezo.ui.viewpager.ViewPagerVertical;
import com.seldezo.ui.viewpager.ViewPagerVerticalEx;

import app.caldalor.SoundFilesImpl;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AppNotification.flushPending((AppNotification) target);
                return;
            case 1:
                SoundFilesImpl.notifyListenersOnBackground((SoundFilesImpl)this.target);
                return;
            default:
                // Setting the same adapter again rebuilds the pages; the saved index is then
                // restored without animation.
                ViewPagerVertical viewPager = (ViewPagerVerticalEx) this.target;
                int currentItem = viewPager.getCurrentItem();
                viewPager.setAdapter(viewPager.getAdapter());
                viewPager.setCurrentItem(currentItem, false);
        }
    }

    public ActionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
