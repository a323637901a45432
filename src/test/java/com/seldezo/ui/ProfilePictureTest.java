package com.seldezo.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ibnux.banten.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import analytics.ContactEvent;
import app.core2.AppState;
import app.profile2.ReferencedResource;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A contact's profile screen shows his profile picture, downloaded from the media server; opened
 * again with the servers gone, it shows the picture the app kept.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfilePictureTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<ProfileActivity> profileScreen;

    @After
    public void tearDown() {
        if (profileScreen != null) {
            profileScreen.destroy();
        }
        AppState.getClient().signOut();
        bob.close();
        standIns.stop();
    }

    @Test
    public void contactPictureShownAndKept() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret-a", "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret-a").addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        // Bob's picture (a 2x2 thumbnail, a 4x4 image) on the media server, named in his profile.
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        String id = bob.uploadImage(SignedInApp.png("thumb.png"), SignedInApp.png("small.png"))[0];
        String url = "https://content.walkie.example:" + standIns.httpsPort() + "/media/" + id;
        bob.command(Map.of("command", "update_profile", "profile", Map.of("picture", url, "picture_thumb", url + "/thumb")));
        SignedInApp.waitFor(() -> standIns.lt().savedProfile("bob") != null);

        profileScreen = open();
        // The full-size picture, downloaded from the media server.
        SignedInApp.waitFor(() -> shown() instanceof BitmapDrawable && ((BitmapDrawable) shown()).getBitmap().getWidth() == 4);
        profileScreen.destroy();

        // With the servers gone, the picture can only come from the app's cache.
        standIns.stop();
        profileScreen = open();
        SignedInApp.waitFor(() -> shown() != null);
        assertTrue(shown() instanceof BitmapDrawable);
    }

    private static ActivityController<ProfileActivity> open() {
        Intent contact = new Intent(AppState.getContext(), ProfileActivity.class)
                .putExtra("type", "CONTACT").putExtra("contact_name", "bob").putExtra("contact_type", 0);
        return Robolectric.buildActivity(ProfileActivity.class, contact).setup();
    }

    /** What the screen's picture shows. */
    private Drawable shown() {
        ProfileImageView picture = profileScreen.get().findViewById(R.id.profile_picture);
        ReferencedResource tile = (ReferencedResource) picture.getIcon(null);
        return tile == null || tile.getResource() == null ? null : tile.getResource().get();
    }
}
