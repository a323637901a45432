package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.List;

import app.channel.Channel2;
import app.core2.AppState;
import app.language.TextFormatter;
import com.seldezo.ui.settings.appearance.SettingsAppearanceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's texts as its TextFormatter gives them: a toast, a toast naming a channel, an error
 * code; the Appearance screen's Language list offers each pack of assets lng/ once.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    @Test
    public void toastsAndErrorsComeFromTheEnglishPack() throws Exception {
        TextFormatter texts = AppState.getLanguageManager();
        long until = System.currentTimeMillis() + 10_000;
        while (!"Two-step verification".equals(texts.lookupString("2fa_title")) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Your status was set to Busy.", texts.formatToast(2, null, null, null, 0));
        assertEquals("ops is busy. Try again in a moment.", texts.formatToast(6, new Channel2("ops"), null, null, 0));
        assertEquals("Wrong username or password.", texts.formatError(2, null).toString());
    }

    @Test
    public void languageListShowsEachPackOnce() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null
                && "Two-step verification".equals(AppState.getLanguageManager().lookupString("2fa_title")));
        ActivityController<SettingsAppearanceActivity> appearance = Robolectric.buildActivity(SettingsAppearanceActivity.class).setup();
        SpinnerAdapter names = ((Spinner) appearance.get().findViewById(R.id.languageSpinner)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++) {
            shown.add(names.getItem(i).toString());
        }
        assertEquals(List.of("System language", "English"), shown);
        appearance.pause().stop().destroy();
    }

    @Test
    public void reloadingTheLanguagesKeepsEachPackOnce() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized()
                && AppState.getLanguageManager().getUnits().length > 0);
        LocaleManager manager = (LocaleManager) AppState.getLanguageManager();
        int packs = manager.getUnits().length;
        LocaleManager.loadLocales(manager);
        assertEquals(packs, manager.getUnits().length);
    }
}
