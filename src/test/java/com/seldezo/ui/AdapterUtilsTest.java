package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.widget.ListView;

import com.ibnux.banten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Placeholders styled in texts, and the item adapter found behind a list's wrappers. */
@RunWith(RobolectricTestRunner.class)
public class AdapterUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void placeholderIsReplacedAndOnlyTheReplacementIsStyled() {
        CharSequence text = AdapterUtils.createPlaceholderSpan(app, "Hi %s!", "%s", "you", R.style.TextStyle_White_Link);
        assertEquals("Hi you!", text.toString());
        TextAppearanceSpan[] spans = ((Spanned) text).getSpans(0, text.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(3, ((Spanned) text).getSpanStart(spans[0]));
        assertEquals(6, ((Spanned) text).getSpanEnd(spans[0]));

        assertEquals("No placeholder", AdapterUtils.createPlaceholderSpan(app, "No placeholder", "%s", "x", R.style.TextStyle_White_Link));
        assertNull(AdapterUtils.createPlaceholderSpan(app, null, "%s", "x", R.style.TextStyle_White_Link));
    }

    @Test
    public void secondLineIsColouredOnlyWithAnOpaqueColour() {
        Spanned coloured = (Spanned) AdapterUtils.joinColoredText("ab", "cd", 0xFFFF0000);
        assertEquals("ab\ncd", coloured.toString());
        ForegroundColorSpan[] spans = coloured.getSpans(0, coloured.length(), ForegroundColorSpan.class);
        assertEquals(2, coloured.getSpanStart(spans[0]));
        Spanned plain = (Spanned) AdapterUtils.joinColoredText("ab", "cd", 0x00FF0000);
        assertEquals(0, plain.getSpans(0, plain.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void adapterIsFoundBehindHeaderWrapper() {
        ListView list = new ListView(app);
        ItemListAdapter adapter = new ItemListAdapter();
        list.addHeaderView(new android.view.View(app));
        list.setAdapter(adapter);
        assertSame(adapter, AdapterUtils.getAdapterOf(list));
        assertNull(AdapterUtils.getAdapterOf(null));
    }
}
