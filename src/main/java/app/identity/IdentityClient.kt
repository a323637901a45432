package app.identity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import app.codes.CredentialField
import app.codes.EventCode
import app.codes.ResultCode
import app.codes.UserState
import app.errors.IdentityClientException
import app.event.LifecycleListener
import com.zenvovo.imda.sdk.utils.secure.SecureString
import imda.aidl.IMdaEventCallback
import imda.aidl.IMdaIdentityService
import java.util.EnumMap

/**
 * Client of the identity service app over its AIDL interface: user session events, and the app
 * credentials that the service keeps as attributes keyed by each field's code.
 */
class IdentityClient(private val context: Context) {
    private var service: IMdaIdentityService? = null
    private var listener: LifecycleListener? = null
    private var callback: IMdaEventCallback.Stub? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = IMdaIdentityService.Stub.asInterface(binder)
            listener?.onStart()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            listener?.onStop()
        }
    }

    /**
     * Binds to the service; the listener hears onStart once it is connected, or
     * serviceBindingFailed when the app is missing or refuses the binding.
     */
    fun connect(listener: LifecycleListener) {
        this.listener = listener
        val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
        // As Android does, nothing is bound when no installed app offers the service.
        val bound = context.packageManager.resolveService(intent, 0) != null && try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            false
        }
        if (!bound) {
            listener.onEvent(ResultCode.serviceBindingFailed)
        }
    }

    fun disconnect() {
        if (listener != null) {
            try {
                context.unbindService(connection)
            } catch (e: IllegalArgumentException) {
                // Never bound
            }
        }
        service = null
        listener = null
    }

    /**
     * Passes each user event (sign-in, sign-out, lock...) of the service to onStatus.
     */
    fun subscribeToUserStatus(onStatus: (EventCode?) -> Unit) {
        val stub = object : IMdaEventCallback.Stub() {
            override fun onEvent(event: Int) {
                onStatus(EventCode.fromCode(event))
            }
        }
        callback = stub
        request { it.registerCallback(stub) }
    }

    fun unsubscribe() {
        val stub = callback ?: return
        callback = null
        try {
            service?.unregisterCallback(stub)
        } catch (e: RemoteException) {
            // The service is gone; nothing to unregister.
        }
    }

    /**
     * The stored values of the given fields; throws noUserAppCredentials when none is stored.
     */
    @Throws(IdentityClientException::class)
    fun getUserCredentials(fields: Array<CredentialField>): Map<CredentialField, SecureString> {
        val attributes = request { it.attributes }
        val credentials = EnumMap<CredentialField, SecureString>(CredentialField::class.java)
        for (field in fields) {
            val value = attributes?.get(field.code) as? CharSequence ?: continue
            credentials[field] = SecureString(value)
        }
        if (credentials.isEmpty()) {
            throw IdentityClientException(ResultCode.noUserAppCredentials)
        }
        return credentials
    }

    /**
     * Credentials can be stored only while a user is signed in to the service.
     */
    fun checkCanSetUserCredentials(): ResultCode {
        val status = try {
            request { it.status }
        } catch (e: IdentityClientException) {
            return e.code
        }
        return if (UserState.fromCode(status) == UserState.userAuthenticated) ResultCode.success else ResultCode.userIsNotAuthenticated
    }

    @Throws(IdentityClientException::class)
    fun setUserCredentials(credentials: Map<CredentialField, SecureString>) {
        val attributes = HashMap<String, String>()
        for ((field, value) in credentials) {
            attributes[field.code] = value.asString()
        }
        val result = ResultCode.fromCode(request { it.setAttributes(attributes) })
        if (result != ResultCode.success) {
            throw IdentityClientException(result)
        }
    }

    private fun <T> request(call: (IMdaIdentityService) -> T): T {
        val current = service ?: throw IdentityClientException(ResultCode.serviceBindingFailed)
        try {
            return call(current)
        } catch (e: RemoteException) {
            throw IdentityClientException(ResultCode.exceptionConnectingToService)
        }
    }

    companion object {
        private const val SERVICE_PACKAGE = "com.zenvovo.imda"
        private const val SERVICE_ACTION = "com.zenvovo.imda.sdk.aidl.IMdaIdentityService"
    }
}
