/*
 * Contract for a controller that owns a set of buttons: it reports connection and readiness, looks
 * buttons up by id, address or key code, answers enabled, active, pressed and allowed queries per
 * button, exposes typed button lists, and takes its configuration either from an account plus
 * contact list or from a JSON object.
 */
package app.chat

import accounts.Account2
import app.buttons.ButtonBinding
import app.buttons2.BluetoothButton
import app.buttons2.BluetoothLeButton
import app.buttons2.RennoTiaButton
import app.buttons2.HardwareButton
import app.buttons2.HeadsetButton
import app.buttons2.MediaButton
import app.buttons2.PlantronicsButton
import app.buttons2.ScreenButton
import app.buttons2.VoxButton
import contacts.ContactList
import org.json.JSONObject

interface ControllerApi {

    fun reset()

    fun isConnected3(): Boolean
    fun isReady(): Boolean
    fun refreshState()
    fun findButtonById(id: String?): ContactBase?
    fun findUser(address: String): BluetoothLeButton?
    fun findChannel(address: String): BluetoothButton?
    fun findKeyBinding(keycode: Int): MediaButton?
    fun findKeyAction(keycode: Int): HardwareButton?
    fun isButtonEnabled(button: ContactBase?): Boolean
    /**
     * Like the other per-button queries, the button may be null, so a failed lookup can be passed
     * straight in.
     */
    fun isButtonActive(button: ContactBase?): Boolean
    fun isButtonPressed(button: ContactBase?): Boolean
    /**
     * The caller chooses through checkBlacklist whether the blacklist check takes part in the
     * answer.
     */
    fun isButtonAllowed(button: ContactBase?, checkBlacklist: Boolean): Boolean
    fun hasAccount(): Boolean
    val settings: ScreenButton?
    val history: List<BluetoothButton?>?
    val users: List<BluetoothLeButton?>?
    val alerts: List<RennoTiaButton?>?
    val recent: List<HardwareButton?>?
    val recentAlerts: List<PlantronicsButton?>?
    /**
     * The first configured headset button (Headset1, then Headset2, then Headset3), or null.
     */
    val currentChannel: HeadsetButton?
    val buttons: List<ContactBase>
    fun setButton(button: ContactBase?)
    /**
     * As with the other typed lists, both the list and its entries are nullable, so callers must
     * check both.
     */
    val keyBindings: List<MediaButton?>?
    fun setButtonState(button: ContactBase)
    /**
     * Unlike the other button properties, keyMap is never null.
     */
    val keyMap: VoxButton
    val isEnabled: Boolean
    fun setUserName(value: String)
    fun setStatus(value: String)
    fun setActive(active: Boolean)
    fun setOnEventListener(value: ButtonBinding?)
    fun applyConfig(account: Account2, list: ContactList)
    fun loadFromJson(obj: JSONObject, time: Int)
}
