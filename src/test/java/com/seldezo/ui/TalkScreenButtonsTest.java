package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ibnux.banten.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A contact's talk screen, its own buttons: the talk button talks to him, the image button opens the
 * picker on the camera (MainActivity.handleContactMenu's image items, which had only opened the
 * talk screen again); a channel's image button follows the pictures setting its owner saves.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkScreenButtonsTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // A phone with a microphone the app may record, as the talk button needs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        main = SignedInApp.talkScreen(AppState.getClient().getContacts().findUser("bob"));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        AppState.getConfig().voxEnabledEntry().setValue(false);
        main.pause().stop().destroy();
        bob.close();
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void talkButtonTalksToTheContact() throws Exception {
        View talk = main.get().findViewById(R.id.round_button);
        SignedInApp.waitFor(talk::isEnabled);
        // Drawn, as on a device: the button places its round shape, which takes the touches, as it draws.
        talk.draw(new Canvas(Bitmap.createBitmap(talk.getWidth(), talk.getHeight(), Bitmap.Config.ARGB_8888)));
        // Held down, as the default hold-to-talk mode takes it, and let go.
        touch(talk, MotionEvent.ACTION_DOWN);
        String id = String.valueOf(SignedInApp.awaitOn(bob, "message").get("message_id"));
        // The header shows the message (bound again as his status brings his key: Connecting…, its time).
        View header = main.get().findViewById(R.id.details_contact_wrapper);
        String available = AppState.getLanguageManager().lookupString("status_available");
        SignedInApp.waitFor(() -> !HistoryRowsTest.shows(header, available));
        touch(talk, MotionEvent.ACTION_UP);
        assertEquals(id, String.valueOf(SignedInApp.awaitOn(bob, "end_message").get("message_id")));
        // Once it ended, the header reads the contact's state again.
        SignedInApp.waitFor(() -> HistoryRowsTest.shows(header, available), 5);
    }

    @Test
    public void voxButtonTalksOnceTheMicrophoneHearsSpeech() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        View vox = main.get().findViewById(R.id.details_button_vox);
        SignedInApp.waitFor(() -> vox.getVisibility() == View.VISIBLE);
        vox.performClick();
        String id = String.valueOf(SignedInApp.awaitOn(bob, "message").get("message_id"));
        // Off again: the message it started ends.
        vox.performClick();
        assertEquals(id, String.valueOf(SignedInApp.awaitOn(bob, "end_message").get("message_id")));
    }

    @Test
    public void imageButtonOpensThePicker() throws Exception {
        MainActivity home = main.get();
        home.findViewById(R.id.details_button_image).performClick();
        SignedInApp.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickActivity.class.getName(), pick.getComponent().getClassName());
    }

    @Test
    public void channelImageButtonFollowsItsOwnersPictureSetting() throws Exception {
        standIns.lt().addChannel("team", "bob", false, java.util.List.of("alice", "bob"));
        MainActivity home = main.get();
        home.openContact(SignedInApp.connectChannel(AppState.getClient(), "team"), 1);
        View image = home.findViewById(R.id.details_button_image);
        // A new channel lets everyone send pictures, as its settings screen shows its owner.
        SignedInApp.waitFor(image::isShown);
        // He saves "Administrators only", then "Everyone": alice, connected, follows each.
        bob.command(Map.of("command", "update_profile", "profile", Map.of("channel", "team", "img", "admin")));
        SignedInApp.waitFor(() -> !image.isShown());
        bob.command(Map.of("command", "update_profile", "profile", Map.of("channel", "team", "img", "open")));
        SignedInApp.waitFor(image::isShown);
    }

    /** A finger down or up in the middle of the button. */
    private static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }
}
