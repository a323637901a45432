package com.seldezo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.core2.AppState;
import app.core2.AppStorage;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.settings.appearance.SettingsAppearanceActivity;
import com.seldezo.ui.settings.root.SettingsRootActivity;

/**
 * The settings list's Appearance row opens the appearance screen; picking the other theme there
 * stores it in local storage and the screen comes back in that theme.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row of the settings list on screen
public class AppearanceSettingsTest {
    private ActivityController<SettingsRootActivity> root;
    private ActivityController<SettingsAppearanceActivity> appearance;

    @After
    public void tearDown() {
        appearance.pause().stop().destroy();
        root.pause().stop().destroy();
    }

    @Test
    public void themePickedIsStoredAndApplied() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        root = Robolectric.buildActivity(SettingsRootActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        RecyclerView list = root.get().findViewById(R.id.recyclerView);
        String title = AppState.getLanguageManager().getString("options_appearance");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
            }
        }
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        assertEquals(SettingsAppearanceActivity.class.getName(), next.getComponent().getClassName());

        boolean white = AppState.getConfig().booleanEntryAlias().getValue();
        appearance = Robolectric.buildActivity(SettingsAppearanceActivity.class, next).setup();
        Spinner theme = appearance.get().findViewById(R.id.themeSpinner);
        assertEquals(white ? 1 : 0, theme.getSelectedItemPosition());
        theme.setSelection(white ? 0 : 1);
        ShadowLooper.idleMainLooper();

        assertEquals(white ? 0 : 1, AppStorage.getInstance().getInt2("theme", -1));
        assertEquals(white ? R.style.Black_NoActionBar : R.style.White_NoActionBar, appearance.get().getSelectedIndex());
    }
}
