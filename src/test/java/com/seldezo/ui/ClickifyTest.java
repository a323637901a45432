package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Links in texts: which parts become links, and where a click goes. */
@RunWith(RobolectricTestRunner.class)
public class ClickifyTest {

    private final List<String> clicked = new ArrayList<>();
    private final Clickify.Span.ClickListener listener = (text, view) -> clicked.add(text);

    private static Clickify.Span[] spans(CharSequence text) {
        return ((Spanned) text).getSpans(0, text.length(), Clickify.Span.class);
    }

    @Test
    public void bracketedPartsAreLinksAndTheBracketsGo() {
        CharSequence text = Clickify.clickable("Read the [terms] and [privacy].", listener);
        assertEquals("Read the terms and privacy.", text.toString());
        Clickify.Span[] spans = spans(text);
        assertEquals(2, spans.length);
        assertEquals(9, ((Spanned) text).getSpanStart(spans[0]));
        assertEquals(14, ((Spanned) text).getSpanEnd(spans[0]));
        spans[1].onClick(new View(RuntimeEnvironment.getApplication()));
        assertEquals("privacy", clicked.get(0));
    }

    @Test
    public void textWithoutBracketsIsOneLinkAndNullStaysNull() {
        CharSequence text = Clickify.clickable("Create a channel", listener);
        assertEquals(1, spans(text).length);
        assertEquals(text.length(), ((Spanned) text).getSpanEnd(spans(text)[0]));
        assertNull(Clickify.clickable(null, listener));
    }

    @Test
    public void factoryDecidesEachPartByIndex() {
        CharSequence text = Clickify.linkify("[a] [b]", (index, part) -> index == 1 ? new kotlin.Pair<>(part, listener) : null);
        assertEquals("a b", text.toString());
        assertEquals(1, spans(text).length);
        assertEquals(2, ((Spanned) text).getSpanStart(spans(text)[0]));
    }

    @Test
    public void placeholderIsReplacedByTheLink() {
        assertEquals("Learn more: here", Clickify.formatSpan("Learn more: %link%", "%link%", "here", listener).toString());
        assertEquals("No placeholder", Clickify.formatSpan("No placeholder", "%link%", "x", listener).toString());
        CharSequence linked = Clickify.formatLink("See %link% now", "site", "https://x.example");
        assertEquals("See site now", linked.toString());
        assertEquals(4, ((Spanned) linked).getSpanStart(spans(linked)[0]));
    }

    @Test
    public void urlLinkOpensTheBrowserAndTheViewTakesClicks() {
        Application app = RuntimeEnvironment.getApplication();
        TextView view = new TextView(app);
        Clickify.setClickableText(view, Clickify.formatLink("%link%", "site", "https://site.example/a"), null);
        assertTrue(view.getMovementMethod() != null);
        new Clickify.UrlHandler("https://site.example/a").onSpanClick("site", view);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://site.example/a", started.getDataString());
    }
}
