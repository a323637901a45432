/*
 * Lists credential fields, each paired with the short text code that getCode returns, so callers
 * can identify a field by its code.
 */
package app.codes;

public enum CredentialField {
    username("USR"),
    password("PWD"),
    domain("DOM"),
    password1("PWD1"),
    password2("PWD2"),
    pin("PIN"),
    site("SITE"),
    group("GRP"),
    upnUsername("UPN");

    private final String code;

    CredentialField(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
