/*
 * Turns stored JSON into button bindings and works on the PTT button set kept by AppState. Each
 * call reads AppState.getPttButtons() afresh, so there is no state of its own. parseButton chooses
 * a builder from the "type" field. The two query methods filter that set by origin, and
 * getButtonsForAccounts also remaps contact ids on each result.
 */
package app.ui

import accounts.Account2
import app.buttons.ButtonBinding
import app.buttons.ButtonOrigin
import app.buttons.TalkMode
import app.buttons2.RennoTiaButton
import app.buttons2.BluetoothButton
import app.buttons2.BluetoothLeButton
import app.buttons2.CodaWheelButton
import app.buttons2.DellkingButton
import app.buttons2.HardwareButton
import app.buttons2.HeadsetButton
import app.buttons2.MediaButton
import app.buttons2.PlantronicsButton
import app.buttons2.ScreenButton
import app.buttons2.VoxButton
import app.core2.AppState
import app.chat.ContactBase as PttButtonImpl
import org.json.JSONException
import org.json.JSONObject

internal class ButtonRepositoryImpl : ButtonRepository {
    override fun isButtonDeletable(button: ButtonBinding): Boolean {
        // A binding that is not a PttButtonImpl reaches isDeletable as null.
        return AppState.getPttButtons().isDeletable(button as? PttButtonImpl)
    }

    override fun saveButton(button: ButtonBinding): Boolean {
        // Saves only when canSave accepts the binding; otherwise nothing is written and false is
        // returned.
        if (AppState.getPttButtons().canSave(button as? PttButtonImpl)) {
            AppState.getPttButtons().save(button as PttButtonImpl)
            return true
        }
        return false
    }

    override fun parseButton(json: JSONObject): ButtonBinding? {
        // Names missing from ButtonOrigin.byName end in the else branch and give null.
        return when (ButtonOrigin.byName[json.optString("type")]) {
            ButtonOrigin.Screen -> ScreenButton.fromJson(json)
            ButtonOrigin.Hardware -> HardwareButton.fromJson(json)
            ButtonOrigin.BluetoothSpp -> BluetoothButton.FACTORY.fromJson(json)
            // Media and RennoTia buttons are built here; a missing or mistyped required field
            // throws JSONException, which is caught so the call returns null.
            ButtonOrigin.Media -> try {
                MediaButton(
                    json.getString("id"),
                    json.getString("name"),
                    when (json.getInt("mode")) {
                        // Modes 0 to 3 map in order; any other integer, such as 7, gives
                        // TalkMode.NONE.
                        0 -> TalkMode.HOLD_TO_TALK
                        1 -> TalkMode.TOGGLE
                        2 -> TalkMode.SPECIAL
                        3 -> TalkMode.DISABLED
                        else -> TalkMode.NONE
                    },
                    json.getBoolean("handleInBackground")
                ).apply { MediaButton.applyJson(this, json) }
            }
            catch (ex: JSONException) {
                null
            }
            // All three headset origins share one parser.
            ButtonOrigin.Headset1, ButtonOrigin.Headset2, ButtonOrigin.Headset3 -> HeadsetButton.fromJson(json)
            ButtonOrigin.BluetoothLe -> BluetoothLeButton.fromJson(json)
            ButtonOrigin.CodaWheel -> CodaWheelButton.fromJson(json)
            ButtonOrigin.Plantronics -> PlantronicsButton.fromJson(json)
            ButtonOrigin.Dellking ->DellkingButton.fromJson(json)
            ButtonOrigin.RennoTia -> try {
                RennoTiaButton(
                    json.getString("id"),
                    json.getString("name"),
                    json.getBoolean("handleInBackground")
                ).apply { applyJson(json) }
            }
            catch (ex: JSONException) {
                null
            }
            ButtonOrigin.Vox -> VoxButton.fromJson(json)
            else -> null
        }
    }

    /**
     * A null types array keeps every button, but an empty array keeps none, since contains is then
     * always false.
     */
    override fun getButtonsByType(types: Array<ButtonOrigin>?): Array<ButtonBinding> {
        return AppState.getPttButtons().buttons
            .filter { button -> types?.contains(button.type) ?: true }
            .toTypedArray()
    }

    override fun getButtonsForAccounts(
        types: Array<ButtonOrigin>?,
        accounts: Array<Account2>?
    ): Array<ButtonBinding> {
        // Each kept button's clone() result is remapped, not the listed button itself.
        return AppState.getPttButtons().buttons
            .filter { button -> types?.contains(button.type) ?: true }
            .map { button ->
                button.clone().apply {
                    // Maps a contact id to the id of the first account whose clone has that id, or
                    // to null when accounts is null or no account matches.
                    mapButtonContacts { from ->
                        accounts?.firstOrNull { account -> account.clone().getId() == from }?.getId()
                    }
                }
            }
            .toTypedArray()
    }
}
