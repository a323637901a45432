package app.button;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.buttons2.HeadsetButton;
import app.chat.AppServices;
import app.core2.AppState;
import app.ui.AppGlobals;
import com.seldezo.ui.MediaButtonReceiver;
import com.seldezo.ui.SignedInApp;

/**
 * A legacy headset's hook (Headset2): a click presses it and the next click releases it. The
 * fail-safe timer's 10 s ticks only count; the press is released for the user by the next click,
 * or by the timer once the longest voice message has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetHoldTest {
    private static void click() {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(now, now, action, KeyEvent.KEYCODE_HEADSETHOOK, 0);
            AppGlobals.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClass(AppGlobals.getAppContext(), MediaButtonReceiver.class).putExtra(Intent.EXTRA_KEY_EVENT, key));
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pressOutlastsTheFailSafeTicks() throws Exception {
        SignedInApp.freshButtonManager();
        SignedInApp.awaitClient();
        AppState.getPttButtons().isButtonAllowed(new HeadsetButton("headset", "79", TalkMode.HOLD_TO_TALK, ButtonOrigin.Headset2, true), false);
        KeyDispatcher keys = AppServices.getSessionStore();
        // Not right after boot: a first click then would count as the second of a double click.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        click();
        assertTrue(keys.isBusy());
        long end = System.nanoTime() + Duration.ofMillis(11000).toNanos();
        SignedInApp.waitFor(() -> System.nanoTime() > end || !keys.isBusy());
        assertTrue("still pressed after the first tick", keys.isBusy());
        click();
        assertFalse(keys.isBusy());
    }
}
