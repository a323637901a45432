/*
 * When executed, calls finish on each element of the held list in order; every element must be a
 * LoadRequest.
 */
package app.profile2;

import app.ui.SyncController;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskBatch implements SyncController.Operation {
    public final ArrayList tasks;

    public TaskBatch(ArrayList arrayList) {
        tasks = arrayList;
    }

    @Override
    public final void execute() {
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            LoadRequest request = (LoadRequest) it.next();
            request.finish();
        }
    }
}
