package app.buttons2;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.buttons.TalkMode;
import app.chat.ContactBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A BLE button on the custom PTT service (BluetoothDeviceInfo.isCustomService). It is stored like
 * a plain BLE button, marked "custom", so that BluetoothLeButton.fromJson restores the same kind.
 */
public final class CustomBluetoothLeButton extends BluetoothLeButton {
    public CustomBluetoothLeButton(@Nullable String id, @Nullable String name, @NonNull TalkMode mode, boolean handleInBackground) {
        super(id, name, mode, handleInBackground);
    }

    @NonNull
    @Override
    public ContactBase clone() {
        CustomBluetoothLeButton answer = new CustomBluetoothLeButton(contactId, contactName, mode, handleInBackground);
        copyTo(answer);
        return answer;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return (other instanceof CustomBluetoothLeButton) && super.equals(other);
    }

    @CallSuper
    @Override
    protected void putFields(@NonNull JSONObject json) throws JSONException {
        super.putFields(json);
        json.put("custom", true);
    }

    /**
     * The custom kind when the stored button is marked so, null for a plain BLE button.
     */
    @Nullable
    static CustomBluetoothLeButton tryFromJson(@NonNull JSONObject obj) throws JSONException {
        if (!obj.optBoolean("custom")) {
            return null;
        }
        return new CustomBluetoothLeButton(obj.getString("id"), obj.getString("name"),
                TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"));
    }
}
