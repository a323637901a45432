/*
 * List row for a section header. createView reuses or inflates the section layout and fills its
 * separator text from the title, adding the subtitle when present. The id comes from setId after
 * construction and is reported as the item type; every instance reports view type 0 and
 * Long.MIN_VALUE as its stable id.
 */
package com.seldezo.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.util2.StringUtils;

final class SectionHeaderItem extends ContactRowBinder {

	SectionHeaderItem(String text, boolean enabled, boolean compact) {
		this.title = text;
		// Both fields are fixed here: the subtitle is always null, so only the title appears, and
		// a layoutRes of 0 makes createView fall back to R.layout.section.
		this.subtitle2 = null;
		this.enabled = enabled;
		this.layoutRes = 0;
		this.compact = compact;
	}

	@Override
	public final long getItemType() {
		return (long)this.id;
	}

	@Override
	public final int getViewType() {
		return 0;
	}

	/**
	 * Gets whether the view is enabled
	 *
	 * @return {@code true} if the view is enabled; otherwise, {@code false}.
	 */
	@Override
	public final boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public final long getStableId() {
		return Long.MIN_VALUE;
	}

	public final void setId(int id) {
		this.id = id;
	}

	@Override
	public final View createView(View view, ViewGroup group) {
		View result = view;
		boolean accessibility = SeldezoBaseApplication.isAccessibilityEnabled();
		// Returns null when no view is given and there is no parent, or no inflater, to build one.
		if (view == null) {
			if (group == null) {
				return null;
			}

			LayoutInflater inflater = LayoutInflater.from(group.getContext());
			if (inflater == null) {
				return null;
			}

			int customLayout = this.layoutRes;
			int layout = customLayout > 0 ? customLayout : R.layout.section;
			// Inflating without a parent means the layout's root layout_* attributes are not
			// applied here.
			result = inflater.inflate(layout, (ViewGroup)null);
		}

		if (result == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		TextView text = (TextView)result.findViewById(R.id.separator_text);
		// A null result from flattenWhitespace is treated as empty text.
		String title = StringUtils.flattenWhitespace(this.title);
		if (title == null) {
			title = "";
		}

		String subtitle = StringUtils.flattenWhitespace(this.subtitle2);
		if (subtitle == null) {
			subtitle = "";
		}

		// Example: title "Team", subtitle "3 online" gives "Team\n3 online", or "Team. 3 online"
		// with accessibility on. An empty title gives only the subtitle, with no separator.
		if (title.length() > 0 || subtitle.length() > 0) {
			builder.append(title);
			if (subtitle.length() > 0) {
				if (builder.length() > 0) {
					builder.append(accessibility ? ". " : "\n");
				}

				builder.append(subtitle);
			}
		}

		if (text != null) {
			text.setText(builder.subSequence(0, builder.length()));
		}

		return result;
	}


	private final String title;
	private final String subtitle2;
	private final boolean enabled;
	private int id;
	private final int layoutRes;

}
