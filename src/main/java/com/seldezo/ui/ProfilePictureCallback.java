/*
 * Connects ProfileActivity to the media picker for the profile photo. It accepts pictures from
 * browsing or the camera and turns each one into a square large JPEG and a square small JPEG for
 * ProfileImageRegistry. It also offers a single delete entry when a picture exists. Resize
 * failures are shown as toasts, and the capture is still reported as handled.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.analytics.core.PhotoSource;
import androidx.annotation.NonNull;
import app.chat.Log2;
import app.channel.ChatEntry;
import app.core2.AppState;
import app.core2.ImageUtils;
import events.Event;
import app.icons.Icons;
import app.profile2.Peer;

final class ProfilePictureCallback implements MediaPickerView {
    final ProfileActivity activity;

    ProfilePictureCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getIndex() {
        return 960;
    }

    @Override
    public final AttachmentSource getSource() {
        return AttachmentSource.BROWSE_AND_CAMERA;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final Activity getActivity() {
        return activity;
    }

    /**
     * Every exit returns true, resize failures included. Bitmaps made along the way are recycled
     * only when they are separate objects from the ones still needed; the identity checks skip
     * recycling when a helper returned its input. The caller's bitmap is never recycled here.
     */
    @Override
    public final boolean onImageCaptured(@NonNull Bitmap bitmap, boolean camera, long t) {
        Log2.logInfo("(PROFILE) onImage() callback");
        // The source is recorded before any processing, so it stays set even when resizing fails.
        ProfileActivity.setPictureChange(activity, camera ? PhotoSource.FROM_CAMERA : PhotoSource.FROM_LIBRARY);
        Bitmap squareBitmap = ImageUtils.cropToSquare(bitmap);
        if (squareBitmap == null) {
            activity.showToastText(AppState.getLanguageManager().lookupString("profile_error_picture_resize"));
            return true;
        }
        try {
            // Large
            Bitmap largeBitmap = ImageUtils.scaleBitmap(squareBitmap, 640, true);
            if (largeBitmap == null) {
                activity.showToastText(AppState.getLanguageManager().lookupString("profile_error_picture_resize"));
                return true;
            }
            // The large bitmap is compressed before it is recycled. The small copy is scaled from
            // the square crop, not from the large bitmap.
            byte[] largeBytes = ImageUtils.compressToJpeg(largeBitmap, 153600);
            if (largeBitmap != squareBitmap) {
                largeBitmap.recycle();
            }

            // Small
            Bitmap smallBitmap = ImageUtils.scaleBitmap(squareBitmap, 160, true);
            if (smallBitmap == null) {
                activity.showToastText(AppState.getLanguageManager().lookupString("profile_error_picture_resize"));
                return true;
            }
            byte[] smallBytes = ImageUtils.compressToJpeg(smallBitmap, 20480);
            if (smallBitmap != squareBitmap) {
                smallBitmap.recycle();
            }

            // Both sizes are stored together, and only after both have been produced.
            ProfileImageRegistry.setImage(largeBytes, smallBytes);
        } finally {
            if (squareBitmap != bitmap) {
                squareBitmap.recycle();
            }
        }

        return true;
    }

    @Override
    public final boolean onKeyEvent(@NonNull Event event) { return false; }

    /**
     * One delete item is offered in two cases: the contact's store has a file name and no new
     * image is pending, or new large bytes exist. Otherwise the list is empty.
     */
    @Override
    public final int getCount() {
        ChatEntry contact = ProfileActivity.getContact(activity);
        Peer store = contact.getStore();
        return (store != null
            && !ImageUtils.isEmpty(store.getFileName())
            && !ProfileActivity.hasNewImage(activity)
        ) || ProfileActivity.getLargeImageBytes(activity) != null
            ? 1
            : 0;
    }

    @Override
    public final CharSequence getItemText(int index) {
        return AppState.getLanguageManager().lookupString("delete_picture");
    }

    @Override
    public final Drawable getItemIcon(int index) {
        return Icons.getDrawable("ic_delete");
    }

    @Override
    public final boolean isCapturing() {
        return false;
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final boolean isOpen() {
        return true;
    }

    /**
     * Forwards the flag to the activity's busy state.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        activity.setBusy(enabled);
    }

    @Override
    public final CharSequence getTitle() {
        return AppState.getLanguageManager().lookupString("select_image");
    }

    @Override
    public final void setTitle(@NonNull CharSequence title) {
        activity.showToastText(title);
    }

    @Override
    public final void reset() {}

    /**
     * Index 0 is the only item getCount can offer, the delete entry, so selecting it clears the
     * stored image.
     */
    @Override
    public final void setSelection(int index) {
        if (index == 0) {
            ProfileImageRegistry.clearImage();
        }
    }
}
