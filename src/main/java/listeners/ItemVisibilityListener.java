package listeners;

/**
 * Told when a list item's view is shown (ItemListAdapter, ItemClickListener2).
 */
public interface ItemVisibilityListener<T> {
    void onVisible(T item);
}
