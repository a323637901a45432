package app.ui;

import annotations.NonNull2;

/**
 * Errors arrive either as free text or as a typed category, and both arguments are non-null.
 */
public interface ErrorCallback {

    public enum ErrorType {
        ERROR_NETWORK, ERROR_VALIDATION
    }

    void onError(@NonNull2 String errorMessage);

    void onErrorType(@NonNull2 ErrorType error);
}
