package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import analytics.ContactEvent;
import app.camera.CameraResultStore;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import com.ibnux.banten.R;
import com.seldezo.ui.camera.CameraCaptureActivity;
import com.seldezo.ui.camera.CameraPreviewActivity;
import stubs.server.DeviceCamera;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A photo taken with the app's camera screen for a contact: on a device with a camera, the chat's
 * camera action (the system camera setting off, as it is by default) opens the camera screen, its
 * button takes the picture, and the preview's confirm sends it to the contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CameraPhotoTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        bob.close();
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void photoTakenInTheAppReachesTheContact() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null
                && client.getContactList().findUser("bob").getStatus() == 2);
        ChatUser user = client.getContactList().findUser("bob");
        // The device: a back camera, which the app may use.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.sendImage(user, AttachmentSource.CAMERA, null, null);
        SignedInApp.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ImagePickActivity pick = Robolectric.buildActivity(ImagePickActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        pick.onWindowFocusChanged(true);
        SignedInApp.waitFor(() -> shadowOf(pick).peekNextStartedActivity() != null);
        Intent camera = shadowOf(pick).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), camera.getComponent().getClassName());

        CameraCaptureActivity capture = Robolectric.buildActivity(CameraCaptureActivity.class, camera).setup().get();
        RelativeLayout layout = capture.findViewById(R.id.cameraCaptureLayout);
        SignedInApp.waitFor(() -> layout.getChildAt(0) instanceof CameraSurfaceView);
        // The system creates the preview's surface; the camera then opens and its preview starts.
        SurfaceView surface = ((CameraSurfaceView) layout.getChildAt(0)).getSurfaceView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
        // The camera button, once the preview runs, takes the picture, which the preview screen shows.
        Intent[] shown = new Intent[1];
        SignedInApp.waitFor(() -> {
            capture.findViewById(R.id.cameraButton).performClick();
            for (Intent i; (i = shadowOf(capture).getNextStartedActivity()) != null; ) {
                if (CameraPreviewActivity.class.getName().equals(i.getComponent().getClassName())) {
                    shown[0] = i;
                }
            }
            return shown[0] != null;
        });
        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, shown[0]).setup().get();
        preview.findViewById(R.id.confirmButton).performClick();
        Map<String, Object>[] command = new Map[1];
        SignedInApp.waitFor(() -> (command[0] = image(bob)) != null);
        assertEquals("camera", command[0].get("s"));
    }

    /** The camera refused: the camera screen's permission error offers the app's settings. */
    @Test
    public void refusedCameraOffersTheAppSettings() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.sendImage(AppState.getClient().getContactList().findUser("bob"), AttachmentSource.CAMERA, null, null);
        SignedInApp.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ImagePickActivity pick = Robolectric.buildActivity(ImagePickActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        pick.onWindowFocusChanged(true);
        SignedInApp.waitFor(() -> shadowOf(pick).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(pick).getLastRequestedPermission();
        pick.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("App settings", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * The talk screen's camera button, long pressed, offers the camera and the library; on a device
     * with two camera apps the camera lists them (CameraChooserAdapter), and the one picked is
     * opened to take the picture.
     */
    @Test
    public void longPressListsTheCameraAppsAndOpensThePickedOne() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        for (String name : new String[] {"org.example.snap", "org.example.shot"}) {
            ComponentName cameraApp = new ComponentName(name, name + ".Capture");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        }
        MainActivity home = SignedInApp.talkScreen(AppState.getClient().getContactList().findUser("bob")).get();
        home.findViewById(R.id.cameraButton).performLongClick();
        SignedInApp.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ImagePickActivity pick = Robolectric.buildActivity(ImagePickActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        pick.onWindowFocusChanged(true);
        clickRow(AppState.getLanguageManager().getString("take_from_camera"));
        clickRow("org.example.shot");
        SignedInApp.waitFor(() -> shadowOf(pick).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("org.example.shot", camera.getComponent().getPackageName());
    }

    /** Clicks the row of the latest dialog's list that shows the text. */
    private static void clickRow(String text) {
        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && HomeScreenTest.rowShowing(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), text) >= 0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = HomeScreenTest.rowShowing(list, text);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static Map<String, Object> image(LtPeer peer) {
        try {
            return peer.await("image", 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
