package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.util.AttributeSet;

import com.ibnux.banten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopicTextViewTest {
    @Test
    public void textColorComesFromTheLayoutAttributeElseWhite() {
        AttributeSet colored = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.topicTextViewC_textColor, "#ff00ff00")
                .build();
        TopicTextView view = new TopicTextView(RuntimeEnvironment.getApplication(), colored);
        assertEquals(0xff00ff00, view.getCurrentTextColor());

        AttributeSet plain = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.topicTextViewB_cornerRadius, "4px")
                .build();
        TopicTextView other = new TopicTextView(RuntimeEnvironment.getApplication(), plain);
        assertEquals(Color.WHITE, other.getCurrentTextColor());
    }
}
