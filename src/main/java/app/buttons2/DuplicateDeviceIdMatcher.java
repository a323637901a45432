/*
 * Accepts a ButtonBinding only when its id equals the stored device id, the ButtonManager finds no
 * button with that id, and isButtonAllowed approves it; in every other case it returns
 * Boolean.FALSE.
 */
package app.buttons2;

import app.buttons.ButtonBinding;
import app.chat.ContactBase;

public final class DuplicateDeviceIdMatcher implements kotlin.jvm.functions.Function1 {
    public final ButtonManager target;
    public final String deviceId;

    public DuplicateDeviceIdMatcher(ButtonManager target, String deviceId) {
        this.target = target;
        this.deviceId = deviceId;
    }

    // Adds the device with the matching id as a button unless one is already known.
    @Override
    public final Object invoke(Object value) {
        ButtonManager target = this.target;
        String deviceId = this.deviceId;
        ButtonBinding binding = (ButtonBinding) value;
        // The short-circuit means isButtonAllowed runs only for a matching id that is not yet
        // known.
        return deviceId.equals(binding.getId()) && target.findButtonById(binding.getId()) == null
                ? Boolean.valueOf(target.isButtonAllowed((ContactBase) binding, true)) : Boolean.FALSE;
    }
}
