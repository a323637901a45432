/*
 * A one-argument predicate, used as a BLE device filter, that accepts a binding only when three
 * things hold: it carries the wanted device id, no button with that id is known yet, and the
 * manager allows it.
 */
package app.buttons2;

import app.buttons.ButtonBinding;
import app.chat.ContactBase;

public final class DeviceIdMatcher implements kotlin.jvm.functions.Function1 {
    public final ButtonManager target;
    public final String deviceId;

    public DeviceIdMatcher(ButtonManager target, String deviceId) {
        this.target = target;
        this.deviceId = deviceId;
    }

    // Adds the device with the matching id as a button unless one is already known.
    @Override
    public final Object invoke(Object value) {
        ButtonManager target = this.target;
        String deviceId = this.deviceId;
        ButtonBinding binding = (ButtonBinding) value;
        // The binding is cast to ContactBase for isButtonAllowed, so each value passed in must be
        // both a ButtonBinding and a ContactBase.
        return deviceId.equals(binding.getId()) && target.findButtonById(binding.getId()) == null
                ? Boolean.valueOf(target.isButtonAllowed((ContactBase) binding, true)) : Boolean.FALSE;
    }
}
