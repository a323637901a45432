/*
 * Stand-in of the identity-service app (package com.zenvovo.imda) that the identity plug-in binds:
 * its AIDL service as a Binder answering the calls the app makes (status, attributes, callbacks),
 * installed in Robolectric's package manager. As the real app with no user: no one is signed in
 * and no app credentials are stored, until a test signs a user in with his stored credentials.
 */
package stubs.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class IdentityApp extends Binder {
    public static final String PACKAGE = "com.zenvovo.imda";
    static final String SERVICE = "com.zenvovo.imda.sdk.aidl.IMdaIdentityService";
    static final String CALLBACK = "com.zenvovo.imda.sdk.aidl.IMdaEventCallback";
    // User states, result and event codes of the service's interface.
    static final long LOCKED_NO_USER = 1;
    static final long USER_AUTHENTICATED = 3;
    static final long SUCCESS = 1;
    static final long USER_NOT_AUTHENTICATED = 4;
    static final int USER_LOGOUT = 101;
    static final int USER_LOGIN = 103;

    private long status = LOCKED_NO_USER;
    private final Map<String, String> attributes = new HashMap<>();
    private final List<IBinder> callbacks = new ArrayList<>();

    /** Installs the app with its service and hands this binder to the bindings of the service's action. */
    public void install(Context context) {
        ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".IdentityService");
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = component.getClassName();
        service.exported = true;
        service.applicationInfo = app.applicationInfo;
        shadowOf(context.getPackageManager()).installPackage(app);
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(component, new IntentFilter(SERVICE));
        shadowOf((android.app.Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(new Intent(SERVICE).setPackage(PACKAGE), component, this);
    }

    /** A user signs in on the device; the app's credentials stored for him (field code to value) come with him. */
    public void signIn(Map<String, String> credentials) throws RemoteException {
        status = USER_AUTHENTICATED;
        attributes.putAll(credentials);
        sendEvent(USER_LOGIN);
    }

    /** The user signs out on the device; the app's credentials stay stored for him. */
    public void signOut() throws RemoteException {
        status = LOCKED_NO_USER;
        sendEvent(USER_LOGOUT);
    }

    private void sendEvent(int event) throws RemoteException {
        for (IBinder callback : new ArrayList<>(callbacks)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(CALLBACK);
                data.writeInt(event);
                callback.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(SERVICE);
            return true;
        }
        data.enforceInterface(SERVICE);
        switch (code - FIRST_CALL_TRANSACTION) {
            case 0: // getStatus
                reply.writeNoException();
                reply.writeLong(status);
                return true;
            case 3: // getAttributes
                reply.writeNoException();
                reply.writeMap(new HashMap<>(attributes));
                return true;
            case 4: // unregisterCallback
                callbacks.remove(data.readStrongBinder());
                reply.writeNoException();
                reply.writeLong(SUCCESS);
                return true;
            case 5: // registerCallback
                callbacks.add(data.readStrongBinder());
                reply.writeNoException();
                reply.writeLong(SUCCESS);
                return true;
            case 8: // setAttributes
                Map<String, String> values = new HashMap<>();
                data.readMap(values, getClass().getClassLoader());
                if (status == USER_AUTHENTICATED) {
                    attributes.putAll(values);
                }
                reply.writeNoException();
                reply.writeLong(status == USER_AUTHENTICATED ? SUCCESS : USER_NOT_AUTHENTICATED);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
