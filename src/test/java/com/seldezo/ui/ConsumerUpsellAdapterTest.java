package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.util.Arrays;
import java.util.Collections;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upsell page list: a header row, then one row per entry that has an icon. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerUpsellAdapterTest {

    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void headerThenEntryRows() {
        ConsumerUpsellAdapter adapter = new ConsumerUpsellAdapter();
        adapter.setTitle("Go further");
        adapter.setSubtitle("Team features");
        adapter.setEntries(Arrays.asList(new Pair<>("Channels", "Big groups"), new Pair<>("History", "Replay")));
        adapter.setIcons(Arrays.asList("channels.png", "history.png"));
        assertEquals(3, adapter.getCount());
        assertFalse(adapter.isEmpty());

        View header = adapter.getView(0, null, parent);
        assertEquals("Go further", text(header, R.id.consumerUpsellTitle));
        assertEquals(View.VISIBLE, header.findViewById(R.id.consumerUpsellTitleSubtitleLayout).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.consumerUpsellItemImageView).getVisibility());

        View row = adapter.getView(2, header, parent);
        assertEquals("History", text(row, R.id.consumerUpsellItemTitleTextView));
        assertEquals("Replay", text(row, R.id.consumerUpsellItemSubtitleTextView));
        assertEquals(View.GONE, row.findViewById(R.id.consumerUpsellTitleSubtitleLayout).getVisibility());
    }

    @Test
    public void entryWithoutIconStaysBlankAndListCountsEmpty() {
        ConsumerUpsellAdapter adapter = new ConsumerUpsellAdapter();
        assertEquals(0, adapter.getCount());
        adapter.setEntries(Collections.singletonList(new Pair<>("Channels", "Big groups")));
        adapter.setIcons(Collections.emptyList());
        assertTrue(adapter.isEmpty());
        View row = adapter.getView(1, null, parent);
        assertEquals("", text(row, R.id.consumerUpsellItemTitleTextView));
    }
}
