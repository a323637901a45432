package app.request;

import accounts.Account2;
import androidx.annotation.NonNull;
import java.util.List;

/**
 * This exception indicates that there are multiple accounts assigned to an email.
 */
public final class DuplicateEmailException extends ServiceException {

    @NonNull private final List<String> emails;

    /**
     * Creates the exception with the list of accounts.
     */
    public DuplicateEmailException( final @NonNull List<String> emailList, final @NonNull Account2 account) {
        // Passes null as the message text and a fixed diagnostic; the email list is kept by
        // reference.
        super(36, null, "multiple accounts assigned to an email", account);
        emails = emailList;
    }

    /**
     * Gets the list of names.
     */
    @NonNull
    public final List<String> getEmails() { return emails; }
}
