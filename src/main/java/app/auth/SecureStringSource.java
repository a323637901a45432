/*
 * Supplies SecureString instances, either for a CredentialField or by string key.
 */
package app.auth;

import app.codes.CredentialField;

import com.zenvovo.imda.sdk.utils.secure.SecureString;

public interface SecureStringSource {
    SecureString wrap(CredentialField mode);

    SecureString get(String key);
}
