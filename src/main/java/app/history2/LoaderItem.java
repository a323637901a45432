/*
 * A request for one item id: once the item loads, it is handed to the runnable, which is then
 * dispatched on the given scheduler.
 */
package app.history2;

import app.core.Scheduler;
import app.core.TaskDispatcher;

final class LoaderItem extends HistoryQueue.RequestTask {
    final ItemRunnable runnable;
    final Scheduler scheduler;

    @Override
    protected final void onLoaded(BaseItem baseItem) {
        this.runnable.setItem(baseItem);
        TaskDispatcher.dispatch(this.runnable, this.scheduler);
    }

    LoaderItem(String itemId, ItemRunnable itemRunnable, Scheduler scheduler) {
        super(null, false, -1, -1, itemId, null, null, null, null);
        this.runnable = itemRunnable;
        this.scheduler = scheduler;
    }
}
