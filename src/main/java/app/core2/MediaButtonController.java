/*
 * Owns one MediaSession that routes hardware media buttons to MediaButtonReceiver. The session is
 * made once in the constructor. Start activates it with a broadcast pending intent and playback
 * state, stop deactivates it, and restart runs stop then start. The registered flag guards both,
 * so repeated start or stop calls do nothing, and if the session could not be made all three are
 * no-ops.
 */
package app.core2;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.seldezo.ui.MediaButtonReceiver;

import app.media.MediaControls;
import app.ui.AppGlobals;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class MediaButtonController implements MediaControls {

    /**
     * Null when construction threw; it is assigned nowhere else.
     */
    private MediaSession session;
    /**
     * True only after start got through every session call without throwing; stop clears it.
     */
    private boolean registered;

    public MediaButtonController() {
        try {
            Context context = AppGlobals.getAppContext();
            session = new MediaSession(context, "media buttons");
        } catch (Throwable ignored) {}
    }

    @Override
    public final void restart() {
        // Does nothing while unregistered, so it never starts a session that was stopped or never
        // started.
        if (!registered) {
            return;
        }

        stop();
        start();
    }

    @Override
    public final void start() {
        if (session == null || registered) {
            return;
        }

        Context context = AppGlobals.getAppContext();
        Intent intent = new Intent(context, MediaButtonReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 on, a PendingIntent needs an explicit mutability flag; this one is
        // marked mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppGlobals.getAppContext(), 0, intent, flags);
        try {
            session.setMediaButtonReceiver(pendingIntent);
            session.setActive(true);

            // Both states advertise the same actions. The playing state is set first and the
            // stopped state then replaces it, so the session ends up reporting stopped.
            PlaybackState state = new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_PLAY |
                                    PlaybackState.ACTION_PAUSE |
                                    PlaybackState.ACTION_PLAY_PAUSE |
                                    PlaybackState.ACTION_STOP |
                                    PlaybackState.ACTION_FAST_FORWARD |
                                    PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime())
                    .build();
            session.setPlaybackState(state);

            state = new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_PLAY |
                                    PlaybackState.ACTION_PAUSE |
                                    PlaybackState.ACTION_PLAY_PAUSE |
                                    PlaybackState.ACTION_STOP |
                                    PlaybackState.ACTION_FAST_FORWARD |
                                    PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_STOPPED, 0, 1.0f, SystemClock.elapsedRealtime())
                    .build();
            session.setPlaybackState(state);

            // Set only here, after every call above succeeded. A throw leaves it false, so a later
            // start tries again.
            registered = true;
            AppGlobals.getLogSink().info("(AUDIO) Registered media button event receiver");
        } catch (Throwable ex) {
            AppGlobals.getLogSink().error("(AUDIO) Failed to register media button event receiver", ex);
        }

        // On API O and later the callback is attached with a main-looper handler, so button events
        // reach it on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                MediaCallback callback = new MediaCallback();
                session.setCallback(callback, new Handler(Looper.getMainLooper()));
            } catch (Throwable ex) {
                AppGlobals.getLogSink().error("(AUDIO) Failed to unregister media session callback", ex);
            }
        }
    }

    @Override
    public final void stop() {
        if (session == null || !registered) {
            return;
        }

        // Cleared before the calls, so a failed teardown still counts as unregistered and a later
        // start will run again.
        registered = false;

        try {
            session.setActive(false);
            session.setMediaButtonReceiver(null);
            AppGlobals.getLogSink().info("(AUDIO) Unregistered media button event receiver");
        } catch (Throwable ex) {
            AppGlobals.getLogSink().error("(AUDIO) Failed to unregister media button event receiver", ex);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Mirrors start, which attaches the callback only on API O and later.
                session.setCallback(null);
            } catch (Throwable ex) {
                AppGlobals.getLogSink().error("(AUDIO) Failed to unregister media session callback", ex);
            }
        }
    }
}
