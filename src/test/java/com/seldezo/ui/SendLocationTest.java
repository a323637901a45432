package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.ibnux.banten.R;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Sending a location to a contact: the send-location screen confirms, takes the device's GPS fix
 * and sends it; the contact (a second client) gets its coordinates through the LT stand-in. The
 * home screen's contact menu opens that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLocationTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;

    @Before
    public void setUp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a");
        SignedInApp.onlineContact(client, "bob");
    }

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void locationReachesTheContact() throws Exception {
        SendLocationActivity activity = open();
        // The device's GPS fix comes while the screen asks; it is sent once the user confirms.
        simulateFix();
        SignedInApp.waitFor(() -> ReflectionHelpers.getField(activity, "pendingLocation") != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(activity::isFinishing);
        assertSent();
    }

    /**
     * Confirmed before any fix: the screen goes on listening, and the fix that comes then is sent;
     * the device's geocoder names its address (LocationAddressTask), which goes with it as rgl.
     */
    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void fixAfterTheConfirmationIsSentWithItsAddress() throws Exception {
        SendLocationActivity activity = open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        simulateFix();
        SignedInApp.waitFor(activity::isFinishing);
        assertEquals("12 Pariser Platz, Berlin", assertSent().get("rgl"));
    }

    /** A geocoder that finds one address wherever it is asked. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setSubThoroughfare("12");
            address.setThoroughfare("Pariser Platz");
            address.setLocality("Berlin");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void homeMenuOpensTheSendLocationScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        ListView[] users = new ListView[1];
        SignedInApp.waitFor(() -> (users[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "bob")) != null);
        int row = RemoveContactTest.row(users[0], "bob");
        users[0].getOnItemLongClickListener().onItemLongClick(users[0], null, row, users[0].getAdapter().getItemId(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = RemoveContactTest.row(menu, AppState.getLanguageManager().lookupString("menu_send_location"));
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SendLocationActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    private SendLocationActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ChatUser user = client.getContactList().findUser("bob");
        UiUtils.sendLocation(app, user, pending -> { });
        SendLocationActivity activity = Robolectric.buildActivity(SendLocationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    private static void simulateFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5163);
        fix.setLongitude(13.3777);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private Map<String, Object> assertSent() throws Exception {
        Map<String, Object> sent = bob.await("send_location", 10000);
        assertEquals(52.5163, ((Number) sent.get("latitude")).doubleValue(), 1e-9);
        assertEquals(13.3777, ((Number) sent.get("longitude")).doubleValue(), 1e-9);
        return sent;
    }
}
