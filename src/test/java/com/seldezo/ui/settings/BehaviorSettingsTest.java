package com.seldezo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibnux.banten.R;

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
import com.seldezo.ui.SigninActivity;
import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity;
import com.seldezo.ui.settings.root.SettingsRootActivity;

/**
 * The sign-in screen's Options item opens the settings list, whose Behaviour row opens the
 * behaviour settings; switching "start at boot" there stores it where the boot handler reads it,
 * and the next start reads it back and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row of the settings list on screen
public class BehaviorSettingsTest {

    @Test
    public void startAtBootSwitchReachesTheBootHandlersSetting() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        ActivityController<SigninActivity> signin = Robolectric.buildActivity(SigninActivity.class).setup();
        shadowOf(signin.get()).clickMenuItem(R.id.menu_options);
        Intent next = shadowOf(signin.get()).getNextStartedActivity();
        assertEquals(SettingsRootActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<SettingsRootActivity> root = Robolectric.buildActivity(SettingsRootActivity.class, next).setup().visible();
        ShadowLooper.idleMainLooper();
        RecyclerView list = root.get().findViewById(R.id.recyclerView);
        String behaviour = AppState.getLanguageManager().getString("options_behavior");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (behaviour.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
            }
        }
        next = shadowOf(root.get()).getNextStartedActivity();
        assertEquals(SettingsBehaviorActivity.class.getName(), next.getComponent().getClassName());

        boolean atBoot = AppState.getConfig().autostartEntry().getValue();
        ActivityController<SettingsBehaviorActivity> behavior = Robolectric.buildActivity(SettingsBehaviorActivity.class, next).setup();
        CompoundButton autoStart = behavior.get().findViewById(R.id.autoStartSwitch);
        assertEquals(atBoot, autoStart.isChecked());
        autoStart.setChecked(!atBoot);
        behavior.get().finish();
        behavior.pause().stop().destroy();
        assertEquals(!atBoot, AppState.getConfig().autostartEntry().getValue());

        // Once saved, a new start on the same stored data reads it and the screen shows it.
        SignedInApp.waitFor(() -> AppState.getConfig().describe().equals(AppStorage.getInstance().getSecret("config")));
        assertEquals(!atBoot, SeldezoBaseApplication.createSessionManager(SeldezoBaseApplication.getInstance()).autostartEntry().getValue());
        behavior = Robolectric.buildActivity(SettingsBehaviorActivity.class, next).setup();
        assertEquals(!atBoot, ((CompoundButton) behavior.get().findViewById(R.id.autoStartSwitch)).isChecked());
        behavior.pause().stop().destroy();

        root.pause().stop().destroy();
        signin.pause().stop().destroy();
    }
}
