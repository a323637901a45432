package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.ibnux.banten.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.chat.SessionManager;
import app.core2.AppState;
import app.settings.SettingsMenu;
import stubs.server.StandIns;

/**
 * A channel's QR code: its profile's QR button shows the code, and the add-channel screen's scanner
 * reads it and opens that channel's profile. The account's own profile shows the user's code, and
 * its save button puts the image in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelQrCodeTest {
    private StandIns standIns;
    private final List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void scannedChannelCodeOpensTheChannelProfile() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity home = start(MainActivity.class, null);
        MainActivity.openContactProfileFor(home, "team", 1);
        ProfileActivity profile = start(ProfileActivity.class, shadowOf(home).getNextStartedActivity());
        SignedInApp.waitFor(() -> profile.findViewById(R.id.profile_view_qr_code).isShown());
        profile.findViewById(R.id.profile_view_qr_code).performClick();
        QRCodeDisplayActivity display = start(QRCodeDisplayActivity.class, shadowOf(profile).getNextStartedActivity());
        Bitmap code = ((BitmapDrawable) ((ImageView) display.findViewById(R.id.image_view)).getDrawable()).getBitmap();

        AddChannelActivity add = start(AddChannelActivity.class, new Intent(home, AddChannelActivity.class));
        add.findViewById(R.id.add_channel_scan).performClick();
        QRCodeCaptureActivity camera = start(QRCodeCaptureActivity.class, shadowOf(add).getNextStartedActivity());
        camera.surfaceCreated(((CameraSurfaceView) camera.findViewById(R.id.preview_view)).getSurfaceView().getHolder());
        Camera device = ReflectionHelpers.getField(camera.getCaptureController(), "camera");
        shadowOf(device).invokePreviewCallback(frame(code));
        Intent[] opened = new Intent[1];
        SignedInApp.waitFor(() -> (opened[0] = shadowOf(camera).getNextStartedActivity()) != null);
        assertEquals(ProfileActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("team", opened[0].getStringExtra("contact_name"));
        assertEquals(1, opened[0].getIntExtra("contact_type", -1));
    }

    @Test
    public void ownCodeSavedToTheGallery() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret1");
        ProfileActivity profile = start(ProfileActivity.class, new SettingsMenu().getProfileIntent());
        SignedInApp.waitFor(() -> profile.findViewById(R.id.profile_view_qr_code).isShown());
        profile.findViewById(R.id.profile_view_qr_code).performClick();
        QRCodeDisplayActivity display = start(QRCodeDisplayActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals("Others can scan this code to add you.", ((TextView) display.findViewById(R.id.description)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) display.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        assertEquals("https://p.example/users/s?name=alice", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

        ContentResolver resolver = display.getContentResolver();
        // The device's media store numbers the next image 1; its file is kept here.
        shadowOf(resolver).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        display.findViewById(R.id.qr_display_save_image).performClick();
        SignedInApp.waitFor(() -> "Picture saved".equals(SignedInApp.toastText()));
        assertEquals("image/jpeg", shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        assertTrue(saved.size() > 0);
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** A 640x480 preview frame (the camera's luminance plane) with the shown code, 260 pixels wide, in its middle. */
    private static byte[] frame(Bitmap code) {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        for (int y = 0; y < 260; y++) {
            for (int x = 0; x < 260; x++) {
                if ((code.getPixel(x * code.getWidth() / 260, y * code.getHeight() / 260) & 0xff) < 0x80) {
                    frame[(110 + y) * 640 + 190 + x] = 0;
                }
            }
        }
        return frame;
    }
}
