/*
 * Adapts an AudioInputSource to AudioSource for playback. Each read asks the source for a
 * fixed-size chunk of PCM samples or encoded bytes, and an end or pause sets the shared signal,
 * which ends playAudioSource's wait loop.
 */
package com.seldezo.ui;

import app.core.Signal;

import com.seldezo.platform.audio.AudioInputSource;
import com.seldezo.platform.audio.AudioSource;

final class WaveSource implements AudioSource {
	@Override
	public final void notifyEnded() {
		signal.setAndWake();
	}

	@Override
	public final void notifyPaused() {
		signal.setAndWake();
	}

	@Override
	public final byte[] getRawBytes() {
		byte[] result = null;
		result = source.readEncoded(size);
		return result;
	}

	@Override
	public final short[] readSamples() {
		return source.readPcm(size);
	}

	@Override
	public final void notifyStarted() {
	}

	WaveSource(AudioInputSource source, int size, Signal signal) {
		this.source = source;
		this.size = size;
		this.signal = signal;
	}

	final AudioInputSource source;
	final int size;
	final Signal signal;
}
