/*
 * Builds and shows in-app toasts for incoming alerts, locations, images, texts, audio and ad hoc
 * events. Each notify method drops a null contact, picks a localized template key by whether the
 * contact is a Channel2, and resolves sender and channel display names. postNotification fills the
 * template and posts it to the UI runner, where showToast replaces the one toast this helper
 * keeps, so a newer message cancels an older one.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.ui.AppGlobals;
import app.util2.StringUtils;

final public class NotificationHelper {

    /**
     * Cancels any previous toast, then stores and shows a new long toast built from the app
     * context, so this helper has at most one toast showing.
     */
    public static void showToast(NotificationHelper helper, SpannableStringBuilder text) {
        Toast toast = helper.toast;
        if (toast != null) {
            toast.cancel();
        }
        (helper.toast = Toast.makeText(AppGlobals.getAppContext(), text, Toast.LENGTH_LONG)).show();
    }

    @Nullable
    private String getContactDisplayName(@Nullable Contact contact) {
        // Gives null when there is no client or no contact, so callers then pass a null channel
        // name.
        return (AppState.getClient() == null || contact == null)
                ? null
                : AppGlobals.getDisplayNames().formatContactName(contact, null, true);
    }

    @Nullable
    private String getDisplayName(@Nullable String name) {
        // Same rule for a raw name: a missing client or a name ImageUtils.isEmpty rejects gives
        // null.
        return (AppState.getClient() == null || ImageUtils.isEmpty(name))
                ? null
                : AppGlobals.getDisplayNames().formatName(name, null, true);
    }

    private void postNotification(@NonNull String key, @Nullable String text, @Nullable String userName, @Nullable String contactName) {
        // A null text becomes an empty string before %text% is replaced, so text-free templates
        // still format; e.g. a template "Alert: %text%" with text "Hi" becomes "Alert: Hi" before
        // the names are applied.
        SpannableStringBuilder message = ContactTileBinder.formatChannelText(StringUtils.replaceAll(AppState.getLanguageManager().getString(key), "%text%", text == null ? "" : text), userName, contactName);
        // With zero delay the toast still appears from the UI runner's queue, not inside the
        // caller.
        AppState.getUiRunner().postDelayed(new UiActionRunnable(this, message, 1), 0);
    }

    public final void notifyAlert(@Nullable Contact contact, @Nullable ChannelUser channelUser, @Nullable String text) {
        if (contact == null) return;
        // An empty alert from a private contact is dropped; any other empty alert uses the default
        // alert text.
        if (ImageUtils.isEmpty(text)) {
            if (contact.isPrivate()) return;
            text = AppState.getLanguageManager().getString("default_call_alert_text");
        }
        // Channels get the channel template with sender and channel names, and a missing
        // channelUser leaves the sender null; direct contacts use their own name and no channel
        // name.
        if (contact instanceof Channel2) {
            postNotification(
                    "notification_received_channel_alert",
                    text,
                    channelUser != null ? getDisplayName(channelUser.getName()) : null,
                    getContactDisplayName(contact)
            );
        } else {
            postNotification("notification_received_alert", text, getDisplayName(contact.getName()), null);
        }
    }

    public final void notifyLocation(@Nullable Contact contact, @Nullable ChannelUser channelUser, @Nullable String text) {
        if (contact == null) return;
        // Unlike alerts, an empty location text always falls back to the default, even for private
        // contacts.
        if (ImageUtils.isEmpty(text)) {
            text = AppState.getLanguageManager().getString("send_location_default");
        }
        if (contact instanceof Channel2) {
            postNotification(
                    "notification_received_channel_location",
                    text,
                    channelUser != null ? getDisplayName(channelUser.getName()) : null,
                    getContactDisplayName(contact)
            );
        } else {
            postNotification(
                    "notification_received_location",
                    text,
                    getDisplayName(contact.getName()),
                    null
            );
        }
    }

    /**
     * Images carry no text, so %text% in the template is replaced with an empty string.
     */
    public final void notifyImage(@Nullable Contact contact, @Nullable ChannelUser channelUser) {
        if (contact == null) return;
        if (contact instanceof Channel2) {
            postNotification(
                    "notification_received_channel_image",
                    null,
                    channelUser != null ? getDisplayName(channelUser.getName()) : null,
                    getContactDisplayName(contact)
            );
        } else {
            postNotification(
                    "notification_received_image",
                    null,
                    getDisplayName(contact.getName()),
                    null
            );
        }
    }

    public final void notifyText(@Nullable Contact contact, @Nullable ChannelUser channelUser, @Nullable String text) {
        // Empty texts are dropped entirely rather than given a default.
        if (contact == null || ImageUtils.isEmpty(text)) return;
        if (contact instanceof Channel2) {
            postNotification(
                    "notification_received_channel_text",
                    text,
                    channelUser != null ? getDisplayName(channelUser.getName()) : null,
                    getContactDisplayName(contact)
            );
        } else {
            postNotification(
                    "notification_received_text",
                    text,
                    getDisplayName(contact.getName()),
                    null
            );
        }
    }

    public final void notifyAudio(@Nullable Contact contact, @Nullable ChannelUser channelUser) {
        if (contact == null) return;
        if (contact instanceof Channel2) {
            postNotification(
                    "notification_received_channel_audio",
                    null,
                    channelUser != null ? getDisplayName(channelUser.getName()) : null,
                    getContactDisplayName(contact)
            );
        } else {
            postNotification(
                    "notification_received_audio",
                    null,
                    getDisplayName(contact.getName()),
                    null
            );
        }
    }

    /**
     * Ad hoc events use one template: the text argument is formatted as the sender name and the
     * contact as the channel name.
     */
    public final void notifyAdhoc(@Nullable Contact contact, @Nullable String text) {
        if (contact == null) return;
        postNotification(
                "notification_received_adhoc",
                null,
                getDisplayName(text),
                getContactDisplayName(contact)
        );
    }

    /**
     * Last shown toast; replaced by each showToast call.
     */
    private Toast toast;
}
