package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * Geotracking: signed in with the account's geotracking on, the device's fixes reach the server
 * as update_location.
 */
@RunWith(RobolectricTestRunner.class)
public class GeotrackingTest {
    private StandIns standIns;
    private SessionManager client;

    @Before
    public void setUp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a");
        SignedInApp.waitFor(AppState::isReady);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppState.getConfig().geotrackingEntry().setValue(true);
        AppState.getConfig().geotrackingReportIntervalEntry().setValue(1);
        client = SignedInApp.signIn("alice", "secret-a");
    }

    @After
    public void tearDown() {
        client.signOut();
        standIns.stop();
    }

    @Test
    public void fixReachesTheServer() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(5);
        SignedInApp.waitFor(() -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            return sent() != null && ((Number) sent().get("latitude")).doubleValue() != 0;
        });
        assertEquals(48.8584, ((Number) sent().get("latitude")).doubleValue(), 1e-9);
        assertEquals(2.2945, ((Number) sent().get("longitude")).doubleValue(), 1e-9);
    }

    /** The location of the last update_location the server got (the first is the tracker's "no fix yet"). */
    private Map<?, ?> sent() {
        Map<String, Object> command = standIns.lt().location("alice");
        return command == null ? null : (Map<?, ?>) command.get("location");
    }
}
