/*
 * Stand-in for the vendor accessory (CSM/RSM) system service's AIDL interface. The service is a
 * device's and is not rebuilt: only an implementation in this process is found by asInterface,
 * so on a machine without the service the library sees none.
 */
package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICSMServiceInterface extends IInterface {
    boolean isCSMConnected() throws RemoteException;

    boolean isCSMSwitchedOn() throws RemoteException;

    boolean isAudioEnabled() throws RemoteException;

    boolean setAudioEnabled(boolean enabled) throws RemoteException;

    boolean isUIEnabled() throws RemoteException;

    boolean setUIEnabled(boolean enabled) throws RemoteException;

    int getCurrentChannel() throws RemoteException;

    int getKnobType() throws RemoteException;

    String getRSMModelID() throws RemoteException;

    int getTotalAvailableChannels() throws RemoteException;

    boolean isStopperAvailable() throws RemoteException;

    boolean isPosIndicatorAvailable() throws RemoteException;

    boolean registerCSMEventListener(String packageName, ICSMEventListener listener) throws RemoteException;

    void registerDeathRecepient(IBinder client, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ICSMServiceInterface {
        private static final String DESCRIPTOR = "com.britetia.spccservice.aidl.ICSMServiceInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder when it lives in this process, else null. */
        public static ICSMServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICSMServiceInterface ? (ICSMServiceInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
