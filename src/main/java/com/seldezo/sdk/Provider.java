/*
 * Exposes the current client's contacts read-only through a content provider whose authority is
 * the app package name plus ".provider". The "contacts" path returns every contact of the current
 * conversation, and "contacts/<number>" returns at most one contact looked up by that path
 * segment. Each query builds a ContactCursor, which registers itself as an application event
 * listener. The cursor reloads and notifies its observers on certain event codes and unregisters
 * on close. Row values are computed on demand from the contact at the cursor position over eleven
 * fixed columns. Insert, update, delete and getType change nothing.
 */
package com.seldezo.sdk;

import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;

import app.chat.SessionManager;
import app.core2.AppState;

import com.seldezo.ui.ContactTileBinder;
import com.seldezo.ui.EventDispatcher;
import com.seldezo.ui.EventListener;
import com.seldezo.ui.SeldezoBaseApplication;

import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.chat.AppServices;

import androidx.annotation.NonNull;

import events.Event;

public class Provider extends ContentProvider {
    /**
     * Zero does several jobs here: column index of "name", the null field type code returned by
     * getType, and the default result of numeric getters.
     */
    public static final int DEFAULT_TYPE = 0;

    /**
     * The array order fixes the column indexes used in the getInt, getString and getType switches:
     * "name" is 0, "type" is 4, "status" is 5, "nodisconnect" is 10. Reordering the array breaks
     * those switches.
     */
    private static final String[] COLUMN_NAMES = new String[] {
            "name",
            "fullname",
            "displayname",
            "statusmessage",
            "type",
            "status",
            "userscount",
            "userstotal",
            "title",
            "muted",
            "nodisconnect"
    };

    /**
     * Built on the first query and then reused.
     */
    private static UriMatcher uriMatcher;
    private static String authority;

    /**
     * Computed once from the application's package name, so package "a.b" gives "a.b.provider".
     */
    private static String getAuthority() {
        if (authority == null) {
            authority = SeldezoBaseApplication.getInstance().getPackageName() + ".provider";
        }
        return authority;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }


    @Override
    public final Cursor query(@NonNull Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Code 1 is the whole list and code 2 is a single contact; "#" matches only a numeric
        // segment.
        UriMatcher matcher = uriMatcher;
        if (matcher == null) {
            matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI(getAuthority(), "contacts", 1);
            matcher.addURI(getAuthority(), "contacts/#", 2);
            uriMatcher = matcher;
        }
        int code = matcher.match(uri);
        switch (code) {
            case 1:
                return new ContactCursor();
            case 2:
                // Segment 0 is "contacts" and segment 1 is the number, so "contacts/42" gives
                // filter "42".
                String filter = uri.getPathSegments().get(1);
                return new ContactCursor(filter);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    static String[] getColumnNames2() {
        return COLUMN_NAMES;
    }

    /**
     * Cursor over a contact list that it computes itself rather than holding rows of stored data.
     * It stays registered for application events until closed.
     */
    private static final class ContactCursor extends AbstractCursor implements EventListener {
        /**
         * With filter left null, the cursor is in whole-list mode; with no client, contacts stays
         * null and the count is 0.
         */
        ContactCursor() {
            SeldezoBaseApplication.addEventListener(this);
            SessionManager app = AppState.getClient();
            if (app != null) {
                this.loadContacts();
            }
        }

        /**
         * A null filter becomes "", so this cursor stays in single-contact mode even then.
         */
        ContactCursor(String filter) {
            this.filter = filter == null ? "" : filter;
            SeldezoBaseApplication.addEventListener(this);
            SessionManager app = AppState.getClient();
            if (app != null) {
                this.loadContacts();
            }
        }

        /**
         * Null selects the whole conversation list; any other value, even "", selects the
         * findContact lookup.
         */
        private String filter;
        /**
         * In whole-list mode this is the list returned by getContacts; in filter mode it is a new
         * list of zero or one contact.
         */
        private List contacts;
        /**
         * Set by onMove and read by every getter; null makes the getters return null or 0.
         */
        private ChatEntry currentContact;

        /**
         * Without a client, whole-list mode yields null while filter mode yields an empty list;
         * both give a count of 0.
         */
        private void loadContacts() {
            SessionManager app = AppState.getClient();
            if (this.filter == null) {
                this.contacts = app != null ? app.getConversation().getContacts() : null;
                return;
            }

            this.contacts = new ArrayList();
            ChatEntry contact = null;
            if (app != null) {
                contact = app.getConversation().findContact(this.filter);
            }
            if (contact != null) {
                this.contacts.add(contact);
            }
        }

        /**
         * onChange(false) tells the cursor's content observers to re-read after the reload.
         */
        private void reloadContacts() {
            SessionManager app = AppState.getClient();
            this.loadContacts();
            this.onChange(false);
        }

        @Override
        public final void reload() {
            this.loadContacts();
            this.reloadContacts();
        }

        /**
         * Unregistering stops later events from reloading a closed cursor.
         */
        @Override
        public final void close() {
            super.close();
            this.contacts = null;
            SeldezoBaseApplication.removeEventListener(this);
        }

        /**
         * These EventListener callbacks only pass this cursor on to EventDispatcher, without
         * touching the row data.
         */
        @Override
        public final void setLoading(boolean loading) {
            EventDispatcher.onFlagChanged(this, loading);
        }

        @Override
        public final void showContent() {
            EventDispatcher.onResume(this);
        }

        @Override
        public final void dismiss() {
            EventDispatcher.onReset(this);
        }

        @Override
        public final void close2() {
            EventDispatcher.onStop(this);
        }

        @Override
        public final void showMessage(String message) {
            EventDispatcher.onNameChanged(this, message);
        }

        @Override
        public final void copyStringToBuffer(int column, CharArrayBuffer buffer) {
            if (buffer == null) {
                return;
            }
            // Zeroing sizeCopied first means a null or empty string leaves the buffer reporting
            // length 0.
            buffer.sizeCopied = 0;
            String s = this.getString(column);
            if (s == null || s.length() <= 0) {
                return;
            }
            // The existing array is reused when it is long enough; e.g. a 5-char value into a
            // 16-char array is copied in place and sizeCopied becomes 5, while a 20-char value
            // gets a new array.
            if (buffer.data == null || s.length() > buffer.data.length) {
                buffer.data = s.toCharArray();
            } else {
                s.getChars(0, s.length(), buffer.data, 0);
            }
            buffer.sizeCopied = s.length();
        }

        @Override
        public final byte[] getBlob(int column) {
            return null;
        }

        @Override
        public final int getColumnCount() {
            return Provider.getColumnNames2().length;
        }

        /**
         * Linear lookup of a column name, where a compareCharSequences result of 0 counts as a
         * match; e.g. "status" gives 5, and an unknown or null name gives -1.
         */
        private static int indexOfColumn(String name) {
            if (name == null) {
                return -1;
            }
            int i = 0;
            do {
                String[] columns = Provider.getColumnNames2();
                if (i >= columns.length) {
                    return -1;
                }

                columns = Provider.getColumnNames2();
                if (0 == StringUtils.compareCharSequences(name, columns[i])) {
                    return i;
                }

                i++;
            } while (true);
        }

        @Override
        public final int getColumnIndex(String name) {
            return indexOfColumn(name);
        }

        @Override
        public final int getColumnIndexOrThrow(String name) {
            int i = indexOfColumn(name);
            if (i < 0) {
                throw new IllegalArgumentException();
            }
            return i;
        }

        @Override
        public final String getColumnName(int column) {
            // An out-of-range index gives null rather than throwing.
            if (column < 0 || column >= Provider.getColumnNames2().length) {
                return null;
            }
            return Provider.getColumnNames2()[column];
        }

        @Override
        public final String[] getColumnNames() {
            return Provider.getColumnNames2();
        }

        @Override
        public final int getCount() {
            return this.contacts != null
                ? this.contacts.size()
                : 0;
        }

        @Override
        public final double getDouble(int column) {
            return 0.0;
        }

        @Override
        public final float getFloat(int column) {
            return 0.0f;
        }

        /**
         * Only the integer columns 4, 5, 6, 7, 9 and 10 are computed; any other column, or no
         * current contact, gives 0.
         */
        @Override
        public final int getInt(int column) {
            ChatEntry contact = this.currentContact;
            if (contact != null) {
                switch (column) {
                    case 4:
                        int kind = contact.getKind();
                        // kind 0 with flag 0x100000 set is reported as 2
                        if (kind == DEFAULT_TYPE && (contact.getUnread() & 0x100000) != 0) {
                            kind = 2;
                        }
                        return kind;
                    case 5:
                        return contact.getStatus();
                    // The online count is given only for a Channel2 whose status is 2; otherwise
                    // the result is 0.
                    case 6:
                        return contact.getStatus() == 2 && contact instanceof Channel2
                            ? ((Channel2)contact).getOnlineCount()
                            : DEFAULT_TYPE;
                    case 7:
                        // Kinds 3 and 4 are read through a Channel2 cast for the subscriber count;
                        // every other kind gives 0.
                        int kind2 = contact.getKind();
                        if (kind2 == 3 || kind2 == 4) {
                            return ((Channel2) contact).getSubscriberCount();
                        }
                        return 0;
                    case 9:
                        // The "muted" column is 1 when isBlockedByMe is true, else 0.
                        return contact.isBlockedByMe() ? 1 : 0;
                    case 10:
                        // Only a Channel2 whose isFlag1 is false reports 0; every other contact,
                        // including a non-channel one, reports 1.
                        if (contact instanceof Channel2 && !((Channel2)contact).isFlag1()) {
                            return DEFAULT_TYPE;
                        }
                        return 1;
                }
            }
            return DEFAULT_TYPE;
        }

        @Override
        public final void showItem(@NonNull Event evt) {
            // Event codes 0, 1, 2, 6, 7, 21, 22, 23 and 72 reload the list and notify observers;
            // every other code is ignored.
            switch (evt.getCode()) {
                case 0: case 1: case 2:
                case 21: case 22: case 23:
                case 72:
                    this.reloadContacts();
                    break;
                case 6:
                case 7:
                    this.reloadContacts();
                    break;
            }
        }

        @Override
        public final long getLong(int column) {
            // Widens getInt, so long reads match the integer columns.
            return getInt(column);
        }

        @Override
        public final short getShort(int column) {
            return 0;
        }

        /**
         * String columns come from the contact; integer columns are the decimal text of getInt,
         * e.g. status 2 gives "2". Columns 3 and 8 have a value only for a ChatUser.
         */
        @Override
        public final String getString(int column) {
            ChatEntry contact = this.currentContact;
            if (contact != null) {
                switch (column) {
                    case DEFAULT_TYPE:
                        return contact.getName();
                    case 1:
                        return contact.getAlias();
                    case 2:
                        return ContactTileBinder.getDisplayName(contact, null);
                    case 3:
                        if (contact instanceof ChatUser) {
                            return ((ChatUser)contact).getPendingNote();
                        }
                        return null;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return Integer.toString(getInt(column));
                    case 8:
                        if (contact instanceof ChatUser) {
                            return ((ChatUser)contact).getJobTitle();
                        }
                        return null;
                    case 9:
                    case 10:
                        return Integer.toString(getInt(column));
                }
            }
            return null;
        }

        /**
         * Per-column type codes matching Cursor's FIELD_TYPE_STRING (3), FIELD_TYPE_INTEGER (1)
         * and FIELD_TYPE_NULL (0). They depend only on the column, never on the row.
         */
        @Override
        public final int getType(int column) {
            switch (column) {
                case DEFAULT_TYPE:
                case 1:
                case 2:
                case 3:
                case 8:
                    return 3; // String;
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                    return 1; // Integer;
                default:
                    return DEFAULT_TYPE;
            }
        }

        @Override
        public final boolean isNull(int column) {
            return false;
        }

        @Override
        public final boolean onMove(int oldPosition, int newPosition) {
            // A position outside the list clears the current contact, so later getters return
            // defaults.
            List contacts = this.contacts;
            if (newPosition >= 0 && newPosition < contacts.size()) {
                this.currentContact = (ChatEntry) contacts.get(newPosition);
                return true;
            }
            this.currentContact = null;
            return false;
        }

        @Override
        public final boolean requery() {
            // A closed cursor skips the reload and only defers to the superclass.
            if (isClosed()) {
                return super.requery();
            }
            SessionManager app = AppState.getClient();
            this.loadContacts();
            return super.requery();
        }
    }

    @Override
    public final int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return DEFAULT_TYPE;
    }

    @Override
    public final String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int update(@NonNull Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        return 0;
    }
}
