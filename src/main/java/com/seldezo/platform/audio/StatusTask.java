package com.seldezo.platform.audio;

import app.chat.StatusListener;

/**
 * A player that also tells its status listener when it starts and stops playing.
 */
final class StatusTask extends BasicPlaybackControl {
    private final StatusListener listener;

    StatusTask(AbstractAudioStream stream, StatusListener listener) {
        super(stream);
        this.listener = listener;
    }

    @Override
    protected void onRunning(boolean running) {
        listener.onEnabledChanged(running);
    }
}
