package app.ui

import accounts.Account2
import app.buttons.ButtonBinding
import app.buttons.ButtonOrigin
import org.json.JSONObject

/**
 * Lookup, parsing and saving of button bindings. getButtonsForAccounts returns copies, so edits to
 * them leave the stored bindings unchanged.
 */
interface ButtonRepository {
    /**
     * Returns true if the specified ButtonBinding is deletable.
     */
    fun isButtonDeletable(button: ButtonBinding): Boolean
    /**
     * Saves a button. Returns true if the operation was successful.
     */
    fun saveButton(button: ButtonBinding): Boolean
    /**
     * Parses a button from JSON.
     */
    fun parseButton(json: JSONObject): ButtonBinding?
    /**
     * Retrieves an array of ButtonBindings with an optional type filter.
     * A null filter returns all button bindings.
     */
    fun getButtonsByType(types: Array<ButtonOrigin>? = null): Array<ButtonBinding>
    /**
     * Retrieves copies of the ButtonBindings with an optional type filter.
     * A null filter returns all button bindings. Contact ids in the copies
     * are kept only where they match one of the given accounts.
     */
    fun getButtonsForAccounts(types: Array<ButtonOrigin>? = null, accounts: Array<Account2>? = null): Array<ButtonBinding>
}
