package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ibnux.banten.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core2.AppState;
import app.settings.SettingsMenu;
import app.ui.AppGlobals;
import com.seldezo.ui.settings.support.AboutActivity;

/**
 * The settings' about screen shows the app's version from its package info and opens the
 * third-party licences; managed by another app, its "Managed by" link opens that app.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private AboutActivity about;

    @Before
    public void openAbout() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        about = Robolectric.buildActivity(AboutActivity.class, new SettingsMenu().getAboutIntent()).setup().get();
    }

    @Test
    public void aboutShowsTheVersionFromThePackageInfo() throws Exception {
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        String shown = ((TextView) about.findViewById(R.id.about_app_name)).getText().toString();
        assertTrue(shown, shown.startsWith(AppGlobals.getAppName() + " " + version));
    }

    @Test
    public void thirdPartyInfoShowsEachLicenceText() {
        about.findViewById(R.id.about_third_party_info).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        ThirdPartyInfoActivity screen = Robolectric.buildActivity(ThirdPartyInfoActivity.class, next).setup().get();
        String text = ((TextView) screen.findViewById(R.id.thirdPartyInfoText)).getText().toString();
        assertTrue(text, text.contains("\n\n\nOpus\nFormat: https://www.debian.org/doc/packaging-manuals/copyright-format/1.0/\nUpstream-Name: opus"));
        assertTrue(text, text.contains("\n\n\nSpeexDSP\n"));
    }

    /** The master app the settings name (masterApp, masterPackage), installed with its launcher screen. */
    @Test
    public void managedByLinkOpensTheMasterApp() {
        ComponentName master = new ComponentName("com.partner.example", "com.partner.example.Main");
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(master);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(master, new IntentFilter(Intent.ACTION_MAIN));
        AppState.getConfig().putString("masterApp", "Partner");
        AppState.getConfig().putString("masterPackage", "com.partner.example");
        AboutActivity managed = Robolectric.buildActivity(AboutActivity.class, new SettingsMenu().getAboutIntent()).setup().get();
        TextView link = managed.findViewById(R.id.master_app);
        assertEquals("Managed by Partner", link.getText().toString());
        Spanned text = (Spanned) link.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals(master, shadowOf(managed).getNextStartedActivity().getComponent());
    }
}
