/*
 * Binder interface for a remote identity service, plus the client-side Proxy that turns each
 * method into a Parcel transaction. Stub.asInterface converts an IBinder into this interface,
 * returning the in-process object when the binder has one and otherwise wrapping it in a Proxy.
 * Each Proxy method writes the interface token and its arguments, calls transact with that
 * method's code, rethrows any service-side exception with readException, reads the result and
 * recycles both parcels in finally. Transaction codes and the order of written and read values
 * have to match the service exactly.
 */
package imda.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * This AIDL interface describes the service exposed to clients who bind themselves
 * to the SDK.
 **/
@SuppressWarnings({"unchecked", "unused", "UnusedReturnValue"})
public interface IMdaIdentityService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IMdaIdentityService {

        /**
         * Written as the first value of every request and used as the key for the local-interface
         * lookup, so it must equal the service's descriptor.
         */
        private static final String DESCRIPTOR = "com.zenvovo.imda.sdk.aidl.IMdaIdentityService";

        /**
         * Cast an IBinder object into an com.zenvovo.imda.sdk.aidl.IMdaIdentityService interface,
         * generating a proxy if needed.
         *
         * @param iBinder The iBinder to cast
         * @return The local interface, a new proxy, or null if iBinder is null
         */
        public static IMdaIdentityService asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (iBinder == null) {
                return null;
            }

            // Non-null only when an object in this process attached itself under this descriptor;
            // the instanceof check also skips a different type registered under it, and a local
            // hit avoids IPC entirely.
            IInterface iface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IMdaIdentityService) {
                return ((IMdaIdentityService) iface);
            }

            // A new Proxy is created on each call; nothing is cached.
            return new Proxy(iBinder);
        }

        private static final class Proxy implements IMdaIdentityService {

            /**
             * Returned by asBinder so the proxy can itself be written into another parcel as the
             * remote binder.
             */
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return mRemote;
            }

            @Override
            public final long getStatus() throws RemoteException {
                // Declared outside try so the value read from the reply survives the finally
                // block; the other value-returning methods return inside try, and finally still
                // recycles the parcels after the value has been read.
                long realStatus;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes a blocking two-way call that waits for the service's reply.
                    mRemote.transact(TRANSACTION_getStatus, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply, so readLong is
                    // reached only on success.
                    reply.readException();
                    realStatus = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return realStatus;
            }

            @Override
            public final void reportError(int i, String s) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int is written before the string; the service must read them in that
                    // order.
                    data.writeInt(i);
                    data.writeString(s);
                    // Although nothing is returned, the call still waits for the reply and checks
                    // it for an exception.
                    mRemote.transact(TRANSACTION_reportError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final long getExpiry() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getExpiry, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final Map getAttributes() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAttributes, data, reply, 0);
                    reply.readException();
                    // This class's loader resolves any Parcelable or Serializable values in the
                    // returned map.
                    return reply.readHashMap(Proxy.class.getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final long registerCallback(IMdaEventCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder; otherwise its binder is sent so
                    // the service can call onEvent back into this process.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final long unregisterCallback(IMdaEventCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder exactly as registerCallback does.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final long updateSession(List<String> tokens, Map attributes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(tokens);
                    data.writeMap(attributes);
                    mRemote.transact(TRANSACTION_updateSession, data, reply, 0);
                    reply.readException();
                    // The reply holds the long result first and then a map, so they are read in
                    // that order.
                    long result = reply.readLong();
                    // readMap adds the returned entries into the caller's attributes map, so that
                    // argument is both sent and updated in place.
                    reply.readMap(attributes, Proxy.class.getClassLoader());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final long getServerTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getServerTime, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final long setAttributes(Map attributes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the map is sent; the service answers with one long.
                    data.writeMap(attributes);
                    mRemote.transact(TRANSACTION_setAttributes, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        // Each one of these is a transaction identifier for the IPC calls.
        static final int TRANSACTION_getStatus = (FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_reportError = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getExpiry = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getAttributes = (FIRST_CALL_TRANSACTION + 3);
        /**
         * unregisterCallback is +4 and registerCallback +5, the reverse of the method order in
         * Proxy; the numbers, not declaration order, must agree with the service.
         */
        static final int TRANSACTION_unregisterCallback = (FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerCallback = (FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_updateSession = (FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getServerTime = (FIRST_CALL_TRANSACTION + 7);
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, so setAttributes is
         * FIRST_CALL_TRANSACTION + 8; a new method needs the next unused offset on both sides.
         */
        static final int TRANSACTION_setAttributes = (FIRST_CALL_TRANSACTION + 8);
    }

    // These are the publicly-accessible IPC methods for the service.
    long getStatus() throws RemoteException;

    void reportError(int i, String s) throws RemoteException;

    long getExpiry() throws RemoteException;

    Map getAttributes() throws RemoteException;

    long registerCallback(IMdaEventCallback callback) throws RemoteException;

    long unregisterCallback(IMdaEventCallback callback) throws RemoteException;

    long updateSession(List<String> token, Map attributes) throws RemoteException;

    long getServerTime() throws RemoteException;

    long setAttributes(Map attributes) throws RemoteException;
}
