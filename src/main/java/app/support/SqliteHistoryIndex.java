/*
 * Keeps one SQLite row of index data per history item, keyed by item id, and rebuilds typed item
 * objects from those rows at load time. The caller first passes a base path to remove, then calls
 * loadItems, which opens or recreates the database file, creates or widens the items table, and
 * reads every row into an item. The database field that loadItems sets is what bind, delete,
 * update, close and the find methods depend on. Contact names, authors and similar text keys are
 * lowercased with toLowerCaseChars both when written and when queried, so lookups compare that
 * form. Failures while opening, inserting, querying, updating or deleting are caught and logged
 * instead of thrown.
 */
package app.support;

import app.channel.BaseChannelUser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.Log2;

import app.util2.SortedObjectList;
import app.util2.StringUtils;
import app.util2.CrashReporter;
import app.util2.HexEncoder;
import app.util2.Counter;

import java.util.ArrayList;
import java.util.Arrays;

import app.core2.ImageUtils;
import app.core2.FileUtils;
import app.core2.ArrayList2;

import app.history2.RateState;
import app.history2.CachedItem;
import app.history2.ChannelItem;
import app.history2.CallHistoryEntry;
import app.history2.TitledItem;
import app.history2.MessageHistoryEntry;
import app.history2.CallRecordEntry;
import app.history2.MediaEntry;
import app.history2.RemoteMedia;
import app.history2.LocalMedia;
import app.history2.SavedPlace;
import app.history2.FlaggedItem;
import app.history2.ContactHistoryEntry;
import app.history2.SavedTrack;
import app.history2.SmallItem;
import app.history2.ImageCache;
import app.history2.ItemStore;
import app.history2.BaseItem;
import app.history2.LargeItem;
import app.history2.DownloadTask;
import app.history2.StreamBuffer;

import app.contacts.model.ChannelUser;
import app.contacts.model.GroupInfo;

/**
 * SQLite backend for the history index. One table ("items") holds an index
 * entry for every item.
 */
public final class SqliteHistoryIndex implements ItemStore
{
    //==============================================================================================
    // constants
    //==============================================================================================
    private static final String STORE_ITEMS = "items";
    /**
     * Primary key of the table. findById, delete and update match on it through bound ? arguments.
     */
    private static final String STORE_ITEMS_ID = "id";
    /**
     * Filled from getReadCount() on insert. loadItems switches on this value to choose the item
     * class and skips rows where it is negative.
     */
    private static final String STORE_ITEMS_TYPE = "type";
    /**
     * Stored as 0 or 1. It selects the incoming or outgoing variant on load, and the incoming
     * argument of the find methods filters on it.
     */
    private static final String STORE_ITEMS_INCOMING = "incoming";
    /**
     * Written from getTimeSentMs() only on insert, when all columns are written. It is the ORDER
     * BY column when loadItems reads every row.
     */
    private static final String STORE_ITEMS_TIMESTAMP = "ts";
    /**
     * 1 when isSeen() is true. delete rewrites it together with the other mutable columns.
     */
    private static final String STORE_ITEMS_READ = "read";
    /**
     * Written through toLowerCaseChars. queryEntry lowercases its contactName the same way, so the
     * equality test compares lowercased text on both sides.
     */
    private static final String STORE_ITEMS_CONTACT_NAME = "contact_name";
    /**
     * 1 when isContact() is true. queryEntry compares it against the string "1" or "0".
     */
    private static final String STORE_ITEMS_CONTACT_TYPE = "contact_type";
    private static final String STORE_ITEMS_CODEC = "codec";
    private static final String STORE_ITEMS_OFFSET = "offset";
    private static final String STORE_ITEMS_LENGTH = "size";
    private static final String STORE_ITEMS_DURATION = "duration";
    /**
     * Lowercased author name, matched by findByAuthor and findByAuthorAndTs against a lowercased
     * argument.
     */
    private static final String STORE_ITEMS_AUTHOR = "author";
    /**
     * Kept in its original case. On load it is passed with the author column to createRegularUser.
     */
    private static final String STORE_ITEMS_AUTHOR_FULL_NAME = "author_full_name";
    /**
     * These three columns are filled only when the author has a profile group. The id and sender
     * name are lowercased; the company name is not.
     */
    private static final String STORE_ITEMS_CROSSLINK_ID = "crosslink_id";
    private static final String STORE_ITEMS_CROSSLINK_COMPANY = "crosslink_company_name";
    private static final String STORE_ITEMS_CROSSLINK_SENDER = "crosslink_sender_name";
    private static final String STORE_ITEMS_SUBCHANNEL = "subchannel";
    private static final String STORE_ITEMS_CHANNEL_USER = "channel_user";
    private static final String STORE_ITEMS_TEXT = "text";
    /**
     * Names of the four indexes that createIndex builds. Each one leads with a single serviceName
     * column, followed by the columns queryEntry filters on.
     */
    private static final String STORE_ITEMS_SID = "idx_sid";
    private static final String STORE_ITEMS_VID = "idx_vid";
    private static final String STORE_ITEMS_RSH = "idx_rsh";
    private static final String STORE_ITEMS_EMG = "idx_emg";

    //==============================================================================================
    // members
    //==============================================================================================
    private String basePath;

    /**
     * Set only by loadItems. While it is null, bind, delete, update and close do nothing, and the
     * find methods return null.
     */
    private SQLiteDatabase database;

    //==============================================================================================
    // operations
    //==============================================================================================
    @Override
    public void bind(final BaseItem item, final StreamBuffer buffer, final ImageCache imageCache)
    {
        if(database == null) return; // failed to create or open db

        // writeTo runs before the insert and is not undone if the insert later fails.
        item.writeTo(buffer, imageCache);

        // add entry
        try
        {
            // Writes all columns, including id, type, incoming and ts. insertOrThrow raises an
            // exception when the id is already present, because id is the primary key; the catch
            // below logs that case.
            final long result = database.insertOrThrow(STORE_ITEMS, null, toContentValues(item, true));

            // A negative row id is reported here, separately from the exceptions logged by the
            // catch.
            if(result < 0)
            {
                Log2.logError("(HISTORY) SQLite index failed to add an item " + item.getId() +
                    " (result " + result + ")");
            }
        }
        catch(Throwable ex)
        {
            Log2.logException("(HISTORY) SQLite index failed to add an item " + item.getId(), ex);
        }
    }

    /**
     * Opens the database, prepares the table and returns every readable row as an item. Any
     * Counter argument may be null. Each loaded item increments at most one non-null counter,
     * chosen by its type in the second switch below. On a freshly created table the empty list is
     * returned at once, since there are no rows to read.
     */
    @Override
    @NonNull
    public SortedObjectList loadItems(final Counter cachedItems, final Counter rateStates,
        final Counter textSessions, final Counter callEntries, final Counter savedPlaces,
        final Counter existenceItems, final Counter callRecordEntries)
    {
        final ArrayList2 result = new ArrayList2();

        // Without a base path set by remove, nothing is opened and an empty list comes back.
        if(basePath == null) return result; // not open

        // create or open database
        Cursor cursor = null;
        boolean createTable = false;

        try
        {
            // The file is basePath followed by "db". CREATE_IF_NECESSARY makes a new file when
            // none exists, and NO_LOCALIZED_COLLATORS skips Android's localized collator setup.
            database = SQLiteDatabase.openDatabase(basePath + "db", null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch(Throwable ex)
        {
            Log2.logException("(HISTORY) SQLite index failed to create or open db", ex);
        }

        // If the first open failed, the database file and its rollback journal are deleted and the
        // open is tried once more. A successful retry always gets a new table.
        if(database == null)
        {
            FileUtils.deleteFile(basePath + "db");
            FileUtils.deleteFile(basePath + "db" + "-journal");

            try
            {
                database = SQLiteDatabase.openDatabase(basePath + "db", null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                createTable = true;
            }
            catch(Throwable ex)
            {
                Log2.logException("(HISTORY) SQLite index failed to create or open db 2", ex);
            }
        }
        else
        {
            try
            {
                // Checks sqlite_master for a table named items. The limit of 1 is enough because
                // only existence matters.
                cursor = database.query("sqlite_master", null, "(type='table') AND " +
                    "(name='" + STORE_ITEMS + "')", null, null, null, null, "1");

                // A null cursor or an empty result means the table is missing and must be created.
                createTable = (cursor == null || !cursor.moveToFirst());
            }
            catch(Throwable ex)
            {
                Log2.logException("(HISTORY) SQLite index failed to check if table " +
                    STORE_ITEMS + " exists", ex);
                // If the existence check itself throws, creation is still attempted. CREATE TABLE
                // IF NOT EXISTS leaves an existing table untouched.
                createTable = true;
            }

            closeCursor(cursor);
        }

        // create table
        if(database == null) return result;

        // The table gets 19 fixed columns plus 29 generated ones: 10 INTEGER columns named by
        // channelName, 6 INTEGER by typeName, 10 TEXT by serviceName and 3 REAL by dirName. These
        // are the same counts that the migration, read and toContentValues loops use.
        if(createTable)
        {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ").append(STORE_ITEMS).append("(");
            sql.append(STORE_ITEMS_ID).append(" TEXT PRIMARY KEY").append(",");
            sql.append(STORE_ITEMS_TYPE).append(" INTEGER").append(",");
            sql.append(STORE_ITEMS_INCOMING).append(" INTEGER").append(",");
            sql.append(STORE_ITEMS_TIMESTAMP).append(" INTEGER").append(",");
            sql.append(STORE_ITEMS_READ).append(" INTEGER").append(",");
            sql.append(STORE_ITEMS_CONTACT_NAME).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_CONTACT_TYPE).append(" INTEGER").append(",");
            sql.append(STORE_ITEMS_CODEC).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_OFFSET).append(" INTEGER").append(",");
            sql.append(STORE_ITEMS_LENGTH).append(" INTEGER").append(",");
            sql.append(STORE_ITEMS_DURATION).append(" INTEGER").append(",");
            sql.append(STORE_ITEMS_AUTHOR).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_AUTHOR_FULL_NAME).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_CROSSLINK_ID).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_CROSSLINK_COMPANY).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_CROSSLINK_SENDER).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_SUBCHANNEL).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_CHANNEL_USER).append(" TEXT").append(",");
            sql.append(STORE_ITEMS_TEXT).append(" TEXT");

            for(int i = 0; i < 10; i++) sql.append(",").
                append(BaseItem.channelName(i)).append(" INTEGER");
            for(int i = 0; i < 6; i++) sql.append(",").
                append(BaseItem.typeName(i)).append(" INTEGER");
            for(int i = 0; i < 10; i++) sql.append(",").
                append(BaseItem.serviceName(i)).append(" TEXT");
            for(int i = 0; i < 3; i++) sql.append(",").
                append(BaseItem.dirName(i)).append(" REAL");

            sql.append(")");

            boolean created = false;

            try
            {
                database.execSQL(sql.toString());
                created = true;
            }
            catch(SQLException ex)
            {
                Log2.logException("(HISTORY) SQLite index failed to create table", ex);
            }

            // Without a table there is nothing to index or read, so the empty list is returned.
            if(!created) return result;

            // The field numbers 1, 4, 6 and 7 match the serviceName columns searched by
            // findBySidKey, findByVidKey, findByRshKey and findByEmergencyKey.
            createIndex(STORE_ITEMS_SID, 1);
            createIndex(STORE_ITEMS_VID, 4);
            createIndex(STORE_ITEMS_RSH, 6);
            createIndex(STORE_ITEMS_EMG, 7);

            // A newly created table holds no rows, so the reading step is skipped.
            return result;
        }
        else
        {
            cursor = null;

            try
            {
                // This one-row query is used only for its column set. Any generated column missing
                // from an existing file can then be detected and added.
                cursor = database.query(STORE_ITEMS, null, null, null, null, null, null, "1");

                if(cursor != null)
                {
                    for(int i = 0; i < 10; i++)
                    {
                        final String name = BaseItem.channelName(i);

                        // Each missing generated column is added with ALTER TABLE. Rows that
                        // already exist get NULL in it.
                        if(cursor.getColumnIndex(name) < 0) addColumn(name, "INTEGER");
                    }

                    for(int i = 0; i < 6; i++)
                    {
                        final String name = BaseItem.typeName(i);

                        if(cursor.getColumnIndex(name) < 0) addColumn(name, "INTEGER");
                    }

                    for(int i = 0; i < 10; i++)
                    {
                        final String name = BaseItem.serviceName(i);

                        if(cursor.getColumnIndex(name) < 0) addColumn(name, "TEXT");
                    }

                    for(int i = 0; i < 3; i++)
                    {
                        final String name = BaseItem.dirName(i);

                        if(cursor.getColumnIndex(name) < 0) addColumn(name, "REAL");
                    }

                    // These four fixed columns are checked the same way. The other fixed columns
                    // are not checked here, and the read below requires them through
                    // getColumnIndexOrThrow.
                    if(cursor.getColumnIndex(STORE_ITEMS_AUTHOR_FULL_NAME) < 0)
                        addColumn(STORE_ITEMS_AUTHOR_FULL_NAME, "TEXT");

                    if(cursor.getColumnIndex(STORE_ITEMS_CROSSLINK_ID) < 0)
                        addColumn(STORE_ITEMS_CROSSLINK_ID, "TEXT");

                    if(cursor.getColumnIndex(STORE_ITEMS_CROSSLINK_COMPANY) < 0)
                        addColumn(STORE_ITEMS_CROSSLINK_COMPANY, "TEXT");

                    if(cursor.getColumnIndex(STORE_ITEMS_CROSSLINK_SENDER) < 0)
                        addColumn(STORE_ITEMS_CROSSLINK_SENDER, "TEXT");
                }
            }
            catch(Throwable ignored)
            {
            }

            // addColumn throws on failure. The empty catch above then ends the remaining checks
            // for this load without logging. If a needed column is still absent,
            // getColumnIndexOrThrow fails in the read below, and the load returns no items.
            closeCursor(cursor);
        }

        // read all entries
        final ArrayList2 items = new ArrayList2();
        // Start time for the read duration that is logged after the loop.
        final long rtime = SystemClock.elapsedRealtime();

        // add all entries to helper array
        cursor = null;

        try
        {
            // rowid is selected alongside all columns so that a row with an empty id can still be
            // updated. Rows arrive ordered by ts.
            cursor = database.query(STORE_ITEMS, new String[] { "rowid", "*" }, null, null, null,
                null, STORE_ITEMS_TIMESTAMP, null);

            if(cursor != null && cursor.moveToFirst())
            {
                // getColumnIndexOrThrow throws if a column is missing. The outer catch then logs
                // the failure and items stays empty.
                final int rowColumn = cursor.getColumnIndexOrThrow("rowid");
                final int idColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_ID);
                final int typeColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_TYPE);
                final int incomingColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_INCOMING);
                final int tsColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_TIMESTAMP);
                final int readColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_READ);
                final int contactNameColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_CONTACT_NAME);
                final int contactTypeColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_CONTACT_TYPE);
                final int codecColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_CODEC);
                final int offsetColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_OFFSET);
                final int lengthColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_LENGTH);
                final int durationColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_DURATION);
                final int authorColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_AUTHOR);
                final int authorFullNameColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_AUTHOR_FULL_NAME);
                final int subchannelColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_SUBCHANNEL);
                final int channelUserColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_CHANNEL_USER);
                final int textColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_TEXT);
                // Cursor positions of the generated columns, indexed by field number so the
                // per-field loops below can look them up directly.
                final int[] intColumns = new int[10];
                final int[] longColumns = new int[6];
                final int[] stringColumns = new int[10];
                final int[] doubleColumns = new int[3];

                for(int i = 0; i < 10; i++) intColumns[i] =
                    cursor.getColumnIndexOrThrow(BaseItem.channelName(i));
                for(int i = 0; i < 6; i++) longColumns[i] =
                    cursor.getColumnIndexOrThrow(BaseItem.typeName(i));
                for(int i = 0; i < 10; i++) stringColumns[i] =
                    cursor.getColumnIndexOrThrow(BaseItem.serviceName(i));
                for(int i = 0; i < 3; i++) doubleColumns[i] =
                    cursor.getColumnIndexOrThrow(BaseItem.dirName(i));

                // Each row is handled inside its own try block. A row that throws is skipped, and
                // the loop moves on to the next row.
                do
                {
                    BaseItem item = null;

                    try
                    {
                        final int type = cursor.getInt(typeColumn);

                        // Rows with a negative type are skipped without creating an item.
                        if(type >= 0)
                        {
                            String id = cursor.getString(idColumn);
                            final long timeReceived = cursor.getLong(tsColumn);

                            // empty ID workaround
                            if(ImageUtils.isEmpty(id))
                            {
                                // The replacement id is derived from the row's ts value. It is
                                // written back below, so later loads read it as a stored id.
                                id = StringUtils.encodeString(HexEncoder.toHex(timeReceived));
                                CrashReporter.log("Empty history ID");

                                // save ID in index
                                try
                                {
                                    final ContentValues idValues = new ContentValues();
                                    idValues.put(STORE_ITEMS_ID, id);

                                    // The row is addressed by rowid because its id column is the
                                    // empty value being replaced.
                                    String rowIdStr = cursor.getString(rowColumn);

                                    database.update(STORE_ITEMS, idValues, "rowid=?",
                                        new String[] { rowIdStr });
                                }
                                catch(Throwable ex)
                                {
                                    Log2.logException("(HISTORY) SQLite index failed to update " +
                                        "item id " + id, ex);
                                }
                            }

                            // Any nonzero value means incoming. For type 1 this flag picks
                            // RateState over CachedItem. Every other type passes it to its
                            // constructor, except 32768, whose constructor takes no flag.
                            final boolean incoming = (cursor.getInt(incomingColumn) != 0);

                            // Maps the stored type value to an item class. 65536, 131072, 1048576
                            // and 2097152 all become CallHistoryEntry, which also receives the
                            // type. Any value not listed leaves item null, so the row is dropped
                            // without being counted.
                            switch(type)
                            {
                                case 1:
                                    item = (incoming ? new RateState() : new CachedItem());
                                    break;
                                case 8:
                                    item = new RemoteMedia(incoming);
                                    break;
                                case 4:
                                    item = new ChannelItem(incoming);
                                    break;
                                case 1024:
                                    item = new MessageHistoryEntry(incoming);
                                    break;
                                case 2:
                                    item = new DownloadTask(incoming);
                                    break;
                                case 2048:
                                    item = new TitledItem(incoming);
                                    break;
                                case 256:
                                    item = new LargeItem(incoming);
                                    break;
                                case 16:
                                    item = new MediaEntry(incoming);
                                    break;
                                case 128:
                                    item = new FlaggedItem(incoming);
                                    break;
                                case 64:
                                    item = new SmallItem(incoming);
                                    break;
                                case 32:
                                    item = new LocalMedia(incoming);
                                    break;
                                case 512:
                                    item = new SavedPlace(incoming);
                                    break;
                                case 65536:
                                case 131072:
                                case 1048576:
                                case 2097152:
                                    item = new CallHistoryEntry(incoming, type);
                                    break;
                                case 4096:
                                    item = new SavedTrack(incoming);
                                    break;
                                case 8192:
                                    item = new CallRecordEntry(incoming);
                                    break;
                                case 32768:
                                    item = new ContactHistoryEntry();
                                    break;
                            }

                            if(item != null)
                            {
                                // The id set here is the regenerated one when the stored id was
                                // empty, not the raw column value.
                                item.setId(id);
                                item.setTimeReceived(cursor.getLong(tsColumn));
                                item.setSeen(cursor.getInt(readColumn) != 0);
                                item.setContactName(cursor.getString(contactNameColumn));
                                item.setContact(cursor.getInt(contactTypeColumn) != 0);
                                item.setCodec(cursor.getString(codecColumn));
                                item.setOffset(cursor.getInt(offsetColumn));
                                item.setLength(cursor.getInt(lengthColumn));
                                item.setDuration(cursor.getInt(durationColumn));
                                final String author = cursor.getString(authorColumn);
                                final String authorFullName = cursor.getString(authorFullNameColumn);

                                // The author is rebuilt from only two stored columns, the name and
                                // the full name, via createRegularUser.
                                final ChannelUser channelUser = BaseChannelUser.createRegularUser(author, authorFullName);

                                item.setAuthor(channelUser);
                                item.setSubchannel(cursor.getString(subchannelColumn));
                                item.setChannelUser(cursor.getString(channelUserColumn));
                                item.setText(cursor.getString(textColumn));

                                // a single unreadable field does not drop the item
                                for(int i = 0; i < 10; i++)
                                {
                                    // Only field numbers that the item class reports as supported
                                    // are read from the cursor.
                                    if(item.supportsIntField(i))
                                    {
                                        try
                                        {
                                            item.setIntField(i, cursor.getInt(intColumns[i]));
                                        }
                                        catch(Throwable ignored)
                                        {
                                        }
                                    }
                                }

                                for(int i = 0; i < 6; i++)
                                {
                                    if(item.supportsLongField(i))
                                    {
                                        try
                                        {
                                            item.setLongField(i, cursor.getLong(longColumns[i]));
                                        }
                                        catch(Throwable ignored)
                                        {
                                        }
                                    }
                                }

                                for(int i = 0; i < 10; i++)
                                {
                                    if(item.supportsStringField(i))
                                    {
                                        try
                                        {
                                            item.setStringField(i, cursor.getString(stringColumns[i]));
                                        }
                                        catch(Throwable ignored)
                                        {
                                        }
                                    }
                                }

                                for(int i = 0; i < 3; i++)
                                {
                                    if(item.supportsDoubleField(i))
                                    {
                                        try
                                        {
                                            item.setDoubleField(i, cursor.getDouble(doubleColumns[i]));
                                        }
                                        catch(Throwable ignored)
                                        {
                                        }
                                    }
                                }

                                // Increments the caller's counter for this item. Types 1, 2, 8,
                                // 512, 4096 and 8192 each have their own counter; every other
                                // type, including 4 and the call types, is counted in callEntries.
                                switch(type)
                                {
                                    case 1:
                                        if(cachedItems != null) cachedItems.increment();
                                        break;
                                    case 2:
                                        if(rateStates != null) rateStates.increment();
                                        break;
                                    case 8:
                                        if(textSessions != null) textSessions.increment();
                                        break;
                                    case 512:
                                        if(savedPlaces != null) savedPlaces.increment();
                                        break;
                                    case 4096:
                                        if(existenceItems != null) existenceItems.increment();
                                        break;
                                    case 8192:
                                        if(callRecordEntries != null) callRecordEntries.increment();
                                        break;
                                    default:
                                        if(callEntries != null) callEntries.increment();
                                        break;
                                }

                                // Only items built from a type listed in the first switch reach
                                // this list.
                                items.add(item);
                            }
                        }
                    }
                    catch(Throwable ignored)
                    {
                    }
                }
                while(cursor.moveToNext());

                Log2.logInfo("(HISTORY) SQLite index reading of " + items.size() + " items took " +
                    (SystemClock.elapsedRealtime() - rtime) + " ms");
            }
            else Log2.logInfo("(HISTORY) SQLite index read failed (can't obtain cursor)");
        }
        catch(Throwable ex)
        {
            Log2.logException("(HISTORY) SQLite index read failed to read entries", ex);
        }

        closeCursor(cursor);

        // Rows were read in ts order, but the returned list follows BaseItem.sizeOrder(), applied
        // here before the items are copied into result.
        items.sort(BaseItem.sizeOrder());
        result.addAll(items);

        return result;
    }

    /**
     * Searches serviceName(1), the leading column of the idx_sid index. An empty key returns null
     * without running a query.
     */
    @Override
    @Nullable
    public ItemRow findBySidKey(final String contactName, final boolean contactType, final int type,
        final int incoming, @NonNull final String key)
    {
        return findByKey(contactName, contactType, type, incoming, BaseItem.serviceName(1), key);
    }

    /**
     * Same lookup as findBySidKey, on serviceName(4), which idx_vid covers.
     */
    @Override
    @Nullable
    public ItemRow findByVidKey(final String contactName, final boolean contactType, final int type,
        final int incoming, @NonNull final String key)
    {
        return findByKey(contactName, contactType, type, incoming, BaseItem.serviceName(4), key);
    }

    /**
     * Same lookup on serviceName(6), which idx_rsh covers.
     */
    @Override
    @Nullable
    public ItemRow findByRshKey(final String contactName, final boolean contactType, final int type,
        final int incoming, @NonNull final String key)
    {
        return findByKey(contactName, contactType, type, incoming, BaseItem.serviceName(6), key);
    }

    /**
     * Same lookup on serviceName(7), which idx_emg covers.
     */
    @Override
    @Nullable
    public ItemRow findByEmergencyKey(final String contactName, final boolean contactType,
        final int type, final int incoming, @NonNull final String key)
    {
        return findByKey(contactName, contactType, type, incoming, BaseItem.serviceName(7), key);
    }

    /**
     * Passes -1 as incoming, so both directions match. A positive flags value is compared with the
     * ts column. Zero or a negative value becomes null, which queryEntry drops from the WHERE
     * clause. With flags 0 the query filters only on author, contact and type.
     */
    @Override
    @Nullable
    public ItemRow findByAuthor(@NonNull final String contactName, final boolean contactType,
        final int itemType, final long flags, @Nullable final String author)
    {
        return queryEntry(contactName, contactType, itemType, -1, new String[] {
            STORE_ITEMS_AUTHOR, STORE_ITEMS_TIMESTAMP }, new String[] {
            ImageUtils.toLowerCaseChars(author), (flags > 0 ? Long.toString(flags) : null) });
    }

    /**
     * flags is always compared with the typeName(5) column. ts is compared only when it is
     * positive; otherwise it becomes null and is dropped from the WHERE clause.
     */
    @Override
    @Nullable
    public ItemRow findByAuthorAndTs(@NonNull final String contactName, final boolean contactType,
        final int itemType, final int incoming, final long ts, @Nullable final String author,
        final long flags)
    {
        return queryEntry(contactName, contactType, itemType, incoming, new String[] {
            STORE_ITEMS_AUTHOR, BaseItem.typeName(5),
            STORE_ITEMS_TIMESTAMP }, new String[] {
            ImageUtils.toLowerCaseChars(author), Long.toString(flags), (ts > 0 ? Long.toString(ts) :
            null) });
    }

    /**
     * Returns only the id and ts of the matching row. An empty id is rejected before any query.
     * The finally block closes the cursor on every path, including the return inside the try.
     */
    @Override
    @Nullable
    public ItemRow findById(@NonNull final String id)
    {
        if(database == null || ImageUtils.isEmpty(id)) return null;

        Cursor cursor = null;

        try
        {
            cursor = database.query(STORE_ITEMS, null, "(" + STORE_ITEMS_ID +
                "=?)", new String[] { id }, null, null, null, "1");

            if(cursor != null && cursor.moveToFirst())
            {
                final ItemRow entry = new ItemRow();

                final int idColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_ID);
                entry.name = cursor.getString(idColumn);

                final int tsColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_TIMESTAMP);
                entry.timestamp = cursor.getLong(tsColumn);

                return entry;
            }
        }
        catch(Throwable ex)
        {
            Log2.logException("(HISTORY) SQLite index failed to find an entry by id " + id, ex);
        }
        finally
        {
            closeCursor(cursor);
        }

        return null;
    }

    /**
     * Works only on the files under basePath and does not touch the database field.
     */
    @Override
    public void clear()
    {
        if(basePath == null) return;

        FileUtils.deleteFile(basePath + "db");
        FileUtils.deleteFile(basePath + "db" + "-journal");
    }

    /**
     * Only stores the base path that loadItems and clear later use. The database is opened
     * afterwards by loadItems.
     */
    @Override
    public void remove(final String basePath)
    {
        this.basePath = basePath;

        Log2.logInfo("(HISTORY) Opening " + this.basePath);
    }

    /**
     * Deletes the rows whose ids belong to the given items, inside one transaction, using DELETE
     * ... IN (...) statements of at most 50 placeholders each. For 120 items the statements carry
     * 50, 50 and 20 ids. The first two run when currentEntries reaches 50 at i = 49 and i = 99;
     * the last runs at i = 119, the final index.
     */
    @Override
    public void update(final SortedObjectList items)
    {
        if(database != null && items != null && !items.empty())
        {
            try
            {
                // One transaction covers all batches, so either every batch is kept or none is.
                database.beginTransaction();

                final int maxEntries = 50;
                int currentEntries = 0;
                StringBuilder sql = null;
                final ArrayList<String> ids = new ArrayList<>();

                for(int i = 0; i < items.size(); i++)
                {
                    if(sql == null) sql = new StringBuilder();

                    if(currentEntries == 0)
                    {
                        sql.append("DELETE FROM ").append(STORE_ITEMS).append(" WHERE ");
                        sql.append(STORE_ITEMS_ID).append(" IN (");
                    }
                    else sql.append(",");

                    sql = sql.append("?");
                    // Each id comes from the item's self() and is bound as an argument, never
                    // spliced into the SQL text.
                    ids.add(((BaseItem)items.get(i)).self().getId());
                    currentEntries++;

                    // A batch runs when it is full or after the last item is added, so no id is
                    // left pending once the loop ends.
                    if(currentEntries == maxEntries || i == items.size() - 1)
                    {
                        sql.append(")");
                        database.execSQL(sql.toString(), ids.toArray());
                        sql = null;
                        ids.clear();
                        currentEntries = 0;
                    }
                }

                // Reached only when every batch ran. A throw skips this line, and endTransaction
                // then rolls back all batches.
                database.setTransactionSuccessful();
            }
            catch(Throwable ex)
            {
                Log2.logException("(HISTORY) SQLite index failed to delete items", ex);
            }

            try
            {
                // Runs whether or not the loop threw, so the transaction begun above is always
                // ended.
                database.endTransaction();
            }
            catch(Throwable ignored)
            {
            }
        }
    }

    /**
     * Rewrites the mutable columns of an existing row matched by id. toContentValues(item, false)
     * leaves id, type, incoming and ts as they were inserted. If no row has that id, nothing is
     * created and the case is only logged.
     */
    @Override
    public void delete(final BaseItem item)
    {
        if(database == null || item == null) return;

        try
        {
            final ContentValues values = toContentValues(item, false);

            if(database.update(STORE_ITEMS, values, STORE_ITEMS_ID + "=?", new String[] {
                item.getId() }) < 1)
            {
                Log2.logError("(HISTORY) SQLite index failed to update an item " + item.getId() +
                    " (item doesn't exist)");
            }
        }
        catch(Throwable ex)
        {
            Log2.logException("(HISTORY) SQLite index failed to update an item " + item.getId(), ex);
        }
    }

    @Override
    public void close()
    {
        // Closes the handle that loadItems opened. The field still refers to the closed database
        // afterwards.
        if(database == null) return;

        database.close();
    }

    //==============================================================================================
    // helpers
    //==============================================================================================
    /**
     * Returns the first entry that has the given field value.
     * @param field the field name
     * @param value the field value
     * @return first entry of result or null, does not have values loaded
     */
    @Nullable
    private ItemRow findByKey(final String contactName, final boolean contactType, final int type,
        final int incoming, @NonNull final String field, @NonNull final String value)
    {
        // An empty key returns null, so the single-column lookup never runs without a value to
        // match.
        if(database == null || ImageUtils.isEmpty(value)) return null;

        return queryEntry(contactName, contactType, type, incoming, new String[] { field },
            new String[] { value });
    }

    /**
     * Returns the first entry that has the given field values.
     * @param columns the column names
     * @param values the column values
     * @return first entry of result or null, does not have values loaded
     */
    @Nullable
    private ItemRow queryEntry(@Nullable final String contactName, final boolean contactType,
        final int type, final int incoming, @NonNull final String[] columns,
        @NonNull final String[] values)
    {
        // columns and values are paired by position. An empty array or arrays of unequal length
        // return null.
        if(database == null || columns.length == 0 || values.length != columns.length) return null;

        // find entry
        Cursor cursor = null;

        try
        {
            final StringBuilder where = new StringBuilder();
            final ArrayList<String> names = new ArrayList<>();
            final ArrayList<String> whereArgs = new ArrayList<>();

            for(int i = 0; i < columns.length; i++)
            {
                final String value = values[i];

                // A null value drops its column from the WHERE clause instead of matching NULL.
                // For example, columns {author, ts} with values {"a", null} keep only (author=?).
                if(value == null) continue;

                names.add(columns[i]);
                whereArgs.add(values[i]);
            }

            // Contact name and contact type are added as a pair, and only when a contact name is
            // given. The name is lowercased to match how toContentValues stored it.
            if(!ImageUtils.isEmpty(contactName))
            {
                names.add(STORE_ITEMS_CONTACT_NAME);
                whereArgs.add(ImageUtils.toLowerCaseChars(contactName));
                names.add(STORE_ITEMS_CONTACT_TYPE);
                whereArgs.add(contactType ? "1" : "0");
            }

            for(final String name : names)
            {
                if(where.length() > 0) where.append(" AND ");

                where.append("(").append(name).append("=?)");
            }

            if(where.length() > 0) where.append(" AND ");

            where.append("(").append(STORE_ITEMS_TYPE);

            // A type of zero or more matches that single value. A negative type matches any of the
            // 19 listed values, which are exactly the types loadItems turns into items.
            if(type >= 0) where.append("='").append(type).append("')");
            else where.append(" IN ('").append(1).append("','").
                append(8).append("','").
                append(2).append("','").
                append(512).append("','").
                append(4).append("','").
                append(16).append("','").
                append(32).append("','").
                append(64).append("','").
                append(128).append("','").
                append(256).append("','").
                append(1024).append("','").
                append(2048).append("','").
                append(4096).append("','").
                append(32768).append("','").
                append(65536).append("','").
                append(131072).append("','").
                append(1048576).append("','").
                append(2097152).append("','").
                append(8192).append("'))");

            where.append(" AND (").append(STORE_ITEMS_INCOMING);

            // An incoming value of -1 accepts both stored values, 0 and 1.
            if(incoming >= 0) where.append("='").append(incoming).append("')");
            else where.append(" IN ('0','1'))");

            // Example: with a contact name, type 5, incoming -1 and one key column f, the clause
            // is (f=?) AND (contact_name=?) AND (contact_type=?) AND (type='5') AND (incoming IN
            // ('0','1')). There is no ORDER BY, so SQLite decides which match comes first.
            cursor = database.query(STORE_ITEMS, new String[] { STORE_ITEMS_ID,
                STORE_ITEMS_TIMESTAMP }, where.toString(), whereArgs.toArray(new String[0]), null,
                null, null, "1");

            if(cursor != null && cursor.moveToFirst())
            {
                final ItemRow entry = new ItemRow();

                final int idColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_ID);
                entry.name = cursor.getString(idColumn);

                final int tsColumn = cursor.getColumnIndexOrThrow(STORE_ITEMS_TIMESTAMP);
                entry.timestamp = cursor.getLong(tsColumn);

                return entry;
            }
        }
        catch(Throwable ex)
        {
            Log2.logException("(HISTORY) SQLite index failed to find an entry by " +
                Arrays.toString(columns), ex);
        }
        finally
        {
            closeCursor(cursor);
        }

        return null;
    }

    /**
     * Converts an item to content values.
     * @param item item
     * @param all true if all fields should be converted
     * @return content values
     */
    private static ContentValues toContentValues(final BaseItem item, final boolean all)
    {
        final ContentValues values = new ContentValues();

        // When all is false, the four identity columns are omitted, so an update through delete
        // leaves them unchanged.
        if(all)
        {
            values.put(STORE_ITEMS_ID, item.getId());
            // The type column takes getReadCount(). loadItems reads this same column back to
            // choose the item class.
            values.put(STORE_ITEMS_TYPE, item.getReadCount());
            values.put(STORE_ITEMS_INCOMING, item.isIncoming() ? 1 : 0);
            // Stored from getTimeSentMs(). loadItems later passes this column to setTimeReceived.
            values.put(STORE_ITEMS_TIMESTAMP, item.getTimeSentMs());
        }

        values.put(STORE_ITEMS_READ, item.isSeen() ? 1 : 0);
        values.put(STORE_ITEMS_CONTACT_NAME, ImageUtils.toLowerCaseChars(item.getContactName()));
        values.put(STORE_ITEMS_CONTACT_TYPE, item.isContact() ? 1 : 0);
        values.put(STORE_ITEMS_CODEC, item.getCodec());
        values.put(STORE_ITEMS_OFFSET, item.getOffset());
        values.put(STORE_ITEMS_LENGTH, item.getLength());
        values.put(STORE_ITEMS_DURATION, item.getDuration());

        final ChannelUser channelUser = item.getAuthor();

        String author = null;
        String authorFullName = null;
        String crosslinkId = null;
        String crosslinkCompanyName = null;
        String crosslinkSenderName = null;

        // Without an author, every author and crosslink column is written as null. The crosslink
        // values also need a profile group.
        if(channelUser != null)
        {
            author = channelUser.getName();
            authorFullName = channelUser.getNick();

            final GroupInfo crosslinkGroup = channelUser.getProfile();

            if(crosslinkGroup != null)
            {
                crosslinkId = crosslinkGroup.getId();
                crosslinkCompanyName = crosslinkGroup.getNick();
                crosslinkSenderName = channelUser.getTitle();
            }
        }

        // Author, crosslink id, sender name, subchannel and channel user are lowercased. The full
        // name, company name, codec and text keep their case.
        values.put(STORE_ITEMS_AUTHOR, ImageUtils.toLowerCaseChars(author));
        values.put(STORE_ITEMS_AUTHOR_FULL_NAME, authorFullName);
        values.put(STORE_ITEMS_CROSSLINK_ID, ImageUtils.toLowerCaseChars(crosslinkId));
        values.put(STORE_ITEMS_CROSSLINK_COMPANY, crosslinkCompanyName);
        values.put(STORE_ITEMS_CROSSLINK_SENDER, ImageUtils.toLowerCaseChars(crosslinkSenderName));

        values.put(STORE_ITEMS_SUBCHANNEL, ImageUtils.toLowerCaseChars(item.getSubchannel()));
        values.put(STORE_ITEMS_CHANNEL_USER, ImageUtils.toLowerCaseChars(item.getChannelUser()));
        values.put(STORE_ITEMS_TEXT, item.getText());

        // Every generated column is written, whether or not the item supports that field, so an
        // update also rewrites unsupported fields with whatever the getters return.
        for(int i = 0; i < 10; i++) values.put(BaseItem.channelName(i),
            item.getIntField(i));

        for(int i = 0; i < 6; i++) values.put(BaseItem.typeName(i),
            item.getLongField(i));

        for(int i = 0; i < 10; i++) values.put(BaseItem.serviceName(i),
            item.getStringField(i));

        for(int i = 0; i < 3; i++) values.put(BaseItem.dirName(i),
            item.getDoubleField(i));

        return values;
    }

    /**
     * Creates an index in table if not already exists.
     * @param index index name
     * @param field item field
     */
    private void createIndex(final String index, final int field)
    {
        // Example: field 1 builds idx_sid over serviceName(1), type, incoming, contact_name,
        // contact_type, id and ts. The key leads, followed by the columns queryEntry filters on
        // and the two it returns. A failure is logged and does not stop the other index calls.
        try
        {
            final String sql = "CREATE INDEX IF NOT EXISTS " + index + " ON " + STORE_ITEMS + "(" +
                BaseItem.serviceName(field) + "," + STORE_ITEMS_TYPE + "," +
                STORE_ITEMS_INCOMING + "," + STORE_ITEMS_CONTACT_NAME + "," +
                STORE_ITEMS_CONTACT_TYPE + "," + STORE_ITEMS_ID + "," + STORE_ITEMS_TIMESTAMP + ")";
            database.execSQL(sql);
        }
        catch(Throwable ex)
        {
            Log2.logException("(HISTORY) SQLite index failed to create " + index + " index", ex);
        }
    }

    /**
     * Adds a column to the database.
     * @param name column name
     * @param type column type
     */
    private void addColumn(final String name, final String type)
    {
        // Throws on failure; the try block around the migration checks in loadItems catches it.
        database.execSQL("ALTER TABLE " + STORE_ITEMS + " ADD COLUMN " + name + " " + type);
    }

    /**
     * Closes a cursor without throwing an exception.
     * @param cursor the cursor to close
     */
    private void closeCursor(final Cursor cursor)
    {
        // Accepts null so callers can pass a cursor whose query never ran or threw.
        if(cursor == null) return;

        try
        {
            cursor.close();
        }
        catch(Throwable ignored)
        {
        }
    }
}
