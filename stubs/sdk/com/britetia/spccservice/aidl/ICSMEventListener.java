/*
 * Stand-in for the vendor accessory (CSM/RSM) service's AIDL callback interface: the events the
 * service sends to a registered listener.
 */
package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICSMEventListener extends IInterface {
    void onCSMConnected(RSMInfo connectedDevice) throws RemoteException;

    void onCSMDisconnected() throws RemoteException;

    void onCSMChannelChanged(int newChannelNum) throws RemoteException;

    void onCSMChannelOff() throws RemoteException;

    void onCSMChannelOn() throws RemoteException;

    void onCSMVolumeChanged(int volume) throws RemoteException;

    abstract class Stub extends Binder implements ICSMEventListener {
        private static final String DESCRIPTOR = "com.britetia.spccservice.aidl.ICSMEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
