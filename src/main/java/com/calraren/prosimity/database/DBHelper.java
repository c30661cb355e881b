/*
 * Keeps a local SQLite database of chat messages and contacts that ships as a prebuilt file in the
 * app's assets. createDataBase copies that file into the app's database folder when none is there
 * yet. openDataBase then opens it read-write into the shared database field, which every insert,
 * query and update method uses, so openDataBase must run before any of them and again after close.
 * Jabber ids and user ids are lower-cased on the way in. Message status 'U' marks a message as
 * unread and 'R' as read: the count methods count 'U' rows, and getChatHistory marks the
 * conversation read after loading it.
 */
package com.calraren.prosimity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.calraren.prosimity.models.DBChatHistoryModel;
import com.calraren.prosimity.models.DBContactsModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    // Data base Table/ Columns Names
    public static final String DATABASE_NAME = "PROSiMiTY.sqlite";
    /**
     * Passed to SQLiteOpenHelper; since onUpgrade does nothing, raising this number changes no
     * schema on devices that already hold the file.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * Used for the asset manager and for resolving the database file path.
     */
    private Context myContext;
    /**
     * Null until openDataBase runs; every data method dereferences it directly.
     */
    private SQLiteDatabase database;
    /**
     * These names are joined into SQL strings; some statements below also spell table and column
     * names literally, so renaming a value here does not rename it everywhere.
     */
    private String TBL_CHAT_HISTORY = "tblChatHistory";
    private String TBL_CONTACTS = "tblContacts";
    private String COL_SERIAL = "serial";
    private String COL_SENDER = "sender";
    private String COL_RECEIVER = "receiver";
    private String COL_BODY = "body";
    private String COL_MESSAGE_DATE = "messageDate";
    private String COL_STATUS = "status";
    private String COL_TIME_STAMP = "timeStamp";
    private String COL_INRADIUS = "inradius";
    private String COL_JABBER_ID = "jabber_id";
    private String COL_NAME = "name";
    private String COL_PICTURE_URL = "picture_url";
    private String COL_TARGET_USER_ID = "target_userid";
    private String COL_USER_ID = "user_id";
    private String COL_EMAIL_ADDRESS = "email_address";
    private String COL_LAST_CONV_TIMESTAMP = "last_conversation_timestamp";

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     *
     * @param context
     */
    public DBHelper(Context context) {
        // A null cursor factory means the platform's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
    }

    /**
     * Creates no tables: the schema comes only from the asset file that copyDataBase writes over
     * this path.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Runs only when DATABASE_VERSION rises above the stored version, and then changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Creates a empty database on the system and rewrites it with your own
     * database.
     */
    public void createDataBase() throws IOException {
        // Only the file's presence is tested, not its contents, so any file at the path counts as
        // a usable database.
        boolean mDataBaseExist = checkDataBase();
        if (!mDataBaseExist) {
            // Opening through the helper creates the databases folder and a file at the path, so
            // the FileOutputStream in copyDataBase has a directory to write into.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException mIOException) {
                mIOException.printStackTrace();
                // An Error is unchecked, so a copy failure escapes callers that only catch the
                // declared IOException.
                throw new Error("Error copying database");

            } finally {
                // Releases the connection that getReadableDatabase opened before openDataBase
                // opens the copied file.
                this.close();
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        boolean mDataBaseObtained = false;
        try {
            // Resolves the name inside the app's private database folder, the same path
            // copyDataBase writes to.
            File file = myContext.getDatabasePath(DATABASE_NAME);
            if (file.exists()) {
                mDataBaseObtained = true;
            } else {
                mDataBaseObtained = false;
            }

        } catch (SQLiteException mSQLiteException) {
            mSQLiteException.printStackTrace();
        }
        // Also false when the check throws, which leads createDataBase to copy again.
        return mDataBaseObtained;
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transfering bytestream.
     */
    private void copyDataBase() throws IOException {
        try {
            // The asset must carry exactly the DATABASE_NAME file name.
            InputStream mInputStream = myContext.getAssets().open(
                    DATABASE_NAME);
            File mPath = myContext.getDatabasePath(DATABASE_NAME);
            // Opening the stream truncates the empty file the helper just created, so the asset
            // bytes replace it completely.
            OutputStream mOutputStream = new FileOutputStream(mPath);
            byte[] buffer = new byte[1024];
            int mLength;
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset is written as
            // 1024, 1024 and 452 bytes.
            while ((mLength = mInputStream.read(buffer)) > 0) {
                mOutputStream.write(buffer, 0, mLength);
            }

            mOutputStream.flush();
            mOutputStream.close();
            mInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The empty or partial file would pass checkDataBase, so it goes and the next start
            // copies again.
            myContext.deleteDatabase(DATABASE_NAME);
            // Wrapped as IOException so createDataBase's catch turns it into its Error.
            throw new IOException(e);
        }
    }

    /**
     * Copies the live database file to prosimity.db in the root of external storage, replacing any
     * earlier export. If the source file is missing nothing happens, and I/O failures are only
     * printed.
     */
    public void copyDatabaseToSdCard() {

        try {
            // The source path is built from the package name rather than from getDatabasePath.
            File databaseFile = new File("data/data/"
                    + myContext.getPackageName() + "/databases/"
                    + DATABASE_NAME);
            if (databaseFile.exists()) {
                File exportFile = new File(Environment
                        .getExternalStorageDirectory().getAbsoluteFile()
                        + "/prosimity.db");
                // The old export is removed and recreated so the new copy starts from an empty
                // file.
                if (exportFile.exists())
                    exportFile.delete();

                exportFile.createNewFile();
                InputStream in = new FileInputStream(databaseFile);
                OutputStream out = new FileOutputStream(exportFile);
                byte[] buf = new byte[1024];
                int len;
                // Same chunked copy as copyDataBase: stops when read returns -1.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the database, so we can query it
     *
     * @throws SQLException
     */
    public void openDataBase() throws SQLException {

        // Open the database
        database = SQLiteDatabase.openDatabase(
                myContext.getDatabasePath(DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);

    }

    /**
     * Closes the connection from openDataBase, asks SQLite to free memory, then closes the
     * helper's own connection.
     */
    @Override
    public synchronized void close() {
        // The field keeps its reference after closing, so data methods called later need
        // openDataBase first.
        if (database != null)
            database.close();
        SQLiteDatabase.releaseMemory();
        super.close();
    }

    /**
     * Returns the new row id, -1 when SQLiteDatabase.insert fails, or 0 when an exception is
     * thrown first, for example a null sender or a database that was never opened.
     */
    public long insertIntoChatHistory(DBChatHistoryModel dbChatHistoryModel,
                                      boolean addToChatHistory) {
        long insertedRowID = 0;

        try {
            ContentValues values = new ContentValues();

            // Sender and receiver are stored lower-cased with each apostrophe doubled; "O'Hara@x"
            // is stored as "o''hara@x".
            values.put(COL_SENDER, dbChatHistoryModel.getSender().replace("'",
                    "''").toLowerCase());
            values.put(COL_RECEIVER, dbChatHistoryModel.getReceiver().replace(
                    "'", "''").toLowerCase());
            // The body is stored exactly as given.
            values.put(COL_BODY, dbChatHistoryModel.getBody());
            values.put(COL_MESSAGE_DATE, dbChatHistoryModel.getMessageDate());
            values.put(COL_STATUS, dbChatHistoryModel.getStatus());
            values.put(COL_TIME_STAMP, dbChatHistoryModel.getTimeStamp());
            insertedRowID = database.insert(TBL_CHAT_HISTORY, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return insertedRowID;
    }

    /**
     * Inserts one contact row owned by strUserId inside its own transaction; failures are printed
     * and the row is rolled back.
     */
    public long insertIntoContacts(DBContactsModel dbContactsModel,
                                   String strUserId) {
        long insertedRowId = 0;
        SQLiteStatement stmt = null;
        try {

            // The column list order fixes the bind indexes below: inradius is 1 and status is 9.
            String sql = "INSERT INTO " + TBL_CONTACTS
                    + " ( inradius, jabber_id, name, picture_url, target_userid, user_id, email_address, last_conversation_timestamp, status) VALUES ( ?, ? , ? , ?, ?, ?, ?, ?, ?)";
            
            // Nothing is committed unless setTransactionSuccessful is reached before
            // endTransaction runs in the finally block.
            database.beginTransactionNonExclusive();
            stmt = database.compileStatement(sql);
            // Booleans are stored as the text "true" or "false", which getContacts reads back with
            // Boolean.valueOf.
            stmt.bindString(1, String.valueOf(dbContactsModel.getInradius()));
            // The jabber id gets the same apostrophe doubling and lower-casing as chat senders;
            // the target and owner user ids are only lower-cased.
            stmt.bindString(2, dbContactsModel.getJabberId()
                    .replace("'", "''").toLowerCase());
            stmt.bindString(3, dbContactsModel.getName());
            stmt.bindString(4, dbContactsModel.getPictureUrl());
            stmt.bindString(5, dbContactsModel.getTargetUserId().toLowerCase());
            stmt.bindString(6, strUserId.toLowerCase());
            stmt.bindString(7, dbContactsModel.getEmailAddress());
            // The only numeric bind; the timestamp is stored as an integer.
            stmt.bindLong(8, dbContactsModel.getLastConvTimeStamp());
            stmt.bindString(9, String.valueOf(dbContactsModel.getStatus()));
            stmt.execute();
            stmt.clearBindings();
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also after a bind throws, e.g. for a null name, so no transaction stays open.
            if (stmt != null)
                stmt.close();
            // Guards endTransaction, which throws when no transaction is open, as when
            // beginTransactionNonExclusive itself failed.
            if (database.inTransaction())
                database.endTransaction();
        }

        return insertedRowId;
    }

    /**
     * Returns every message between the two ids in either direction, in whatever order the query
     * yields, since no ORDER BY is used; the chatCount and timeStamp arguments are not read.
     */
    public ArrayList<DBChatHistoryModel> getChatHistory(String primaryJabberId,
                                                        String friendsJabberId, int chatCount, long timeStamp) {
        primaryJabberId = primaryJabberId.toLowerCase();
        friendsJabberId = friendsJabberId.toLowerCase();
        ArrayList<DBChatHistoryModel> arrayChatHistory = new ArrayList<DBChatHistoryModel>();
        Cursor cursor = null;
        try {
            // The four arguments fill two pairs: friend to me or me to friend. With me "a@x" and
            // friend "b@x", rows a to b and b to a match, and a to c does not.
            cursor = database.rawQuery("select * from " + TBL_CHAT_HISTORY
                    + " where (" + COL_RECEIVER + "=? and " + COL_SENDER
                    + "=?)  OR (" + COL_SENDER + "=? and " + COL_RECEIVER
                    + "=?)", new String[]{friendsJabberId, primaryJabberId,
                    friendsJabberId, primaryJabberId});

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Walks by row count, advancing with moveToNext after each model is filled.
                    for (int counter = 0; counter < cursor.getCount(); counter++) {
                        DBChatHistoryModel dbChatHistoryModel = new DBChatHistoryModel();
                        dbChatHistoryModel.setSender(cursor.getString(cursor
                                .getColumnIndex(COL_SENDER)));
                        dbChatHistoryModel.setReceiver(cursor
                                .getString(cursor
                                        .getColumnIndex(COL_RECEIVER)));
                        dbChatHistoryModel
                                .setSerial(cursor.getInt(cursor
                                        .getColumnIndex(COL_SERIAL)));
                        dbChatHistoryModel.setBody(cursor.getString(cursor
                                .getColumnIndex(COL_BODY)));
                        dbChatHistoryModel.setStatus(cursor.getString(cursor
                                .getColumnIndex(COL_STATUS)));
                        dbChatHistoryModel.setMessageDate(cursor
                                .getString(cursor
                                        .getColumnIndex(COL_MESSAGE_DATE)));
                        dbChatHistoryModel.setTimeStamp(cursor.getLong(cursor
                                .getColumnIndex(COL_TIME_STAMP)));
                        arrayChatHistory.add(dbChatHistoryModel);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the cursor is closed, even when the query failed, so the whole conversation
        // is marked read either way.
        setCountZero(primaryJabberId.toLowerCase(), friendsJabberId.toLowerCase());
        return arrayChatHistory;
    }

    /**
     * True when tblContacts holds at least one row, whichever user owns it.
     */
    public boolean isContactsAvailable() {
        boolean status = false;
        Cursor cursor = null;
        try {

            cursor = database.rawQuery("select * from tblContacts", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }

    /**
     * Loads every contact row and filters in Java: rows owned by primaryUserId, ignoring case,
     * except the one whose jabber id equals primaryJabberId, so the user's own entry is left out.
     */
    public ArrayList<DBContactsModel> getContacts(String primaryJabberId,
                                                  String primaryUserId) {
        primaryJabberId = primaryJabberId.toLowerCase();
        primaryUserId = primaryUserId.toLowerCase();
        ArrayList<DBContactsModel> arrayContacts = new ArrayList<DBContactsModel>();
        Cursor cursor = null;
        try {
            // With all null arguments this selects every column of every row.
            cursor = database.query(TBL_CONTACTS, null, null, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (int counter = 0; counter < cursor.getCount(); counter++) {
                        // A null user id or jabber id throws here; the catch then ends the loop,
                        // and the list keeps the rows collected so far.
                        if (cursor.getString(
                                cursor.getColumnIndex(COL_USER_ID))
                                .equalsIgnoreCase(primaryUserId)
                                && !cursor.getString(
                                cursor.getColumnIndex(COL_JABBER_ID))
                                .equalsIgnoreCase(primaryJabberId)) {
                            DBContactsModel dbContacts = new DBContactsModel();
                            // Boolean.valueOf is true only for "true" in any case; "1", "yes" or
                            // null give false.
                            dbContacts.setInradius(Boolean.valueOf(cursor
                                    .getString(cursor
                                            .getColumnIndex(COL_INRADIUS))));
                            dbContacts.setJabberId(cursor.getString(cursor
                                    .getColumnIndex(COL_JABBER_ID)));
                            dbContacts.setLastConvTimeStamp(cursor.getLong(cursor.getColumnIndex(COL_LAST_CONV_TIMESTAMP)));
                            dbContacts.setName(cursor.getString(cursor
                                    .getColumnIndex(COL_NAME)));
                            dbContacts.setPictureUrl(cursor.getString(cursor
                                    .getColumnIndex(COL_PICTURE_URL)));
                            dbContacts.setSerial(cursor.getInt(cursor
                                    .getColumnIndex(COL_SERIAL)));
                            dbContacts.setStatus(Boolean.valueOf(cursor
                                    .getString(cursor
                                            .getColumnIndex(COL_STATUS))));
                            dbContacts.setTargetUserId(cursor.getString(cursor
                                    .getColumnIndex(COL_TARGET_USER_ID)));
                            dbContacts.setUserId(cursor.getString(cursor
                                    .getColumnIndex(COL_USER_ID)));
                            dbContacts.setEmailAddress(cursor
                                    .getString(cursor
                                            .getColumnIndex(COL_EMAIL_ADDRESS)));
                            arrayContacts.add(dbContacts);
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return arrayContacts;
    }

    /**
     * Sets the in-radius and status flags on the contact matching this owner and jabber id. The
     * owner id is not lower-cased here, so callers must pass the stored lower-case form.
     */
    public void updateContact(String primaryUserId, DBContactsModel dbContacts) {

        String sql = "UPDATE " + TBL_CONTACTS + " SET " + COL_INRADIUS + "=? , "
                + COL_STATUS + "=? WHERE " + COL_USER_ID + "=? AND "
                + COL_JABBER_ID + "=?";

        // Same non-exclusive transaction pattern as insertIntoContacts.
        database.beginTransactionNonExclusive();
        SQLiteStatement stmt = database.compileStatement(sql);
        stmt.bindString(1, String.valueOf(dbContacts.getInradius()));
        stmt.bindString(2, String.valueOf(dbContacts.getStatus()));
        stmt.bindString(3, String.valueOf(primaryUserId));
        stmt.bindString(4, dbContacts.getJabberId().toLowerCase());
        // When no row matches, the update changes zero rows and raises no error.
        stmt.execute();
        stmt.clearBindings();
        database.setTransactionSuccessful();
        database.endTransaction();


    }

    /**
     * Counts unread messages received by this user from all senders; returns 0 when the query
     * fails.
     */
    public int getTotalCount(String primaryJabberId) {
        int totalCount = 0;
        Cursor cursor = null;
        primaryJabberId = primaryJabberId.toLowerCase();
        try {
            cursor = database
                    .rawQuery("select * from " + TBL_CHAT_HISTORY
                            + " WHERE " + COL_STATUS + " = 'U' and " + COL_RECEIVER + "=?",
                            new String[]{primaryJabberId});
            // Every matching row is counted, so the count equals the number of unread messages.
            totalCount = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return totalCount;
    }

    /**
     * Marks every message between the two ids, in both directions, as read.
     */
    public void setCountZero(String primaryJabberId, String friendsJabberId) {
        Cursor cursor = null;
        primaryJabberId = primaryJabberId.toLowerCase();
        friendsJabberId = friendsJabberId.toLowerCase();
        try {
            // rawQuery only runs the statement once the cursor is read
            cursor = database
                    .rawQuery("UPDATE " + TBL_CHAT_HISTORY
                            + " SET " + COL_STATUS + " = 'R' where ("
                            + COL_RECEIVER + "=? and " + COL_SENDER + "=?)  OR ("
                            + COL_SENDER + "=? and " + COL_RECEIVER + "=?)",
                            new String[]{friendsJabberId, primaryJabberId,
                                    friendsJabberId, primaryJabberId});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts unread messages in one conversation, in both directions.
     */
    public int getIndividualCount(String primaryJabberId,
                                  String friendsJabberId) {
        int totalCount = 0;
        Cursor cursor = null;
        primaryJabberId = primaryJabberId.toLowerCase();
        friendsJabberId = friendsJabberId.toLowerCase();
        try {
            // The outer parentheses make the 'U' test apply to both direction pairs; without them
            // AND binds tighter, and every message from friend to me would count whatever its
            // status.
            cursor = database
                    .rawQuery("select * from " + TBL_CHAT_HISTORY
                            + " where " + COL_STATUS + " = 'U' and ((" + COL_RECEIVER
                            + "=? and " + COL_SENDER + "=?)  OR (" + COL_SENDER
                            + "=? and " + COL_RECEIVER + "=?))",
                            new String[]{friendsJabberId, primaryJabberId,
                                    friendsJabberId, primaryJabberId});
            totalCount = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return totalCount;
    }

    /**
     * Stores the time of the last conversation on the contact matching owner and jabber id;
     * updates zero rows when none matches.
     */
    public void setTimestampOfContact(String currentUserId, String fromJid, long currentTimeMillis) {

        currentUserId = currentUserId.toLowerCase();
        fromJid = fromJid.toLowerCase();
        ContentValues cv = new ContentValues();
        cv.put(COL_LAST_CONV_TIMESTAMP, currentTimeMillis);

        // Both ids are lower-cased above to match the form insertIntoContacts stores.
        String where = COL_USER_ID + "=?" + " AND " + COL_JABBER_ID + "=?";
        String[] value = {currentUserId, fromJid};

        database.update(TBL_CONTACTS, cv, where, value);

    }

    /**
     * Neither id is lower-cased here, so callers must pass the stored lower-case form. The chat
     * history with the contact's jabber id, in both directions, is removed first, while the
     * contact row still holds that jabber id; then the contact row.
     */
    public void deleteContactRows(String currentUserId, String targetUserId) {

        Cursor cursor;
        // The subquery appears twice below, so the four arguments alternate owner and target: with
        // owner "u1" and target "t9" they are u1, t9, u1, t9.
        String contactJabberId = "(select " + COL_JABBER_ID + " from " + TBL_CONTACTS
                + " WHERE " + COL_USER_ID + " = ? and " + COL_TARGET_USER_ID + " = ?)";

        // getCount() forces the delete statements to run
        cursor = database
                .rawQuery("delete from " + TBL_CHAT_HISTORY
                        + " where " + COL_RECEIVER + " in " + contactJabberId
                        + " OR " + COL_SENDER + " in " + contactJabberId, new String[]{String.valueOf(currentUserId),
                        String.valueOf(targetUserId), String.valueOf(currentUserId),
                        String.valueOf(targetUserId)});

        cursor.getCount();

        // Removes the contact row itself, after the history lookup above no longer needs it.
        cursor = database.rawQuery("delete from " + TBL_CONTACTS
                + " WHERE " + COL_USER_ID + " = ? and " + COL_TARGET_USER_ID + " = ?",
                new String[]{String.valueOf(currentUserId), String.valueOf(targetUserId)});

        cursor.getCount();
    }
}
