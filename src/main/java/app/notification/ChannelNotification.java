/*
 * Notification variant for Android O and later that posts to a channel whose id is the app package
 * name, a dot and a short id. Static helpers create or rename channels and groups under the same
 * prefix. onBuild looks up and caches the channel, and isReady stays false until it is found, so
 * the base content is applied only then.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.Log2;

@TargetApi(Build.VERSION_CODES.O)
public final class ChannelNotification extends ColoredNotification {
    protected NotificationChannel channel;
    protected String channelId;

    protected ChannelNotification(@NonNull Context context, int id, @Nullable String channelId) {
        super(context, id);
        this.channelId = channelId;
    }

    public static void createChannel(Context context, String pureChannelId, String name, String groupId, int importance, Uri sound, boolean enableLights, int lightColor, boolean showBadge) {
        NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        String fullChannelId = fullChannelId(context, pureChannelId);
        // An existing channel is only renamed; its importance, lights, sound and group are left
        // unchanged, and new channels always have vibration off.
        NotificationChannel channel = manager != null ? manager.getNotificationChannel(fullChannelId) : null;
        if (channel != null) {
            channel.setName(name);
        } else {
            channel = new NotificationChannel(fullChannelId, name, importance);
            channel.enableLights(enableLights);
            channel.enableVibration(false);
            channel.setShowBadge(showBadge);
            channel.setLightColor(lightColor);
            // The group id gets the same prefix that createChannelGroup gives it, so the two
            // match.
            channel.setGroup(fullChannelId(context, groupId));
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
        }
        try {
            manager.createNotificationChannel(channel);
        } catch (Throwable e) {
            Log2.logException("Failed to create a notification channel " + pureChannelId, e);
        }
        if (sound != null) {
            // Flag 1 grants read access to the sound URI for the system UI.
            context.grantUriPermission("com.android.systemui", sound, 1);
        }
    }

    public static void createChannelGroup(Context context, String groupId, String name) {
        NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        NotificationChannelGroup group = new NotificationChannelGroup(fullChannelId(context, groupId), name);
        if (manager != null) {
            manager.createNotificationChannelGroup(group);
        }
    }

    @Override
    public final void onBuild(@NonNull NotificationCompat.Builder builder) {
        if (channel == null) {
            // Cached once found; while missing, the lookup repeats on every build.
            channel = getNotificationManager().getNotificationChannel(fullChannelId(getContext(), channelId));
        }
        if (channel != null) {
            builder.setChannelId(channel.getId());
        }
    }

    protected static String fullChannelId(Context context, String channelId) {
        return context.getPackageName() + "." + channelId;
    }

    @Override
    public final boolean isReady() {
        // False until onBuild finds the channel, which makes the base configureBuilder skip
        // content, style and flags.
        return channel != null;
    }

    /**
     * Empty because lights belong to the channel, set in createChannel.
     */
    @Override
    protected final void applyLights(@NonNull NotificationCompat.Builder builder) {
    }
}
