package app.request;

import accounts.Account2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.core2.ImageUtils;
import wrappers.AccountHolder;

/**
 * This exception is used to handle failed service requests.
 * It contains the error code, message text and details.
 *
 * */
public class ServiceException extends ProtocolException {

    // Request properties
    @Nullable private final String message;
    @Nullable private final String details;

    /**
     * Creates a new service exception.
     *
     * @param statusCode The error code
     * @param reason The message text
     * @param diagnostic The raw error message
     */
    public ServiceException(int statusCode, @Nullable String reason, @Nullable String diagnostic, @NonNull Account2 account_) {
        // Delegates with null details.
        this(statusCode, reason, diagnostic, account_, null);
    }
    /**
     * Creates a new service exception.
     *
     * @param statusCode The error code
     * @param reason The message text
     * @param diagnostic The raw error message
     * @param uri Error details
     */
    public ServiceException(int statusCode, @Nullable String reason, @Nullable String diagnostic, @NonNull Account2 account_, @Nullable String uri) {
        // The diagnostic becomes the base exception message and the status code the protocol code.
        super(statusCode, diagnostic);
        message = reason;
        new AccountHolder(account_);
        details = (uri);
    }

    /**
     * Gets the error code that caused this request to fail.
     * */
    public final int getStatusCode() {
        return getCode();
    }

    /**
     * Gets the error details.
     * */
    @Nullable public final String getDetails() {
        return details;
    }

    /**
     * Gets the raw error message.
     * */
    @Nullable public final String getRawMessage() {
        // Reads the base message directly, bypassing the override below.
        return super.getMessage();
    }

    /**
     * Gets the message text only.
     * */
    @Nullable public final String getMessageText() {
        return message;
    }

    /**
     * Gets the message text, or the raw error message if the text is empty.
     * */
    @Override
    public final String getMessage() {
        // Falls back to the raw diagnostic when ImageUtils.isEmpty reports the text empty;
        // getMessageText still returns the text as given.
        return !ImageUtils.isEmpty(message) ? message : super.getMessage();
    }

}
