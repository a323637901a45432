package com.seldezo.ui;

import android.media.AudioManager;

/**
 * Holds an audio focus change listener bound to this dispatcher.
 */
public abstract class AudioFocusDispatcher {

    // The audio focus listener.
    private AudioFocusListener focusListener = new AudioFocusListener(this);

    /**
     * Always returns the listener created with this dispatcher; the shown code never replaces it.
     */
    public final AudioManager.OnAudioFocusChangeListener getFocusListener() {
        return focusListener;
    }

    public abstract void onFocusChanged(int focus);
}
