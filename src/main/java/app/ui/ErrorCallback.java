/*
 * Declares how failures are reported, either as message text or as a typed category.
 */
package app.ui;

import androidx.annotation.NonNull;

public interface ErrorCallback {

    public enum ErrorType {
        ERROR_NETWORK, ERROR_VALIDATION
    }

    void onError(@NonNull String errorMessage);

    void onErrorType(@NonNull ErrorType error);
}
