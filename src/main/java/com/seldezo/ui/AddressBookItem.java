/*
 * Contact-list row that stands for the address book rather than one contact. It shows a fixed
 * title, an address-book icon, and a non-clickable counter when `contactCount` is positive. When
 * its layout reports a visibility change, it tells a weakly held `RecentItemListener`.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ImageUtils;
import view.events.VisibilityListener;
import app.icons.Icons;
import app.language.TextFormatter;

import java.lang.ref.WeakReference;

final class AddressBookItem extends ContactListItemView implements VisibilityListener {
    private int contactCount;
    /**
     * The listener is held weakly, so this row does not keep it alive. `reset` drops it.
     */
    private WeakReference<RecentItemListener> listener;

    @Override
    public final void reset() {
        super.reset();
        this.listener = null;
    }

    @Override
    public final long getItemType() {
        // The fixed type -2 and the stable id 0 set this row apart from rows that hold a real
        // contact.
        return -2L;
    }

    @Override
    public final long getStableId() {
        return 0L;
    }

    /**
     * Stores the count, then rebinds with no contact in contact-list mode. The title, info and
     * counter overrides then read the new count.
     */
    public final void setContactCount(int count, boolean highlight) {
        this.contactCount = count;
        this.setItem(null, ContactRowBinder.ListMode.CONTACT_LIST, false, highlight);
    }

    @Override
    protected final CharSequence getTitleText() {
        TextFormatter lm = AppState.getLanguageManager();
        return lm.lookupString("address_book_contacts_title");
    }

    @Override
    protected final CharSequence getInfoText() {
        // The info line shows only when the count is positive. A count of 0 or below returns null.
        if (this.contactCount <= 0) {
            return null;
        } else {
            TextFormatter lm = AppState.getLanguageManager();
            return lm.lookupString("address_book_contacts_info");
        }
    }

    @Override
    protected final void bindStatusIcons(ProfileImageView iconView, boolean initial) {
    }

    @Override
    protected final void clearCrosslink(View crosslink) {
        clearClickState(crosslink);
    }

    @Override
    protected final void clearThumbnail(View thumbnail) {
        clearClickState(thumbnail);
    }

    @Override
    protected final void bindCounter(View counter) {
        // With a count of 3, the counter text is set from `ImageUtils.formatCount(3)`. The
        // listener, tag, focus and click are cleared, so the badge is display only. A count of 0
        // or below falls back to the parent's counter binding.
        if (this.contactCount > 0) {
            ((TextView) counter.findViewById(R.id.counter_text)).setText(ImageUtils.formatCount(this.contactCount));
            counter.setOnClickListener(null);
            counter.setTag(null);
            counter.setFocusable(false);
            counter.setClickable(false);
            counter.setVisibility(View.VISIBLE);
        } else {
            super.bindCounter(counter);
        }

    }

    @Override
    protected final void bindProfileImage(View thumbnail, ProfileImageView iconView, boolean large, boolean mine, SessionManager client, ContactRowBinder.ListMode listMode, boolean force) {
        // Tiles, the status drawable and the foreground are cleared before the icon is set, so
        // nothing left over from a recycled contact row shows through.
        iconView.clearTiles();
        iconView.setStatusDrawable(null, 0.0F);
        iconView.setForegroundDrawable(null);
        Icons.setDrawable(iconView, "ic_address_book");
    }

    @Override
    protected final void hideButton(ImageButton button) {
        button.setOnClickListener(null);
        button.setFocusable(false);
        button.setClickable(false);
        button.setVisibility(View.GONE);
        // The content description is emptied along with hiding the button, so no stale label is
        // left for accessibility.
        button.setContentDescription("");
    }

    @Override
    protected final void prepareLayout(View root) {
        // The root must be a `LinearLayoutEx`, or this cast fails. Registering this row is what
        // makes `onVisibilityChanged` get called.
        LinearLayoutEx layoutEx = (LinearLayoutEx)root;
        layoutEx.setVisibilityEvents(this);
    }

    @Override
    public final void onVisibilityChanged(View view) {
        if (this.listener != null) {
            RecentItemListener rl = this.listener.get();
            if (rl != null) {
                // The listener is called with no item and the value 16. Nothing is called if no
                // listener was set or it has been collected.
                rl.onItemSelected(null, 16);
            }

        }
    }

    public final void setListener(RecentItemListener listener) {
        this.listener = null != listener ? new WeakReference<>(listener) : null;
    }
}
