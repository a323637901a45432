/*
 * A contact row of view type 3 whose info text is the name, shown only when it differs from the
 * display name; a null counts as empty for the comparison.
 */
package com.seldezo.ui;

final class ChangedFieldItem extends ContactRowBinder {
    @Override
    public final CharSequence getInfoText() {
        String dn = this.displayName != null ? this.displayName : "";
        String n = this.name != null ? this.name : "";
        if (dn.equals(n)) {
            return null;
        }
        return this.name;
    }

    @Override
    public final int getViewType() {
        return 3;
    }
}
