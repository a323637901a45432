package listeners;

/**
 * Told when a list item's view is shown (ItemListAdapter, ItemVisibilityForwarder).
 */
public interface ItemVisibilityListener<T> {
    void onVisible(T item);
}
