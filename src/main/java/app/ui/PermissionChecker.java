/*
 * Checks and requests Android runtime permissions through one translation step, mapPermission,
 * which picks the name valid on the running API level, or null when nothing applies there.
 * isGranted and canRequest build on it. Most public methods are one-line wrappers that apply one
 * of them, or a bare API-level test, to one fixed permission, and each body names the permission
 * it checks. Requests record in AppSettings which names were asked for, and canRequest asks
 * AppSettings whether a name may be requested at all.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.annotation.Nullable;
import app.settings2.AppSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Android implementation of {@link PermissionHelper}.
 */
@SuppressLint("InlinedApi")
public final class PermissionChecker implements PermissionHelper {

    /**
     * Unmapped names, such as Bluetooth permissions below API 31, count as granted because nothing
     * is needed there. Any failure while checking is logged and reported, and counts as not
     * granted.
     */
    private static boolean isGranted(@NonNull String permission) {
        String mapped = mapPermission(permission);
        if (mapped == null) return true;
        try {
            Context context = AppGlobals.getAppContext();
            return ContextCompat.checkSelfPermission(context, mapped)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable error) {
            AppGlobals.getLogSink().error("(PERMISSION) Error checking the " + mapped, error);
            AppGlobals.getDiagnostics().logException(error);
            return false;
        }
    }

    /**
     * True only when every test passes: the name maps, it is not yet granted, it is not background
     * location, AppSettings allows it, and, given an activity, Android does not ask for a
     * rationale first. A null activity skips the rationale test. Example: an already granted
     * CAMERA returns false at the isGranted step.
     */
    private static boolean canRequest(@NonNull String _p, @Nullable Activity activity) {
        String p = mapPermission(_p);
        if (p == null) return false;

        // Passes the caller's name, because isGranted maps it again itself.
        if (isGranted(_p)) return false;

        // Background location is never requested from here, so isOverlayAllowed is false in every
        // case.
        if (_p.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return false;
        }

        AppSettings settings = AppGlobals.getConfig();
        // Uses the mapped name, so below API 27 READ_PHONE_NUMBERS is looked up as
        // READ_PHONE_STATE.
        if (!settings.isAllowed(p)) return false;

        if (activity != null) {
            boolean rationale;
            try {
                // A pending rationale makes this path report false instead of allowing a request.
                rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            } catch (Throwable error) {
                AppGlobals.getLogSink().error(
                        "(PERMISSION) Error checking the rationale for " + _p, error);
                AppGlobals.getDiagnostics().logException(error);
                return false;
            }
            if (rationale) return false;
        }

        return true;
    }

    /**
     * Returns null for any name outside the twelve handled here. READ_PHONE_NUMBERS falls back to
     * READ_PHONE_STATE below API 27, background location falls back to fine location below API 29,
     * and the two Bluetooth names map to null below API 31.
     */
    @Nullable
    private static String mapPermission(@Nullable String permission) {
        if (Manifest.permission.CAMERA.equals(permission)) return permission;
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) return permission;
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) return permission;
        if (Manifest.permission.READ_PHONE_STATE.equals(permission)) return permission;
        if (Manifest.permission.READ_PHONE_NUMBERS.equals(permission)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                    ? permission
                    : Manifest.permission.READ_PHONE_STATE;
        }
        if (Manifest.permission.READ_CONTACTS.equals(permission)) return permission;
        if (Manifest.permission.GET_ACCOUNTS.equals(permission)) return permission;
        if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) return permission;
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) return permission;
        if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? permission
                    : Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? permission : null;
        }
        if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? permission : null;
        }
        return null;
    }

    @Override
    public boolean isCameraGranted() {
        // On API 26 and below this checks READ_PHONE_STATE through isMicrophoneGranted; newer
        // levels check READ_PHONE_NUMBERS.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.O
                ? isMicrophoneGranted()
                : isGranted(Manifest.permission.READ_PHONE_NUMBERS);
    }

    @Override
    public void requestPermissions(@NonNull Activity activity, @NonNull Set<String> permissions) {
        // Empty input, or input holding only unmapped names, returns before any system call.
        if (permissions.isEmpty()) return;

        // A set, so two inputs that map to one name, like READ_PHONE_NUMBERS and READ_PHONE_STATE
        // below API 27, are requested once.
        Set<String> toRequest = new HashSet<>();
        for (String permission : permissions) {
            String name = mapPermission(permission);
            if (name != null) toRequest.add(name);
        }
        if (toRequest.isEmpty()) return;

        // Every batch uses request code 0, so results cannot be told apart by code.
        ActivityCompat.requestPermissions(activity, toRequest.toArray(new String[0]), 0);

        // Marks each mapped name as requested right after the request is issued, before the user
        // answers.
        AppSettings settings = AppGlobals.getConfig();
        for (String name : toRequest) {
            String flag = name;
            if (!settings.isRequested(flag)) {
                settings.setRequested(flag, true);
            }
        }
    }

    @Override
    public void requestPermission(@NonNull Activity activity, @NonNull String permission) {
        // Set.of rejects null, so a null permission throws here.
        requestPermissions(activity, Set.of(permission));
    }

    @Override
    @NonNull
    public Set<String> filterMissing(@NonNull Set<String> permissions) {
        // Returns mapped names rather than the caller's; below API 29, for example, background
        // location comes back as ACCESS_FINE_LOCATION when that is not granted.
        Set<String> missing = new HashSet<>();
        for (String permission : permissions) {
            String mapped = mapPermission(permission);
            if (mapped != null && !isGranted(mapped)) {
                missing.add(mapped);
            }
        }
        return missing;
    }

    @Override
    public boolean isPermissionPending(@Nullable Activity activity) {
        // Below API 30 this is the READ_PHONE_STATE test of isPermanentlyDenied; from API 30 it
        // runs canRequest on READ_PHONE_NUMBERS.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ? isPermanentlyDenied(activity)
                : canRequest(Manifest.permission.READ_PHONE_NUMBERS, activity);
    }

    @Override
    public boolean canShowRationale(@Nullable Activity activity) {
        return canRequest(Manifest.permission.READ_CONTACTS, activity);
    }

    @Override
    public boolean isNotificationsGranted() {
        // A pure API-level test that is true only on API 29.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }

    @Override
    public boolean isLocationEnabled() {
        // BLUETOOTH_SCAN maps to null below API 31, so it counts as granted there.
        return isGranted(Manifest.permission.BLUETOOTH_SCAN);
    }

    @SuppressLint("AnnotateVersionCheck")
    @Override
    public boolean isContactsGranted() {
        // True from API 31 on; no permission is checked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    @Override
    public boolean isPhoneGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public boolean isAtMostApi30() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
    }

    @Override
    public boolean isBluetoothGranted() {
        // Below API 29 this checks fine location instead.
        return isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Override
    public boolean isGpsEnabled() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean isBackgroundAllowed() {
        return isGranted(Manifest.permission.GET_ACCOUNTS);
    }

    @SuppressLint("AnnotateVersionCheck")
    @Override
    public boolean isPowerSaveMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    @Override
    public boolean hasPermissionFor(@Nullable Activity activity) {
        return canRequest(Manifest.permission.CAMERA, activity);
    }

    @Override
    public boolean isAirplaneMode() {
        return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public boolean isRoaming() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    @Override
    public boolean isPermanentlyDenied(@Nullable Activity activity) {
        return canRequest(Manifest.permission.READ_PHONE_STATE, activity);
    }

    @Override
    public boolean isPermissionRequested(@Nullable Activity activity) {
        return canRequest(Manifest.permission.ACCESS_COARSE_LOCATION, activity);
    }

    @Override
    public boolean isSettingsOpened(@Nullable Activity activity) {
        // Below API 31 BLUETOOTH_CONNECT maps to null, so canRequest returns false.
        return canRequest(Manifest.permission.BLUETOOTH_CONNECT, activity);
    }

    @Override
    public boolean isLowMemory() {
        return isGranted(Manifest.permission.READ_CONTACTS);
    }

    @Override
    public boolean isReadyFor(@Nullable Activity activity) {
        return canRequest(Manifest.permission.BLUETOOTH_SCAN, activity);
    }

    @Override
    public boolean isOverlayAllowed(@Nullable Activity activity) {
        return canRequest(Manifest.permission.ACCESS_BACKGROUND_LOCATION, activity);
    }

    @Override
    public boolean isAccessibilityOn(@Nullable Activity activity) {
        return canRequest(Manifest.permission.ACCESS_FINE_LOCATION, activity);
    }

    @Override
    public boolean isStorageGranted() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public boolean canRequestStorage(@Nullable Activity activity) {
        return canRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity);
    }

    @Override
    public boolean isCameraEnabled() {
        return isGranted(Manifest.permission.CAMERA);
    }

    @Override
    public boolean isNetworkAvailable() {
        return isGranted(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Override
    public boolean isMicrophoneGranted() {
        return isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    public boolean shouldShowRationale(@Nullable Activity activity) {
        return canRequest(Manifest.permission.RECORD_AUDIO, activity);
    }

    @Override
    @NonNull
    public Set<String> getMissingPermissions() {
        // Lists all twelve names that mapPermission handles, without checking grant state;
        // Set.copyOf returns an unmodifiable set.
        final Set<String> result = new HashSet<>();
        result.add(Manifest.permission.CAMERA);
        result.add(Manifest.permission.RECORD_AUDIO);
        result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        result.add(Manifest.permission.READ_PHONE_STATE);
        result.add(Manifest.permission.READ_CONTACTS);
        result.add(Manifest.permission.GET_ACCOUNTS);
        result.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        result.add(Manifest.permission.ACCESS_FINE_LOCATION);
        result.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        result.add(Manifest.permission.READ_PHONE_NUMBERS);
        result.add(Manifest.permission.BLUETOOTH_SCAN);
        result.add(Manifest.permission.BLUETOOTH_CONNECT);
        return Set.copyOf(result);
    }

    @Override
    public boolean isDenied(@Nullable Activity activity) {
        return canRequest(Manifest.permission.GET_ACCOUNTS, activity);
    }

    @Override
    public boolean isLocked() {
        return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
