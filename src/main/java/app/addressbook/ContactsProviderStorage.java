/*
 * Reads contacts and contact pictures from the Android contacts provider. loadPicture tries three
 * ways to get image bytes for a contact id and decodes the first stream it finds into a
 * ReferencedResource. loadContacts makes two passes, over phone rows and then email rows, and
 * merges rows that share an encoded display name into one Contact kept in name order. Provider
 * failures are caught, so they yield null or a partial list rather than an exception.
 */
package app.addressbook;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import app.contacts.Contact;

import app.core.BaseComparator;

import app.core2.ArrayList2;
import app.core2.ImageHolder;
import app.core2.ImageUtils;

import app.profile2.ReferencedResource;

import app.util2.SortedObjectList;
import app.util2.StringUtils;

import com.seldezo.ui.SeldezoBaseApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads the Address Book through the Android contacts provider.
 */
@SuppressLint({"NewApi", "NewApi"})
public final class ContactsProviderStorage extends AddressBookStorage {
    /*
     * READ PICTURE
     */

    @Override
    public final ReferencedResource loadPicture(long ref) {
        // Holds the first stream found; each later attempt runs only while it is still null.
        InputStream iStream = null;
        try {
            Context context = SeldezoBaseApplication.getInstance();
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ref);
            Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = null;
            try {
                // First attempt: the photo blob stored in the contact's photo directory row.
                cursor = context.getContentResolver().query(photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    byte[] blob = cursor.getBlob(0);
                    if (blob != null) {
                        iStream = new ByteArrayInputStream(blob);
                    }
                }
            } catch (Throwable ex) {
                iStream = null;
            } finally {
                closeQuietly(cursor);
            }
        } catch (Throwable ex) {
            iStream = null;
        }

        if (iStream == null) {
            try {
                Context context = SeldezoBaseApplication.getInstance();
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ref);
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                // Second attempt: the display photo opened as a file; a null descriptor leaves the
                // stream null.
                AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                iStream = fileDescriptor != null ? fileDescriptor.createInputStream() : null;
            } catch (Throwable ex) {
                iStream = null;
            }
        }

        if (iStream == null) {
            try {
                Cursor cursor = null;
                boolean hasPhoto = false;
                try {
                    // Third attempt: opens the photo directory as a stream, but only if a Data row
                    // with the photo MIME type exists for this contact id.
                    cursor = SeldezoBaseApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "contact_id=" + ref + " AND " + "mimetype" + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
                    if ((cursor != null) && (cursor.moveToFirst()))
                        hasPhoto = true;
                } catch (Throwable ignore) {
                } finally {
                    closeQuietly(cursor);
                }
                if (hasPhoto) {
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ref);
                    Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    iStream = SeldezoBaseApplication.getInstance().getContentResolver().openInputStream(photoUri);
                }
            } catch (Throwable ex) {
                iStream = null;
            }
        }

        Bitmap b = null;
        if (iStream != null) {
            try {
                // The stream is closed whether or not decoding succeeds.
                b = BitmapFactory.decodeStream(iStream);
            } finally {
                try {
                    iStream.close();
                } catch (Throwable ignored) {
                }
            }
        }

        if (b != null) {
            ImageHolder holder = new ImageHolder(b);
            ReferencedResource picture = new ReferencedResource(holder, "address book picture", 0L);
            // Acquired once before returning; AddressBookPictureLoader calls release on it after
            // caching and delivering.
            picture.acquire();
            return picture;
        }

        // Null when no stream was found or the bytes didn't decode to a bitmap.
        return null;
    }

    /*
     * READ CONTACTS
     */

    @Override
    public final SortedObjectList loadContacts() {
        BaseComparator contactComparator;
        // Kept in name order throughout, so each lookup can use findIndex.
        ArrayList2 tmpContacts = new ArrayList2();

        String[] projection;
        String sortOrder;
        String selection;
        String[] selectionArgs;
        int index;

        long contactId;
        String name;

        // phones
        projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
        selection = null;
        selectionArgs = null;
        sortOrder = null;
        Cursor cursor = null;
        try {
            cursor = SeldezoBaseApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs,
                    sortOrder);
            if ((cursor != null) && (cursor.moveToFirst())) {
                contactComparator = Contact.nameComparator();
                do {
                    // A row that throws is skipped, and the loop moves on to the next row.
                    try {
                        String phone = cursor.getString(1);
                        if (phone != null) {
                            // A phone number needs at least 7 digits
                            int digits = 0;
                            // Counts digits only up to the seventh and ignores punctuation and
                            // spaces: "555-1234" has 7 digits and is kept, while "555-12" has 5
                            // and the row is skipped.
                            for (int i = 0; (i < phone.length()) && (digits < 7); i++) {
                                char ch = phone.charAt(i);
                                if ((ch >= '0') && (ch <= '9'))
                                    digits++;
                            }
                            if (digits < 7)
                                phone = null;
                        }
                        if (phone != null) {
                            name = cursor.getString(0);
                            // A row without a display name is listed under its phone number.
                            if (ImageUtils.isEmpty(name)) {
                                name = phone;
                            }
                            String showName = stripQuotes(name);
                            // The encoded name is the key for ordering and merging; the stripped
                            // showName is passed to the Contact alongside it.
                            name = StringUtils.encodeString(showName);
                            contactId = cursor.getLong(3);
                            // findIndex gives the position to compare against, or to insert at,
                            // which keeps tmpContacts sorted by name.
                            index = tmpContacts.findIndex(contactComparator, name);
                            // Rows with the same encoded name merge into one Contact even if their
                            // contact ids differ; the Contact keeps the id of the first row seen
                            // for that name.
                            if ((index >= 0) && (index < tmpContacts.size()) && (contactComparator.compare(tmpContacts.get(index), name) == 0)) {
                                try {
                                    cursor.getInt(2);
                                } catch (Throwable ignored) {
                                }
                                ((Contact) tmpContacts.get(index)).addPhone(phone);

                            } else {
                                Contact contact = new Contact(name, showName, phone, null, contactId);
                                // Inserting at the index from findIndex keeps the list sorted.
                                tmpContacts.insertAt(contact, index);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable ignore) {
        } finally {
            // A failed query leaves the list with whatever was read before it.
            closeQuietly(cursor);
            cursor = null;
        }


        // emails
        projection = new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID};

        selection = null;
        selectionArgs = null;
        sortOrder = null;
        try {
            cursor = SeldezoBaseApplication.getInstance().getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            if ((cursor != null) && (cursor.moveToFirst())) {
                contactComparator = Contact.nameComparator();
                do {
                    try {
                        String email = cursor.getString(1);
                        // Rows with invalid addresses are skipped.
                        if (StringUtils.isValidEmail(email)) {
                            name = cursor.getString(0);
                            if (ImageUtils.isEmpty(name)) {
                                name = email;
                            }
                            name = stripQuotes(name);
                            contactId = cursor.getLong(2);

                            String showName = name;
                            String showEmail = email;

                            name = StringUtils.encodeString(name);
                            index = tmpContacts.findIndex(contactComparator, name);
                            // An email whose name matches a contact from either pass is added to
                            // that contact as an alias instead of creating a new entry.
                            if ((index >= 0) && (index < tmpContacts.size()) && (contactComparator.compare(tmpContacts.get(index), name) == 0)) {
                                ((Contact) tmpContacts.get(index)).addAlias(email);

                            } else {
                                // A name seen only in this pass gets a Contact with no phone
                                // number.
                                Contact contact = new Contact(name, showName, null, showEmail, contactId);
                                tmpContacts.insertAt(contact, index);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable ignore) {
        } finally {
            closeQuietly(cursor);
            cursor = null;
        }
        // Ordered by contactComparator; AddressBookProvider.getEntries sorts it again with
        // Contact.sortComparator.
        return tmpContacts;
    }

    // Closes a cursor, ignoring null and any exception thrown by close.
    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
