/*
 * Maps rows of the TrafficLog table, each one a timestamp plus byte counts in three slots stored
 * as BytesOff, BytesOn and BytesWiFi, and reads and writes them with SQLite. Static helpers fetch
 * the first row from a given time or the newest rows. They also insert many logs through one
 * compiled statement and pick the traffic slot for a Netstat reading.
 */
package com.lorrator.miomix.dataset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;

import java.util.LinkedList;
import java.util.List;

public class TrafficLog extends DatabaseColumns {
    /**
     * The column order must match the indices read in loadFrom().
     */
    public final static String[] PROJECTION = {"Time", "BytesOff", "BytesOn", "BytesWiFi"};

    private long[] bytes;
    private long time;

    /**
     * Returns the earliest row at or after since. With no such row the log keeps time -1 and
     * isValid() is false; the loop runs at most once because of the limit of 1.
     */
    public static TrafficLog getFirst(SQLiteDatabase db, long since) {
        TrafficLog log = new TrafficLog();
        String selection = "Time >= " + since;
        Cursor cursor = db.query("TrafficLog", PROJECTION, selection,
                null, null, null, "Time ASC", "1");
        try {
            while (cursor.moveToNext()) {
                log.loadFrom(cursor);
            }
        } finally {
            cursor.close();
        }

        return log;
    }

    /**
     * Reads the newest count rows in descending time and adds each one at the front, so the list
     * comes back oldest first.
     */
    public static List<TrafficLog> getLast(SQLiteDatabase db, int count) {
        String limit = String.valueOf(count);
        Cursor cursor = db.query("TrafficLog", PROJECTION, null,
                null, null, null, "Time DESC ", limit);
        LinkedList<TrafficLog> list = new LinkedList<>();
        try {
            while (cursor.moveToNext()) {
                TrafficLog log = new TrafficLog();
                log.loadFrom(cursor);
                list.addFirst(log);
            }
        }
        finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Chooses slot 2 or the coupon onoff value. With no APN set, a Wi-Fi connection gives 2. An
     * empty APN always gives onoff. Otherwise onoff is used only when the connection name equals
     * the APN.
     */
    public static int getTrafficType(Netstat netstat, int onoff,
                                     String accessPointID) {
        if (accessPointID == null) {
            return netstat.connectionType == ConnectivityManager.TYPE_WIFI ? 2 : onoff;
        } else if (accessPointID.length() == 0) {
            return onoff;
        }

        return accessPointID.equals(netstat.connectionName) ? onoff : 2;
    }
    
    public TrafficLog() {
        bytes = new long[3];
        time = -1;
    }

    /**
     * Returns the internal array, so writes by the caller change this log.
     */
    public long[] getBytes() {
        return bytes;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("Time", getTime());
        values.put("BytesOff", getBytes(0));
        values.put("BytesOn", getBytes(1));
        values.put("BytesWiFi", getBytes(2));
        return values;
    }

    public final long getTime() {
        return time;
    }

    @Override
    public void insert(SQLiteDatabase db) {
        db.insert("TrafficLog", null, getContentValues());
    }

    /**
     * Time stays -1 until a row is loaded or setValues() is called.
     */
    public boolean isValid() {
        return time > 0;
    }

    @Override
    public void loadFrom(Cursor cursor) {
        time = cursor.getLong(0);
        bytes[0] = cursor.getLong(1);
        bytes[1] = cursor.getLong(2);
        bytes[2] = cursor.getLong(3);
    }

    @Override
    public String orderBy() {
        return "Time DESC ";
    }

    @Override
    public String[] projection() {
        return PROJECTION;
    }

    /**
     * Copies the first three entries, so bytes needs at least three.
     */
    public void setValues(long time, long[] bytes) {
        this.time = time;
        System.arraycopy(bytes, 0, this.bytes, 0, 3);
    }

    @Override
    public String tableName() {
        return "TrafficLog";
    }

    public final long getBytes(int idx) {
        return bytes[idx];
    }

    /**
     * The statement is compiled once and rebound for each log, and the bind order follows the
     * column list in the SQL.
     */
    public static void insert(SQLiteDatabase db, Iterable<TrafficLog> logs) {
        SQLiteStatement stmt = db.compileStatement(
                "insert into TrafficLog (Time,BytesOff,BytesOn,BytesWiFi) VALUES (?,?,?,?)");
        try {
            for (TrafficLog log : logs) {
                stmt.bindLong(1, log.time);
                stmt.bindLong(2, log.bytes[0]);
                stmt.bindLong(3, log.bytes[1]);
                stmt.bindLong(4, log.bytes[2]);
                stmt.executeInsert();
            }
        } finally {
            stmt.close();
        }
    }
}
