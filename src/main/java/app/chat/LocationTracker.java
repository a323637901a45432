/*
 * Collects location fixes, picks the best pending one and sends it to the server with battery,
 * cell-signal and app-state data attached, then passes it to a weakly held callback. The first fix
 * is sent at once and starts a timer of intervalSeconds. Later fixes wait for the timer tick, and
 * the timer's handle also marks tracking as on. A tick with no new fixes resends the last chosen
 * location.
 */
package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;

import app.core.BatteryState;
import app.core2.AppState;
import app.location2.Location2;
import app.location2.LocationProviderListener;
import app.location2.LocationStatus;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;
import app.ui.Logger;
import app.util2.TimerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LocationTracker implements LocationProviderListener {
    /**
     * Held weakly, so once the callback is collected, locations are still sent but no longer
     * delivered to it.
     */
    private final WeakReference<LocationCallback> owner;

    private final ArrayList pending = new ArrayList();

    @Nullable
    private Location2 lastLocation = null;

    /**
     * Zero means no timer is scheduled. Any other value is the handle returned by submit, which
     * each timer callback compares against.
     */
    private long trackingHandle = 0;

    private volatile int intervalSeconds;

    private long lastUpdateTime;
    private boolean sent;

    public LocationTracker(int intervalSeconds, @NonNull LocationCallback callback) {
        this.intervalSeconds = intervalSeconds;
        this.owner = new WeakReference<>(callback);
    }

    @Override // app.location2.LocationProviderListener
    public void onStatusChanged(@NonNull LocationStatus status) {
    }

    @Override // app.location2.LocationProviderListener
    public void onLocationChanged(@NonNull Location2 p) {
        this.pending.add(p);
        // With no timer running, the fix is sent immediately; otherwise it waits in pending for
        // the next tick. If intervalSeconds is below 1, startTracking never sets a handle, so
        // every fix is sent as it arrives.
        if (this.trackingHandle == 0) {
            sendPendingLocation();
            startTracking();
        }
    }

    public static void setInterval(LocationTracker tracker, int intervalSeconds) {
        if (intervalSeconds != tracker.intervalSeconds) {
            tracker.intervalSeconds = intervalSeconds;
            // The old timer is dropped and the pending fixes are flushed before a timer with the
            // new interval is scheduled. An unchanged interval restarts nothing.
            tracker.stopTracking();
            tracker.sendPendingLocation();
            tracker.startTracking();
        }
    }

    private void startTracking() {
        if (this.trackingHandle == 0 && this.intervalSeconds >= 1) {
            // An interval of 30 gives a 30000 ms delay; the long literal keeps the product from
            // overflowing int.
            long trackingDelayMs = this.intervalSeconds * 1000L;
            TimerCallback trackingCallback = new TimerCallback(AppState.getUiRunner()) {
                @Override
                protected void onTimer(long param) {
                    // A callback whose value no longer matches the current handle, such as after
                    // stopTracking reset it to 0, does nothing.
                    if (param != LocationTracker.getTrackingHandle(LocationTracker.this)) {
                        return;
                    }
                    LocationTracker.this.sendPendingLocation();
                }
            };
            this.trackingHandle = AppState.getPowerManagerFactory().get().submit(trackingDelayMs, trackingCallback, "location tracking");
        }
    }

    private void stopTracking() {
        if (this.trackingHandle == 0) {
            return;
        }
        AppState.getPowerManagerFactory().get().isComplete(this.trackingHandle);
        this.trackingHandle = 0;
    }

    public static void stopFromOwner(LocationTracker tracker) {
        tracker.stopTracking();
    }

    public static void onLocationSent(LocationTracker tracker,
                                      LocationUpdateRequest request,
                                      boolean force, long now, Logger logger) {
        boolean prevSent = tracker.sent;
        // Success means the request reported no error. With force false, a repeat of the previous
        // outcome is neither logged nor stored in lastUpdateTime.
        tracker.sent = request.getError() == null;
        if (!force && tracker.sent == prevSent) {
            return;
        }
        tracker.lastUpdateTime = now;
        long elapsed = SystemClock.elapsedRealtime() - now;
        if (tracker.sent) {
            logger.info("(GEO) Sent location update in " + elapsed + " ms (" + request.getLocation() + ")");
        } else {
            logger.warn("(GEO) Failed to send location update in " + elapsed + " ms (" + request.getError() + ")");
        }
    }

    private void sendPendingLocation() {
        Location2 best;
        if (this.pending.isEmpty()) {
            best = this.lastLocation;
        } else {
            // Starts from the newest fix and walks back through older ones, replacing it only when
            // an older one is better, so ties keep the newer fix.
            best = (Location2) this.pending.get(this.pending.size() - 1);
            for (int i = this.pending.size() - 2; i >= 0; i--) {
                Location2 candidate = (Location2) this.pending.get(i);
                if (candidate.isBetterThan(best)) {
                    best = candidate;
                }
            }
            this.pending.clear();
            this.lastLocation = best;
        }
        if (best == null) {
            return;
        }
        ConfigAccess config = AppState.getConfig();
        BatteryState battery = BatteryState.readBatteryState(AppGlobals.getAppContext());
        if (battery != null) {
            best.setBatteryLevel(battery.getLevelPercent());
            if (!battery.isUnknown()) {
                best.setCharging(battery.isCharging());
            }
        }
        try {
            // Only the first reported cell is used, and only a GSM cell sets a dBm value. Any
            // exception, such as a missing permission, leaves the signal unset.
            TelephonyManager telephony = (TelephonyManager) AppGlobals.getAppContext().getSystemService("phone");
            List<CellInfo> cells = telephony.getAllCellInfo();
            if (cells != null && cells.size() != 0) {
                CellInfo cell = (CellInfo) cells.get(0);
                if (cell instanceof CellInfoGsm) {
                    best.setSignalStrength(((CellInfoGsm) cell).getCellSignalStrength().getDbm());
                }
            }
        } catch (Throwable unused) {
        }
        SessionManager controller = AppState.getClient();
        if (controller != null) {
            // The bits are 4 for dark mode, 2 for search enabled and 1 when the lazy timers are
            // not active; dark mode with search on and the timers active gives 6.
            int flags = 0;
            if (controller.isDarkMode()) {
                flags = 0 | 4;
            }
            if (controller.isSearchEnabled()) {
                flags |= 2;
            }
            if (!AppState.getLazyTimers().isActive()) {
                flags |= 1;
            }
            best.setFlags(flags);
        }

        long now = SystemClock.elapsedRealtime();
        this.pending.clear();
        Logger logger = AppGlobals.getLogSink();
        // At the lowest log level an unchanged result is logged again only after a minute
        int minIntervalSec = logger.getLevel() <= 0 ? 60 : 0;
        // With the 60 second limit, lastUpdateTime 100000 and now 130000 give 160000 > 130000, so
        // force is false. At higher levels the limit is 0, and force holds whenever lastUpdateTime
        // is not after now.
        boolean force = lastUpdateTime + minIntervalSec * 1000 <= now;
        SessionManager client = AppState.getClient();
        if (client != null) {
            LocationUpdateRequest request = new LocationUpdateRequest(client, best);
            request.start(AppState.getUiRunner(), () -> onLocationSent(this, request, force, now, logger));
        }
        LocationCallback callback = this.owner.get();
        if (callback != null) {
            callback.onLocation(best);
        }
    }

    static long getTrackingHandle(LocationTracker tracker) {
        return tracker.trackingHandle;
    }

    static void flushFromOwner(LocationTracker tracker) {
        tracker.sendPendingLocation();
    }
}
