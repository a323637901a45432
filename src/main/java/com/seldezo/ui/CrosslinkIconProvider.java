/*
 * Supplies the icon, text and callbacks for a toast about an external channel link. getIcon asks
 * the session's channels model for the channel's image and keeps the returned reference in
 * imageRequest, releasing any earlier one. On a successful load the callback acquires the resource
 * and posts a CancelAndNotifyRunnable to the application. dismissToastCallback releases the held
 * reference, and attachToast stores the refresh listener that getListener exposes.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.graphics.drawable.Drawable;

import app.channel.ExternalLink;
import app.chat.SessionManager;
import app.core2.ImageHolder;
import events.Event;
import app.icons.Icons;
import app.profile2.LoadCallback;
import app.profile2.ReferencedResource;
import app.profile2.RequestSender;

final class CrosslinkIconProvider implements SeldezoActivityBase.ToastCallbacks {
    final ExternalLink channel;
    final SessionManager contact;
    /**
     * Holds at most one image reference at a time; the old one is released before it is replaced
     * or dropped.
     */
    private ReferencedResource imageRequest;
    private SeldezoActivityBase.ToastRefreshListener listener;

    CrosslinkIconProvider(ExternalLink externalLink, SessionManager sessionManager) {
        this.channel = externalLink;
        this.contact = sessionManager;
    }

    static SeldezoActivityBase.ToastRefreshListener getListener(CrosslinkIconProvider provider) {
        return provider.listener;
    }

    /**
     * The duration of 0 and the absence of key handling are fixed for this toast.
     */
    @Override
    public final int getDuration() {
        return 0;
    }

    @Override
    public final boolean handleKey(Event event) {
        return false;
    }

    @Override
    public final void dismissToastCallback() {
        ReferencedResource referencedResource = this.imageRequest;
        if (referencedResource != null) {
            referencedResource.release();
            this.imageRequest = null;
        }
    }

    @Override
    public final Drawable getIcon() {
        ReferencedResource referencedResource;
        String id = this.channel.getId();
        // Without a channel id no request is sent, and the generic crosslink icon is returned
        // instead.
        if (id != null) {
            referencedResource = ((RequestSender) this.contact.getChannelsModel()).sendRequest(id, this.contact.getCurrentUser().getUsername(), 1, this.channel.getCreated(), this.channel.getDescription(), new LoadCallback() {
                @Override
                public final void onLoaded(@Nullable Object parameter, int kind, @NonNull String name, @NonNull ReferencedResource referencedResource) {
                    // The resource is acquired before it leaves the callback, so the posted
                    // runnable receives a held reference.
                    referencedResource.acquire();
                    SeldezoBaseApplication.getInstance().post(new CancelAndNotifyRunnable(CrosslinkIconProvider.this, referencedResource));
                }

                @Override
                public final void onFailed(@Nullable Object parameter, int kind, @NonNull String name) {
                }
            }, null, null);
        } else {
            referencedResource = null;
        }
        // A null reference, from a missing id or from sendRequest itself, falls through to the
        // fallback icon.
        if (referencedResource != null) {
            ReferencedResource referencedResource2 = this.imageRequest;
            if (referencedResource2 != null) {
                referencedResource2.release();
            }
            this.imageRequest = referencedResource;
            // If the image is not loaded yet, null is returned now, while the load callback may
            // still deliver it later.
            ImageHolder resource = referencedResource.getResource();
            if (resource != null) {
                return (Drawable) resource.get();
            }
            return null;
        }
        return Icons.getDrawable("ic_crosslink");
    }

    @Override
    public final CharSequence getText() {
        return this.channel.getAvatar();
    }

    @Override
    public final void attachToast(SeldezoActivityBase.ToastRefreshListener toastRefreshListener) {
        this.listener = toastRefreshListener;
    }
}
