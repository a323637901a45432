package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewUpperCaseTest {
    @Test
    public void showsTextInCapitalsWithoutItsStyles() {
        TextViewUpperCase view = new TextViewUpperCase(RuntimeEnvironment.getApplication());
        SpannableString text = new SpannableString("Straße 5b");
        text.setSpan(new StyleSpan(1), 0, 3, 0);

        view.setText(text);

        // One char at a time: ß has no single-char capital and stays, the length is kept.
        assertEquals("STRAßE 5B", view.getText().toString());
        assertFalse(view.getText() instanceof Spanned
                && ((Spanned) view.getText()).getSpans(0, 9, StyleSpan.class).length > 0);
    }
}
