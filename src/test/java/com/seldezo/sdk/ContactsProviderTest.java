package com.seldezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.StandIns;

/** Another app queries the manifest's contacts provider and gets the signed-in account's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsProviderTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void otherAppReadsTheAccountsContacts() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "dave", "secret4");
        standIns.lt().addContacts("carol", "dave");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.ibnux.banten.provider/contacts"), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("name")) + "/" + c.getInt(c.getColumnIndexOrThrow("type")));
            }
        }
        assertTrue(rows.toString(), rows.contains("dave/0"));
    }

    /** A cursor for one contact id keeps to that contact when it is queried again. */
    @Test
    public void oneContactsCursorKeepsToItOnRequery() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "dave", "secret4", "4242", "secret5");
        standIns.lt().addContacts("carol", "dave");
        standIns.lt().addContacts("carol", "4242");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.ibnux.banten.provider/contacts/4242"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.requery());
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("4242", c.getString(c.getColumnIndexOrThrow("name")));
        }
    }
}
