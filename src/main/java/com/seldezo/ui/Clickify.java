package com.seldezo.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

/**
 * Text with clickable links.
 */
public final class Clickify {
    private Clickify() {
    }

    /**
     * The text, then on a new line linkText opening url. Without a link text or url the text comes
     * back alone.
     */
    public static CharSequence makeLink(String text, String linkText, String url) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text != null ? text : "");
        if (linkText == null || linkText.isEmpty() || url == null || url.isEmpty()) {
            return sb;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        int start = sb.length();
        sb.append(linkText);
        sb.setSpan(new URLSpan(url), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
