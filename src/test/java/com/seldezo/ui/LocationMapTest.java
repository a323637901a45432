package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.internal.CreatorImpl;
import com.google.android.gms.maps.model.MarkerOptions;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.history2.SavedPlace;
import app.messages.ChatItem;
import display.DisplayServices;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A contact's location, opened from the chat as its row does, shows on the map screen: its pin and
 * the contact's marker at the location (Play services and its maps are the stand-in's).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMapTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void receivedLocationOpensOnTheMap() throws Exception {
        openMap();
        for (MarkerOptions marker : CreatorImpl.markers) {
            assertEquals(52.5163, marker.getPosition().latitude, 1e-9);
            assertEquals(13.3777, marker.getPosition().longitude, 1e-9);
        }
    }

    /**
     * A tap on a marker offers the device's maps apps, PickMapActivity's chooser (MapAppListAdapter);
     * the app picked opens the place's geo URI, labelled with its sender.
     */
    @Test
    public void markerTapOpensThePlaceInTheMapsAppPicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.MapActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        openMap();

        assertTrue(CreatorImpl.tapMarker(0));
        PickMapActivity pick = Robolectric.buildActivity(PickMapActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = RemoveContactTest.row(chooser, "example.maps");
        chooser.performItemClick(chooser.getAdapter().getView(row, null, chooser), row, chooser.getAdapter().getItemId(row));
        Intent opened = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(maps, opened.getComponent());
        // The place is labelled with its sender (a place of the user's own reads "You").
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("geo:52.5163,13.3777?q=52.5163,13.3777(bob)"));
    }

    /** A recents row's location with no history id, opened as the row opens it, does not leave the pick screen open. */
    @Test
    public void recentLocationWithoutHistoryIdLeavesNoScreenOpen() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        client = SignedInApp.signIn("alice", "secret-a");
        Application app = RuntimeEnvironment.getApplication();
        ChatItem recent = ChatItem.fromJson(new JSONObject(Map.of("itemType", 8, "id", "l1", "time", System.currentTimeMillis(),
                "incoming", true, "name", "bob", "lat", 52.5163, "lon", 13.3777)));
        UiUtils.pickMapLocation(app, new ChatUser("bob"), null, recent, true);
        PickMapActivity pick = Robolectric.buildActivity(PickMapActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(pick.isFinishing());
    }

    /** Bob's location sent to alice, opened on the map screen as its chat row opens it; waits for the pin and his marker. */
    private void openMap() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null
                && client.getContactList().findUser("bob").getStatus() == 2);
        bob.command(Map.of("command", "send_location", "to", "alice", "latitude", 52.5163, "longitude", 13.3777,
                "acc", 8, "rgl", "", "id", 9, "uid", "l1", "timestamp", System.currentTimeMillis()));
        SignedInApp.waitFor(() -> client.getMessageView().findUserMessage("bob", null, true) != null);
        Application app = RuntimeEnvironment.getApplication();
        CreatorImpl.install(app);

        ChatUser contact = client.getContactList().findUser("bob");
        SavedPlace place = client.getMessageView().findUserMessage("bob", null, true);
        DisplayServices.getMediaViewer().openLocation(app, contact, place);
        Robolectric.buildActivity(LocationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();

        // The pin and the contact's marker, placed once both the map and the history item are there.
        SignedInApp.waitFor(() -> CreatorImpl.markers.size() == 2 && CreatorImpl.markers.get(1).getPosition().latitude != 0);
    }
}
