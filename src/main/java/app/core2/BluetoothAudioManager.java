/*
 * Controls voice audio over a Bluetooth headset's SCO link and reports its changes to registered
 * ConnectionListener objects. The constructor obtains the AudioManager and the default adapter and
 * registers broadcast receivers. connect and onHeadsetChanged reach connectHeadset through
 * checkScoAvailable; connectHeadset requests a HEADSET profile proxy, whose asynchronous callback
 * either stores the headset and its connected device or, when none is connected, schedules a timed
 * retry that posts a StateTimeoutTask. Once a headset is held, start opens audio through
 * AudioManager SCO calls in legacy mode or through voice recognition on the headset, and stop
 * closes it the same way. Headset, device, retry and connecting fields are guarded by lock, the
 * listener list by its own monitor, and callbacks run over a copy of the list.
 */
package app.core2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.bluetooth.BleConnection;
import app.bluetooth.BluetoothAdapterWrapper;
import app.bluetooth.BluetoothDeviceWrapper;
import app.bluetooth.BluetoothHeadsetWrapper;
import app.core.DeviceInfo;
import app.util2.StringUtils;
import com.seldezo.ui.SeldezoBaseApplication;
import app.chat.Log2;
import app.ui.SyncController;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kotlin.jvm.functions.Function1;

/**
 * Holds at most one headset proxy and device at a time; a non-null headset means a connected
 * headset device was found, and its proxy stays open until disconnectHeadset closes it.
 */
public final class BluetoothAudioManager implements BleConnection {
	/**
	 * Monitor for headset, device, deviceAddress, connecting, retryId, mode and legacyMode; the
	 * listener list is guarded by its own monitor instead.
	 */
	private final Object lock = new Object();
	/**
	 * Current audio link state, written from several threads without the lock and returned
	 * directly by getState.
	 */
	@NonNull
	private BleConnection.State state = BleConnection.State.DISCONNECTED;

	/**
	 * Each system lookup is wrapped on its own, so a failure is only logged and leaves that field
	 * null for later null checks or caught failures. The first receiver covers adapter state, ACL
	 * connect and disconnect, and A2DP connection changes; the second covers headset SCO audio
	 * state and is registered outside any try, so an exception there leaves the constructor.
	 */
	public BluetoothAudioManager(BleConnection.ConnectionListener listener) {
		addListener(listener);
		try {
			audioManager = (AudioManager)SeldezoBaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null) {
				Log2.logError("(AUDIO) Can't get system audio manager");
			}
		} catch (Throwable ex) {
			Log2.logException("(AUDIO) Failed to get system audio manager", ex);
		}
		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				Log2.logError("(AUDIO) Can't get bluetooth adapter");
			}
		} catch (Throwable ex2) {
			Log2.logException("(AUDIO) Failed to get bluetooth adapter", ex2);
		}
		BluetoothStateReceiver state = new BluetoothStateReceiver(this);
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
		try {
			SeldezoBaseApplication.getInstance().registerReceiver(state, filter);
		} catch (Throwable ex3) {
			Log2.logException("(AUDIO) Failed to register bluetooth event listener", ex3);
		}
		BluetoothHeadsetStateReceiver phoneState = new BluetoothHeadsetStateReceiver(this);
		SeldezoBaseApplication.getInstance().registerReceiver(phoneState, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
	}

	/**
	 * When forcing, delivery moves to the main looper thread: already there, it recurses with
	 * false at once; otherwise it posts with zero delay, so callbacks run after the caller
	 * returns. The empty check skips posting when nobody listens. Without forcing, the list is
	 * copied under its monitor and handlers run on the copy, so a listener may add or remove
	 * listeners inside its callback.
	 */
	private void notifyListeners(@NonNull Function1<ConnectionListener, Void> listenerHandler, boolean forceMainThread) {
		if (forceMainThread) {
			boolean cl;
			synchronized (listeners) {
				cl = !listeners.isEmpty();
			}
			if (!cl) {
				return;
			} else if (Thread.currentThread().getId() == SeldezoBaseApplication.getInstance().getMainLooper().getThread().getId()) {
				notifyListeners(listenerHandler, false);
				return;
			} else {
				SeldezoBaseApplication.getInstance().postDelayed(() -> notifyListeners(listenerHandler, false), 0);
				return;
			}
		} else {
			ArrayList<ConnectionListener> l;
			synchronized (listeners) {
				l = new ArrayList<ConnectionListener>(listeners);
			}
			for (ConnectionListener l2 : l) {
				listenerHandler.invoke(l2);
			}
			return;
		}
	}

	/**
	 * Returns the first listed device whose per-device state is also STATE_CONNECTED. Exceptions
	 * from either query are swallowed: a failed list gives null, and a failed state query leaves 0
	 * so that device is skipped.
	 */
	protected static BluetoothDevice findConnectedDevice(BluetoothProfile profile) {
		if (profile == null) {
			return null;
		}
		List<BluetoothDevice> devices = null;
		try {
			devices = profile.getConnectedDevices();
		} catch (Throwable ex) {
		}
		if (devices == null) {
			return null;
		}
		for (int i = 0; i < devices.size(); i++) {
			BluetoothDevice dev = devices.get(i);
			int state = 0;
			try {
				state = profile.getConnectionState(dev);
			} catch (Throwable ex2) {
			}
			if (state == BluetoothProfile.STATE_CONNECTED) {
				return dev;
			}
		}
		return null;
	}

	/**
	 * Prints the class in hex after a literal "0x0" prefix, e.g. class 0x404 logs "0x0404",
	 * followed by five service flags; a device with no class logs as unknown.
	 */
	protected static void logDeviceClass(BluetoothDevice device) {
		BluetoothDeviceWrapper d = new BluetoothDeviceWrapper(device);
		BluetoothClass cls = d.getDeviceClass();
		if (cls != null) {
			StringBuilder msg = new StringBuilder("(AUDIO) Bluetooth device class 0x0");
			msg.append(Integer.toString(cls.getDeviceClass(), 16));
			msg.append(", render: ");
			msg.append(cls.hasService(BluetoothClass.Service.RENDER));
			msg.append(", audio: ");
			msg.append(cls.hasService(BluetoothClass.Service.AUDIO));
			msg.append(", capture: ");
			msg.append(cls.hasService(BluetoothClass.Service.CAPTURE));
			msg.append(", transfer: ");
			msg.append(cls.hasService(BluetoothClass.Service.OBJECT_TRANSFER));
			msg.append(", telephony: ");
			msg.append(cls.hasService(BluetoothClass.Service.TELEPHONY));
			Log2.logInfo(msg.toString());
			return;
		}
		Log2.logInfo("(AUDIO) Unknown bluetooth device");
	}

	/**
	 * Reads the field once into a local, so a concurrent disconnectHeadset clearing it cannot
	 * cause a null dereference between the check and the call.
	 */
	@Nullable
	private String getDeviceAddress() {
		BluetoothDevice dev = device;
		if (dev == null) {
			return null;
		}
		return dev.getAddress();
	}

	public static void notifyListenersNow(BluetoothAudioManager manager, Function1 notify) {
		manager.notifyListeners(notify, false);
	}

	/**
	 * Set by start and cleared by stop; startIfWanted restarts only while it is set.
	 */
	private boolean active;
	private BluetoothAdapter bluetoothAdapter;
	private AudioManager audioManager;
	private BluetoothHeadset headset;
	private BluetoothDevice device;
	private String deviceAddress;
	/**
	 * Id of the retry timer scheduled by connectHeadset; zero means none is pending.
	 */
	private long retryId;
	/**
	 * True while a headset proxy request is in flight; start does not open audio meanwhile.
	 */
	private boolean connecting;
	private final ArrayList<BleConnection.ConnectionListener> listeners = new ArrayList();
	/**
	 * Result of the last SCO-off-call check; isBusy requires it.
	 */
	private boolean headsetAvailable;
	/**
	 * Mode chosen by the last start, kept so stop and setMode act on the mechanism actually in
	 * use.
	 */
	private boolean legacyMode;

	/**
	 * Restarts only when the link is down but start was called and not followed by stop.
	 */
	public static void startIfWanted(BluetoothAudioManager manager) {
		if (manager.state == BleConnection.State.DISCONNECTED && manager.active) {
			manager.start();
		}
	}

	/**
	 * A null audioManager throws inside the try and leaves ok false, as does a missing adapter.
	 * When SCO is available and no headset is held, any pending retry is dropped and a new proxy
	 * request starts without rechecking availability; otherwise the state drops to DISCONNECTED
	 * and listeners get onEnabledChanged(false) on the main thread.
	 */
	protected final void checkScoAvailable(boolean tryConnecting) {
		boolean ok = false;
		if (bluetoothAdapter != null) {
			try {
				ok = audioManager.isBluetoothScoAvailableOffCall();
			} catch (Throwable th) {
			}
		}
		if (ok) {
			headsetAvailable = true;
			synchronized (lock) {
				if (headset == null) {
					Log2.logInfo("(AUDIO) Looking for a headset");
					cancelRetry();
					connectHeadset(false, tryConnecting);
				}
			}
			return;
		}
		headsetAvailable = false;
		state = BleConnection.State.DISCONNECTED;
		notifyOnMainThread(false);
	}

	protected final void notifyErrorOnMainThread() {
		notifyListeners(l -> { l.onError(); return null; }, true);
	}

	/**
	 * Opens an A2DP proxy asynchronously; if any device is connected over A2DP, ready is cleared,
	 * so isConnected turns false, and onError is reported. The proxy is closed in both callback
	 * branches.
	 */
	protected final void checkA2dpProfile() {
		if (bluetoothAdapter == null) {
			return;
		}
		try {
			bluetoothAdapter.getProfileProxy(SeldezoBaseApplication.getInstance(), new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceDisconnected(int profile) {
				}

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (proxy == null) {
						if (bluetoothAdapter != null) {
							bluetoothAdapter.closeProfileProxy(profile, null);
						}
					} else {
						BluetoothDevice dev = BluetoothAudioManager.findConnectedDevice(proxy);
						if (dev != null) {
							ready = false;
							Log2.logInfo("(AUDIO) a2dp is available");
							notifyErrorOnMainThread();
						}
						if (bluetoothAdapter != null) {
							bluetoothAdapter.closeProfileProxy(profile, proxy);
						}
					}
				}
			}, BluetoothProfile.A2DP);
		} catch (Throwable ex) {
			Log2.logException("(AUDIO) Failed to enumerate devices with the a2dp profile", ex);
		}
	}

	/**
	 * Mode ON always selects legacy SCO and any mode other than ON or AUTO never does. AUTO
	 * selects it only when the stored deviceAddress contains "PLT_M70" or the lowercased device
	 * model contains "nexus 7"; a null address is treated as empty.
	 */
	protected final boolean shouldUseLegacyMode() {
		BleConnection.Mode current = mode;
		if (current == BleConnection.Mode.ON) {
			return true;
		}
		if (current == BleConnection.Mode.AUTO) {
			String addr;
			synchronized (lock) {
				addr = deviceAddress;
				if (addr == null) {
					addr = "";
				}
			}
			if (addr.contains("PLT_M70") || ImageUtils.toLowerCaseChars(DeviceInfo.getModel()).contains("nexus 7")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fields are cleared under the lock and the old headset and device are handled through local
	 * copies afterwards. ready is reset to true. With no headset held there is no proxy to close,
	 * so it returns early.
	 */
	protected final void disconnectHeadset() {
		headsetAvailable = false;
		state = BleConnection.State.DISCONNECTED;
		ready = true;
		BluetoothHeadset h;
		BluetoothDevice d;
		synchronized (lock) {
			h = headset;
			d = device;
			headset = null;
			device = null;
			deviceAddress = null;
			connecting = false;
			cancelRetry();
		}
		if (h == null) {
			return;
		}
		if (d != null) {
			new BluetoothHeadsetWrapper(h).stopVoiceRecognition(d);
			BluetoothDeviceWrapper bluetoothDeviceWrapper = new BluetoothDeviceWrapper(d);
			Log2.logInfo("(AUDIO) Disconnected from a headset [" + bluetoothDeviceWrapper.getName() + "]");
		}
		if (bluetoothAdapter != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, h);
		}
	}

	/**
	 * With checkAvailability, a failed SCO check cancels any retry and ends here. Otherwise
	 * connecting and ready are set now and the asynchronous callback decides the outcome.
	 */
	protected final void connectHeadset(final boolean checkAvailability, final boolean tryConnecting) {
		if (checkAvailability) {
			boolean res = false;
			try {
				res = audioManager.isBluetoothScoAvailableOffCall();
			} catch (Throwable th) {
			}
			if (!res) {
				cancelRetry();
				return;
			}
		}
		connecting = true;
		ready = true;
		try {
			bluetoothAdapter.getProfileProxy(SeldezoBaseApplication.getInstance(), new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceDisconnected(int profile) {
					// Reports only while a request is still in flight; clearing connecting keeps a
					// second disconnect from reporting again.
					synchronized (lock) {
						if (!connecting) {
							return;
						}
						connecting = false;
					}
					notifyOnMainThread(false);
				}

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					BluetoothHeadset hr = null;
					if (proxy instanceof BluetoothHeadset) {
						hr = (BluetoothHeadset) proxy;
					}
					// A proxy that is not a BluetoothHeadset is closed and ignored.
					if (hr == null) {
						if (bluetoothAdapter != null) {
							bluetoothAdapter.closeProfileProxy(profile, proxy);
						}
						return;
					}
					BluetoothDevice d = BluetoothAudioManager.findConnectedDevice(proxy);
					if (d != null) {
						synchronized (lock) {
							// A headset was already stored by another callback, so this extra
							// proxy is closed to keep a single open one.
							if (headset != null) {
								if (bluetoothAdapter != null) {
									bluetoothAdapter.closeProfileProxy(profile, proxy);
								}
								return;
							}
							String displayName;
							BluetoothDeviceWrapper dw = new BluetoothDeviceWrapper(d);
							BluetoothHeadsetWrapper headsetWrapper = new BluetoothHeadsetWrapper(hr);
							displayName = dw.getName();
							Log2.logInfo("(AUDIO) Connected to a bluetooth device [" + displayName + "]");
							BluetoothAudioManager.logDeviceClass(d);
							headset = hr;
							device = d;
							// The initial state reflects whether SCO audio is already up on the
							// device.
							state = headsetWrapper.isAudioConnected(device) ? BleConnection.State.CONNECTED : BleConnection.State.DISCONNECTED;
							deviceAddress = displayName;
							cancelRetry();
							// Runs once a headset is held, so an A2DP device connected at the same
							// time marks the manager not ready.
							checkA2dpProfile();
							connecting = false;
						}
						notifyOnMainThread(true);
					} else if (checkAvailability || tryConnecting || retryId != 0) {
						if (bluetoothAdapter != null) {
							bluetoothAdapter.closeProfileProxy(profile, proxy);
						}
						synchronized (lock) {
							connecting = false;
							if (retryId != 0) {
								if (!tryConnecting) {
									return;
								}
							}
							Log2.logInfo("(AUDIO) Couldn't find a headset device");
						}
						notifyOnMainThread(false);
					} else {
						// A passive lookup that finds no device closes the proxy and schedules a
						// retry timer with 15000 and 1000 ms arguments, storing its id in retryId.
						synchronized (lock) {
							if (bluetoothAdapter != null) {
								bluetoothAdapter.closeProfileProxy(profile, proxy);
							}
							retryId = TimerManager.getInstance().scheduleDelayed(15000L, 1000L, new SyncController.ProgressListener() {
								// Progress ticks (retry true) and completion (retry false) both
								// post a StateTimeoutTask on the main thread, but only while code
								// still equals retryId, so events from a cancelled or replaced
								// timer are ignored.
								private void handleTimer(final long code, final boolean retry) {
									synchronized (lock) {
										if (retryId == code) {
											SeldezoBaseApplication.getInstance().postDelayed(new StateTimeoutTask(BluetoothAudioManager.this, code, retry), 0);
										}
										return;
									}
								}

								@Override
								public final void onProgress(long code) {
									handleTimer(code, true);
								}

								@Override
								public final void onComplete(long code) {
									handleTimer(code, false);
								}
							}, "retry bt connect");
						}
					}
				}
			}, BluetoothProfile.HEADSET);
		} catch (Throwable ex) {
			// An exception from the proxy request, for instance from a null adapter, is logged and
			// any pending retry is cancelled.
			Log2.logException("(AUDIO) Failed to enumerate devices with the headset profile", ex);
			cancelRetry();
		}
	}

	/**
	 * Passes the id to TimerManager.isComplete and zeroes retryId; an id of zero or below counts
	 * as no timer.
	 */
	protected final void cancelRetry() {
		if (retryId > 0) {
			TimerManager.getInstance().isComplete(retryId);
			retryId = 0;
		}
	}

	@Override
	@NonNull
	public final BleConnection.State getState() {
		return state;
	}

	/**
	 * Listeners get the DisconnectedNotifier first for each event. A disconnect whose address
	 * matches the held device under compareText tears it down and reports onEnabledChanged(false)
	 * without onConnected; a connect while no device is held starts a lookup instead. All other
	 * cases end in onConnected(connected, address).
	 */
	protected final void onHeadsetChanged(boolean connected, String address) {
		notifyListeners(new DisconnectedNotifier(connected, address), false);
		synchronized (lock) {
			if (!connected) {
				BluetoothDevice d = device;
				if (d != null && StringUtils.compareText(address, d.getAddress()) == 0) {
					disconnectHeadset();
					notifyOnMainThread(false);
					return;
				}
			} else if (device == null) {
				checkScoAvailable(false);
				return;
			}
		}
		notifyListeners(l -> { l.onConnected(connected, address); return null; }, false);
	}

	protected final void notifyOnMainThread(boolean connected) {
		notifyListeners(l -> { l.onEnabledChanged(connected); return null; }, true);
	}

	private BleConnection.Mode mode = BleConnection.Mode.AUTO;
	private boolean ready = true;

	/**
	 * A mode change restarts audio only while the state is not DISCONNECTED and the new mode flips
	 * the legacy choice made by the last start; stop runs at once and start is posted 1000 ms
	 * later.
	 */
	@Override
	public final void setMode(BleConnection.Mode mode) {
		boolean restart = false;
		synchronized (lock) {
			if (mode != this.mode) {
				this.mode = mode;
				boolean legacy = shouldUseLegacyMode();
				if (this.getState() != BleConnection.State.DISCONNECTED && legacy != this.legacyMode) {
					restart = true;
				}
			}
		}
		if (restart) {
			Log2.logInfo("(AUDIO) Restarting bluetooth audio");
			stop();
			SeldezoBaseApplication.getInstance().postDelayed(this::start, 1000);
		}
	}

	@Override
	public final void connect() {
		synchronized (lock) {
			if (headset != null || retryId != 0) {
				return;
			}
		}
		checkScoAvailable(true);
	}

	@Override
	public final void disconnect() {
		checkScoAvailable(true);
	}

	@Override
	public final void addListener(@NonNull ConnectionListener listener) {
		synchronized (listeners) {
			this.listeners.add(listener);
		}
	}

	@Override
	public final void removeListener(@NonNull ConnectionListener listener) {
		synchronized (listeners) {
			this.listeners.remove(listener);
		}
	}

	@Override
	public final String getDeviceName() {
		BluetoothDevice d = device;
		if (d == null) {
			return null;
		}
		return new BluetoothDeviceWrapper(d).getName();
	}

	/**
	 * Marks the manager active and fixes legacyMode for this session under the lock. Audio is
	 * opened only with a headset and device held, no proxy request in flight and no connect
	 * already under way; when already CONNECTED, listeners get a CONNECTED to CONNECTED repeat.
	 */
	@Override
	public final void start() {
		BluetoothHeadset h;
		BluetoothDevice d;
		boolean r;
		boolean useLegacyMode;
		synchronized (lock) {
			h = headset;
			d = device;
			active = true;
			r = connecting;
			useLegacyMode = legacyMode = shouldUseLegacyMode();
		}
		if (h != null && d != null && !r && state != BleConnection.State.CONNECTING) {
			BleConnection.State prev = state;
			if (prev == BleConnection.State.CONNECTED) {
				notifyListeners(l -> { l.onStateChanged(deviceAddress, state, state); return null; }, false);
			} else {
				state = BleConnection.State.CONNECTING;
				// Legacy mode forces SCO routing through AudioManager, ignoring failures, then
				// after 500 ms reports CONNECTED with the state seen at that moment as the
				// previous one.
				if (useLegacyMode) {
					Log2.logInfo("(AUDIO) Starting sco in legacy mode");
					if (audioManager == null) {
						return;
					}
					try {
						audioManager.setBluetoothScoOn(true);
					} catch (Throwable th) {
					}
					try {
						audioManager.startBluetoothSco();
					} catch (Throwable th2) {
					}
					SeldezoBaseApplication.getInstance().postDelayed(() -> {
						BleConnection.State previous = state;
						state = BleConnection.State.CONNECTED;
						notifyListeners(l -> { l.onStateChanged(deviceAddress, state, previous); return null; }, false);
					}, 500);
					return;
				}
				// Voice mode opens SCO by starting voice recognition on the headset; on success
				// the state stays CONNECTING here, on failure it returns to DISCONNECTED and
				// listeners see the change from prev.
				Log2.logInfo("(AUDIO) Starting sco in voice mode");
				BluetoothHeadsetWrapper bluetoothHeadsetWrapper = new BluetoothHeadsetWrapper(h);
				boolean result = bluetoothHeadsetWrapper.startVoiceRecognition(d);
				if (result) {
					return;
				}
				state = BleConnection.State.DISCONNECTED;
				notifyListeners(l -> { l.onStateChanged(deviceAddress, state, prev); return null; }, false);
			}
		}
	}

	/**
	 * Uses the legacyMode fixed by start, so the mechanism that opened audio also closes it. Both
	 * paths set DISCONNECTED and notify with the previous state; the voice path skips
	 * stopVoiceRecognition when no headset or device is held.
	 */
	@Override
	public final void stop() {
		BluetoothHeadset h;
		BluetoothDevice d;
		boolean useLegacyMode;
		synchronized (lock) {
			h = headset;
			d = device;
			active = false;
			useLegacyMode = legacyMode;
		}
		if (useLegacyMode) {
			BleConnection.State prev = state;
			state = BleConnection.State.DISCONNECTED;
			if (audioManager == null) {
				return;
			}
			try {
				audioManager.setBluetoothScoOn(false);
			} catch (Throwable th) {
			}
			try {
				audioManager.stopBluetoothSco();
			} catch (Throwable th2) {
			}
			notifyListeners(l -> { l.onStateChanged(deviceAddress, state, prev); return null; }, false);
			return;
		}
		BleConnection.State prev2 = state;
		state = BleConnection.State.DISCONNECTED;
		if (!(h == null || d == null)) {
			BluetoothHeadsetWrapper bluetoothHeadsetWrapper = new BluetoothHeadsetWrapper(h);
			bluetoothHeadsetWrapper.stopVoiceRecognition(d);
		}
		notifyListeners(l -> { l.onStateChanged(deviceAddress, state, prev2); return null; }, false);
	}

	@Override
	public final boolean isConnected() {
		return this.ready;
	}

	@Override
	public final boolean isBusy() {
		// True only when SCO was last reported available and a headset and device are both held.
		return headsetAvailable && headset != null && device != null;
	}

	// Tells whether the bonded device with the given address is an audio device.
	@Override
	public final boolean writeValue(@Nullable String address) {
		// Requires the adapter enabled and in STATE_ON. Addresses compare case-insensitively with
		// null on either side treated as empty. A device counts as audio if its class offers
		// render or audio service or is a hands-free, car audio or wearable headset device; its
		// class is logged only while isBusy. A matching non-audio device does not end the scan.
		BluetoothAdapter adapter = bluetoothAdapter;
		if (adapter != null && adapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			Set<BluetoothDevice> devices = new BluetoothAdapterWrapper(bluetoothAdapter).bondedDevices();
			if (devices != null) {
				for (BluetoothDevice dev : devices) {
					String devAddress = dev.getAddress();
					String wanted = "";
					if (devAddress == null) {
						devAddress = "";
					}
					if (address != null) {
						wanted = address;
					}
					if (devAddress.equalsIgnoreCase(wanted)) {
						BluetoothClass cls = dev.getBluetoothClass();
						boolean audio;
						if (cls == null) {
							audio = false;
						} else {
							audio = cls.hasService(BluetoothClass.Service.RENDER)
									|| cls.hasService(BluetoothClass.Service.AUDIO)
									|| cls.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
									|| cls.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
									|| cls.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;
							if (audio && isBusy()) {
								logDeviceClass(dev);
							}
						}
						if (audio) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The package-private accessors below read and write private fields for other classes in this
	 * package; none takes lock, and getLock returns the monitor the instance methods use.
	 */
	static void setHeadset(BluetoothAudioManager manager, BluetoothHeadset h) {
		manager.headset = h;
	}

	static void setAddress(BluetoothAudioManager manager, String address) {
		manager.deviceAddress = address;
	}

	static void setRetryId(BluetoothAudioManager manager, long id) {
		manager.retryId = id;
	}

	static void setState(BluetoothAudioManager manager, BleConnection.State state) {
		manager.state = state;
	}

	static void dispatchListeners(BluetoothAudioManager manager, Function1 f) {
		manager.notifyListeners(f, false);
	}

	static String getAddressOf(BluetoothAudioManager manager) {
		return manager.getDeviceAddress();
	}

	/**
	 * This and the next three helpers are identical: each reports the current state with the given
	 * previous state and the address from getDeviceAddress.
	 */
	public static void notifyStateChanging(BluetoothAudioManager manager, BleConnection.State previous, BleConnection.ConnectionListener l) {
		l.onStateChanged(manager.getDeviceAddress(), manager.state, previous);
	}

	public static void notifyStateChangedTo(BluetoothAudioManager manager, BleConnection.State previous, BleConnection.ConnectionListener l) {
		l.onStateChanged(manager.getDeviceAddress(), manager.state, previous);
	}

	public static void notifyStateUpdated(BluetoothAudioManager manager, BleConnection.State previous, BleConnection.ConnectionListener l) {
		l.onStateChanged(manager.getDeviceAddress(), manager.state, previous);
	}

	public static void notifyStateSet(BluetoothAudioManager manager, BleConnection.State previous, BleConnection.ConnectionListener l) {
		l.onStateChanged(manager.getDeviceAddress(), manager.state, previous);
	}

	/**
	 * Reports CONNECTED as both the new and the previous state.
	 */
	public static void notifyConnected(BluetoothAudioManager manager, BleConnection.ConnectionListener l) {
		l.onStateChanged(manager.getDeviceAddress(), BleConnection.State.CONNECTED, BleConnection.State.CONNECTED);
	}

	static BluetoothAdapter getAdapter(BluetoothAudioManager manager) {
		return manager.bluetoothAdapter;
	}

	static boolean isConnecting(BluetoothAudioManager manager) {
		return manager.connecting;
	}

	static BluetoothHeadset getHeadset(BluetoothAudioManager manager) {
		return manager.headset;
	}

	static Object getLock(BluetoothAudioManager manager) {
		return manager.lock;
	}

	static long getRetryId(BluetoothAudioManager manager) {
		return manager.retryId;
	}

	static BleConnection.State getCurrentState(BluetoothAudioManager manager) {
		return manager.state;
	}

	static void clearConnecting(BluetoothAudioManager manager) {
		manager.connecting = false;
	}

	static void setDevice(BluetoothAudioManager manager, BluetoothDevice d) {
		manager.device = d;
	}

	static void setReady(BluetoothAudioManager manager, boolean ready) {
		manager.ready = ready;
	}
}
