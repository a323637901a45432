/*
 * Keeps one shared timer registry and holds the app's CPU wake lock and Wi-Fi lock. Each timer is
 * stored under an id taken from an increasing counter, and scheduleAlarm arms it twice: once with
 * a delayed post on delayedExecutor and, for non-UI types, once with an AlarmManager broadcast
 * aimed at PowerManagerReceiver. onAlarmReceived and handleTimerIntent both feed onTimerFired,
 * which re-arms an enabled timer or removes any other before a TimerDoneTask calls the listener.
 * clear must run first to create the locks; until it does, the lock methods do nothing. The CPU
 * lock is counted by hand in cpuLockCount.
 */
package app.core2;

import app.ui.AppGlobals;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.AlarmManagerCompat;

import app.background.BackgroundRunner;
import app.background.PendingStrings;
import app.background.ScheduledAlarm;
import app.background.TextListener;
import app.chat.ArgsTask;
import app.core.Scheduler;
import app.core.TaskDispatcher;
import app.ui.LocationMode;
import app.ui.SyncController;
import app.util2.DelayMillis;

import com.seldezo.ui.PowerManagerReceiver;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public final class TimerManager implements SyncController, TextListener {

	/**
	 * The only instance, reached through getInstance; the constructor is private.
	 */
	private static final TimerManager instance = new TimerManager();

	/**
	 * Live timers keyed by id. Every access synchronizes on this map, and the same lock guards
	 * timerCounter.
	 */
	private final HashMap<Long, ScheduledAlarm> timers = new HashMap<Long, ScheduledAlarm>();
	private final DelayMillis callbackQueue = new DelayMillis();
	@NonNull
	private final BackgroundRunner delayedExecutor = new BackgroundRunner();

	private PowerManager.WakeLock cpuWakeLock;
	private WifiManager.WifiLock wifiLock;
	private long timerCounter;
	private PendingStrings pendingCheck;
	private boolean autoReleaseEnabled = true;

	private final HashMap<Long, ScheduledAlarm> handlers = new HashMap<Long, ScheduledAlarm>();

	private TimerManager() {
		super();
	}

	@NonNull
	private ScheduledAlarm createTimer(boolean disposable, LocationMode type, long delayMs, long intervalMs, @NonNull ProgressListener listener, String tag) {
		long id;
		ScheduledAlarm timer;
		synchronized (timers) {
			// Because of the pre-increment the first id is 1, so 0 stays free as the "no timer"
			// value used by schedule, enqueue and onAlarmReceived.
			id = ++timerCounter;
			timer = new ScheduledAlarm(listener, tag, disposable, type, delayMs, intervalMs, id);
			timers.put(id, timer);
		}
		// Armed after the lock is released, so AlarmManager calls do not hold up other timer
		// operations.
		scheduleAlarm(timer);
		if (!disposable) {
			// A non-disposable timer whose interval is positive and shorter than its delay also
			// gets ticks. With delay 10000 and interval 2000, rescheduleTimer first runs at 2000
			// ms and then reposts itself every 2000 ms.
			if (intervalMs > 0 && intervalMs < delayMs) {
				delayedExecutor.postDelayed(() -> rescheduleTimer(id), intervalMs);
			}
		}
		return timer;
	}

	/**
	 * Both delivery paths land here. When getEnabled() is true, an intent whose "counter" extra (0
	 * if absent) fails matchesCount is dropped. Otherwise the entry is removed before the callback
	 * runs.
	 */
	@SuppressLint("UnsafeOptInUsageWarning")
	private void onTimerFired(long id, @NonNull Intent intent) {
		ScheduledAlarm timer;
		synchronized (timers) {
			timer = timers.get(id);
			if (timer == null) {
				return;
			}
			// increment runs under the lock before scheduleAlarm reads getCount, so the re-armed
			// intent carries the new counter.
			if (timer.getEnabled()) {
				long count = intent.getLongExtra("counter", 0);
				if (!timer.matchesCount(count)) {
					return;
				}
				timer.increment();
			} else {
				timers.remove(id);
			}
		}
		if (timer.getEnabled()) {
			scheduleAlarm(timer);
		}
		new TimerDoneTask(timer.getTag(), callbackQueue, id, timer.getListener()).startTask();
	}

	@SuppressLint("UnsafeOptInUsageWarning")
	private void rescheduleTimer(long id) {
		ScheduledAlarm timer;
		// The tick loop ends once the id is gone from timers (after isComplete or reset), or when
		// the listener is null or the interval is below 1.
		synchronized (timers) {
			timer = timers.get(id);
			if (timer == null) {
				return;
			}
		}
		long interval = timer.getIntervalMs();
		ProgressListener listener = timer.getListener();
		if (listener != null && interval >= 1) {
			interval = timer.getIntervalMs();
			if (interval > 0) {
				delayedExecutor.postDelayed(() -> rescheduleTimer(id), interval);
			}
			// A tick goes to onComplete; the timer's end comes through TimerDoneTask to onProgress.
			new CallbackTask(timer.getTag(), callbackQueue, () -> listener.onComplete(id)).startTask();
		}
	}

	private AlarmManager getAlarmManager() {
		Context context = AppGlobals.getAppContext();
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private void scheduleAlarm(@NonNull ScheduledAlarm timer) {
		// The value put in the URI host is what onAlarmReceived parses back as the timers key.
		// Extras do not tell PendingIntents apart, so with request code 0 this data URI keeps each
		// timer's broadcast separate.
		Uri uri = Uri.parse("id://" + timer.getMaxAgeMs());
		Intent intent = new Intent("TIMER", uri);
		Context context = AppGlobals.getAppContext();
		intent.setClass(context, PowerManagerReceiver.class);

		// Only enabled timers carry a counter; onTimerFired reads 0 when the extra is absent.
		if (timer.getEnabled()) {
			intent.putExtra("counter", timer.getCount());
		}

		// The in-process delivery is posted for every timer, UI types included, after
		// getMinTimeMs.
		delayedExecutor.postDelayed(new ArgsTask(this, timer, intent, 2), timer.getMinTimeMs());

		// UI timers get no AlarmManager alarm and rely only on the in-process post.
		if (timer.getType() != LocationMode.UI) {
			PendingIntent pendingIntent;
			try {
				// FLAG_IMMUTABLE exists only from API 23, and newer platform levels reject a
				// PendingIntent that names no mutability flag.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
				pendingIntent = PendingIntent.getBroadcast(AppGlobals.getAppContext(), 0, intent, flags);
				timer.setPendingIntent(pendingIntent);
			} catch (Throwable ex) {
				AppGlobals.getLogSink().error("(POWER) Failed to get a pending intent for a timer " + timer.getTag(), ex);
				// Without a PendingIntent no alarm can be set, so the timer keeps only the
				// in-process post.
				return;
			}

			try {
				AlarmManager alarms = getAlarmManager();
				// Only CHRONOMETER timers get exact alarms, and from API 31 only when
				// canScheduleExactAlarms allows it; all others get an inexact alarm that may fire
				// late. Both kinds count from elapsedRealtime, so changes to the wall clock do not
				// move them.
				if (timer.getType() == LocationMode.CHRONOMETER && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms())) {
					AlarmManagerCompat.setExactAndAllowWhileIdle(alarms, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timer.getMinTimeMs(), pendingIntent);
				} else
					AlarmManagerCompat.setAndAllowWhileIdle(alarms, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timer.getMinTimeMs(), pendingIntent);
			} catch (SecurityException ex) {
				AppGlobals.getLogSink().error("(TIMER) Unable to start timer " + timer.getTag(), ex);
				AppGlobals.getDiagnostics().logException(ex);
			} catch (NullPointerException ex) {
				AppGlobals.getLogSink().error("(TIMER) Unable to start timer " + timer.getTag(), ex);
				AppGlobals.getDiagnostics().logException(ex);
			} catch (Throwable ex) {
				// For unexpected failures the tags of all timers are logged, read under the map
				// lock.
				StringBuilder names = new StringBuilder();
				synchronized (timers) {
					for (ScheduledAlarm item : timers.values()) {
						if (names.length() > 0) {
							names.append(", ");
						}
						names.append(item.getTag());
					}
				}
				AppGlobals.getLogSink().error("(TIMER) Unable to start timer (" + names.toString() + ")", ex);
				AppGlobals.getDiagnostics().logException(ex);
			}
		}
	}

	private void cancelAlarm(@NonNull ScheduledAlarm timer) {
		PendingIntent pendingIntent = timer.getPendingIntent();
		// Any failure is ignored, including the case of a timer that never got a PendingIntent.
		try {
			Context context = AppGlobals.getAppContext();
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		} catch (Throwable ignored) {
		}
	}

	@Override
	public long getTimestamp() {
		// Reads callbackQueue under its own monitor.
		synchronized(callbackQueue) {
			return callbackQueue.get();
		}
	}

	@Override
	public void reset() {
		Object[] existing;
		synchronized (timers) {
			// The map is copied and cleared under the lock and the alarms are cancelled outside
			// it; emptying the map also ends every tick loop.
			existing = timers.entrySet().toArray();
			timers.clear();
		}
		int len = existing.length;
		if (len > 0) {
			AppGlobals.getLogSink().warn("(POWER) Stopping all timers (" + len + ")");
			for (Object pair : existing) {
				ScheduledAlarm timer = (ScheduledAlarm)((Map.Entry)pair).getValue();
				cancelAlarm(timer);
			}
		}
	}

	@Override
	public long schedule(long delayMs, long intervalMs, ProgressListener listener, String tag, @NonNull LocationMode type) {
		// Returns 0 and creates nothing when delayMs is not positive or listener is null;
		// otherwise returns the new timer's getMaxAgeMs value, the same value its alarm URI
		// carries.
		return (delayMs > 0 && listener != null) ? createTimer(false, type, delayMs, intervalMs, listener, tag).getMaxAgeMs() : 0;
	}

	@Override
	@SuppressLint("WifiManagerLeak")
	public void clear() {
		Context context = AppGlobals.getAppContext();
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			String tag = context.getPackageName() + ":cpu";
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
			if (wakeLock != null) {
				// Not reference counted, because cpuLockCount does the counting; one release frees
				// the lock however many acquires came before.
				wakeLock.setReferenceCounted(false);
			}
			cpuWakeLock = wakeLock;
		}
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiManager.WifiLock wifiLock = null;
			try {
				String tag = context.getPackageName() + ":wifi";
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
			} catch (Throwable ignored) {
			}
			if (wifiLock != null) {
				// This lock is reference counted, so each pause needs a matching flush before the
				// lock is actually released.
				wifiLock.setReferenceCounted(true);
			}
			this.wifiLock = wifiLock;
		}
	}

	private long cpuLockCount;
	/**
	 * Only the first failure to release the lock is sent to diagnostics; later ones are only
	 * logged.
	 */
	private static volatile boolean warnedWakeLockRelease = false;

	@Override
	public void onText(String text) {
		PowerManager.WakeLock wakeLock = cpuWakeLock;
		if (wakeLock == null) {
			return;
		}
		try {
			synchronized (wakeLock) {
				// Shares the wake lock's monitor with removeItem. After two removeItem calls, the
				// first onText leaves the count at 1 and the second releases the lock.
				cpuLockCount--;
				if (cpuLockCount == 0) {
					wakeLock.release();
				}
			}
		} catch (Throwable ex) {
			AppGlobals.getLogSink().error("(POWER) Failed to release cpu lock", ex);
			if (!warnedWakeLockRelease) {
				warnedWakeLockRelease = true;
				AppGlobals.getDiagnostics().logException(ex);
			}
		}
	}

	public void onAlarmReceived(Intent intent) {
		if (intent != null && "TIMER".equals(intent.getAction())) {
			long idStr = 0;
			android.net.Uri uri = intent.getData();
			if (uri != null) {
				String scheme = uri.getScheme();
				String host = uri.getHost();
				if (!ImageUtils.isEmpty(scheme) && !ImageUtils.isEmpty(host)) {
					try {
						idStr = Long.parseLong(host);
					} catch (NumberFormatException ex) {
						idStr = 0;
					}
				}
			}
			if (idStr == 0) {
				return;
			}
			onTimerFired(idStr, intent);
		}
	}

	@Override
	public boolean isComplete(long id) {
		ScheduledAlarm alarm;
		synchronized (timers) {
			// Unknown or already-removed ids return false. Removing the entry also ends its tick
			// loop, and a pending in-process delivery then finds nothing and returns.
			alarm = timers.remove(id);
		}
		if (alarm == null) {
			return false;
		}
		alarm.reset();
		cancelAlarm(alarm);
		return true;
	}

	@Override
	public void flush() {
		WifiManager.WifiLock wifiLock = this.wifiLock;
		if (wifiLock == null) {
			return;
		}
		try {
			wifiLock.release();
		} catch (Throwable ex) {
			AppGlobals.getLogSink().info("(POWER) Failed to release wifi lock");
		}
	}

	@Override
	public void post(@NonNull Runnable runnable) {
		// The CPU lock is taken before posting and handed to cancelTask after the runnable runs,
		// so the device stays awake while the work waits on the UI runner.
		removeItem("run on ui thread");
		AppState.getUiRunner().post(() -> {
			runnable.run();
			cancelTask("run on ui thread");
		});
	}

	@Override
	public void pause() {
		WifiManager.WifiLock wifiLock = this.wifiLock;
		if (wifiLock == null) {
			return;
		}
		try {
			wifiLock.acquire();
		} catch (Throwable ex) {
			AppGlobals.getLogSink().info("(POWER) Failed to acquire wifi lock");
		}
	}

	@Override
	public long enqueue(long delayMs, ProgressListener listener, String tag, @NonNull LocationMode type) {
		return (delayMs > 0 && listener != null) ? createTimer(true, type, delayMs, 0, listener, tag).getMaxAgeMs() : 0;
	}

	@Override
	@SuppressLint("WakelockTimeout")
	public void removeItem(String tag) {
		PowerManager.WakeLock wakeLock = cpuWakeLock;
		if (wakeLock == null) {
			return;
		}
		try {
			synchronized (wakeLock) {
				// The lock is acquired only when the count goes from 0 to 1.
				if (cpuLockCount == 0) {
					wakeLock.acquire();
				}
				cpuLockCount++;
			}
		} catch (Throwable ex) {
			AppGlobals.getLogSink().error("(POWER) Failed to acquire cpu lock", ex);
		}
	}

	@Override
	public void cancelTask(String tag) {
		if (cpuWakeLock == null) {
			return;
		}
		// With auto-release on, releases are batched: the tag joins the open PendingStrings if
		// addIfOpen accepts it; otherwise a new one, with this manager as its listener, is
		// dispatched 1000 ms later. With auto-release off, onText releases at once.
		if (autoReleaseEnabled) {
			if (pendingCheck == null || !pendingCheck.addIfOpen(tag)) {
				pendingCheck = new PendingStrings(tag, this);
				TaskDispatcher.dispatchDelayed(delayedExecutor, pendingCheck, 1000);
			}
		} else {
			onText(tag);
		}
	}

	public static void handleTimerIntent(TimerManager manager, ScheduledAlarm alarm, Intent intent) {
		// Uses the alarm's getMaxAgeMs value as the key that onTimerFired looks up.
		manager.onTimerFired(alarm.getMaxAgeMs(), intent);
	}

	@NonNull
	public static TimerManager getInstance() {
		return instance;
	}

	public void disableAutoRelease() {
		autoReleaseEnabled = false;
	}

	@NonNull
	@Override
	public Scheduler getSnapshot() {
		return delayedExecutor;
	}

	@Override
	public long submit(long delayMs, ProgressListener listener, String tag) {
		// Both shorthands use CHRONOMETER, the only type that can get an exact alarm.
		return enqueue(delayMs, listener, tag, LocationMode.CHRONOMETER);
	}

	@Override
	public long scheduleDelayed(long delayMs, long intervalMs, ProgressListener listener, String tag) {
		return schedule(delayMs, intervalMs, listener, tag, LocationMode.CHRONOMETER);
	}

	@SuppressLint("UnsafeOptInUsageWarning")
	@Override
	public void runOperation(Operation operation, String tag) {
		// Runs the operation through a CallbackTask on the same callbackQueue that timer callbacks
		// use.
		new CallbackTask(tag, callbackQueue, operation).startTask();
	}

}
