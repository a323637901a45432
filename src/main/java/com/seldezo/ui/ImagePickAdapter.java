/*
 * Fills the chooser menu from a list of ChooserItem and ties row state to a MediaPickerView. A tap
 * stores the item as selectedItem and runs its action. When the menu is dismissed while it is
 * still the activity's popup and the activity is resumed, having no selection finishes the
 * ImagePickActivity, and a selection runs that item's dismiss listener. onReady and onDismissed
 * pair up to add and remove an app-wide event listener.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.util.List;

import androidx.annotation.NonNull;
import events.Event;

/**
 * Menu adapter for the image chooser items. Rows are enabled only while callback reports open.
 */
final class ImagePickAdapter extends MenuDialogController {
    private EventListener listener;
    final List items;
    private ImagePickActivity.ChooserItem selectedItem;
    final ImagePickActivity activity;
    final MediaPickerView callback;

    @Override
    public final void onItemClick(View view, int position) {
        // The item is stored before its action runs, so onDismissed can tell that a choice was
        // made even if the action closes the menu.
        selectedItem = (ImagePickActivity.ChooserItem) items.get(position);
        ImagePickActivity.ItemAction action = selectedItem.action;
        if (action != null) {
            action.run();
        }
    }

    @Override
    public final void bindItemView(View view, int position) {
        ImagePickActivity.ChooserItem item = (ImagePickActivity.ChooserItem) items.get(position);
        TextView text = (TextView) view.findViewById(R.id.name_text);
        ImageView image = (ImageView) view.findViewById(R.id.info_icon);
        text.setText(item.title);
        image.setImageDrawable(item.icon);
        // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or not
        // an item has an icon.
        image.setVisibility(item.icon != null ? View.VISIBLE : View.INVISIBLE);
        // Row and icon use the same isOpen test as isItemEnabled, so drawn state and clickability
        // agree.
        boolean enabled = callback.isOpen();
        image.setEnabled(enabled);
        view.setEnabled(enabled);
    }

    @Override
    public final void onDismissed() {
        // Removes the listener registered in onReady. The field is null when onReady registered
        // nothing.
        SeldezoBaseApplication.removeEventListener(listener);
        listener = null;
        // A dismissal after another popup replaced this one, or while the activity is not resumed,
        // does nothing further.
        if (ImagePickActivity.getPopup(activity) == this && activity.isResumed()) {
            if (selectedItem == null) {
                activity.finish();
            } else {
                ImagePickActivity.DismissListener listener = selectedItem.onDismissListener;
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        }
    }

    @Override
    public final void onReady() {
        // The event listener is registered only while callback is busy. When callback
        // accepts an event, the rows are redrawn so their enabled state follows.
        if (callback.isBusy()) {
            listener = new EventListener() {
                @Override
                public final void showItem(@NonNull Event event) {
                    if (callback.onKeyEvent(event)) {
                        // Rebinds the rows so bindItemView reads isOpen again.
                        notifyDataChanged();
                    }
                }
                // The other callbacks hand this listener to the matching EventDispatcher method.
                @Override public final void reload() { EventDispatcher.onStart(this); }
                @Override public final void showMessage(String s) { EventDispatcher.onNameChanged(this, s); }
                @Override public final void dismiss() { EventDispatcher.onReset(this); }
                @Override public final void close2() { EventDispatcher.onStop(this); }
                @Override public final void showContent() { EventDispatcher.onResume(this); }
                @Override public final void setLoading(boolean b) { EventDispatcher.onFlagChanged(this, b); }
            };
            SeldezoBaseApplication.addEventListener(listener);
        }
    }

    ImagePickAdapter(ImagePickActivity activity, List items, MediaPickerView callback) {
        super(false, true);
        this.activity = activity;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final boolean isItemEnabled(int position) {
        return callback.isOpen();
    }
}
