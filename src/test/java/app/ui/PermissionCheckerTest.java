package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runtime permission checks: which of the permissions a job needs are still missing. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    @Test
    public void listsTheMissingPermissionsByTheirPlatformNames() {
        Application app = RuntimeEnvironment.getApplication();
        // What the app's start does.
        AppGlobals.setAppContext(app);
        AppGlobals.setPermissions(new PermissionChecker());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);

        PermissionHelper permissions = AppGlobals.getPermissions();
        // Names the checker does not handle count as granted; granted ones are not listed.
        assertEquals(Set.of(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN),
                permissions.filterMissing(Set.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.READ_PHONE_STATE, "android.permission.VIBRATE")));

        // Background location is asked for under its own name from API 29 on.
        assertEquals(Set.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                permissions.filterMissing(Set.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION)));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(Set.of(), permissions.filterMissing(Set.of(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN)));
    }
}
