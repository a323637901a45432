package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ibnux.banten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * QR sign-in: the sign-in screen's QR button opens the scanner, a camera frame showing a team's
 * sign-in code is decoded, its credentials are fetched from the network's host and the screen
 * signs in with them to the network the code names.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QrSignInTest {
    @Test
    public void scannedCodeSignsIn() throws Exception {
        StandIns.Config c = SignedInApp.ownHttps("alice", "secret-a");
        c.asoCodes.put("c0de", "alice");
        // A network name of this test's own (the JVM keeps addresses it looked up for a while).
        c.network = "qrteam";
        StandIns standIns = SignedInApp.start(c);
        ActivityController<SigninActivity> signin = null;
        ActivityController<QRCodeCaptureActivity> scanner = null;
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            signin = Robolectric.buildActivity(SigninActivity.class).setup();
            signin.get().findViewById(R.id.login_network_qr_button).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(signin.get()).getNextStartedActivityForResult();
            scanner = scanned(scan.intent, "https://qrteam.workhost.example/app/aso/c0de");
            QRCodeCaptureActivity camera = scanner.get();

            shadowOf(signin.get()).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            SessionManager client = AppState.getClient();
            SignedInApp.waitFor(() -> client.isSignedIn() || client.getEventQueue().hasId());
            assertTrue(client.isSignedIn());
            assertEquals("alice", client.getAccountStore().getActiveAccount().getDisplayName());
            // The account's network (its getCustomStatus) is the host the code names.
            assertEquals("qrteam.workhost.example", client.getAccountStore().getActiveAccount().getCustomStatus());
        } finally {
            if (scanner != null) {
                scanner.pause().stop().destroy();
            }
            if (signin != null) {
                signin.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /**
     * The accounts screen's QR button (AccountsAddClickListener, QRCodeLauncher): the scanned code's
     * account, on result 16, is signed in beside the one in use, and the screen goes home.
     */
    @Test
    public void accountsScreenCodeAddsTheAccount() throws Exception {
        StandIns.Config c = SignedInApp.ownHttps("alice", "secret-a", "bob", "secret-b");
        c.asoCodes.put("b0b", "bob");
        c.network = "qraccounts";
        StandIns standIns = SignedInApp.start(c);
        ActivityController<AccountsActivity> accounts = null;
        ActivityController<QRCodeCaptureActivity> scanner = null;
        try {
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            accounts = Robolectric.buildActivity(AccountsActivity.class).setup();
            accounts.get().findViewById(R.id.accounts_qr).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(accounts.get()).getNextStartedActivityForResult();
            scanner = scanned(scan.intent, "https://qraccounts.workhost.example/app/aso/b0b");
            QRCodeCaptureActivity camera = scanner.get();

            shadowOf(accounts.get()).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            SignedInApp.waitFor(() -> client.isSignedIn() && "bob".equals(client.getCurrentUser().getDisplayName()));
            assertEquals(2, client.getAccountStore().getStoredAccounts().length);
            assertTrue(accounts.get().isFinishing());
        } finally {
            if (scanner != null) {
                scanner.pause().stop().destroy();
            }
            if (accounts != null) {
                accounts.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** The scanner of the intent, shown a camera frame with the text's code, once it finished. */
    private static ActivityController<QRCodeCaptureActivity> scanned(Intent intent, String text) throws Exception {
        ActivityController<QRCodeCaptureActivity> scanner = Robolectric.buildActivity(QRCodeCaptureActivity.class, intent).setup();
        QRCodeCaptureActivity camera = scanner.get();
        camera.surfaceCreated(((CameraSurfaceView) camera.findViewById(R.id.preview_view)).getSurfaceView().getHolder());
        Camera device = ReflectionHelpers.getField(camera.getCaptureController(), "camera");
        shadowOf(device).invokePreviewCallback(frame(text));
        SignedInApp.waitFor(camera::isFinishing);
        return scanner;
    }

    /** A 640x480 preview frame (the camera's luminance plane) with the code in its middle. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 260, 260);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(110 + y) * 640 + 190 + x] = 0;
                }
            }
        }
        return frame;
    }
}
