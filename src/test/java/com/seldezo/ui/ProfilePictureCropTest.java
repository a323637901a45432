package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ibnux.banten.R;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.camera.CameraResultStore;
import app.core2.AppState;
import com.seldezo.ui.camera.CameraPreviewActivity;
import com.seldezo.ui.camera.cropping.CameraCropActivity;
import stubs.server.StandIns;

/**
 * The account profile's change-picture button: a picture picked from the library goes through the
 * preview and the crop screen, which cuts it square, and the cropped picture, confirmed in the
 * preview, becomes the edited profile's new picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePictureCropTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandIns standIns;
    private ActivityController<ProfileActivity> profileScreen;

    @After
    public void tearDown() {
        if (profileScreen != null) {
            profileScreen.destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void pickedPictureIsCroppedAndSaved() throws Exception {
        standIns = SignedInApp.start("carol", "secret3");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");

        Intent account = new Intent(AppState.getContext(), ProfileActivity.class).putExtra("type", "ACCOUNT");
        profileScreen = Robolectric.buildActivity(ProfileActivity.class, account).setup();
        ProfileActivity profile = profileScreen.get();
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        profile.findViewById(R.id.profile_change_picture).performClick();

        // The picker: with no camera on the device, the library is its one source and opens at once.
        Activity pick = Robolectric.buildActivity(ImagePickActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        SignedInApp.waitFor(() -> shadowOf(pick).peekNextStartedActivityForResult() != null);
        File photo = folder.newFile("photo.png");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));

        // The preview's crop step, then the crop screen's confirm.
        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class,
                shadowOf(pick).getNextStartedActivity()).setup().get();
        CameraPreviewActivity.openCropper(preview);
        CameraCropActivity crop = Robolectric.buildActivity(CameraCropActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        crop.findViewById(R.id.confirmCropButton).performClick();
        // A profile picture's crop is square: the 640 x 480 picture is cut, not handed on whole.
        Bitmap cut = CameraResultStore.get(crop.getIntent().getStringExtra("cameraResult")).getBitmap();
        assertEquals(cut.getWidth(), cut.getHeight());
        // The preview again, with the cropped picture: its confirm hands it to the profile.
        CameraPreviewActivity cropped = Robolectric.buildActivity(CameraPreviewActivity.class,
                shadowOf(crop).getNextStartedActivity()).setup().get();
        cropped.findViewById(R.id.confirmButton).performClick();
        SignedInApp.waitFor(() -> ProfileActivity.getLargeImageBytes(profile) != null);
    }
}
