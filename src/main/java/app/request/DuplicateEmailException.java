package app.request;

import accounts.Account2;
import annotations.NonNull2;
import java.util.List;

/**
 * This exception indicates that there are multiple accounts assigned to an email.
 */
public final class DuplicateEmailException extends ServiceException {

    @NonNull2 private final List<String> emails;

    /**
     * Creates the exception with the list of accounts.
     */
    public DuplicateEmailException( final @NonNull2 List<String> emailList, final @NonNull2 Account2 account) {
        // Passes null as the message text and a fixed diagnostic; the email list is kept by
        // reference.
        super(36, null, "multiple accounts assigned to an email", account);
        emails = emailList;
    }

    /**
     * Gets the list of names.
     */
    @NonNull2
    public final List<String> getEmails() { return emails; }
}
