/*
 * List row that marks contacts named "admin" or "mute": both show the language manager's initials
 * for the name plus a moderator or untrusted icon, while any other name shows the display name and
 * no icon.
 */
package com.seldezo.ui;

import androidx.annotation.Nullable;
import android.graphics.drawable.Drawable;

import app.core2.AppState;
import app.icons.IconTint;
import app.icons.Icons;

final class ModeratorRowItem extends ContactListItemView {

    @Override
    protected final CharSequence getNameText() {
        String str = this.name;
        // A null name also falls back to the display name.
        return (str == null || (!str.equals("admin") && !this.name.equals("mute"))) ? this.displayName : AppState.getLanguageManager().getInitials(this.name);
    }

    @Override
    @Nullable
    protected final Drawable getNameIcon() {
        IconTint iconTint = IconTint.DEFAULT_PRIMARY;
        if ("admin".equals(this.name)) {
            return Icons.getDrawableForSize("ic_moderator", iconTint, ContactTileBinder.getListItemTextSize());
        }
        return "mute".equals(this.name) ? Icons.getDrawableForSize("ic_untrusted", iconTint, ContactTileBinder.getListItemTextSize()) : null;
    }
}
