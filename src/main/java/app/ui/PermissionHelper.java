package app.ui;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/**
 * Runtime permission and device-state checks; implemented by PermissionChecker.
 */
public interface PermissionHelper {
    boolean isCameraGranted();
    void requestPermissions(@NonNull Activity activity, @NonNull Set<String> permissions);
    void requestPermission(@NonNull Activity activity, @NonNull String permission);
    @NonNull Set<String> filterMissing(@NonNull Set<String> permissions);
    boolean isPermissionPending(@Nullable Activity activity);
    boolean canShowRationale(@Nullable Activity activity);
    boolean isNotificationsGranted();
    boolean isLocationEnabled();
    boolean isContactsGranted();
    boolean isPhoneGranted();
    boolean isAtMostApi30();
    boolean isBluetoothGranted();
    boolean isGpsEnabled();

    /**
     * The fine location permission is missing, so no location can be had.
     */
    default boolean isDisabled() {
        return !isGpsEnabled();
    }
    boolean isBackgroundAllowed();
    boolean isPowerSaveMode();
    boolean hasPermissionFor(@Nullable Activity activity);
    boolean isAirplaneMode();
    boolean isRoaming();
    boolean isPermanentlyDenied(@Nullable Activity activity);
    boolean isPermissionRequested(@Nullable Activity activity);
    boolean isSettingsOpened(@Nullable Activity activity);
    boolean isLowMemory();
    boolean isReadyFor(@Nullable Activity activity);
    boolean isOverlayAllowed(@Nullable Activity activity);
    boolean isAccessibilityOn(@Nullable Activity activity);
    boolean isStorageGranted();
    boolean canRequestStorage(@Nullable Activity activity);

    /**
     * Asks for write access to storage when it may be asked for; false when no request was made.
     */
    default boolean requestStorage(@NonNull Activity activity) {
        if (!canRequestStorage(activity)) {
            return false;
        }
        requestPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return true;
    }
    boolean isCameraEnabled();
    boolean isNetworkAvailable();
    boolean isMicrophoneGranted();
    boolean shouldShowRationale(@Nullable Activity activity);
    @NonNull Set<String> getMissingPermissions();
    boolean isDenied(@Nullable Activity activity);
    boolean isLocked();
}
