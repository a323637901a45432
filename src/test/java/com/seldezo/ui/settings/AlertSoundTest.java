package com.seldezo.ui.settings;

import java.io.InputStream;
import java.util.List;

import android.view.View;

import androidx.lifecycle.ViewModelProvider;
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

import app.caldalor.NotificationSoundSettingViewModel;
import app.caldalor.NotificationSettingsViewModel;
import app.core2.AppState;
import com.seldezo.ui.PlayedAudio;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.settings.notifications.SettingsNotificationsActivity;

/**
 * The alert sound: in the notification settings, switching the alert row's sound on plays it,
 * the asset snd/alert.wav read by the app's WAV reader and played by its player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class AlertSoundTest {
    private ActivityController<SettingsNotificationsActivity> screen;

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    @Test
    public void alertRowsSoundSwitchedOnPlaysTheAlertWav() throws Exception {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        screen = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        String alert = AppState.getLanguageManager().getString("options_alert_message");
        // The alert row, scrolled into view.
        List<?> items = new ViewModelProvider(screen.get()).get(NotificationSettingsViewModel.class).getItems().getValue();
        int row = 0;
        while (!(items.get(row) instanceof NotificationSoundSettingViewModel
                && alert.equals(((NotificationSoundSettingViewModel) items.get(row)).getTitle().getValue()))) {
            row++;
        }
        list.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        View sound = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.sound_button);
        // Off, then on: the switch to on previews the sound.
        sound.performClick();
        SignedInApp.waitFor(() -> !AppState.getConfig().incomingAlertMessageEntry().getValue());
        PlayedAudio.clear();
        sound.performClick();
        byte[] wav;
        try (InputStream in = SeldezoBaseApplication.getInstance().getAssets().open("snd/alert.wav")) {
            wav = in.readAllBytes();
        }
        PlayedAudio.awaitPlayed(wav);
    }
}
