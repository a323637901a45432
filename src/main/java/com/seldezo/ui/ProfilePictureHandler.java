/*
 * Turns a captured or picked image into a profile picture upload for one contact, and fills in the
 * media picker view contract. onImageCaptured first checks that options relates to the session's
 * current user. It then scales the bitmap to maxSize, compresses it at quality, builds a smaller
 * thumbnail from the unscaled input, and sends both JPEG byte arrays through the session's
 * sendRecording. The other methods report fixed picker state, an empty item list, a localized
 * title, and whether image sending is allowed for the contact's conversation.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.account.Account2;
import androidx.annotation.NonNull;
import app.chat.SessionManager;
import app.request.RecipientSet;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import events.Event;
import app.util2.BooleanHolder;

final class ProfilePictureHandler implements MediaPickerView {
    final SeldezoActivity activity;
    final Contact contact;
    final SessionManager account;
    final Account2 options;
    final ChannelUser sender;
    final AttachmentSource sink;
    final String source;
    final int maxSize;
    final int quality;

    ProfilePictureHandler(SeldezoActivity seldezoActivity, SessionManager session, Contact contact, AttachmentSource sink, int maxSize, Account2 options, int quality, String source, ChannelUser sender) {
        this.activity = seldezoActivity;
        this.account = session;
        this.contact = contact;
        this.sink = sink;
        this.maxSize = maxSize;
        this.options = options;
        this.quality = quality;
        this.source = source;
        this.sender = sender;
    }

    @Override
    public final boolean onImageCaptured(@NonNull Bitmap bitmap, boolean camera, long timeTaken) {
        // Without this relation no work is done and nothing is sent, but the method still returns
        // true, as it does on every path.
        if (!this.options.isRelatedTo(this.account.getCurrentUser())) {
            return true;
        }
        // A null result means scaling failed: the user sees the localized resize error and no
        // upload happens.
        Bitmap scaled = ImageUtils.scaleBitmap(bitmap, this.maxSize, false);
        if (scaled == null) {
            this.activity.showToastText(AppState.getLanguageManager().getString("profile_error_picture_resize"));
            return true;
        }
        byte[] jpeg = ImageUtils.compressToJpeg(scaled, this.quality);
        // scaleBitmap can hand back the input itself, so only a distinct copy is recycled;
        // recycling the input would break the thumbnail step, which reads bitmap again.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        // The thumbnail is scaled from the original bitmap, not from the scaled copy, with its
        // long side chosen from the original width and height.
        Bitmap thumbnail = ImageUtils.scaleBitmap(bitmap, ImageUtils.getThumbnailLongSide(bitmap.getWidth(), bitmap.getHeight()), false);
        if (thumbnail == null) {
            this.activity.showToastText(AppState.getLanguageManager().getString("profile_error_picture_resize"));
            return true;
        }
        byte[] thumbnailJpeg = ImageUtils.compressToJpeg(thumbnail, 20480);
        if (thumbnail != bitmap) {
            thumbnail.recycle();
        }
        // the current user may have changed while the picture was processed
        if (this.options.isRelatedTo(this.account.getCurrentUser())) {
            // The source tag is "camera" when camera is true and "library" otherwise.
            this.account.sendRecording(this.contact, thumbnailJpeg, jpeg, camera ? "camera" : "library", timeTaken, this.source, this.sender);
        }
        return true;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.activity.setBusy(enabled);
    }

    @Override
    public final boolean isOpen() {
        BooleanHolder reference = new BooleanHolder();
        // True only when checkImageSendAllowed passes for the conversation found for this contact
        // and the holder's flag, read after that call, is also set.
        return SeldezoActivity.checkImageSendAllowed(this.account.getConversation().find(this.contact), reference, null, true) && reference.getFlag();
    }

    @Override
    public final boolean onKeyEvent(@NonNull Event event) {
        // Listed types are accepted outright; type 7 is cast to RecipientSet and accepted only if
        // it includes this contact, so an event of any other class carrying that type would fail
        // the cast.
        int type = event.getType();
        switch (type) {
            case 0:
            case 1:
            case 21:
            case 22:
            case 23:
            case 24:
            case 41:
            case 42:
            case 54:
                return true;
            case 7:
                return ((RecipientSet) event).contains(this.contact);
            default:
                return false;
        }
    }

    @Override
    public final AttachmentSource getSource() {
        return this.sink;
    }

    @Override
    public final void reset() {
    }

    @Override
    public final CharSequence getTitle() {
        return AppState.getLanguageManager().getString("menu_send_image");
    }

    @Override
    public final void setSelection(int index) {
    }

    @Override
    public final void setTitle(@NonNull CharSequence charSequence) {
        this.activity.showToastText(charSequence);
    }

    @Override
    public final boolean isCapturing() {
        return true;
    }

    @Override
    public final boolean isBusy() {
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final int getIndex() {
        // Integer arithmetic floors the result: a maxSize of 640 gives 960, and 5 gives 7.
        return (this.maxSize * 3) / 2;
    }

    @Override
    public final Activity getActivity() {
        return this.activity;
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
}
