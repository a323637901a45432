/*
 * Represents a Bluetooth LE push-to-talk device as a contact. It reaches the shared
 * BluetoothController through AppState to read connection status and signal strength and to forget
 * the device. getConnectionCode turns connection state and RSSI into a 0–4 bar-style score or a
 * negative status. fromJson restores a saved button, giving a custom subtype the first chance to
 * claim the JSON before falling back to this class.
 */
package app.buttons2;

import androidx.annotation.CallSuper;

import app.bluetooth.BluetoothController;
import app.buttons.ButtonOrigin;
import app.buttons.Connectable;
import app.buttons.ConnectionState;
import app.buttons.TalkMode;
import app.buttons.UserButton;
import app.chat.ContactBase;
import app.core2.AppState;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothLeButton extends ContactBase implements Connectable {
    public BluetoothLeButton(@Nullable String id, @Nullable String name, @NonNull TalkMode mode, boolean handleInBackground) {
        super(id, name, mode, ButtonOrigin.BluetoothLe, handleInBackground);
    }

    @Override
    public final boolean supportsButtons() {
        return true;
    }

    @Override
    public final boolean isGroup() {
        return false;
    }

    @Override
    public final boolean isEditable() {
        return true;
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    public final boolean isCompareNameAsId() {
        return false;
    }

    @Override
    public final String getLabel() {
        return contactName;
    }

    @Override
    @NonNull
    public final ConnectionState getConnection() {
        // A fresh UserButton wraps the id and the current controller on each call, so nothing is
        // cached and the state follows whichever controller AppState holds at that moment.
        return new UserButton(getId(), AppState.getConnection());
    }
    
    @Override
    public final void disconnect() {
        BluetoothController ble = AppState.getConnection();
        // With no controller there is nothing to forget, so the call is skipped.
        if(ble != null) {
            ble.forget(getId());
        }
    }

    @Override
    public final int getConnectionCode() {
        if(!((UserButton) getConnection()).isConnected()){
            // -1 means not connected; -2 below means connected but with no reading, either because
            // the controller is gone or because it has no RSSI for this id.
            return -1;
        }
        BluetoothController ble = AppState.getConnection();
        Integer rssi = ble==null?null:ble.getRssi(this.getId());
        if (rssi==null) {
            return -2;
        } else {
            int i = rssi;
            // RSSI in dBm maps to a score: -50 or stronger gives 4, -60 gives 3, -80 gives 2, -85
            // gives 1 because the bound is strict, and -95 or weaker gives 0.
            return i >= -50 ? 4 : i > -75 ? 3 : i > -85 ? 2 : i > -95 ? 1 : 0;
        }
    }

    @NonNull
    @Override
    public ContactBase clone() {
        BluetoothLeButton answer = new BluetoothLeButton(contactId, contactName, mode, handleInBackground);
        copyTo(answer);
        return answer;
    }

    @CallSuper
    @Override
    public boolean equals(@Nullable Object other) {
        return (other instanceof BluetoothLeButton) && super.equals(other);
    }

    // Load/save

    @Nullable
    public static BluetoothLeButton fromJson(@Nullable JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // A custom subtype gets the first try. When it returns null, the plain class is built
            // from id, name, mode and background flag; any missing key throws, and the method
            // returns null.
            BluetoothLeButton answer = CustomBluetoothLeButton.tryFromJson(obj);
            if(answer == null) {
                answer = new BluetoothLeButton(obj.getString("id"), obj.getString("name"),
                        TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"));
            }
            answer.readButtonContacts(obj);
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
