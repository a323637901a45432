package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;

import app.ui.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialer code *#*#93556#*#* opens the app, through the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class DialerLaunchReceiverTest {

    /** Delivers the broadcast as the system does to receivers declared in the manifest. */
    private static void deliver(Application app, Intent intent) throws Exception {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
    }

    @Test
    public void secretCodeOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the app's start does.
        AppGlobals.setAppContext(app);

        deliver(app, new Intent(Telephony.Sms.Intents.SECRET_CODE_ACTION, Uri.parse("android_secret_code://1234")));
        assertNull(shadowOf(app).getNextStartedActivity());

        deliver(app, new Intent(Telephony.Sms.Intents.SECRET_CODE_ACTION, Uri.parse("android_secret_code://93556")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.seldezo.ui.MainActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
