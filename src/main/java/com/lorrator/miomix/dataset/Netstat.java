/*
 * Records snapshots of the network connection state and the device traffic counters, kept as the
 * single row of the Netstat table. update fills the fields from the system, sync writes them
 * through update1, and loadFrom restores the newest row. Static fields carry the cached active
 * network and the last good mobile counters across instances.
 */
package com.lorrator.miomix.dataset;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

public class Netstat extends DatabaseColumns {

    /**
     * The order must match the column indexes 0 to 9 read in loadFrom(Cursor).
     */
    public static final String[] PROJECTION = {
            "Time",
            "MobileRxBytes",
            "MobileTxBytes",
            "TotalRxBytes",
            "TotalTxBytes",
            "ConnectionType",
            "ConnectionName",
            "Connected",
            "CouponStatus",
            "elapsedRealtime",
    };
    /**
     * Last known mobile counters, used when TrafficStats reports 0 or less; seeded from the stored
     * row by loadFrom and refreshed by every update.
     */
    private static long sMobileRxBytesFallback;
    private static long sMobileTxBytesFallback;
    private static NetworkInfo sNetworkInfo;
    public long time;
    public long mobileRxBytes;
    public long mobileTxBytes;
    public long totalRxBytes;
    public long totalTxBytes;
    public int connectionType;
    public String connectionName;
    public boolean connected;
    public int couponStatus;
    public long elapsedRealtime;

    /**
     * Caches the active NetworkInfo until notifyNetworkChange clears it. A null result is not
     * kept, so the next call asks the system again.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        if (sNetworkInfo == null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            sNetworkInfo = manager.getActiveNetworkInfo();
        }
        return sNetworkInfo;
    }

    public static Netstat loadFrom(SQLiteDatabase db) {
        return loadFrom(new Netstat(), db);
    }

    public static void notifyNetworkChange() {
        sNetworkInfo = null;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("Time", time);
        values.put("MobileRxBytes", mobileRxBytes);
        values.put("MobileTxBytes", mobileTxBytes);
        values.put("TotalRxBytes", totalRxBytes);
        values.put("TotalTxBytes", totalTxBytes);
        values.put("ConnectionType", connectionType);
        values.put("ConnectionName", connectionName);
        // The boolean is stored as an integer, which loadFrom reads back as true when it is
        // nonzero.
        values.put("Connected", connected);
        values.put("CouponStatus", couponStatus);
        values.put("elapsedRealtime", elapsedRealtime);
        return values;
    }

    /**
     * A new object that found no row keeps time 0 and counts as not valid.
     */
    public boolean isValid() {
        return time > 0;
    }

    @Override
    public void loadFrom(Cursor cursor) {
        time = cursor.getLong(0);
        // Also seeds the static fallbacks, so a later update on a device whose mobile counters are
        // unavailable carries on from the stored values.
        mobileRxBytes = sMobileRxBytesFallback = cursor.getLong(1);
        mobileTxBytes = sMobileTxBytesFallback = cursor.getLong(2);
        totalRxBytes = cursor.getLong(3);
        totalTxBytes = cursor.getLong(4);
        connectionType = cursor.getInt(5);
        connectionName = cursor.getString(6);
        connected = cursor.getInt(7) != 0;
        couponStatus = cursor.getInt(8);
        elapsedRealtime = cursor.getLong(9);
    }

    @Override
    public String orderBy() {
        return "Time DESC";
    }

    @Override
    public String[] projection() {
        return PROJECTION;
    }

    public void sync(SQLiteDatabase db) {
        update1(db);
    }

    @Override
    public String tableName() {
        return "Netstat";
    }

    public void update(Context context, int couponStatusNow) {
        time = System.currentTimeMillis();
        NetworkInfo networkInfo = getNetworkInfo(context);
        // getActiveNetworkInfo returns null when no network is active; the exception path then
        // records the state as disconnected with type 0.
        try {
            connected = networkInfo.isConnected();
            connectionType = networkInfo.getType();
        } catch (NullPointerException e) {
            connected = false;
            connectionType = 0;
        }
        if (connectionType == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null && wifiInfo.getSSID() != null) {
                    // The SSID arrives wrapped in double quotes; removing them turns a reported
                    // "Home" into Home.
                    connectionName = wifiInfo.getSSID().replace("\"", "");
                }
            }
        }
        totalRxBytes = TrafficStats.getTotalRxBytes();
        totalTxBytes = TrafficStats.getTotalTxBytes();
        mobileRxBytes = TrafficStats.getMobileRxBytes();
        mobileTxBytes = TrafficStats.getMobileTxBytes();
        // Counts from boot and is not affected by wall clock changes, unlike time.
        elapsedRealtime = SystemClock.elapsedRealtime();
        // TrafficStats returns -1 where mobile counters are unsupported, and the last known value
        // is used instead. For example, a stored 5000 and a reading of -1 give 5000. The fallback
        // then takes whatever value was used.
        mobileTxBytes = mobileTxBytes > 0 ? mobileTxBytes : sMobileTxBytesFallback;
        sMobileTxBytesFallback = mobileTxBytes;
        mobileRxBytes = mobileRxBytes > 0 ? mobileRxBytes : sMobileRxBytesFallback;
        sMobileRxBytesFallback = mobileRxBytes;
        couponStatus = couponStatusNow;
    }
}
