package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibnux.banten.R;
import com.ibnux.banten.banten.shared.databinding.SettingsItemHighlightedBinding;
import com.seldezo.ui.SignedInApp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings list binds its rows through the data binding runtime. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterBindingTest {
    @Test
    public void rowShowsItsItemAndLaunchesIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent audio = new Intent("settings.AUDIO").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SettingsAdapter adapter = new SettingsAdapter();
        adapter.setItems(Arrays.asList(
                new SettingsMenuItem("Audio", "Volume and gain", audio, true),
                new SettingsMenuItem("History", "Storage", new Intent("settings.HISTORY"), false)));
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(1));

        FrameLayout parent = new FrameLayout(app);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 1);
        adapter.onBindViewHolder(holder, 0);
        assertTrue(androidx.databinding.DataBindingUtil.getBinding(holder.itemView) instanceof SettingsItemHighlightedBinding);
        assertEquals("Audio", ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Volume and gain", ((TextView) holder.itemView.findViewById(R.id.description)).getText().toString());

        holder.itemView.performClick();
        assertEquals("settings.AUDIO", shadowOf(app).getNextStartedActivity().getAction());

        RecyclerView.ViewHolder plain = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(plain, 1);
        assertEquals("History", ((TextView) plain.itemView.findViewById(R.id.title)).getText().toString());
    }

    /** A highlighted row keeps its light panel on the dark theme too, so its words are drawn dark on it. */
    @Test
    public void highlightedRowReadsOnItsPanelOnTheDarkTheme() {
        SettingsAdapter adapter = new SettingsAdapter();
        adapter.setItems(Arrays.asList(new SettingsMenuItem("Profile", "Name and picture", new Intent("settings.PROFILE"), true)));
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Black_NoActionBar));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        for (int id : new int[] {R.id.title, R.id.description}) {
            TextView text = holder.itemView.findViewById(id);
            assertTrue(Integer.toHexString(text.getCurrentTextColor()), SignedInApp.contrast(text) > 3);
        }
    }
}
