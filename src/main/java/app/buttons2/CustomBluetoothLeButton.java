package app.buttons2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.buttons.TalkMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A BLE button whose device speaks a custom service. It is stored with a "customService" flag, so
 * loading the buttons keeps the kind.
 */
public final class CustomBluetoothLeButton extends BluetoothLeButton {
    public CustomBluetoothLeButton(@Nullable String id, @Nullable String name, @NonNull TalkMode mode, boolean handleInBackground) {
        super(id, name, mode, handleInBackground);
    }

    @Override
    protected void putFields(@NonNull JSONObject json) throws JSONException {
        super.putFields(json);
        json.put("customService", true);
    }

    /**
     * Null for a plain BLE button, one stored without the flag.
     */
    @Nullable
    static CustomBluetoothLeButton tryFromJson(@NonNull JSONObject obj) throws JSONException {
        if (!obj.optBoolean("customService")) {
            return null;
        }
        return new CustomBluetoothLeButton(obj.getString("id"), obj.getString("name"),
                TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"));
    }
}
