/*
 * Supplies the icon, text and key handling of a toast that shows connection quality from a
 * ConnectionQualityMonitor. Each getter reads the quality afresh, so repeated calls follow the
 * monitor's current value. The attach and dismiss hooks do nothing, and getDuration returns 0.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;

import app.connection.ConnectionQualityMonitor;
import app.icons.Icons;
import app.core2.AppState;
import app.language.TextFormatter;
import events.Event;

final class SignalStatusProvider implements SeldezoActivityBase.ToastCallbacks {
    final ConnectionQualityMonitor status;

    @Override
    public final void attachToast(SeldezoActivityBase.ToastRefreshListener toast) {
    }

    @Override
    public final void dismissToastCallback() {
    }

    @Override
    public final Drawable getIcon() {
        String name;
        // Error and reconnecting share the no-internet icon; any other unlisted quality maps to a
        // null name.
        name = switch (status.getQuality()) {
            case EXCELLENT -> "ic_cellular_signal_4_bar";
            case GOOD -> "ic_cellular_signal_3_bar";
            case MEDIUM -> "ic_cellular_signal_2_bar";
            case POOR -> "ic_cellular_signal_1_bar";
            case BAD -> "ic_cellular_signal_0_bar";
            case ERROR -> "ic_cellular_signal_no_internet";
            case RECONNECTING -> "ic_cellular_signal_no_internet";
            default -> null;
        };
        return Icons.getDrawable(name);
    }

    @Override
    public final int getDuration() {
        return 0;
    }

    @Override
    public final CharSequence getText() {
        StringBuilder textStr = new StringBuilder();
        TextFormatter tf = AppState.getLanguageManager();
        long delay = 0;
        String key = null;
        // Only the five measured qualities read a delay; error and reconnecting show their label
        // alone. A quality not listed leaves the key null and the text empty.
        switch (status.getQuality()) {
            case EXCELLENT -> {
                key = "conn_excellent";
                delay = status.getDelay();
            }
            case GOOD -> {
                key = "conn_good";
                delay = status.getDelay();
            }
            case MEDIUM -> {
                key = "conn_medium";
                delay = status.getDelay();
            }
            case POOR -> {
                key = "conn_poor";
                delay = status.getDelay();
            }
            case BAD -> {
                key = "conn_bad";
                delay = status.getDelay();
            }
            case ERROR -> {
                key = "conn_error";
            }
            case RECONNECTING -> {
                key = "conn_reconnecting";
            }
        }
        if (key != null) {
            textStr.append(tf.lookupString(key));
        }
        if (delay > 0L) {
            // Example: a delay of 450 is formatted with formatClock and a delay of 2500 with
            // formatDuration. The result goes on a second line in place of %time% in the
            // conn_speed string.
            String time = delay < 1000L ? tf.formatClock(delay) : tf.formatDuration(delay);
            textStr.append("\n");
            textStr.append(tf.lookupString("conn_speed").replace("%time%", time));
        }
        return textStr.toString();
    }

    @Override
    public final boolean handleKey(Event e) {
        // Claims only events whose code is 112 and leaves all others unhandled.
        return e.getCode() == 112;
    }

    SignalStatusProvider(ConnectionQualityMonitor status) {
        super();
        this.status = status;
    }
}
