package account.session

import account.DefaultShiftRepository
import accounts.Account2
import accounts.AccountStore
import app.core2.BuiltInServerConfig
import app.ui.AccountSettings
import app.ui.Customizations

class SessionConfig(
    private val user: AccountStore?,
    private val customizations: Customizations,
    type: SignInType,
) {
    /**
     * Re-read on every access, so displayNameFor and pictureFor see current settings, while
     * signedIn keeps the value read in init.
     */
    private val settings get() = customizations.currentConfig

    private val picture: AccountSettings?

    val signedIn: Boolean
    val showAccountPicker: Boolean
    val displayName: String?

    val skipPrompt: Boolean
    val chooseAccount: Boolean
    val switchingAccount: Boolean
    val showLogin: Boolean
    val newUser: Boolean

    // The flag as the account list's switch listener reads it: set, the sign-in screen shows.
    fun isSet(): Boolean = showLogin

    // When signed in, prefers the account's session token, then its status, then the default settings' token for a blocked account
    private fun displayNameFor(account: Account2?): String? = when {
        signedIn -> account?.getSession()?.token.takeUnless { it.isNullOrEmpty() } ?: account?.getCustomStatus()
            .takeUnless { it.isNullOrEmpty() } ?: if (account?.isBlocked() == true) settings.token else account?.getCustomStatus()

        else -> account?.getCustomStatus()
    }

    /**
     * Default settings are used only for a blocked account while signed in; otherwise a new
     * BuiltInServerConfig is made.
     */
    private fun pictureFor(account: Account2?): AccountSettings? = account?.getSession()
        ?: if (account?.isBlocked() == true && signedIn) settings else BuiltInServerConfig()

    init {
        val default = settings.isDefault
        signedIn = default

        if (type is SignInType.Guest) {
            showAccountPicker = !default
            displayName = if (default) settings.token else null
            picture = if (default) settings else null
        } else {
            // NewAccount and AccountSwitch also take this branch, since both subclass
            // AccountSelected.
            if (type is SignInType.AccountSelected) {
                // The picker is hidden only for a blocked account while settings are default.
                showAccountPicker = !(type.account.isBlocked() && default)
                displayName = displayNameFor(type.account)
                picture = pictureFor(type.account)
            } else if (type is SignInType.OptionalAccount) {
                showAccountPicker = true
                displayName = displayNameFor(type.account)
                picture = pictureFor(type.account)
            } else {
                showAccountPicker = true
                displayName = displayNameFor(user?.getDefaultInstance())
                picture = pictureFor(user?.getDefaultInstance())
            }
        }

        // For Guest with default settings, displayName is settings.token, so an empty token still
        // shows the prompt.
        skipPrompt = type == SignInType.Guest && default && !displayName.isNullOrEmpty()
        chooseAccount = !default || type is SignInType.OptionalAccount
        switchingAccount = type is SignInType.AccountSwitch
        newUser = type is SignInType.NewAccount
        // AccountSwitch must stay ahead of AccountSelected, its parent; NewAccount never reaches
        // the when because newUser short-circuits.
        showLogin = newUser || when (type) {
            is SignInType.AccountSwitch -> !type.account.isActive()
            is SignInType.AccountSelected -> !type.account.isActive() || !DefaultShiftRepository.isReady()
            else -> true
        }
    }
}
