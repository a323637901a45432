package com.seldezo.ui;

import androidx.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import view.events.ViewEventRegistry;
import listeners.ItemVisibilityListener;

/**
 * Адаптер для списков {@link android.widget.ListView}, который вместо стандартных строк
 * использует настраиваемые элементы {@link ItemListAdapter.ListItem}, каждый из которых сам создаёт свой {@link View}.
 *
 * Слушатель {@link #listener} позволяет реагировать на отображение отдельных элементов списка.
 */
public class ItemListAdapter extends BaseAdapter {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Слушатель, позволяющий реагировать на отображение отдельных элементов списка.
     */
    @Nullable
    private ItemVisibilityListener<ListItem> listener;

    /**
     * Набор элементов списка, каждый из которых предоставляет свои собственные элементы View.
     */
    private List<ListItem> items = null;

    public ItemListAdapter() {
    }

    /**
     * Всегда возвращает false: элементы списка могут быть отключены по отдельности.
     */
    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Возвращает значение true, если хотя бы один элемент списка включен
     */
    public final boolean hasEnabledItem() {
        // A missing list or null entries count as no enabled item.
        if (this.items == null) {
            return false;
        } else {
            int count = this.items.size();

            for (int i = 0; i < count; ++i) {
                ItemListAdapter.ListItem item = (ItemListAdapter.ListItem)this.items.get(i);
                if (item != null && item.isEnabled()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Возвращает значение true, если включен элемент списка
     */
    @Override
    public final boolean isEnabled(int position) {
        // A missing list or an out-of-range position reports disabled.
        return (this.items != null && position >= 0 && position < this.items.size())? this.items.get(position).isEnabled() : false;
    }
    
    /**
     * Возвращает количество элементов {@link #items}
     */
    @Override
	public final int getCount() {
        return this.items != null? this.items.size() : 0;
    }

    /**
     * Возвращает элемент {@link #items} по переданной позиции.
     */
    @Override
    public final Object getItem(int position) {
        return this.items != null && position >= 0 && position < this.items.size()? this.items.get(position) : null;
    }

    /**
     * Возвращает переданную позицию в качестве идентификатора
     */
    @Override
    public final long getItemId(int position) {
        // Ids are positions, so an item's id changes when items move.
        return (long)position;
    }

    /**
     * Возвращает значение {@link ItemListAdapter.ListItem#getViewType()} по переданной позиции.
     */
    @Override
    public final int getItemViewType(int position) {
        // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so such views are never recycled.
        return this.items != null && position >= 0 && position < this.items.size() ? ((ListItem)this.items.get(position)).getViewType() : -1;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        if (this.items != null && position >= 0 && position < this.items.size()) {
            final ItemListAdapter.ListItem listItem = this.items.get(position);
            final ItemVisibilityListener<ItemListAdapter.ListItem> listener = this.listener;
            View retView = listItem.createView(view, parent);
            // With no listener, visibility is not reported at all.
            if (listener != null) {
                // Представления, умеющие сообщать о своей видимости, уведомляют слушателя сами
                if (retView instanceof ViewEventRegistry) {
                    ((ViewEventRegistry)retView).setVisibilityEvents(new ItemVisibilityForwarder(listener, listItem));
                } else {
                    // Views that cannot report visibility themselves are reported as visible as
                    // soon as they are bound.
                    listener.onVisible(listItem);
                }
            }
            return retView;
        }

        // A missing list or an out-of-range position gives no view.
        return null;
    }
    
    /**
     * Возвращает количество типов представлений, которые может создать этот адаптер.
     */
    @Override
    public final int getViewTypeCount() {
        // Every ListItem.getViewType must be in the range 0 to 19; a new type at 20 or above needs
        // this count raised.
        return 20;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Возвращает {@link #items}
     */
    @Nullable
    public final List<ItemListAdapter.ListItem> getItems() {
        return this.items;
    }

    /**
     * Устанавливает значение {@link #listener}
     */
    public final void setListener(@Nullable ItemVisibilityListener<ItemListAdapter.ListItem> listener) {
        this.listener = listener;
    }

    /**
     * Устанавливает значение {@link #items}, принимая List, в котором каждый элемент
     * списка реализует интерфейс {@link ItemListAdapter.ListItem}.
     */
    public final void setItems(List<? extends ItemListAdapter.ListItem> items) {
        // The list is stored as given; later changes to it need notifyDataSetChanged.
        this.items = (List)items;
    }

    /**
     * Элемент списка, который сам создаёт своё представление.
     */
    public interface ListItem {
        View createView(View convertView, ViewGroup parent);

        int getViewType();

        boolean isEnabled();
    }
}
