package team

import app.channel.Channel2
import app.channel.ChatUser
import app.connection.Network
import app.contacts.model.Contact
import app.language.TextFormatter
import app.ui.Logger
import com.seldezo.platform.plugins.PlugInEnvironmentHolder
import contacts.ContactsStore
import team.api.TeamSessionAuthenticator

/**
 * Team administration for the signed-in account. Members and channels are removed from a team by
 * its administrator, so only then does their menu offer deletion.
 */
class TeamAdministrationImpl(
    private val textFormatter: TextFormatter,
    private val httpClient: Network,
    private val authenticator: TeamSessionAuthenticator,
    private val contacts: ContactsStore,
    private val logger: Logger
) : TeamAdminActions {
    override fun canDelete(contact: Contact): Boolean {
        val environment = PlugInEnvironmentHolder.environment
        return (contact is ChatUser || contact is Channel2) && environment.getAccountType().isTeam && environment.isAdmin()
    }
}
