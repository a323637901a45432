/*
 * Integer label identifiers; four are constant expressions inlined into callers at compile time,
 * while the two set in the static block are read at run time.
 */
package app.resourceids;

public final class LabelIds {

    public static final int amp_label_copied;

    public static final int amp_label_copy = 2131886108;

    public static final int amp_label_device_id = 2131886109;

    public static final int amp_label_not_avail;

    public static final int amp_label_user_id = 2131886111;

    public static final int amp_label_user_info = 2131886112;

    static {
        amp_label_copied = 2131886107;
        amp_label_not_avail = 2131886110;
    }
}
