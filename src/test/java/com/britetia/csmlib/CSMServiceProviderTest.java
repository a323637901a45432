package com.britetia.csmlib;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The accessory service's connection state on a host without the service. */
@RunWith(RobolectricTestRunner.class)
public class CSMServiceProviderTest {
    @Test
    public void connectedBroadcastWhoseLookupFailsLeavesItDisconnected() {
        Context context = RuntimeEnvironment.getApplication();
        CSMServiceProvider provider = CSMServiceProvider.get(context, null);
        try {
            context.sendBroadcast(new Intent("csm_system_service_connection_state").putExtra("state", true));
            shadowOf(Looper.getMainLooper()).idle();
            // No service is registered here, so the manager would get no interface.
            assertFalse(provider.isServiceConnected());
        } finally {
            provider.close();
        }
    }
}
