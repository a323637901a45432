package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import app.channel.Channel2;
import app.core2.AppState;
import app.language.TextFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app's texts as its TextFormatter gives them: a toast, a toast naming a channel, an error code. */
@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    @Test
    public void toastsAndErrorsComeFromTheEnglishPack() throws Exception {
        TextFormatter texts = AppState.getLanguageManager();
        long until = System.currentTimeMillis() + 10_000;
        while (!"Two-step verification".equals(texts.lookupString("2fa_title")) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Your status was set to Busy.", texts.formatToast(2, null, null, null, 0));
        assertEquals("ops is busy. Try again in a moment.", texts.formatToast(6, new Channel2("ops"), null, null, 0));
        assertEquals("Wrong username or password.", texts.formatError(2, null).toString());
    }
}
