package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextingEditTextTest {
    @Test
    public void callKeySendsOnlyWithAListener() {
        TextingEditText edit = new TextingEditText(RuntimeEnvironment.getApplication());
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CALL);
        // Without a listener the key goes on to the default handling.
        assertFalse(edit.onKeyDown(KeyEvent.KEYCODE_CALL, down));

        List<TextingEditText> sent = new ArrayList<>();
        edit.setSendListener(sent::add);
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_CALL, down));
        assertTrue(edit.onKeyUp(KeyEvent.KEYCODE_CALL, up));
        assertEquals(1, sent.size());
        assertSame(edit, sent.get(0));
    }

    @Test
    public void textModeAllows4096Characters() {
        TextingEditText edit = new TextingEditText(RuntimeEnvironment.getApplication());
        InputFilter[] filters = edit.getFilters();
        assertEquals(1, filters.length);
        assertEquals(4096, ((InputFilter.LengthFilter) filters[0]).getMax());
    }
}
