package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ibnux.banten.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import app.chat.AppServices;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.media.MediaSink;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The audio route: a contact's voice plays on the stream of the route in use, the speaker's (music)
 * by default, as the screens' volume keys take it (AudioRouteController.getCallStreamType); a
 * Bluetooth headset picked takes it, in the server's legacy mode through the audio manager's SCO,
 * in its smart audio only while the talk button is held.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class AudioRouteTest {

    @Test
    public void voicePlaysOnTheSpeakerRouteStream() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        try (LtPeer bob = SignedInApp.contactWithBob(standIns)) {
            play(AppState.getClient(), bob, 4321);
            assertEquals(AudioManager.STREAM_MUSIC, PlayedAudio.stream);
        } finally {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** The talk screen's audio button, on a phone: its menu's earpiece item puts the voice on the call stream. */
    @Test
    public void earpiecePickedFromTheTalkScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        telephonyReadAgain();
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        ActivityController<MainActivity> main = null;
        try (LtPeer bob = SignedInApp.contactWithBob(standIns)) {
            SessionManager client = AppState.getClient();
            Contact contact = client.getContacts().findUser("bob");
            main = SignedInApp.talkScreen(contact);
            MainActivity home = main.get();

            SignedInApp.popupItem(home.findViewById(R.id.details_button_audio), R.id.menu_audio_phone).performClick();
            assertEquals(MediaSink.Route.EARPIECE, AppServices.getMediaSink().getAudioRoute());

            play(client, bob, 4322);
            assertEquals(AudioManager.STREAM_VOICE_CALL, PlayedAudio.stream);
        } finally {
            AppServices.getMediaSink().setDefaultRoute(true);
            telephonyReadAgain();
            AppState.getClient().signOut();
            if (main != null) {
                main.pause().stop().destroy();
            }
            standIns.stop();
        }
    }

    /**
     * A Bluetooth headset connects (the device's ACL broadcast): the talk screen's audio menu
     * offers it, and once it is picked a contact's voice opens the headset's audio link (SCO).
     */
    @Test
    public void bluetoothHeadsetPickedFromTheTalkScreen() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        ActivityController<MainActivity> main = null;
        try (LtPeer bob = SignedInApp.contactWithBob(standIns)) {
            SessionManager client = AppState.getClient();
            BluetoothHeadset headset = connectHeadset();
            main = SignedInApp.talkScreen(client.getContacts().findUser("bob"));

            SignedInApp.popupItem(main.get().findViewById(R.id.details_button_audio), R.id.menu_audio_bluetooth).performClick();
            assertEquals(MediaSink.Route.BLUETOOTH, AppServices.getMediaSink().getAudioRoute());
            play(client, bob, 4323);
            assertTrue(headset.isAudioConnected(headset.getConnectedDevices().get(0)));
        } finally {
            AppServices.getMediaSink().setDefaultRoute(true);
            AppState.getClient().signOut();
            if (main != null) {
                main.pause().stop().destroy();
            }
            standIns.stop();
        }
    }

    /**
     * The server's legacy Bluetooth mode (legacyBt 1, "On"), which reaches the audio route after it
     * is built: with the headset picked, the talk button held opens SCO through the audio manager
     * (setBluetoothScoOn, startBluetoothSco), not the headset's voice recognition, and the message
     * goes out.
     */
    @Test
    public void legacyBluetoothTalksOverTheAudioManagersSco() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().setting("alice", "legacyBt", 1);
        ActivityController<MainActivity> main = null;
        try (LtPeer bob = SignedInApp.contactWithBob(standIns)) {
            SignedInApp.waitFor(() -> AppState.getConfig().legacyBtEntry().getValue() == 1);
            BluetoothHeadset headset = connectHeadset();
            main = SignedInApp.talkScreen(AppState.getClient().getContacts().findUser("bob"));
            SignedInApp.popupItem(main.get().findViewById(R.id.details_button_audio), R.id.menu_audio_bluetooth).performClick();

            View talk = main.get().findViewById(R.id.round_button);
            SignedInApp.waitFor(talk::isEnabled);
            talk.draw(new Canvas(Bitmap.createBitmap(talk.getWidth(), talk.getHeight(), Bitmap.Config.ARGB_8888)));
            touch(talk, MotionEvent.ACTION_DOWN);
            String id = String.valueOf(SignedInApp.awaitOn(bob, "message").get("message_id"));
            // The recorder opens once the route is taken: its voice reaches bob.
            SignedInApp.waitFor(() -> bob.packetsOf(id).size() >= 5);
            assertTrue(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).isBluetoothScoOn());
            assertFalse(headset.isAudioConnected(headset.getConnectedDevices().get(0)));
            touch(talk, MotionEvent.ACTION_UP);
            assertEquals(id, String.valueOf(SignedInApp.awaitOn(bob, "end_message").get("message_id")));
        } finally {
            AppServices.getMediaSink().setDefaultRoute(true);
            AppState.getClient().signOut();
            if (main != null) {
                main.pause().stop().destroy();
            }
            standIns.stop();
        }
    }

    /**
     * The server's smart audio (onDemandAudioMode on), which reaches the audio route after it is
     * built: the headset picked opens no audio link (SCO); the talk button held opens it, and
     * letting go ends it.
     */
    @Test
    public void smartAudioOpensScoWhileTheTalkButtonIsHeld() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().setting("alice", "onDemandAudioMode", true);
        ActivityController<MainActivity> main = null;
        try (LtPeer bob = SignedInApp.contactWithBob(standIns)) {
            SignedInApp.waitFor(() -> AppState.getConfig().onDemandAudioModeEntry().getValue());
            BluetoothHeadset headset = connectHeadset();
            BluetoothDevice device = headset.getConnectedDevices().get(0);
            main = SignedInApp.talkScreen(AppState.getClient().getContacts().findUser("bob"));
            SignedInApp.popupItem(main.get().findViewById(R.id.details_button_audio), R.id.menu_audio_bluetooth).performClick();

            View talk = main.get().findViewById(R.id.round_button);
            SignedInApp.waitFor(talk::isEnabled);
            talk.draw(new Canvas(Bitmap.createBitmap(talk.getWidth(), talk.getHeight(), Bitmap.Config.ARGB_8888)));
            assertFalse(headset.isAudioConnected(device));
            touch(talk, MotionEvent.ACTION_DOWN);
            SignedInApp.waitFor(() -> headset.isAudioConnected(device));
            touch(talk, MotionEvent.ACTION_UP);
            SignedInApp.waitFor(() -> !headset.isAudioConnected(device));
        } finally {
            AppServices.getMediaSink().setDefaultRoute(true);
            AppState.getClient().signOut();
            if (main != null) {
                main.pause().stop().destroy();
            }
            standIns.stop();
        }
    }

    /** A Bluetooth headset connects, as the device's ACL broadcast tells; its profile proxy. */
    private static BluetoothHeadset connectHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        SignedInApp.waitFor(() -> AppServices.getMediaSink().isBluetoothConnected());
        return headset;
    }

    /** A finger down or up in the middle of the button. */
    private static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }

    /** DeviceInfo2 reads the telephony feature once a process: this test's device, then the next test's, are read again. */
    private static void telephonyReadAgain() throws Exception {
        java.lang.reflect.Field cached = app.core2.DeviceInfo2.class.getDeclaredField("cachedTelephony");
        cached.setAccessible(true);
        cached.setInt(null, -1);
    }

    /** Bob's voice message plays on alice's device to its end. */
    private static void play(SessionManager client, LtPeer bob, int id) throws Exception {
        PlayedAudio.stream = -1;
        SignedInApp.voiceFrom(bob, client, id);
        SignedInApp.waitFor(() -> PlayedAudio.stream != -1);
    }
}
