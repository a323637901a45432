/*
 * Forwards each audio focus change from AudioManager, unchanged, to the owning dispatcher's
 * onFocusChanged.
 */
package com.seldezo.ui;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusDispatcher owner;

	@Override
	public final void onAudioFocusChange(int change) {
        owner.onFocusChanged(change);
	}

	public AudioFocusListener(AudioFocusDispatcher owner) {
		this.owner = owner;
	}
}
