/*
 * Maps integer event codes in the range 100 to 105 to named events.
 */
package app.codes;

public enum EventCode {
    unknown(100),
    userLogout(101),
    deviceLock(102),
    userLogin(103),
    userDataReady(104),
    enteredGuestMode(105);

    private final int code;

    EventCode(int code) {
        this.code = code;
    }

    /**
     * Searches every constant in order; a code with no match, such as 99, yields unknown rather
     * than null or an exception.
     */
    public static EventCode fromCode(int code) {
        for (EventCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return unknown;
    }
}
