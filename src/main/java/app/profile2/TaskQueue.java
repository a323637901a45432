/*
 * Keeps FileNode tasks in a list sorted by a priority flag and a string key, so a task can be
 * found again by the same pair. insertTask creates an entry, which adds a reference to the node,
 * and findTask adds another reference for its caller. cancelAll releases every entry's reference
 * and empties the list. Searches write the wanted key and flag into the queue's own fields and
 * pass the queue itself to the comparator, so they run under the queue's lock.
 */
package app.profile2;

import app.core.BaseComparator;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.icons.FileNode;
import app.util2.ListUtils;

public final class TaskQueue {
    private static final class TaskEntry {
        private String key;
        private boolean priority;
        private FileNode task;
        private static BaseComparator orderComparator;

        /**
         * Each entry holds one reference to its node from construction until releaseTask.
         */
        TaskEntry(String taskKey, boolean highPriority, FileNode fileNode) {
            key = taskKey;
            priority = highPriority;
            task = fileNode;
            fileNode.addRef();
        }

        // Entries without priority sort before prioritized ones, then by key.
        static BaseComparator getOrderComparator() {
            // Either side may be a TaskEntry or the TaskQueue probe; null or any other object
            // counts as an empty key without priority. Two values tie only when flag and key both
            // match: ("b", false) sorts before ("a", true), and ("a", false) sorts before ("b",
            // false).
            BaseComparator baseComparator = orderComparator;
            if (baseComparator == null) {
                baseComparator = new BaseComparator() {
                    @Override
                    public final int compare(Object a, Object b) {
                        String keyA;
                        boolean priorityA;
                        if (a != null) {
                            if (a instanceof TaskQueue) {
                                TaskQueue probeA = (TaskQueue) a;
                                keyA = TaskQueue.getKey(probeA);
                                priorityA = TaskQueue.isHighPriority(probeA);

                            } else {
                                if (a instanceof TaskEntry) {
                                    TaskEntry entryA = (TaskEntry) a;
                                    keyA = TaskEntry.getKey(entryA);
                                    priorityA = TaskEntry.isPriority(entryA);
                                } else {

                                    keyA = null;
                                    priorityA = false;
                                }
                            }
                        } else {

                            keyA = null;
                            priorityA = false;
                        }
                        String keyB;
                        boolean priorityB;
                        if (b != null) {
                            if (b instanceof TaskQueue) {
                                TaskQueue probeB = (TaskQueue) b;
                                keyB = TaskQueue.getKey(probeB);
                                priorityB = TaskQueue.isHighPriority(probeB);
                            } else {
                                if (b instanceof TaskEntry) {
                                    TaskEntry entryB = (TaskEntry) b;
                                    keyB = TaskEntry.getKey(entryB);
                                    priorityB = TaskEntry.isPriority(entryB);
                                } else {

                                    keyB = null;
                                    priorityB = false;
                                }
                            }
                        } else {

                            keyB = null;
                            priorityB = false;
                        }
                        if (priorityA != priorityB) {
                            if (priorityB) {
                                return -1;
                            }
                            return 1;
                        }
                        if (keyB == null) {
                            keyB = "";
                        }
                        if (keyA == null) {
                            keyA = "";
                        }
                            return keyA.compareTo(keyB);
                    }
                };
                orderComparator = baseComparator;
            }
            return baseComparator;
        }

        /**
         * Adds a reference before returning the node, so each hit from findTask carries one
         * reference for the caller; after releaseTask it returns null.
         */
        final FileNode acquireTask() {
            FileNode fileNode = task;

            if (fileNode != null) {
                fileNode.addRef();


                return task;
            }
            fileNode = null;
            return fileNode;
        }

        /**
         * A second call finds task null and releases nothing.
         */
        final void releaseTask() {
            FileNode fileNode = task;
            if (fileNode != null) {
                fileNode.release();
                task = null;
            }
            key = null;
        }

        static String getKey(TaskEntry taskEntry) {
            return taskEntry.key;
        }

        static boolean isPriority(TaskEntry taskEntry) {
            return taskEntry.priority;
        }
    }

    /**
     * Created on the first insert and kept in comparator order; stays null until then.
     */
    private ArrayList2 entries;

    // Search key handed to the comparator in place of an entry.
    private String key;
    /**
     * Flag half of the search probe; like key, it is only meaningful while the lock is held.
     */
    private boolean highPriority;

    public final void insertTask(String taskKey, boolean priority, FileNode fileNode) {
        // A null or empty key is ignored and the node gets no reference.
        if (!ImageUtils.isEmpty(taskKey)) {
            synchronized (this) {
                if (entries == null) {
                    entries = new ArrayList2();
                }
                // With no entries there is nothing to search, so the entry is added directly.
                if (entries.isEmpty()) {
                    entries.add(new TaskEntry(taskKey, priority, fileNode));
                } else {
                    BaseComparator order = TaskEntry.getOrderComparator();
                    // The probe fields are shared by every call, which is why they are set inside
                    // the synchronized block.
                    key = taskKey;
                    highPriority = priority;
                    int index = entries.findIndex(order, this);
                    // Nothing is inserted when the index is negative or past the end, or when the
                    // entry already at that index ties with the probe. A duplicate key and flag
                    // therefore leaves the node without an extra reference.
                    if (index >= 0 && index <= entries.size() && (index == entries.size() || order.compare(this, entries.get(index)) != 0)) {
                        entries.insertAt(new TaskEntry(taskKey, priority, fileNode), index);
                    }
                }
            }
        }
    }

    public final FileNode findTask(String taskKey, boolean priority) {
        if (!ImageUtils.isEmpty(taskKey)) {
            synchronized (this) {
                if (entries != null) {
                    BaseComparator order = TaskEntry.getOrderComparator();
                    key = taskKey;
                    highPriority = priority;
                    int index = ListUtils.indexOfSorted(order, entries, this);
                    // Only the range of the returned index is checked before the entry's node is
                    // acquired.
                    if (index >= 0 && index < entries.size()) {
                        return ((TaskEntry) entries.get(index)).acquireTask();
                    }
                }
            }
        }
        return null;
    }

    public final void cancelAll() {
        synchronized (this) {
            if (entries != null) {
                // Each entry drops its node reference before the list is emptied.
                for (int i = 0; i < entries.size(); i++) {
                    TaskEntry taskEntry = (TaskEntry) entries.get(i);
                    taskEntry.releaseTask();
                }
                entries.clear();
            }
        }
    }

    /**
     * Read by the comparator when the queue itself is passed as the search probe.
     */
    static String getKey(TaskQueue q) {
        return q.key;
    }

    static boolean isHighPriority(TaskQueue q) {
        return q.highPriority;
    }
}
