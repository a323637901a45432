/*
 * Callback contract for connection events: six lifecycle calls without arguments, a state change
 * that carries the transport, the state and an optional device name and address, and tab
 * selection.
 */
package app.statebroadcast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ConnectionListener{
    void onPrepare();
    void onStart();
    void onStop();
    void onClose();
    void onReady();
    void onError();
    void onStateChanged(@NonNull TransportType transport, @NonNull ConnectionState state, @Nullable String deviceName, @Nullable String deviceAddress);
    void onTabSelected(@NonNull ContactsTab tab);
}
