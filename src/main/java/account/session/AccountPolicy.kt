package account.session

import account.DefaultShiftRepository
import accounts.AccountStore
import app.settings2.ConfigAccess

internal class AccountPolicy(
    accounts: AccountStore,
    configAccess: ConfigAccess,
    val type: AuthMode,
) {
    /**
     * Every mode but Migrating and SignedOut always requires confirmation. The flag cast throws if
     * its value isn't a Boolean.
     */
    val requiresConfirmation: Boolean = when (type) {
        is AuthMode.Migrating -> !type.from.isActive || !DefaultShiftRepository.isReady()
        else -> type !is AuthMode.SignedOut || !accounts.defaultAccount.isActive || !(configAccess.confirmationFlag().value as Boolean) ||
                !DefaultShiftRepository.isReady()
    }
}
