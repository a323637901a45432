/*
 * Builds and updates menu rows inflated from the menu_item layout, each with an optional icon,
 * check box, text and info line. createMenuItem and setMenuItem bind a whole row, and the other
 * public methods change one part of an existing row. Each change that can affect the icon or check
 * box ends in layoutMenuItem. That method uses the text's horizontal gravity to decide whether
 * empty icon and check slots collapse or keep their space.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.core2.ImageUtils;
import app.icons.IconTint;
import app.icons.Icons;

@SuppressLint({"InflateParams"})
public final class MenuItemHelper {
    public static ViewGroup createMenuItem(Context context, int id, String icon, CharSequence text, View.OnClickListener listener) {
        // Inflating without a parent view means the root's own layout params in the XML are not
        // applied, which the InflateParams suppression acknowledges.
        ViewGroup view = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.menu_item, null);
        view.setId(id);
        view.setVisibility(View.VISIBLE);
        bindMenuItem(view, icon, text, listener);
        return view;
    }

    // Sets the check box state, and shows the check slot only when visibility is true; a null view
    // is ignored.
    public static void setMenuItemChecked(View view, boolean visibility, boolean checked) {
        if (view == null) return;
        ImageView image = view.findViewById(R.id.menu_image);
        View parentView = view.findViewById(R.id.menu_check_parent);
        CheckBox checkbox = null;
        if (parentView != null) {
            checkbox = parentView.findViewById(R.id.menu_check);
        }
        TextView text = view.findViewById(R.id.menu_text);
        if (checkbox != null) {
            checkbox.setChecked(checked);
        }
        layoutMenuItem(image, parentView, text, visibility);
    }

    // Replaces the icon and runs layout again with the check slot's current visibility, so an icon
    // change neither shows nor hides the check box.
    private static void applyMenuIcon(View view, String icon) {
        IconTint iconTint = IconTint.DEFAULT;
        ImageView image = view.findViewById(R.id.menu_image);
        View parentView = view.findViewById(R.id.menu_check_parent);
        TextView texView = view.findViewById(R.id.menu_text);
        Icons.setDrawableForStyle(image, icon, iconTint);
        boolean isSelected = parentView != null && parentView.getVisibility() == View.VISIBLE;
        layoutMenuItem(image, parentView, texView, isSelected);
    }

    // Null info is shown as empty text, and the info line is GONE whenever ImageUtils.isEmpty
    // reports the info as empty. parent must contain a menu_info view, or a NullPointerException
    // follows.
    public static void setMenuInfo(View parent, CharSequence info) {
        TextView tv = parent.findViewById(R.id.menu_info);
        tv.setText(info == null ? "" : info);
        tv.setVisibility(ImageUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
    }

    // Resets a row to a fresh state: visible, unchecked, check slot hidden, and text set, with
    // null treated as empty. A null parent is ignored.
    private static void bindMenuItem(View parent, String icon, CharSequence name, View.OnClickListener taskOnClickListener) {
        IconTint iconTint = IconTint.DEFAULT;
        if (parent == null) {
            return;
        }

        parent.setVisibility(View.VISIBLE);
        ImageView imageView = parent.findViewById(R.id.menu_image);
        View frameLayout = parent.findViewById(R.id.menu_check_parent);
        CheckBox checkBox = null;
        if (frameLayout != null) {
            checkBox = frameLayout.findViewById(R.id.menu_check);
        }
        TextView textView = parent.findViewById(R.id.menu_text);
        if (imageView != null) {
            Icons.setDrawableForStyle(imageView, icon, iconTint);
        }
        if (checkBox != null) {
            checkBox.setChecked(false);
        }
        if (textView != null) {
            if (name == null) {
                name = "";
            }
            textView.setText(name);
            textView.setPadding(0, textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }

        parent.setOnClickListener(taskOnClickListener);
        // A row without a listener is neither focusable nor clickable.
        parent.setFocusable(taskOnClickListener != null);
        parent.setClickable(taskOnClickListener != null);
        layoutMenuItem(imageView, frameLayout, textView, false);
    }

    // Left-aligned text hides empty slots; otherwise they keep their space.
    private static void layoutMenuItem(ImageView imageView, View checkParent, TextView textView, boolean showCheck) {
        boolean hasIcon = imageView != null && imageView.getDrawable() != null;
        // The mask 7 keeps the horizontal gravity bits. 3 is Gravity.LEFT, and Gravity.START also
        // gives 3 here.
        boolean leftAligned = textView != null && (textView.getGravity() & 7) == 3;
        if (leftAligned) {
            if (imageView != null) {
                imageView.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
            }
            if (checkParent != null) {
                checkParent.setVisibility(showCheck ? View.VISIBLE : View.GONE);
            }
        } else {
            // Example for centered text: with an icon and showCheck false, the icon is VISIBLE and
            // the check is INVISIBLE. With no icon and showCheck true, the icon is INVISIBLE and
            // the check is VISIBLE. With neither, both are GONE.
            if (imageView != null) {
                imageView.setVisibility(hasIcon ? View.VISIBLE : showCheck ? View.INVISIBLE : View.GONE);
            }
            if (checkParent != null) {
                int visibility;
                if (showCheck) {
                    visibility = View.VISIBLE;
                } else if (hasIcon) {
                    visibility = View.INVISIBLE;
                } else {
                    visibility = View.GONE;
                }
                checkParent.setVisibility(visibility);
            }
        }
    }

    public static void setMenuIcon(View view, String icon) {
        applyMenuIcon(view, icon);
    }

    public static void setMenuImage(View view, String icon) {
        applyMenuIcon(view, icon);
    }

    // Changes only the text, with null treated as empty, and does not run layout again. A null
    // view is ignored, but a view without menu_text throws NullPointerException.
    public static void setMenuText(View view, CharSequence text) {
        if (view != null) {
            TextView menuTextView = view.findViewById(R.id.menu_text);
            menuTextView.setText(text == null ? "" : text);
        }
    }

    // A full rebind, which also unchecks and hides the check box.
    public static void setMenuItem(View parent, String icon, CharSequence name, View.OnClickListener taskOnClickListener) {
        bindMenuItem(parent, icon, name, taskOnClickListener);
    }
}
