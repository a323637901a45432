/*
 * Lollipop-and-later variant that keeps its own accent colour. After the base configuration it
 * applies that colour and shows the timestamp only when when is non-zero.
 */
package app.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.core.app.NotificationCompat;

import androidx.annotation.NonNull;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ColoredNotification extends LegacyNotification {
    protected int color2;

    protected ColoredNotification(@NonNull Context context, int id) {
        super(context, id);
    }

    @Override
    protected final void configureBuilder(@NonNull NotificationCompat.Builder builder) {
        super.configureBuilder(builder);
        builder.setColor(color2).setShowWhen(when != 0L);
    }

    @Override
    public final void prepare() {
    }

    @Override
    public final boolean isLegacy() {
        return false;
    }

    /**
     * Stores into color2 rather than the base color, so setColor(color2) in configureBuilder
     * overrides what the base set.
     */
    @Override
    public final AppNotification setColor2(@ColorInt int value) {
        color2 = value;
        return this;
    }
}
