/*
 * Binder interface for receiving integer events across processes: a receiver subclasses Stub and
 * implements onEvent, and Stub unpacks each incoming transaction and calls onEvent with the int it
 * carries.
 */
package imda.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for event publication from the SDK
 */
public interface IMdaEventCallback extends IInterface {
    abstract class Stub extends Binder implements IMdaEventCallback {
        private static final String DESCRIPTOR = "com.zenvovo.imda.sdk.aidl.IMdaEventCallback";

        public Stub() {
            // Attaching under the descriptor lets queryLocalInterface on this binder return this
            // object within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onEvent:
                    // enforceInterface rejects the call unless the caller wrote the matching
                    // descriptor token first.
                    data.enforceInterface(DESCRIPTOR);
                    this.onEvent(data.readInt());
                    reply.writeNoException();
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

    }

    /**
     * Callers must send onEvent with this code; any other code falls through to Binder's default
     * handling.
     */
    static final int TRANSACTION_onEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION);

    void onEvent(int event);
}
