package app.button

import app.buttons.ButtonBinding
import app.buttons.ButtonKind
import app.buttons.ButtonState
import app.buttons.PttButton
import app.buttons.TalkMode
import app.buttons2.HardwareButton
import app.bluetooth.BluetoothDeviceInfo

/**
 * Concrete button press information.
 *
 * @property button Button that was pressed or released.
 * @property state Button state.
 * @property subtype Subtype classification.
 * @property code Keycode, 0 when not given.
 * @property hardwareInfo Attached device info, if any.
 */
class PressInfo @JvmOverloads constructor(
    private val button: ButtonBinding,
    private val state: ButtonState,
    private val subtype: ButtonKind,
    private val code: Int = 0,
    private val hardwareInfo: BluetoothDeviceInfo? = null
) : PttButton {

    /**
     * Create PressInfo from a keycode without a backing button instance.
     *
     * @param code Keycode used as the placeholder button's id.
     * @param subtype Subtype value.
     */
    constructor(code: Int, subtype: ButtonKind) : this(
        DummyHardwareButton(code),
        ButtonState.PRESSED,
        subtype,
        code
    )

    /** Button that triggered the press. */
    override fun getBinding(): ButtonBinding = button

    /** Whether the attached device info reports enabled. */
    override fun isHeld(): Boolean = hardwareInfo?.isEnabled == true

    /** Whether the attached device info reports primary. */
    fun isConsumed(): Boolean = hardwareInfo?.isPrimary == true

    /** Keycode of the trigger. */
    override fun getIndex(): Int = code

    /** Subtype classifier. */
    override fun getKind(): ButtonKind = subtype

    /** Reported button state. */
    override fun getState(): ButtonState = state

    /** Placeholder hardware Button used when no backing instance is available. */
    private class DummyHardwareButton(code: Int) : HardwareButton(
        "dummyHardware",
        code.toString(),
        TalkMode.NONE,
        true
    )
}
