/*
 * Log severity levels, each with an integer code from 1 to 4 that getCode returns.
 */
package app.codes;

public enum LogLevel {
    info(1),
    warning(2),
    error(3),
    exception(4);

    private final int code;

    LogLevel(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
