package wrappers;

import accounts.Account2;

/**
 * Holds the account a failed service request was made for (ServiceException).
 */
public final class AccountHolder {
    public final Account2 account;

    public AccountHolder(Account2 account) {
        this.account = account;
    }
}
