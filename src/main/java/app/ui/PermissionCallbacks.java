/*
 * Static helpers taking a PermissionCallback; neither one invokes it.
 */
package app.ui;

public final class PermissionCallbacks {

    public static void notifySuccess(PermissionCallback callback) {
    }

    public static void notifyFailure(PermissionCallback callback) {
    }
}
