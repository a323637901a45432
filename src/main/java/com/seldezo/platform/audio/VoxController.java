package com.seldezo.platform.audio;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.AppServices;
import app.chat.Log2;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ArrayUtils;
import app.core2.ImageUtils;
import app.message.CallManager;
import app.settings2.ConfigAccess;
import app.ui.Player;

import com.seldezo.ui.ClientHolder;

import java.util.Arrays;

import app.media.MediaSink;
import session.AudioSession;

/**
 * Cuts recorder audio into 30 ms blocks and decides when to start and end transmission from VAD,
 * noise-suppressor activity and level.
 */
public abstract class VoxController implements FrameListener {

	/**
	 * Class constructor
	 * 
	 * @param	callManager
	 * 			Call manager.
	 * @param	continuousMode
	 * 			If audio activity must be transmitted continuously.
	 */
	public VoxController(final CallManager callManager, boolean continuousMode) {
		this.callManager = callManager;
		this.continuous = continuousMode;
	}

	/**
	 * Returns true if audio data is currently being transmitted.
	 * 
	 * @return
	 * 		If audio data is currently being transmitted.
	 */
	public abstract boolean isTransmitting();

	/**
	 * Called when a transmission starts.
	 */
	public abstract void onTransmissionStart();

	/**
	 * Called when a transmission stops.
	 */
	public abstract void onTransmissionEnd();

	/**
	 * Called after the controller has been stopped by the recorder.
	 */
	public abstract void onStop();

	public abstract void onStateChanged();



	// Call manager
	private final CallManager callManager;

	// Whether continues mode is on
	private final boolean continuous;

	// Synchronization object
	private final Object lock = new Object();

	// WebRTC VAD instance
	private final WebRtcVad vad = new WebRtcVad();

	// Noise suppression instance
	private Rnn noiseSupressor;

	// Audio recorder
	private RecorderBase recorder;

	// Audio input source
	private AudioSession audioSource;

	// Audio data being accumulated in frames for VAD and noise suppression
	private short[] frameBuffer;

	// Current position in the frame buffer
	private int frameBufferIndex;

	// Frame size for current recorder
	private int frameSize;

	// Timestamp when the voice started
	private long voiceStartTime = 0;

	// Time of the last activity
	private long lastActivityTime = 0;

	// Maximum audio level since the voice started
	private int maxLevel = 0;

	// VAD threshold, used to decide if a specific audio frame contains voice
	private float threshold;

	// If we are in bluetooth mode 
	private boolean bluetoothMode;

	// Minimum audio level threshold, used to decide if specific audio frame contains voice 
	private int minLevel;

	// Voice activation time, auto-activation time, in milliseconds 
	private int activationTime;

	// Voice deactivation  time, auto-deactivation time, in milliseconds 
	private int deactivationTime;

	// Voice tailoring number of frames
	private int silentFrameCount;

	// Voice tailoring limit
	private int tailFrames;

	// Pending audio
	private short[] pendingBuffer;
	
	@Override
	public final void onRecordPaused() {
		// Ignore
	}

	@Override
	public final void onRecordReady(int sampling) {
		// Not used
	}
	
	@Override
	public final void onRecordStopped() {
		// Not used 
	}

	@Override
	public final void onRecordError() {
		reset();
	}
	
	@Override
	public final void onRecordInterrupted() {
		reset();
	}

	
	@Override
	public final void onRecordFailed() {
		reset();
	}

	private void reset() {
		stop();
		onStop();
	}

	/**
	 * Starts VOX listener and analyzer.
	 */
	public final void start(Contact contact, @NonNull ConfigAccess config) {
		synchronized(lock) {
			// A null contact or an already active controller makes this a no-op. A null audio
			// session leaves the controller inactive.
			if (contact == null) {
				return;
			}
			if (isActive()) {
				return;
			}
			audioSource = ClientHolder.getClient().getAudioManager().createAudioSession(contact, !contact.isRoot());
			if (audioSource == null) {
				return;
			}

			recorder = audioSource.createRecorder(null);
			recorder.addListener(this);

			MediaSink mediaSink = AppServices.getMediaSink();
			// The route acquired here is released in stop() only while bluetoothMode is set.
			if (recorder.isBluetooth() && (mediaSink != null)) {
				bluetoothMode = true;
				mediaSink.acquireBluetoothRef();
				mediaSink.acquireRoute(null);
			}

			// The integer division happens first: 16000 Hz gives 480 samples, and 44100 Hz gives
			// 30 * 44 = 1320.
			frameSize = 30 * (audioSource.getSampleRate() / 1000);
			frameBuffer = new short[frameSize];
			int sampling = audioSource.getSampleRate();
			noiseSupressor = new Rnn(sampling);
			int level = config.getInt("voxSensitivity");
			// Sensitivity 3 uses the lowest thresholds and 0 the highest. Any other value,
			// including 1, uses the middle defaults.
			switch (level) {
				case 3:
					threshold = 0.05f;
					break;
				case 2:
					threshold = 0.15f;
					break;
				case 0:
					threshold = 0.4f;
					break;
				default:
					threshold = 0.2f;
					break;
			}
			switch (level) {
				case 3:
					minLevel = 5;
					break;
				case 2:
					minLevel = 15;
					break;
				case 0:
					minLevel = 40;
					break;
				default:
					minLevel = 20;
					break;
			}
			activationTime = ImageUtils.safeMax(config.getInt("voxActivationTime"), 30);
			deactivationTime = ImageUtils.safeMax(config.getInt("voxDectivationTime"), 30);
			double multiplier;
			switch (level) {
				case 3:
					multiplier = 0.5d;
					break;
				case 2:
					multiplier = 0.6d;
					break;
				case 0:
					multiplier = 0.9d;
					break;
				default:
					multiplier = 0.75d;
					break;
			}
			// activationTime / 30 is truncated first. With 300 ms and multiplier 0.75, this gives
			// 0.25 * 10 = 2 tail frames.
			tailFrames = (int)((1 - multiplier) * (activationTime / 30));
			vad.setAggressiveness(config.getInt("voxVoiceTailoring"));

			// Level measurement is requested because recorder.getLevel() is compared against
			// minLevel.
			recorder.prepare(sampling, audioSource.getFrameSize(), true, audioSource.isDucking(), audioSource.isOpusAllowed());
			recorder.start();
			if (continuous) {
				// A nonzero activity time keeps the first silent blocks from ending transmission
				// at once.
				lastActivityTime = SystemClock.elapsedRealtime();
			}

			Log2.logInfo("(VOX) Started in " + (((mediaSink != null) && (mediaSink.getAudioRoute() == MediaSink.Route.BLUETOOTH)) ? "bluetooth" : "standard") + " mode");
		}
	}

	public final void stop() {
		synchronized(lock) {
			// Teardown happens only in continuous mode or while active and not transmitting.
			// Otherwise all state is kept.
			if (continuous || (isActive() && !isTransmitting())) {
				if (bluetoothMode) {
					MediaSink mediaSink = AppServices.getMediaSink();
					if (mediaSink != null) {
						bluetoothMode = false;
						mediaSink.releaseRoute(null);
						mediaSink.releaseBluetoothRef();
					}
				}
				if (recorder != null) {
					recorder.stop();
					recorder = null;
					Log2.logInfo("(VOX) Stopped");
				}
				audioSource = null;
				frameBuffer = null;
				frameSize = 0;
				frameBufferIndex = 0;
				voiceStartTime = 0;
				lastActivityTime = 0;
				maxLevel = 0;
				silentFrameCount = 0;
				tailFrames = 0;
				pendingBuffer = null;
				if (noiseSupressor != null) {
					noiseSupressor.release();
					noiseSupressor = null;
				}
			}
		}
	}

	/**
	 * Returns true if recording has started and VOX controller is listening for voice activity.
	 */
	private boolean isActive() {
		return recorder != null;
	}

	/**
	 * Returns audio source, if one has been set.
	 */
	public final @Nullable AudioSession getAudioSource() {
		return audioSource;
	}

	/**
	 * Called when the recorder receives frame data.
	 * @param	data
	 * 			Frame data.
	 */
	@Override
	public final void onRecordFrame(short[] data) {
		boolean startTransmission = false;
		boolean endTransmission = false;
		synchronized (lock) {
			if (!isActive()) {
				return;
			}
			Player currentPlayer = AppState.getSessionState();
			// When skipped because of player state, connection or an active call, partial blocks
			// and pending voice are discarded so stale audio never counts toward activation.
			if ((currentPlayer == null || !currentPlayer.hasPrevious()) && callManager.isConnected()) {
				if (callManager.getActiveCall() == null) {
					for (int idx = 0; idx < data.length; idx++) {
						// Leftover samples carry into the next call through frameBufferIndex.
						frameBuffer[frameBufferIndex] = data[idx];
						frameBufferIndex++;
						if (frameBufferIndex == frameSize) {
							int vadProbability = vad.processFrame(frameBuffer, frameBufferIndex, audioSource.getSampleRate());
							boolean independentVoice = vadProbability > 0;
							boolean sharedVoice = noiseSupressor.getVoiceActivity(frameBuffer) > threshold;
							// A block is voice only if both the VAD and the noise suppressor
							// agree.
							boolean voice = independentVoice && sharedVoice;

							if (continuous || isTransmitting()) {
								if (continuous) {
									// If continues transmission is still starting
									if (voiceStartTime == 0) {
										voiceStartTime = SystemClock.elapsedRealtime();
										// In continuous mode, the first analyzed block sends the
										// whole incoming array once.
										audioSource.sendAudio(data);
									}
								}
								if (voice && (recorder.getLevel() > minLevel)) {
									lastActivityTime = SystemClock.elapsedRealtime();
								}
								else {
									if (lastActivityTime == 0) {
										endTransmission = true;
									}
									else {
										long timeSlice = SystemClock.elapsedRealtime() - lastActivityTime;

										// End conditions are different when you are transmitting continuously and not
										if (continuous) {
											if ((timeSlice >= 2000) && (timeSlice > deactivationTime)) {
												endTransmission = true;
											}
										}
										else {
											if ((timeSlice > deactivationTime)) {
												endTransmission = true;
											}
										}
									}
								}
							}
							else {
								// Voice tailoring silent frames between the voice. If the dropout is too long, reset
								if (!voice) {
									silentFrameCount++;
								}
								else {
									silentFrameCount = 0;
								}
								// Up to tailFrames silent blocks in a row are kept as part of the voice.
								// One more discards the pending audio.
								if (!voice && silentFrameCount > tailFrames) {
									voiceStartTime = 0;
									maxLevel = 0;
									silentFrameCount = 0;
									pendingBuffer = null;
								}
								else {
									// Voice start
									if (voiceStartTime == 0) {
										voiceStartTime = SystemClock.elapsedRealtime();
									}
									maxLevel = Math.max(maxLevel, recorder.getLevel());

									// Copy current frame
									if (pendingBuffer == null) {
										pendingBuffer = new short[0];
									}
									// Every kept block is accumulated so that activation sends the
									// speech that preceded it.
									pendingBuffer = ArrayUtils.concat(pendingBuffer, frameBuffer);

									// Activation needs more than activationTime since the first
									// voiced block and a peak level of at least minLevel.
									if ((voiceStartTime != 0) && (SystemClock.elapsedRealtime() - voiceStartTime > activationTime) && (maxLevel >= minLevel)) {
										startTransmission = true;
										// The rest of this call's samples is appended so nothing
										// is lost. The loop then breaks.
										short[] tail = ArrayUtils.slice(data, idx + 1, (data.length - idx - 1));
										pendingBuffer = ArrayUtils.concat(pendingBuffer, tail);
										audioSource.sendAudio(pendingBuffer);
										lastActivityTime = SystemClock.elapsedRealtime();
										voiceStartTime = 0;
										maxLevel = 0;
										silentFrameCount = 0;
										pendingBuffer = null;
									}
								}
							}
							Arrays.fill(frameBuffer, (short)0);
							frameBufferIndex = 0;
							// On end, the unanalyzed remainder of data is dropped.
							if (startTransmission || endTransmission) {
								break;
							}
						}
					}
				} else {
					Arrays.fill(frameBuffer, (short)0);
					frameBufferIndex = 0;
					voiceStartTime = 0;
					maxLevel = 0;
					silentFrameCount = 0;
					pendingBuffer = null;
				}
			} else {
				Arrays.fill(frameBuffer, (short)0);
				frameBufferIndex = 0;
				voiceStartTime = 0;
				maxLevel = 0;
				silentFrameCount = 0;
				pendingBuffer = null;
			}
		}
		// Transmission callbacks run outside the lock.
		if (startTransmission) {
			Log2.logInfo("(VOX) Starting transmission");
			onTransmissionStart();
		} else if (endTransmission) {
			Log2.logInfo("(VOX) Ending transmission");
			onTransmissionEnd();
		}
	}
}
