/*
 * Callbacks reporting a loaded-item count and an updated item range.
 */
package app.profile2;

public interface IndexListener {
    void onIndexChanged(int itemsLoaded);

    void onRangeUpdated(int startItem, int endItem, int toReplace);
}
