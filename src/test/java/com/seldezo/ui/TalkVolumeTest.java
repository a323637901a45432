package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The talk screen's options menu: its volume slider sets the contact's own volume, kept with the
 * account's gains (progress 55 is +15 dB).
 */
@RunWith(RobolectricTestRunner.class)
public class TalkVolumeTest {
    private StandIns standIns;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (main != null) {
            main.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void volumeSliderSetsTheContactsVolume() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "tom", "secret-b");
        standIns.lt().addContacts("alice", "tom");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(() -> client.getContacts().findUser("tom") != null);
        // A contact no other test hears: the account's stored preferences keep his volume after the test.
        Contact tom = client.getContacts().findUser("tom");
        main = SignedInApp.talkScreen(tom);
        MainActivity home = main.get();

        ((SeekBar) SignedInApp.popupItem(home.findViewById(R.id.details_button_options), R.id.volume_seek)).setProgress(55);
        assertEquals(15, AppState.getChannelInfo().getGain("tom", 0));
    }
}
