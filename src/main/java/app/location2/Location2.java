package app.location2;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A location with what is sent along with it: battery, charging state, signal strength and the
 * option flags. hasFix() tells a position from a live update apart from a last known one.
 */
public final class Location2 {
    /** A position older than this is stale. */
    public static final long STALE_MILLIS = 2 * 60 * 1000L;

    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final double altitude;
    private final float speed;
    private final float heading;
    private final long createTime;
    private final boolean fix;
    @Nullable private Integer batteryLevel;
    @Nullable private Integer chargingStatus;
    @Nullable private Integer signalStrength;
    private int options;

    public Location2(@NonNull Location location, boolean fix) {
        this(location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE,
                location.getAltitude(), location.getSpeed(), location.getBearing(),
                location.getTime() != 0 ? location.getTime() : System.currentTimeMillis(), fix);
    }

    private Location2(double latitude, double longitude, float accuracy, double altitude, float speed,
                      float heading, long createTime, boolean fix) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.speed = speed;
        this.heading = heading;
        this.createTime = createTime;
        this.fix = fix;
    }

    /** No position: no fix, no accuracy, created now. */
    @NonNull
    public static Location2 empty() {
        return new Location2(0, 0, Float.MAX_VALUE, 0, 0, 0, System.currentTimeMillis(), false);
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public float getAccuracy() { return accuracy; }

    public double latitude() { return latitude; }

    public double longitude() { return longitude; }

    public float accuracy() { return accuracy; }

    public double getAltitude() { return altitude; }

    public float getSpeed() { return speed; }

    public float getHeading() { return heading; }

    public long getCreateTime() { return createTime; }

    public boolean hasFix() { return fix; }

    public boolean isStale() {
        return System.currentTimeMillis() - createTime > STALE_MILLIS;
    }

    public boolean isNewerThan(@NonNull Location2 other) {
        return createTime > other.createTime;
    }

    /** More accurate, or as accurate and newer. */
    public boolean isBetterThan(@Nullable Location2 other) {
        if (other == null) return true;
        if (accuracy != other.accuracy) return accuracy < other.accuracy;
        return isNewerThan(other);
    }

    @Nullable public Integer getBatteryLevel() { return batteryLevel; }

    public void setBatteryLevel(int level) { batteryLevel = level; }

    /** 1 charging, 0 not charging, null unknown. */
    @Nullable public Integer getChargingStatus() { return chargingStatus; }

    public void setCharging(boolean charging) { chargingStatus = charging ? 1 : 0; }

    @Nullable public Integer getSignalStrength() { return signalStrength; }

    public void setSignalStrength(int dbm) { signalStrength = dbm; }

    public int getOptions() { return options; }

    public void setFlags(int flags) { options = flags; }

    @NonNull
    @Override
    public String toString() {
        return latitude + "," + longitude + " +-" + accuracy + (fix ? " fix" : " last known");
    }
}
