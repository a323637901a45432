/*
 * Turns audio frames pushed by a wearable device into fixed-length frames for the registered
 * FrameListener objects. prepare stores the frame length and rates, arms a 2000 ms timer and
 * launches a worker that waits on pendingFrames, which onAudioData fills. The worker resamples
 * each frame from the rate reported to onRecordingStarted to the requested rate, tracks a peak
 * level and re-chunks samples through buffer. Listeners get onRecordReady once both the worker has
 * started and the device has reported its rate, or onRecordError if the timer fires first. stop
 * clears callback, which ends the worker.
 */
package com.seldezo.platform.audio;

import app.audio.callbacks.AudioCallbacks;
import callbacks.RecordCallback;
import app.chat.Log2;
import app.core.BaseTask;
import app.core2.ArrayUtils;
import app.core2.TimerManager;
import app.ui.SyncController;
import app.ui.SyncNotifier;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class WearableRecorder extends RecorderBase implements AudioCallbacks, SyncController.ProgressListener {

	// Buffered incoming audio frames
	private final ConcurrentLinkedQueue<short[]> pendingFrames = new ConcurrentLinkedQueue<short[]>();

	// Whether to measure the level (amplitude) of the recorded audio
	private boolean measureLevel;

	// Measured amplitude, 0..100 percent
	private int level;

	// If the wearable has reported its sample rate
	private boolean consumerReady;

	/**
	 * Starts equal to the output rate and is replaced by the device rate in onRecordingStarted;
	 * once the two differ, the worker resamples.
	 */
	private int inputSampleRate;
	private int outputSampleRate;
	private int frameLength;

	// Currently buffered recording samples
	private short[] buffer;

	// Current buffer pointer
	private int bufferPos;

	// Task for waiting to start recording
	private long recordTaskId;

	// Recording callback, cleared when the recorder stops
	private RecordCallback callback;

	/**
	 * callback stays non-null until stop, and prepare refuses to run without it.
	 */
	public WearableRecorder(RecordCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean prepare(int outputRate, int outputFrameLength, boolean measureLevel, boolean ducking, boolean allowOpus) {
		if ((callback == null) || (outputFrameLength <= 0) || (outputRate <= 0)) {
			return false;
		}
		this.frameLength = outputFrameLength;
		this.buffer = new short[outputFrameLength];
		this.inputSampleRate = outputRate;
		this.outputSampleRate = outputRate;
		this.measureLevel = measureLevel;
		synchronized(this) {
			// If the device calls neither onRecordingStarted nor onRecordingError within 2000 ms,
			// onProgress receives this id and reports an error to listeners.
			recordTaskId = TimerManager.getInstance().scheduleDelayed(2000, 0, this, "wearable record start");
		}
		new BaseTask("wearable record") {
			@Override
			protected final void execute() {
				ArrayList<FrameListener> listeners = WearableRecorder.this.getListeners();
				
				// Notify the consumers that the recording data are ready
				if (!listeners.isEmpty()) {
					// threadStarted and consumerReady form a handshake: whichever side sets its
					// flag second sees the other one set and calls notifyPrepared.
					boolean prepare = false;
					synchronized(WearableRecorder.this) {
						if (!threadStarted) {
							threadStarted = true;
							prepare = consumerReady;
						}
					}
					if (prepare) {
						notifyPrepared();
					}
				}

				// Start recording loop
				AudioConverter transcoder = null;
				while (callback != null) {
					
					// Get the next buffer from queue
					short[] frame = null;
					synchronized(pendingFrames) {
						if (pendingFrames.isEmpty() && (callback != null)) {
							try {
								// Woken by onAudioData or stop; onAudioData adds under the same
								// monitor that guards this isEmpty check, so no notify falls
								// between the check and the wait.
								pendingFrames.wait();
							}
							catch (InterruptedException ex) {
							}
						}
					}
					// With no listeners, or a zero frame length, the loop breaks and the worker
					// ends after releasing any converter.
					if (!listeners.isEmpty() && (frameLength > 0)) {
						while ((frame = pendingFrames.poll()) != null) {

							// Transcode audio if needed
							if ((transcoder == null) && (outputSampleRate != inputSampleRate)) {
								transcoder = new AudioConverter(inputSampleRate, outputSampleRate);
								Log2.logInfo("(AUDIO) Created wearable recorder converter: " + inputSampleRate + " Hz to " + outputRate + " Hz");
							}
							if (transcoder != null) {
								frame = transcoder.convert(frame);
							}
							if (frame == null) {
								continue;
							}

							// Calculate level if needed
							if (measureLevel) {
								int level = 0;
								for (short v : frame) {
									level = Math.max(level, Math.abs(v));
								}
								// Peak absolute sample scaled to a percentage; a peak of 16384
								// gives 16384 * 100 / 32767, truncated to 50.
								WearableRecorder.this.level = (int)(level * 100.0 / Short.MAX_VALUE);
							}

							// Buffer frame if needed
							int count = frame.length;
							int pos = 0;
							if (bufferPos > 0) {
								// With frameLength 480, bufferPos 100 and a 1000-sample frame, 380
								// samples complete buffer, which is delivered; one 480-sample
								// slice follows from pos 380; the last 140 are kept with bufferPos
								// 140.
								int n = (count > (frameLength - bufferPos)) ? (frameLength - bufferPos) : count;
								System.arraycopy(frame, pos, buffer, bufferPos, n);
								pos += n;
								count -= n;
								bufferPos += n;
								if (bufferPos == frameLength) {
									for (FrameListener listener : listeners) {
										// The same buffer array is passed on every call and is
										// overwritten by later samples.
										listener.onRecordFrame(buffer);
									}
									bufferPos = 0;
								}
							}

							// Notify consumers if there are full frames
							while (count >= frameLength) {
								for (FrameListener listener : listeners) {
									listener.onRecordFrame(ArrayUtils.slice(frame, pos, frameLength));
								}
								pos += frameLength;
								count -= frameLength;
							}

							// Buffer partial data if needed
							if (count > 0) {
								if (buffer == null) {
									buffer = new short[frameLength];
								}
								System.arraycopy(frame, pos, buffer, 0, count);
								bufferPos = count;
							}
						}
						continue;
					}
					break;
				}
				if (transcoder != null) {
					transcoder.release();
				}
			}
		}.launch();
		return true;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
		// Clearing callback makes the worker loop exit once notifyAll wakes it.
		callback = null;
		synchronized(pendingFrames) {
			pendingFrames.notifyAll();
		}
		
		for (FrameListener listener : getListeners()) {
			listener.onRecordStopped();
		}
		release();
	}

	@Override
	public boolean isBluetooth() {
		return false;
	}

	@Override
	public void onComplete(long taskId) {
		SyncNotifier.notifyChanged(this, taskId);
	}

	@Override
	public void onProgress(long taskId) {
		synchronized(this) {
			// Only the timeout armed by prepare counts; after onRecordingStarted or
			// onRecordingError sets recordTaskId to 0, a late timer call no longer matches.
			if (recordTaskId != taskId) {
				return;
			}
		}
		for (FrameListener listener : getListeners()) {
			listener.onRecordError();
		}
	}

	/**
	 * Callback invoked when error occurs with this recorder
	 */
	@Override
	public void onRecordingError() {
		synchronized(this) {
			// A zero id means the start was already handled, so errors reported after that are
			// ignored.
			if (recordTaskId == 0) {
				return;
			}
			TimerManager.getInstance().isComplete(recordTaskId);
			recordTaskId = 0;
		}
		for (FrameListener listener : getListeners()) {
			listener.onRecordError();
		}
	}

	/**
	 * Callback invoked when the wearable device starts sending audio at the given sample rate
	 */
	@Override
	public void onRecordingStarted(int rate) {
		boolean prepare = false;
		ArrayList<FrameListener> consumers = getListeners();
		synchronized(this) {
			if (recordTaskId == 0) {
				return;
			}
			TimerManager.getInstance().isComplete(recordTaskId);
			recordTaskId = 0;
			// The worker creates its converter on the next frame if this rate differs from the
			// output rate.
			this.inputSampleRate = rate;
			if (!consumers.isEmpty() && !consumerReady) {
				consumerReady = true;
				prepare = threadStarted;
			}
		}
		if (prepare) {
			notifyPrepared();
		}
	}

	/**
	 * Data received from wearable device, actual callback
	 */
	@Override
	public void onAudioData(short [] frame) {
		synchronized(pendingFrames) {
			// Adding and notifying under the queue's monitor pairs with the worker's isEmpty check
			// and wait.
			pendingFrames.add(frame);
			pendingFrames.notifyAll();
		}
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public int getSampleRate() {
		return outputSampleRate;
	}

	// If the recording thread has started
	private boolean threadStarted;

	private void notifyPrepared() {
		if (consumerReady && threadStarted) {
			final WearableRecorder self = this;
			// Listeners are given the output rate, because every delivered frame has already been
			// resampled to it.
			TimerManager.getInstance().runOperation(new Runnable() {
				@Override
				public void run() {
					for (FrameListener listener : self.getListeners()) {
						listener.onRecordReady(outputSampleRate);
					}
				}			
			}, "prepare record ready");
		}
	}
}
