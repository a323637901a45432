package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.addressbook.AddressBookProvider;
import app.avatar.TextIconDrawable;
import app.contacts.Contact;
import app.core2.AppState;
import app.profile2.ReferencedResource;

/**
 * The address book screen lists the device's contacts (read from the contacts provider) with the
 * picture the provider holds for a contact; one without a picture keeps its name avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportUsersTest {
    @Rule
    public final SignedInApp.Screen<ImportUsersActivity> screen = new SignedInApp.Screen<>();

    /** The device's contacts provider: Erin (id 3, a phone and a 7x5 picture) and Frank (id 4, an e-mail). */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            MatrixCursor c = new MatrixCursor(projection);
            if (path.equals(List.of("data", "phones"))) {
                c.addRow(new Object[] {"Erin Example", "+1 555 0100 200", 2, 3L});
            } else if (path.equals(List.of("data", "emails"))) {
                c.addRow(new Object[] {"Frank Example", "frank@mail.example", 4L});
            } else if (path.equals(List.of("contacts", "3", "photo"))) {
                c.addRow(new Object[] {png(7, 5)});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void deviceContactsShowWithTheirPictures() throws Exception {
        screen.standIns = SignedInApp.start("alice", "secret-a");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret-a");
        // As the home screen's address book row opens it.
        ListView list = SignedInApp.addressBook(screen, null);
        SignedInApp.waitFor(() -> list.getAdapter().getCount() == 2);

        // The row asks the picture loader again each time it is bound, as the list binds it.
        SignedInApp.waitFor(() -> picture(row(list, "Erin Example"), 3) instanceof BitmapDrawable);
        assertEquals(7, ((BitmapDrawable) picture(row(list, "Erin Example"), 3)).getBitmap().getWidth());
        assertTrue(picture(row(list, "Frank Example"), 4) instanceof TextIconDrawable);
    }

    /** A contacts provider whose two phone contacts have names of two letters. */
    public static class ShortNames extends DeviceContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPathSegments().equals(List.of("data", "phones"))) {
                c.addRow(new Object[] {"Jo", "+1 555 0100 300", 2, 5L});
                c.addRow(new Object[] {"Al", "+1 555 0100 400", 2, 6L});
            }
            return c;
        }
    }

    @Test
    public void shortNamesAreKept() throws Exception {
        screen.standIns = SignedInApp.start("alice", "secret-a");
        SignedInApp.waitFor(AppState::isReady);
        Robolectric.setupContentProvider(ShortNames.class, ContactsContract.AUTHORITY);

        List<String> names = new AddressBookProvider().getEntries().stream()
                .map(c -> ((Contact) c).getDisplayName()).sorted().collect(Collectors.toList());
        assertEquals(List.of("Al", "Jo"), names);
    }

    /** The row the list shows for a name. */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) v.findViewById(R.id.name_text)).getText())) {
                return v;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The picture a row's tile shows for the device contact's id. */
    private static Drawable picture(View row, long id) {
        ProfileImageView tile = row.findViewById(R.id.thumbnail);
        ReferencedResource shown = (ReferencedResource) tile.getIcon(app.util2.StringUtils.encodeString(Long.toString(id)));
        return shown == null ? null : shown.getResource().get();
    }

    private static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
