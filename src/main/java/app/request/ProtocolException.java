package app.request;

/**
 * A generic protocol exception base class.
 * */
public class ProtocolException extends Exception {

    private int code;

    /**
     * Package-private, so only classes in app.request can construct it directly.
     */
    ProtocolException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Retrieves the error code associated with the exception.*/
    public final int getCode() {
        return code;
    }
}
