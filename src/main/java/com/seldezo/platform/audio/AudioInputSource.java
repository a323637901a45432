/*
 * Declares the operations an audio input exposes: reading PCM or encoded data, clearing, and
 * reporting rate, buffer size and availability.
 */
package com.seldezo.platform.audio;

public abstract class AudioInputSource {
	public abstract short [] readPcm(int length);
	public abstract byte [] readEncoded(int length);
	public abstract void clear();
	public abstract int getSampleRate();
	public abstract int getBufferSize();
	public abstract int getAvailable();	
}
