/*
 * Keeps connection counts in an SQLite table with one row per key, stored next to the device id,
 * server, network and result text. open must run before any query or write, because they all use
 * the db field it sets. exists lets a caller choose between insert for a new key and update for a
 * known one, and readStats turns a query's cursor into a ConnectionStats.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Connection statistics, a row per connection key. */
public final class ConnectionStatsDb extends SQLiteOpenHelper {
    private static final String TABLE = "connection_stats";
    /**
     * readStats reads cursor columns by index in this order, and values expects its counts in this
     * order too. Moving a name here shifts every count.
     */
    private static final String[] COUNTS = { "fail_count", "total_count", "fast_count", "medium_count", "slow_count", "extra_count" };
    private SQLiteDatabase db;

    public ConnectionStatsDb(Context context) {
        super(context, "jpush_connection_stats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, device_id TEXT, server TEXT, network TEXT, "
                + "result TEXT, fail_count INTEGER, total_count INTEGER, fast_count INTEGER, medium_count INTEGER, "
                + "slow_count INTEGER, extra_count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        // With the field cleared, any later query, insert or update throws until open is called
        // again.
        db = null;
    }

    public boolean exists(String key) {
        Cursor cursor = query(key);
        try {
            // The cursor is closed in finally even if getCount throws. A key has at most one row,
            // since it is the primary key.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public Cursor query(String key) {
        return db.query(TABLE, COUNTS, "key = ?", new String[] { key }, null, null, null);
    }

    public static ConnectionStats readStats(Cursor cursor) {
        // A null cursor or one with no rows gives null. Only the first row is read, which suffices
        // since a key has one row.
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        return new ConnectionStats(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
    }

    private static ContentValues values(String deviceId, String server, String network, String result, int... counts) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("server", server);
        values.put("network", network);
        values.put("result", result);
        // counts must hold at least six values, in COUNTS order. Fewer throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < COUNTS.length; i++) {
            values.put(COUNTS[i], counts[i]);
        }
        return values;
    }

    public void insert(String key, String deviceId, String server, String network, String result,
            int fail, int total, int fast, int medium, int slow, int extra) {
        ContentValues values = values(deviceId, server, network, result, fail, total, fast, medium, slow, extra);
        values.put("key", key);
        // Only insert adds the key column, since update never changes it. An existing key makes
        // the SQLite insert fail without throwing, leaving that row unchanged.
        db.insert(TABLE, null, values);
    }

    public void update(String key, String deviceId, String server, String network, String result,
            int fail, int total, int fast, int medium, int slow, int extra) {
        // Every column but key is overwritten. An unknown key matches no row and changes nothing.
        db.update(TABLE, values(deviceId, server, network, result, fail, total, fast, medium, slow, extra),
                "key = ?", new String[] { key });
    }
}
