/*
 * Keeps local notifications in an SQLite table keyed by notification id, with a state, a deleted
 * mark, a flag, the content, the broadcast time and the creation time. open must run first,
 * because every query and write uses the db field it sets. Rows wait in state 1 until due.
 * queryByStatus and queryDue return them ordered by broadcast time, readRecord copies a cursor row
 * into a NotificationRecord, and cleanUp deletes rows in state 0.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local notifications, a row per notification id. State 1 waits, 0 is done. */
public class NotificationDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "local_notifications";
    /**
     * readRecord reads these columns by index in this order, so it must change along with them.
     */
    private static final String[] COLUMNS = { "id", "state", "deleted", "flag", "content", "broadcast_time", "create_time" };
    private SQLiteDatabase db;

    public NotificationDatabase(Context context) {
        super(context, "jpush_local_notifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, state INTEGER, deleted INTEGER, "
                + "flag INTEGER, content TEXT, broadcast_time INTEGER, create_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void open() {
        db = getWritableDatabase();
    }

    private static ContentValues values(int state, int deleted, int flag, String content, long broadcastTime, long createTime) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("deleted", deleted);
        values.put("flag", flag);
        values.put("content", content);
        values.put("broadcast_time", broadcastTime);
        values.put("create_time", createTime);
        return values;
    }

    /**
     * Returns the row id from insertWithOnConflict, or -1 on failure. For an INTEGER PRIMARY KEY,
     * the row id is the notification id itself.
     */
    public long insert(long id, int state, int deleted, int flag, String content, long broadcastTime, long createTime) {
        ContentValues values = values(state, deleted, flag, content, broadcastTime, createTime);
        values.put("id", id);
        // A deleted row of the id that cleanUp has not removed yet is replaced.
        return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int update(long id, int state, int deleted, int flag, String content, long broadcastTime, long createTime) {
        // Returns the number of rows changed: 1 for a known id, 0 when no row matches.
        return db.update(TABLE, values(state, deleted, flag, content, broadcastTime, createTime),
                "id = ?", new String[] { String.valueOf(id) });
    }

    public Cursor queryById(long id, int deleted) {
        // deleted must match exactly, so the same id gives its row under one deleted value and no
        // row under any other.
        return db.query(TABLE, COLUMNS, "id = ? AND deleted = ?", new String[] { String.valueOf(id), String.valueOf(deleted) },
                null, null, null);
    }

    /** The rows in the state that are due by now. */
    public Cursor queryByStatus(int state, long now) {
        // Example: state 1 and now 5000 give every waiting row with broadcast_time up to 5000,
        // earliest first.
        return db.query(TABLE, COLUMNS, "state = ? AND broadcast_time <= ?", new String[] { String.valueOf(state), String.valueOf(now) },
                null, null, "broadcast_time");
    }

    /** The waiting rows that are due within the window from now. */
    public Cursor queryDue(long now, long window) {
        // Example: now 1000 and window 500 give the waiting rows due by 1500, earliest first, so
        // rows due shortly after now are included.
        return db.query(TABLE, COLUMNS, "state = 1 AND broadcast_time <= ?", new String[] { String.valueOf(now + window) },
                null, null, "broadcast_time");
    }

    /**
     * Fills the record from the cursor's current row, or its first where it has not moved yet. With
     * no row, the record holds no id (-1) and no state.
     */
    public static void readRecord(Cursor cursor, NotificationRecord record) {
        // A fresh cursor sits at position -1, so it is moved to its first row. A cursor the caller
        // already moved is read where it stands. On an empty cursor only id and state are reset,
        // and the other fields keep what the record held.
        if (cursor.getPosition() < 0 && !cursor.moveToFirst()) {
            record.id = -1L;
            record.state = 0;
            return;
        }
        record.id = cursor.getLong(0);
        record.state = cursor.getInt(1);
        record.deleted = cursor.getInt(2);
        record.flag = cursor.getInt(3);
        record.content = cursor.getString(4);
        record.broadcastTime = cursor.getLong(5);
        record.createTime = cursor.getLong(6);
    }

    /** Deletes the rows that no longer wait; says whether it removed any. */
    public boolean cleanUp() {
        // delete returns the number of rows removed, so this is true when at least one row was in
        // state 0.
        return db.delete(TABLE, "state = 0", null) > 0;
    }
}
