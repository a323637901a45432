/*
 * Plays alert sounds, vibrations and spoken text, and forwards contact notifications to a
 * NotificationHelper. Most event methods hand an enable setting and a sound setting to
 * tryPlayAlert. It checks both against device state and vibrates instead of playing when blocked.
 * Otherwise it tries a saved alert file, then the asset named by the setting, then its default
 * asset. playAudioSource plays the chosen sound on the calling thread and blocks until it ends,
 * telling the owner and per-call listeners when it starts and stops. Text is spoken through a
 * lazily built TextToSpeech, and lock guards speaking, tts and ttsReady.
 */
package com.seldezo.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.media.MediaSink;
import app.audio.callbacks.AudioCallbacks;
import app.chat.AppServices;
import app.chat.Log2;
import app.chat.MessageManager;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core.ServerClock;
import app.core.Signal;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.FileUtils;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.settings2.ConfigAccess;
import app.settings2.SettingEntry;
import app.ui.LifecycleListener;
import app.ui.PermissionCallback;
import app.ui.Player;
import app.ui.AlertSettings;

import com.seldezo.platform.audio.AudioInputSource;
import com.seldezo.platform.audio.BasicPlaybackControl;
import com.seldezo.platform.audio.CallbackPlaybackControl;
import com.seldezo.platform.audio.PlaybackControl;
import com.seldezo.platform.audio.WaveFileImpl;

import java.io.File;
import java.lang.ref.WeakReference;

public final class AlertSoundPlayer implements Player {

	/**
	 * Creates an alert sound player.
	 * 
	 * @param settings
	 * 		The settings the alerts are read from.
	 * @param contactListener
	 * 		Helper that receives the contact notifications.
	 * @param listener
	 * 		Listener told when playback starts and ends; held through a weak reference.
	 */
	public AlertSoundPlayer(@NonNull ConfigAccess settings, @NonNull NotificationHelper contactListener, @NonNull PermissionCallback listener) {
		alertSettings = settings;
		this.contactListener = contactListener;
		// Held weakly, so once the listener is collected, playAudioSource simply skips its start
		// and end calls.
		this.listenerRef = new WeakReference<PermissionCallback>(listener);
	}

	@Override
	public final boolean isActiveItem(Signal signal) {
		// Each gated event has its own RateLimiter; a refused call returns false without vibrating
		// or playing.
		if (!tonesLimiter.isAllowed())
			return false;
		SettingEntry<Boolean> enabledSetting = alertSettings.incomingChatMessageEntry();
		// A null mode is handled like any unknown value and takes the smart branch.
		String mode = (String) alertSettings.alwaysNeverSettingEntry().getValue();
		if (mode == null)
			mode = "";
		switch (mode) {
		case "always":
			Haptics.vibrateTick();
			break;
		case "never":
			break;
		case "smart":
		default:
			// Smart mode ticks only when the chat sound will not play: its setting is off or an
			// alert is blocked, with a pending outgoing message counted as blocking.
			if (!enabledSetting.getValue() || !isAlertAllowed(true))
				Haptics.vibrateTick();
			break;
		}
		// Example: mode always, chat setting on and nothing blocking gives a tick here and then
		// the message sound.
		return tryPlayAlert(signal, enabledSetting, alertSettings.fileUserTextMessageEntry(), false, false, Articulation.NONE, true, null);
	}

	@Override
	public final void setArticulation(@NonNull Articulation a) {
		// Ordinals 1, 2 and 3 pick the tick, error and double vibrations, and any other ordinal
		// does nothing; tryPlayAlert uses the same mapping.
		switch (a.ordinal()) {
		case 1:
			Haptics.vibrateTick();
			break;
		case 2:
			Haptics.vibrateError();
			break;
		case 3:
			Haptics.vibrateDouble();
			break;
		}
	}

	@Override
	public final void playItem(Contact contact, ChannelUser channelUser, String text) {
		// Every contact-notification forwarder in this class (six of them) returns early while the
		// incoming-notification setting is false.
		if (!alertSettings.notificationIncomingEntry().getValue())
			return;
		contactListener.notifyAlert(contact, channelUser, text);
	}

	@Override
	public final boolean bindItem(Signal signal, @Nullable PermissionCallback listener) {
		// The tick comes before the setting is read, so it fires even when the countdown sound is
		// off. The caller's listener gets this playback's start and end calls, and the media route
		// is requested because overrideMute is true.
		Haptics.vibrateTick();
		return tryPlayAlert(signal, alertSettings.audioEmergencyOutgoingCountdownEntry(), alertSettings.fileEmergencyOutgoingCountdownStartEntry(), false, true, Articulation.NONE, false, listener);
	}

	@Override
	public final void enqueueItem(Contact contact, ChannelUser channelUser) {
		if (!alertSettings.notificationIncomingEntry().getValue())
			return;
		contactListener.notifyAudio(contact, channelUser);
	}

	@Override
	public final void requestFocus(@Nullable Contact contact, @Nullable LifecycleListener listener) {
		// A null display name makes registerCallback stop any current speech instead of speaking.
		registerCallback(ContactTileBinder.getDisplayName(contact, null), listener);
	}

	@Override
	public final void resetQueue() {
		Haptics.vibrateTick();
		// Plays only the default asset of the call-ended setting, bypassing its enable value,
		// isAlertAllowed and any saved file, and blocks until the sound ends.
		String fallbackName = alertSettings.fileDispatchCallEndedAlertEntry().getDefaultValue();
		playWaveFile(alertSettings, null, fallbackName, false, null);
	}

	@Override
	public final void setTitle(Contact contact, String text) {
		if (!alertSettings.notificationIncomingEntry().getValue())
			return;
		contactListener.notifyAdhoc(contact, text);
	}

	@Override
	public final boolean hasPrevious() {
		// speaking is set only around wave playback in playAudioSource, so text-to-speech output
		// does not count here.
		synchronized (lock) {
			return speaking;
		}
	}

	@Override
	public final void scheduleItem(Contact contact, ChannelUser channelUser, String text) {
		if (!alertSettings.notificationIncomingEntry().getValue())
			return;
		contactListener.notifyLocation(contact, channelUser, text);
	}

	@Override
	public final void onItemChanged(Contact contact, ChannelUser channelUser) {
		if (!alertSettings.notificationIncomingEntry().getValue())
			return;
		contactListener.notifyImage(contact, channelUser);
	}

	@Override
	public final void registerCallback(String text, @Nullable LifecycleListener listener) {
		synchronized (lock) {
			// Null text is a stop request: any ongoing speech is halted and no engine is created.
			if (text == null) {
				if (tts != null && tts.isSpeaking())
					tts.stop();
				return;
			}
			MediaSink mediaSink = AppServices.getMediaSink();

			Bundle params = new Bundle();
			// Without a media sink, the engine's default stream is used.
			if(mediaSink != null)
				params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, mediaSink.getCallStreamType());

			// The first call only creates the engine. Its text is spoken from onInit once
			// initialisation finishes, and this method returns at once.
			if (tts == null) {
				tts = new TextToSpeech(SeldezoBaseApplication.getInstance(), new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						synchronized (lock) {
							// On failure the engine is dropped so the next call builds a new one,
							// and the listener gets onResume, as for a failed speak.
							if (status != TextToSpeech.SUCCESS) {
								Log2.logInfo("(ALRT) Error initializing TextToSpeech");
								if (tts != null)
									tts.shutdown();
								tts = null;
								if (listener != null)
									listener.onResume();
								return;
							}
							ttsReady = true;
							// Queue mode 0 is QUEUE_FLUSH, so new text replaces anything still
							// queued. The listener gets onPause when speech was accepted and
							// onResume when it was not.
							status = tts.speak(text, 0, params, null);
							if (listener != null) {
								if (status != TextToSpeech.SUCCESS) {
									listener.onResume();
									return;
								}
								listener.onPause();
							}
						}
					}
				});
				return;
			}
			// While the engine exists but onInit has not yet run, ttsReady is false and the text
			// is dropped without calling the listener.
			if (ttsReady) {
				int result = tts.speak(text, 0, params, null);
				if (listener != null) {
					if (result != TextToSpeech.SUCCESS) {
						listener.onResume();
						return;
					}
					listener.onPause();
				}
			}
			return;
		}
	}

	@Override
	public final boolean isLocked(Signal signal) {
		Haptics.vibrateTick();
		// The new-conversation sound requests the media route, and a pending outgoing message also
		// blocks it.
		return tryPlayAlert(signal, alertSettings.newConversationAlertSoundEntry(), alertSettings.fileNewConversationAlertEntry(), false, true, Articulation.NONE, true, null);
	}

	@Override
	public final void registerCallbackFor(Contact contact, ChannelUser channelUser, String text) {
		if (!alertSettings.notificationIncomingEntry().getValue())
			return;
		contactListener.notifyText(contact, channelUser, text);
	}

	@Override
	public final boolean isQueued(Signal signal) {
		// The vibrate-on-incoming setting's value is passed as forcePlay. When it is true, this
		// alert vibrates even with its own setting off, but still plays no sound then.
		return tryPlayAlert(signal, alertSettings.audioEmergencyIncomingEntry(), alertSettings.fileEmergencyIncomingEntry(), alertSettings.vibrateIncomingEntry().getValue(), false, Articulation.SHORT, true, null);
	}

	@Override
	public final void stopPlayback() {
		// Like the other submitResults callers, this ignores enable settings and isAlertAllowed
		// and only chooses which sound file plays.
		submitResults(alertSettings.fileErrorEntry());
	}

	@Override
	public final boolean isPaused(Signal signal) {
		if (!emergencyLimiter.isAllowed())
			return false;
		// Location alerts use incomingChatMessageEntry as their enable setting but are throttled
		// by emergencyLimiter.
		return tryPlayAlert(signal, alertSettings.incomingChatMessageEntry(), alertSettings.fileLocationEntry(), alertSettings.vibrateIncomingEntry().getValue(), false, Articulation.SHORT, true, null);
	}

	@Override
	public final boolean isLoading(Signal signal) {
		if (!ringLimiter.isAllowed())
			return false;
		return tryPlayAlert(signal, alertSettings.incomingChatMessageEntry(), alertSettings.fileChannelTextMessageEntry(), alertSettings.vibrateIncomingEntry().getValue(), false, Articulation.SHORT, true, null);
	}

	@Override
	public final void pausePlayback() {
		submitResults(alertSettings.fileIncomingEntry());
	}

	@Override
	public final boolean isRepeating() {
		// A null enable setting means only isAlertAllowed can stop this sound; it is never skipped
		// for being switched off.
		return tryPlayAlert(null, null, alertSettings.fileDispatchCallReceivedAlertEntry(), false, true, Articulation.NONE, true, null);
	}

	@Override
	public final void skipNext() {
		Haptics.vibrateTick();
	}

	@Override
	public final boolean isShuffled() {
		return tryPlayAlert(null, alertSettings.audioDefaultContactSelectedEntry(), alertSettings.fileDefaultContactSelectedEntry(), false, false, Articulation.SHORT, true, null);
	}

	@Override
	public final boolean hasNext() {
		return tryPlayAlert(null, null, alertSettings.fileDispatchCallEndedAlertEntry(), false, true, Articulation.NONE, true, null);
	}

	@Override
	public final boolean isFavorite(Signal signal) {
		return tryPlayAlert(signal, alertSettings.audioIncomingOverEntry(), alertSettings.fileIncomingOverEntry(), false, false, Articulation.NONE, true, null);
	}

	@Override
	public final void playTrack() {
		submitResults(alertSettings.fileConnectionRestoredEntry());
	}

	@Override
	public final boolean isDownloaded(Signal signal) {
		return tryPlayAlert(signal, alertSettings.audioEmergencyOutgoingCountdownEntry(), alertSettings.fileEmergencyOutgoingCountdownMiddleEntry(), false, false, Articulation.NONE, false, null);
	}

	@Override
	public final boolean isExpanded(Signal signal) {
		// CTS uses its own vibrate setting as forcePlay, and passes false so a pending outgoing
		// message does not block it.
		return tryPlayAlert(signal, alertSettings.audioCtsEntry(), alertSettings.fileCtsEntry(), alertSettings.vibrateCTSEntry().getValue(), false, Articulation.SHORT, false, null);
	}

	@Override
	public final void clearSelection() {
		submitResults(alertSettings.filePttUpOfflineEntry());
	}

	@Override
	public final void refreshView() {
		submitResults(alertSettings.fileCallAlertEntry());
	}

	@Override
	public final boolean isSelected(@Nullable Signal signal) {
		if (!rapidAlertLimiter.isAllowed())
			return false;
		// isSelected and isMuted share rapidAlertLimiter, so their calls draw on one burst budget.
		return tryPlayAlert(signal, alertSettings.incomingAlertMessageEntry(), alertSettings.fileDispatchBroadcastAlertEntry(), alertSettings.vibrateIncomingEntry().getValue(), false, Articulation.RAPID, true, null);
	}

	@Override
	public final boolean isEnabled() {
		return tryPlayAlert(null, alertSettings.audioErrorEntry(), alertSettings.fileErrorEntry(), false, true, Articulation.NONE, true, null);
	}

	@Override
	public final boolean isBuffering() {
		return tryPlayAlert(null, null, alertSettings.fileDispatchCallAcceptedAlertEntry(), false, true, Articulation.NONE, true, null);
	}

	@Override
	public final boolean isReady() {
		return tryPlayAlert(null, alertSettings.audioConnectionRestoredEntry(), alertSettings.fileConnectionRestoredEntry(), false, false, Articulation.SHORT, true, null);
	}

	@Override
	public final boolean isMuted(Signal signal) {
		if (!rapidAlertLimiter.isAllowed())
			return false;
		return tryPlayAlert(signal, alertSettings.incomingAlertMessageEntry(), alertSettings.fileChannelAlertEntry(), false, false, Articulation.RAPID, true, null);
	}

	@Override
	public final void startPlayback() {
		submitResults(alertSettings.fileCtsEntry());
	}
	
	@Override
	public final void skipPrevious() {
		submitResults(alertSettings.fileUserTextMessageEntry());
	}

	@Override
	public final boolean isHidden(Signal signal) {
		if (!smartLimiter.isAllowed())
			return false;
		return tryPlayAlert(signal, alertSettings.incomingChatMessageEntry(), alertSettings.fileUserTextMessageEntry(), alertSettings.vibrateIncomingEntry().getValue(), false, Articulation.SHORT, true, null);
	}

	@Override
	public final void removeItem(Signal signal) {
		Haptics.vibrateTick();
	}

	@Override
	public final void toggleRepeat() {
		submitResults(alertSettings.fileIncomingOverEntry());
	}

	@Override
	public final void toggleShuffle() {
		submitResults(alertSettings.filePttUpEntry());
	}

	@Override
	public final boolean isVisible(Signal signal) {
		if (!callLimiter.isAllowed())
			return false;
		return tryPlayAlert(signal, alertSettings.audioIncomingMessageEntry(), alertSettings.fileIncomingEntry(), alertSettings.vibrateIncomingEntry().getValue(), false, Articulation.SHORT, true, null);
	}
	
	@Override
	public final boolean isCurrent(Signal signal) {
		return tryPlayAlert(signal, alertSettings.audioEmergencyOutgoingCountdownEntry(), alertSettings.fileEmergencyOutgoingCountdownEndEntry(), false, false, Articulation.NONE, false, null);
	}

	@Override
	public final void submitResults(@NonNull SettingEntry<String> setting) {
		// Playback is queued on TimerManager instead of blocking the caller. It tries the saved
		// file, then the asset named by the value, with the media route requested. Unlike
		// tryPlayAlert, there is no default-asset fallback and no enable or isAlertAllowed check.
		TimerManager.getInstance().runOperation(() -> {
			if (!playSavedAlert(alertSettings, null, setting, true, null))
				playWaveFile(alertSettings, null, setting.getValue(), true, null);
		}, "play alert");
	}

	@Override
	public final boolean isCached(Signal signal) {
		return tryPlayAlert(signal, alertSettings.audioPttUpEntry(), alertSettings.filePttUpEntry(), false, false, Articulation.NONE, false, null);
	}

	@Override
	public final boolean isPinned(Signal signal) {
		return tryPlayAlert(signal, alertSettings.audioPttUpOfflineEntry(), alertSettings.filePttUpOfflineEntry(), false, false, Articulation.NONE, false, null);
	}

	@Override
	public final boolean isPlaying() {
		return tryPlayAlert(null, null, alertSettings.fileDispatchCallPendingAlertEntry(), false, true, Articulation.NONE, true, null);
	}

	@Override
	public final boolean canHandle(@Nullable AlertSettings settings, @Nullable Signal signal) {
		// A null settings object plays nothing. Otherwise every tryPlayAlert argument comes from
		// it, and no listener is passed.
		if (settings == null)
			return false;
		return tryPlayAlert(signal, settings.getSoundEntry(), settings.getSoundFile(), settings.getVibrate(), settings.getManageAudio(), settings.getVibrateStyle(), settings.getCheckOutgoingMessage(), null);
	}

	@Override
	public final boolean isStopped() {
		return tryPlayAlert(null, alertSettings.audioConnectionLostEntry(), alertSettings.fileConnectionLostEntry(), false, false, Articulation.SHORT, true, null);
	}
	
	@Override
	public final void fastForward() {
		submitResults(alertSettings.fileDefaultContactSelectedEntry());
	}
	
	@Override
	public final void rewind() {
		submitResults(alertSettings.fileConnectionLostEntry());
	}

	@Override
	public final boolean isMarked(Signal signal) {
		if (!rapidLimiter.isAllowed())
			return false;
		return tryPlayAlert(signal, alertSettings.incomingAlertMessageEntry(), alertSettings.fileCallAlertEntry(), false, false, Articulation.RAPID, true, null);
	}

	/**
	 * Sound is blocked during a call, when the ringer is not normal, when Do Not Disturb is on, or
	 * while a voice message plays. When checkOutgoing is set, a pending outgoing message also
	 * blocks it. Without a client, only the device checks apply.
	 */
	private static boolean isAlertAllowed(boolean checkOutgoing) {
		SessionManager client = AppState.getClient();
		MessageManager gm = (client != null) ? client.getGroupManager() : null;
		boolean isAllowed = !Svc.isInCall() && DeviceInfo2.isRingerNormal()
				&& !DeviceInfo2.isDoNotDisturbOn()
				&& (gm == null || !gm.isReceiving())
				&& (gm == null || !checkOutgoing || gm.getOutgoing() == null);
		return isAllowed;
	}

	private static String buildAlertPath(String name,
			String suffix) {
		// Returns null when the app's files directory has an empty path, which makes
		// playSavedAlert skip the -new handling.
		String path = SeldezoBaseApplication.getInstance().getFilesDir().getPath();
		if (ImageUtils.isEmpty(path))
			return null;

		String fileSep = File.separator;
		if (!path.endsWith(fileSep))
			path = path + fileSep;
		path = path + "alert-";
		path = path + ImageUtils.toLowerCase(name);
		if (!ImageUtils.isEmpty(suffix))
			path = path + "-" + suffix;
		// Example: files dir /x/files, name N and suffix new give /x/files/alert-<N after
		// ImageUtils.toLowerCase>-new.wav. An empty suffix drops the -new part.
		return path + ".wav";
	}

	/**
	 * Lets a few alerts through in quick succession, then holds off for five seconds.
	 */
	private static final class RateLimiter {
		/**
		 * count is how many extra alerts have passed since the window opened; nextTime is when the
		 * window closes, in elapsedRealtime milliseconds.
		 */
		private long count;
		private long nextTime;

		public final boolean isAllowed() {
			long currentTime = ServerClock.NONE;
			currentTime = SystemClock.elapsedRealtime();
			// Trace from idle: call 1 opens a 1 s window with count 0. Calls 2 and 3 inside it
			// raise count to 1 and 2 and push the end to 1 s past each. Call 4 raises count to 3
			// and moves the end 5 s out. Later calls inside that window are refused without
			// extending it, so four alerts pass and the first call after the window starts over.
			if (currentTime > nextTime) {
				nextTime = (currentTime + 1000L);
				count = 0L;
				return true;
			}
			if (count >= 3L) {
				return false;
			}
			count += 1L;
			nextTime = (currentTime + (count < 3L ? 1000
					: 5000));
			return true;
		}
	}

	private boolean playAudioSource(Signal signal, AudioInputSource source, int bufferSize, boolean mediaSession, PermissionCallback listener) {
		boolean played;
		try {
			// A caller without a signal gets a private one, so the sound can then end only on its
			// own or when the control stops running.
			if (signal == null)
				signal = new Signal();
			// Example: buffer size 2 and sample rate 8000 give 2 * 8000 * 200 / 1000 = 3200 per
			// read; the 200 matches the value passed to configure below.
			int readSize = source.getBufferSize()
					* source.getSampleRate() * 200
					/ 1000;
			WaveSource waveSource = new WaveSource(source, readSize, signal);
			MediaSink mediaSink = AppServices.getMediaSink();
			AudioCallbacks playbackCallback = null;
			if (mediaSink != null)
				playbackCallback = mediaSink.getCallback();
			PlaybackControl playbackControl;
			if (playbackCallback == null) {
				playbackControl = new BasicPlaybackControl(
						waveSource);
			} else {
				// When the sink supplies a playback callback, route and focus handling is turned
				// off for this call even if it was requested.
				mediaSession = false;
				playbackControl = new CallbackPlaybackControl(
						waveSource, playbackCallback);
			}
			// A negative buffer size leaves the control's own default in place.
			if (bufferSize >= 0)
				playbackControl.setBufferSize(bufferSize);
			if ((mediaSession) && (mediaSink != null)) {
				WaitNotifier waitNotifier = new WaitNotifier();
				// The monitor is taken before acquireRoute, so a notifier run on another thread
				// blocks until wait releases it and its notifyAll is not lost. The wait still
				// gives up after 5 s.
				synchronized (waitNotifier) {
					mediaSink.acquireRoute(waitNotifier);
					try {
						waitNotifier.wait(5000L);
					} catch (Throwable ignored) {
					}
				}
			}
			played = true;
			// If configure fails nothing is played, but the control is still reset, the route is
			// released and the finally block still reports the end.
			if (!playbackControl.configure(source.getSampleRate(),
					source.getBufferSize(),
					source.getAvailable(), 200, true)) {
				played = false;
			} else {
				setSpeaking(true);
				// Start is reported by calling onFailure on the owner and the per-call listener;
				// the matching end report is onSuccess in finally.
				PermissionCallback ownerListener = listenerRef.get();
				if (ownerListener != null)
					ownerListener.onFailure();
				if (listener != null) {
					listener.onFailure();
				}
				if ((mediaSession) && (mediaSink != null))
					mediaSink.requestFocus();
				playbackControl.start();
				// Polls every 200 ms. WaveSource sets the signal when the source ends or pauses,
				// and a caller holding the signal can also set it.
				while ((!signal.isSet()) && (playbackControl.isRunning())) {
					signal.awaitTimeout(200L);
				}
				playbackControl.stop();
				if ((mediaSession) && (mediaSink != null))
					mediaSink.abandonFocus();
			}
			playbackControl.reset();
			if ((mediaSession) && (mediaSink != null))
				mediaSink.releaseRoute(null);

		} finally {
			// Runs on every path, including exceptions: the source is cleared, speaking drops to
			// false, and both listeners get onSuccess even if playback never started.
			source.clear();
			setSpeaking(false);
			PermissionCallback ownerListener = listenerRef.get();
			if (ownerListener != null) {
				ownerListener.onSuccess();
			}
			if (listener != null)
				listener.onSuccess();
		}
		return played;
	}

	private boolean tryPlayAlert(Signal signal, @Nullable SettingEntry<Boolean> muteSetting, @NonNull SettingEntry<String> soundSetting, boolean forcePlay, boolean overrideMute, Articulation articulation, boolean outgoingMessage, PermissionCallback listener) {
		// A null enable setting counts as on. With the setting off and no forcePlay, nothing
		// happens, not even vibration.
		if ((muteSetting != null) && (muteSetting.getValue() == false) && (!forcePlay))
			return false;
		boolean blocked = !isAlertAllowed(outgoingMessage);
			
		// Vibration is chosen when forcePlay is set, or when sound is blocked but enabled. So a
		// blocked alert vibrates instead of playing, and forcePlay also vibrates alongside a sound
		// that plays.
		if ((forcePlay) || ((blocked) && ((muteSetting == null) || (muteSetting.getValue())))) {
			switch (articulation.ordinal()) {
			case 1:
				Haptics.vibrateTick();
				break;
			case 2:
				Haptics.vibrateError();
				break;
			case 3:
				Haptics.vibrateDouble();
				break;
			}
		}
		// Example: forcePlay true with the setting off vibrates above and returns false here.
		if ((blocked) || ((muteSetting != null) && (muteSetting.getValue() == false)))
			return false;
		// A locked enable setting pins the sound to its default asset, skipping saved files and
		// the chosen asset.
		if ((muteSetting != null) && (muteSetting.isLocked())) {
			return playWaveFile(alertSettings, signal, soundSetting.getDefaultValue(), overrideMute, listener);
		}
		// Fallback order is the saved alert file, then the asset named by the setting's value,
		// then the default asset; the first that plays ends the search.
		boolean played = playSavedAlert(alertSettings, signal, soundSetting, overrideMute, listener);
		if (played)
			return played;
		played = playWaveFile(alertSettings, signal, soundSetting.getValue(), overrideMute, listener);
		if (played)
			return played;
		played = playWaveFile(alertSettings, signal, soundSetting.getDefaultValue(), overrideMute, listener);
		return played;
	}

	private boolean playWaveFile(ConfigAccess configAccess, Signal signal, String assetName, boolean mediaSession, PermissionCallback listener) {
		// The alerts volume value is used as the playback buffer size. A negative value plays
		// nothing, while zero still plays.
		int playbackBufferSize = configAccess.alertsVolumeEntry().getValue();
		if (playbackBufferSize < 0)
			return false;
		WaveFileImpl waveFile = new WaveFileImpl();
		// Fails when the named asset cannot be opened, which lets tryPlayAlert move on to its next
		// candidate.
		if (!waveFile.openAsset(SeldezoBaseApplication.getInstance(), assetName))
			return false;
		return playAudioSource(signal, waveFile, playbackBufferSize, mediaSession, listener);
	}

	private boolean playSavedAlert(ConfigAccess configAccess, Signal signal, @NonNull SettingEntry<String> alertPath, boolean mediaSession, PermissionCallback listener) {
		String path = null;
		// A setting without a value yields no path, so the false result sends callers on to the
		// asset files.
		if (alertPath != null && alertPath.hasValue()) {
			String storedPath = alertPath.getLocalValue();
			if (!ImageUtils.isEmpty(storedPath)) {
				path = storedPath;
			} else {
				// A freshly saved alert is kept under a "-new" name until it replaces the current file.
				String newPath = buildAlertPath(alertPath.getName(), "new");
				String currentPath = buildAlertPath(alertPath.getName(), null);
				if ((newPath != null) && (currentPath != null)) {
					FileUtils fileUtils = new FileUtils(newPath, 0);
					// When the "-new" file opens, it replaces the current one. Otherwise the
					// current path is used as is, and openFile fails if it does not exist.
					if (fileUtils.isOpen()) {
						fileUtils.close();
						// The current file is removed first so the rename can take its name. If
						// the rename fails, path stays null and false is returned.
						FileUtils.deleteFile(currentPath);
						if (new File(newPath).renameTo(new File(currentPath)))
							path = currentPath;
					} else {
						path = currentPath;
					}
				}
			}
		}
		if (ImageUtils.isEmpty(path))
			return false;
		int playbackBufferSize = configAccess.alertsVolumeEntry().getValue();
		// Zero skips the saved file. A negative value still plays and just leaves the buffer size
		// unset in playAudioSource.
		if (playbackBufferSize == 0)
			return false;
		WaveFileImpl waveFile = new WaveFileImpl();
		if (!waveFile.openFile(path))
			return false;
		return playAudioSource(signal, waveFile, playbackBufferSize,
				mediaSession, listener);
	}

	private void setSpeaking(boolean isSpeaking) {
		// Written under lock so hasPrevious reads it consistently with other threads.
		synchronized (lock) {
			speaking = isSpeaking;
		}
	}

	private final ConfigAccess alertSettings;
	private final NotificationHelper contactListener;
	private final WeakReference<PermissionCallback> listenerRef;
	/**
	 * True only while playAudioSource is playing a wave source; read by hasPrevious.
	 */
	private boolean speaking;
	private TextToSpeech tts;
	/**
	 * Set in onInit once the engine is ready; until then, registerCallback drops text sent to an
	 * existing engine.
	 */
	private boolean ttsReady;
	/**
	 * There is one limiter per alert group, and every method that uses a given limiter draws on
	 * its burst budget.
	 */
	private final RateLimiter emergencyLimiter = new RateLimiter();
	private final RateLimiter tonesLimiter = new RateLimiter();
	private final RateLimiter callLimiter = new RateLimiter();
	private final RateLimiter smartLimiter = new RateLimiter();
	private final RateLimiter ringLimiter = new RateLimiter();
	private final RateLimiter rapidLimiter = new RateLimiter();
	private final RateLimiter rapidAlertLimiter = new RateLimiter();
	private final Object lock = new Object();
}
