package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import app.sort.ParsedLink;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;

/**
 * Clickable text. A part of a text in square brackets, "Read the [terms]", is a link; a text with
 * no brackets is one link as a whole. Placeholders such as "%link%" are replaced by a link.
 */
public final class Clickify {

    private Clickify() {
    }

    /**
     * A link in a text: a click hands the link's text and the clicked view to the listener.
     */
    public static final class Span extends ClickableSpan {
        public interface ClickListener {
            void onSpanClick(String text, View view);
        }

        private final String text;
        private final ClickListener listener;

        public Span(String text, ClickListener listener) {
            this.text = text;
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (listener != null) {
                listener.onSpanClick(text, widget);
            }
        }
    }

    /**
     * Opens its URL in the app that handles it.
     */
    public static final class UrlHandler implements Span.ClickListener {
        private final String url;

        public UrlHandler(String url) {
            this.url = url;
        }

        @Override
        public void onSpanClick(String text, View view) {
            if (url == null || url.isEmpty() || view == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                view.getContext().startActivity(intent);
            } catch (Throwable ignored) {
                // No app opens the link
            }
        }
    }

    /**
     * Lets the links of the view's text take clicks.
     */
    public static void enableLinks(@Nullable TextView view) {
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The bracketed parts of the text, or the whole text, become links to the listener.
     */
    @Nullable
    public static CharSequence clickable(@Nullable CharSequence text, Span.ClickListener listener) {
        return linkify(text, (index, part) -> new Pair<>(part, listener));
    }

    /**
     * The factory gets each bracketed part's index (from 0) and text, and returns a pair of the
     * shown text and its target, a URL or a Span.ClickListener; a null pair leaves the part plain.
     */
    @Nullable
    public static CharSequence linkify(@Nullable CharSequence text, Function2<? super Integer, ? super String, ?> factory) {
        if (text == null) {
            return null;
        }
        String source = text.toString();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int index = 0;
        int pos = 0;
        boolean bracketed = false;
        while (pos < source.length()) {
            int open = source.indexOf('[', pos);
            int close = (open < 0) ? -1 : source.indexOf(']', open + 1);
            if (close < 0) {
                break;
            }
            bracketed = true;
            builder.append(source, pos, open);
            appendLink(builder, source.substring(open + 1, close), factory.invoke(index++, source.substring(open + 1, close)));
            pos = close + 1;
        }
        if (!bracketed) {
            appendLink(builder, source, factory.invoke(0, source));
            return builder;
        }
        builder.append(source, pos, source.length());
        return builder;
    }

    /**
     * The text with each parsed link (from its start to its end) opening its target; without
     * links the text comes back as it is.
     */
    @Nullable
    public static CharSequence linkify(@Nullable CharSequence text, @Nullable List<ParsedLink> links) {
        if (text == null || links == null || links.isEmpty()) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (ParsedLink link : links) {
            int start = link.getExtra();
            int end = link.getOption();
            if (start >= 0 && end <= builder.length() && start < end) {
                String label = builder.subSequence(start, end).toString();
                builder.setSpan(new Span(label, new UrlHandler(link.toString())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * Replaces the first placeholder in the format by the text as a link to the listener, whose
     * click hands the listener the placeholder.
     */
    @Nullable
    public static CharSequence formatSpan(@Nullable CharSequence format, @NonNull String placeholder, @Nullable String text, Span.ClickListener listener) {
        if (format == null) {
            return null;
        }
        String source = format.toString();
        int at = source.indexOf(placeholder);
        if (at < 0) {
            return format;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(source.substring(0, at));
        builder.append((text != null) ? text : "");
        builder.setSpan(new Span(placeholder, listener), at, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(source.substring(at + placeholder.length()));
        return builder;
    }

    /**
     * Replaces "%link%" in the format by the link text, opening the URL.
     */
    @Nullable
    public static CharSequence formatLink(@Nullable CharSequence format, @Nullable String linkText, @Nullable String url) {
        return formatSpan(format, "%link%", linkText, new UrlHandler(url));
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

    /**
     * Shows the text in the view with its bracketed parts, or all of it, as links to the listener.
     */
    public static void setClickableText(@Nullable TextView view, @Nullable CharSequence text, Span.ClickListener listener) {
        if (view == null) {
            return;
        }
        view.setText(clickable(text, listener));
        enableLinks(view);
    }

    /**
     * Shows the text in the view, then on a new line linkText as a link to the listener. Without a
     * link text the text shows alone.
     */
    public static void makeClickable(@Nullable TextView view, @Nullable String text, @Nullable String linkText, Span.ClickListener listener) {
        if (view == null) {
            return;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(text != null ? text : "");
        if (linkText != null && !linkText.isEmpty()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            appendLink(sb, linkText, new Pair<>(linkText, listener));
        }
        view.setText(sb);
        enableLinks(view);
    }

    private static void appendLink(SpannableStringBuilder builder, String part, @Nullable Object pair) {
        if (!(pair instanceof Pair)) {
            builder.append(part);
            return;
        }
        Object shown = ((Pair<?, ?>) pair).getFirst();
        Object target = ((Pair<?, ?>) pair).getSecond();
        String label = (shown != null) ? shown.toString() : part;
        Span.ClickListener listener = (target instanceof Span.ClickListener) ? (Span.ClickListener) target
            : new UrlHandler((target != null) ? target.toString() : null);
        int start = builder.length();
        builder.append(label);
        builder.setSpan(new Span(label, listener), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
