/*
 * Background task that filters the controller's matched and imported contacts for one query and
 * posts both results in a RecentUsersRunnable.
 */
package com.seldezo.ui

import app.core.BaseTask
import java.util.Locale

class FilterContactsTask(
    private val text: String?,
    private val controller: AddressBookSearchController
) : BaseTask("filter users") {
    override fun execute() {
        // Lowercasing here meets filterContacts' precondition. A null query becomes empty, which
        // matches every contact.
        val s = text?.lowercase(Locale.ROOT) ?: ""
        val filteredContacts = controller.filterContacts(
            controller.getMatchedContacts(),
            s)
        val filteredImported = controller.filterContacts(
            controller.getImportedContacts(),
            s)
        SeldezoBaseApplication.getInstance().post(RecentUsersRunnable(this, controller, filteredContacts, filteredImported))
    }
}
