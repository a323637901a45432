package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ibnux.banten.R;

public final class ContactSpinnerAdapter extends ArrayAdapter<CharSequence> {

    private boolean subtitlesEnabled;

    private void updateSubtitle(View v, int position) {
        int count = getCount();
        if (position < 0 || position >= count) {
            return;
        }
        CharSequence item = getItem(position);
        if (item instanceof SubtitleItem) {
            SubtitleItem item2 = (SubtitleItem) item;
            CharSequence primary = item2.getPrimary();
            CharSequence secondary = item2.getSecondary();
            if (primary != null && (primary.length() > 0) && secondary != null && (secondary.length() > 0)) {
                View textView = v.findViewById(android.R.id.text1);
                if (textView instanceof TextView) {
                    TextView textView2 = (TextView) textView;
                    textView2.setSingleLine(false);
                    textView2.setMaxLines(3);
                    textView2.setText(UiUtils.joinWithSmallSecondLine(textView2, primary, secondary));
                    textView2.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        if (v != null) {
            this.updateSubtitle(v, position);
        }
        return v;
    }

    @NonNull
    @Override
    public final View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (this.subtitlesEnabled) {
            this.updateSubtitle(v, position);
        }
        return v;
    }

    public ContactSpinnerAdapter(Context context) {
        super(context, R.layout.spinner_view_item);
    }

    public final void addSubtitleItem(CharSequence primary, CharSequence secondary) {
        this.add((new SubtitleItem(primary, secondary)));
    }

    public final void enableSubtitles() {
        this.subtitlesEnabled = true;
    }

    private static final class SubtitleItem implements CharSequence {

        private CharSequence primary;
        private CharSequence secondary;

        public final CharSequence getSecondary() {
            return this.secondary;
        }

        public final CharSequence getPrimary() {
            return this.primary;
        }

        @Override
        public final char charAt(int index) {
            CharSequence text = this.primary;
            return text != null ? text.charAt(index) : '\u0000';
        }

        @Override
        public final int length() {
            CharSequence text = this.primary;
            return text != null ? text.length() : 0;
        }

        @Override
        public final CharSequence subSequence(int start, int end) {
            CharSequence text = this.primary;
            return text != null ? text.subSequence(start, end) : null;
        }

        @NonNull
        @Override
        public final String toString() {
            CharSequence text = this.primary;
            if (text != null) {
                return text.toString();
            }
            return super.toString();
        }

        public SubtitleItem(CharSequence primary, CharSequence secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }
}
