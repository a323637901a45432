/*
 * Outcome codes stored as long values and mapped both ways: getCode gives a constant's number and
 * fromCode finds the constant for a number.
 */
package app.codes;

public enum ResultCode {
    /**
     * failure is the only negative code, and unknown (0) is also the fallback that fromCode
     * returns.
     */
    failure(-1L),
    unknown(0L),
    success(1L),
    mdaIsNotInstalled(2L),
    appNotProfiledOrDeployed(3L),
    userIsNotAuthenticated(4L),
    noUserAppCredentials(5L),
    guestUserLimitation(6L),
    nullParameter(7L),
    wrongMapKeyType(8L),
    wrongMapValueType(9L),
    asyncHandling(10L),
    canceled(11L),
    operationNotAllowedInCurrentState(12L),
    emptyUsernameInCredentials(13L),
    serviceBindingFailed(14L),
    exceptionConnectingToService(15L),
    exceptionOnMdaSide(16L),
    exceptionOnSdkClientSide(17L),
    domainCredentialsSavingNotSupported(18L),
    androidVersionNotSupported(19L),
    clientAppIdentificationFailed(20L),
    clientAppSignatureIsNotValid(21L),
    accessDenied(22L);

    private final long code;

    ResultCode(long code) {
        this.code = code;
    }

    /**
     * Scans values() in order; any code without a constant, such as 23 or -2, returns unknown, so
     * a caller cannot tell an unmatched code from a real 0.
     */
    public static ResultCode fromCode(long code) {
        for (ResultCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return unknown;
    }

    public final long getCode() {
        return code;
    }
}
