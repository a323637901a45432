package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.button.MaterialButton;
import com.ibnux.banten.R;

import app.core2.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app as its manifest starts it: the application, the English texts, and the home screen,
 * which with no account in use opens the welcome screen, with the app's logo and, on the default
 * dark theme, its Sign up button's text light on the button's colour.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithItsTextsAndHomeOpensWelcomeWithNoAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SeldezoApplication);

        // The language pack loads on the timer thread, the client on its own.
        long until = System.currentTimeMillis() + 10_000;
        while ((!"Two-step verification".equals(AppState.getLanguageManager().lookupString("2fa_title"))
                || !((SeldezoApplication) app).isAppInitialized()) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Two-step verification", AppState.getLanguageManager().lookupString("2fa_title"));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.isFinishing());
        Intent welcome = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The logo, the raw resource logo as the app's icons draw it.
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.logoImageView)).getDrawable());
        MaterialButton signUp = screen.findViewById(R.id.signUpButton);
        int text = signUp.getCurrentTextColor();
        int background = signUp.getBackgroundTintList().getColorForState(signUp.getDrawableState(), 0);
        assertTrue(String.format("Sign up: #%08X on #%08X", text, background), ColorUtils.calculateContrast(text, background) >= 4.5);
    }
}
