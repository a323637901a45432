/*
 * User state codes stored as long values, with fromCode turning a number back into its constant.
 */
package app.codes;

public enum UserState {
    unknown(0L),
    lockedNoUser(1L),
    userIsAuthenticating(2L),
    userAuthenticated(3L),
    guestUser(4L),
    lockedUser(5L),
    loggingOutPreviousUser(6L);

    private final long code;

    UserState(long code) {
        this.code = code;
    }

    /**
     * An unmatched code, such as 7, falls back to unknown, which is the same constant that code 0
     * maps to.
     */
    public static UserState fromCode(long code) {
        for (UserState value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return unknown;
    }
}
