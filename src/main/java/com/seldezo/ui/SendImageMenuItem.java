/*
 * Camera media picker entry that sends each captured image through the chat session as a
 * recording, made of a scaled JPEG and a smaller thumbnail. Most picker queries return fixed
 * answers: no items, not empty, open, capturing, not busy and no activity. Setting the title shows
 * it as a toast through the widget manager instead of storing it.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import events.Event;

final class SendImageMenuItem implements MediaPickerView {
    final WidgetManager owner;
    final int maxSize;
    final String expectedAccount;
    final int quality;
    final Contact contact;
    final String recipient;
    final ChannelUser sourceInfo;

    @Override
    public final void reset() {
        // Nothing
    }

    @Override
    public final int getIndex() {
        // Integer arithmetic: maxSize 640 gives 960, and maxSize 5 gives 7 because 15 / 2
        // truncates.
        return maxSize * 3 / 2;
    }

    @Override
    public final void setSelection(int index) {
        // Nothing
    }

    @Override
    public final Activity getActivity() {
        return null;
    }

    @Override
    public final CharSequence getTitle() {
        return AppState.getLanguageManager().lookupString("menu_send_image");
    }

    @Override
    public final void setTitle(@NonNull CharSequence value) {
        WidgetManager.postToast(owner, value);
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final boolean isOpen() {
        return true;
    }

    @Override
    public final boolean isCapturing() {
        return true;
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final void setEnabled(boolean value) {
        // Nothing
    }

    @Override
    public final boolean onKeyEvent(@NonNull Event e) {
        return false;
    }

    @Override
    public final int getCount() {
        return 0;
    }

    @Override
    public final Drawable getItemIcon(int index) {
        return null;
    }

    @Override
    public final CharSequence getItemText(int index) {
        return null;
    }

    @Override
    public final boolean onImageCaptured(@NonNull Bitmap bitmap, boolean fromCamera, long captureTime) {
        SessionManager session = ChatProvider.getChat();
        // The image is sent only while the session's draft equals expectedAccount; otherwise the
        // capture is dropped. expectedAccount must not be null.
        if (expectedAccount.equals(session.getDraft())) {
            Bitmap scaled = ImageUtils.scaleBitmap(bitmap, maxSize, false);
            byte[] image = ImageUtils.compressToJpeg(scaled, quality);
            // The scaled copy is recycled only when scaling made a new bitmap, because the
            // original is still needed for the thumbnail.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            // The thumbnail is scaled from the original bitmap to the long side chosen for its
            // width and height, not from the recycled copy.
            scaled = ImageUtils.scaleBitmap(bitmap,
                    ImageUtils.getThumbnailLongSide(bitmap.getWidth(), bitmap.getHeight()), false);
            byte[] thumbnail = ImageUtils.compressToJpeg(scaled, 20480);
            if (scaled != bitmap) {
                scaled.recycle();
            }
            // The capture source is sent as "camera" or "library" according to fromCamera, even
            // though getSource always reports CAMERA.
            session.sendRecording(contact, thumbnail, image,
                    fromCamera ? "camera" : "library", captureTime, recipient, sourceInfo);
        }
        // True is returned whether or not anything was sent.
        return true;
    }

    SendImageMenuItem(WidgetManager owner, int maxSize, String expectedAccount, int quality,
                             Contact contact, String recipient, ChannelUser sourceInfo) {
        this.owner = owner;
        this.maxSize = maxSize;
        this.expectedAccount = expectedAccount;
        this.quality = quality;
        this.contact = contact;
        this.recipient = recipient;
        this.sourceInfo = sourceInfo;
    }

    @Override
    public final AttachmentSource getSource() {
        return AttachmentSource.CAMERA;
    }
}
