package account.session

import account.DefaultShiftRepository
import accounts.AccountStore
import app.settings2.ConfigAccess

internal class AccountPolicy(
    accounts: AccountStore,
    configAccess: ConfigAccess,
    val signInType: AuthMode,
) {
    /**
     * Every mode but Migrating and SignedOut always requires confirmation. The flag cast throws if
     * its value isn't a Boolean.
     */
    val requiresConfirmation: Boolean = when (signInType) {
        is AuthMode.Migrating -> !signInType.from.isActive() || !DefaultShiftRepository.isReady()
        else -> signInType !is AuthMode.SignedOut || accounts.getDefaultInstance()?.isActive() != true || !(configAccess.endShiftOnAppExitEntry().value as Boolean) ||
                !DefaultShiftRepository.isReady()
    }

    // The flag as the account list's switch listener reads it: set, no sign-out is waited for.
    fun isSet(): Boolean = requiresConfirmation
}
