/*
 * Every public call goes through table(), which reuses or opens the named database file, stamps
 * the caller's version and creates the quoted table if needed, so no setup call is needed first.
 * Open databases are cached by name in one map on the shared instance, and closing them keeps
 * their entries for reopening.
 */
package yeer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The game script's key/value store: database dbName holds one table per tableName with the
 * columns id (key) and value. The link of each database used is kept open between openWriteLink
 * and closeLink; a call after closeLink opens it again.
 */
public class SqliteHelper {
    private static SqliteHelper instance;
    private final Context context;
    /**
     * Keyed by database name; entries are never removed, so openWriteLink can still find databases
     * that were closed earlier.
     */
    private final Map<String, SQLiteDatabase> links = new HashMap<>();

    private SqliteHelper(Context context) {
        this.context = context;
    }

    public static synchronized SqliteHelper getInstance(Context context, int version) {
        Context app = context.getApplicationContext();
        // An Activity and its application resolve to the same context and share one instance; a
        // different application context gets a new instance with an empty map.
        if (instance == null || instance.context != app)
            instance = new SqliteHelper(app);
        return instance;
    }

    public void openWriteLink() {
        // Only databases already reached through table() are reopened; setValue during iteration
        // is allowed because it leaves the map's structure unchanged.
        for (Map.Entry<String, SQLiteDatabase> e : links.entrySet())
            if (!e.getValue().isOpen())
                e.setValue(SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(e.getKey()), null));
    }

    public void closeLink() {
        for (SQLiteDatabase db : links.values())
            db.close();
    }

    private SQLiteDatabase table(String dbName, String tableName, int version) {
        SQLiteDatabase db = links.get(dbName);
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(dbName), null);
            links.put(dbName, db);
        }
        // The version is overwritten as it is, with no upgrade step, so a database stamped 3 and
        // asked for with 2 ends up at 2.
        if (db.getVersion() != version)
            db.setVersion(version);
        // Runs on every call; IF NOT EXISTS makes the repeats harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name(tableName) + " (id TEXT PRIMARY KEY, value TEXT)");
        return db;
    }

    private static String name(String tableName) {
        // Double quotes inside a name are doubled, so my"t becomes "my""t" and cannot end the
        // identifier early.
        return "\"" + tableName.replace("\"", "\"\"") + "\"";
    }

    /** Writes value under id, a new id as well as an old one. */
    public long updateData(String id, String value, String dbName, String tableName, int version) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("value", value);
        // With id as the primary key, REPLACE drops an existing row first; the result is the new
        // row id, or -1 when the insert fails.
        return table(dbName, tableName, version).insertWithOnConflict(name(tableName), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int deleteDataByKey(String id, String dbName, String tableName, int version) {
        // Returns the number of rows removed, which is 0 when id is absent.
        return table(dbName, tableName, version).delete(name(tableName), "id=?", new String[]{id});
    }

    /** All rows as [{id, value}, ...]. */
    public JSONArray getAllData(String dbName, String tableName, int version) {
        JSONArray all = new JSONArray();
        Cursor c = table(dbName, tableName, version).rawQuery("SELECT id, value FROM " + name(tableName), null);
        try {
            // There is no ORDER BY, so rows come in whatever order SQLite returns them; an empty
            // table yields an empty array.
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("id", c.getString(0));
                row.put("value", c.getString(1));
                all.add(row);
            }
        } finally {
            c.close();
        }
        return all;
    }

    /** The value under id, or null. */
    public String findDataByKey(String id, String dbName, String tableName, int version) {
        Cursor c = table(dbName, tableName, version).rawQuery("SELECT value FROM " + name(tableName) + " WHERE id=?", new String[]{id});
        try {
            // null also comes back when the stored value is itself null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
