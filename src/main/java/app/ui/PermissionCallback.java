/*
 * Callback reporting whether a permission flow succeeded or failed.
 */
package app.ui;

public interface PermissionCallback {
    void onSuccess();
    void onFailure();
}
