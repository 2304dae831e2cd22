/*
 * Turns periodic network counter readings into per-type byte counts and keeps them in a write
 * cache backed by SQLite. update() keeps the latest two Netstat readings in a two-slot array and
 * takes the difference between them with diff(). It charges that difference to a traffic type and
 * adds it to the Timeline cache. sync() writes the cache and the latest reading out in one
 * transaction. The query methods read totals and rates through the same cache, and all public
 * methods are synchronized so updates and reads do not interleave.
 */
package com.lorrator.miomix.dataset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.lorrator.miomix.AppUtils;

import java.util.Date;

public class Traffic {
    private final static String TAG = "Traffic";
    /**
     * Fills the three slots with byte deltas between two readings, and a counter pair that went
     * down leaves its slot at zero. For example, without an APN, mobile tx going from 100 to 150
     * and rx from 200 to 260 puts 110 in slot prev.couponStatus. Totals going from tx 1000 to 1300
     * and rx 2000 to 2400 give 700, so slot 2 gets 590.
     */
    private static void diff(long[] diffBytes, boolean hasApn, int prevType, Netstat curr, Netstat prev) {
        // Slots are reset first because the array is reused across calls and only some slots are
        // written below.
        diffBytes[2] = diffBytes[1] = diffBytes[0] = 0;
        // Without an APN and with valid mobile counters, the mobile difference goes to
        // prev.couponStatus (unless the mobile counters were rolled back) and the rest
        // of the total difference goes to slot 2.
        if ( !hasApn && curr.mobileTxBytes != -1) {
            if (    curr.mobileTxBytes >= prev.mobileTxBytes
                 && curr.mobileRxBytes >= prev.mobileRxBytes
            ) {
                diffBytes[prev.couponStatus] = curr.mobileTxBytes - prev.mobileTxBytes
                                             + curr.mobileRxBytes - prev.mobileRxBytes;
            }
            if (    curr.totalTxBytes >= prev.totalTxBytes
                 && curr.totalRxBytes >= prev.totalRxBytes
            ) {
                long all = curr.totalTxBytes - prev.totalTxBytes
                         + curr.totalRxBytes - prev.totalRxBytes;
                diffBytes[2] = all - diffBytes[prev.couponStatus];
            }
        } else {
            //  otherwise, the difference will be applied to prevType.
            if (    curr.totalTxBytes >= prev.totalTxBytes
                 && curr.totalRxBytes >= prev.totalRxBytes
            ) {
                diffBytes[prevType] = curr.totalTxBytes - prev.totalTxBytes
                                    + curr.totalRxBytes - prev.totalRxBytes;
            }
        }
    }

    private final DatasetManager mDsm;
    private final Timeline mWriteCache;
    private int mLastTrafficType;
    /**
     * Reused output buffer for diff(), indexed by traffic type.
     */
    private final long[] mDiffBytes;

    /**
     * Two readings used in turn. mNetstatIdx points at the newest one, and null means update() has
     * not run yet.
     */
    private Netstat[] mNetstat;
    private int mNetstatIdx;


    public Traffic(DatasetManager dsm) {
        mNetstat = null;
        mNetstatIdx = 0;

        // Traffic type 2 is reported until the first update computes a real one.
        mLastTrafficType = 2;
        mDiffBytes = new long[3];

        mDsm = dsm;
        mWriteCache = new Timeline(dsm.getDatabase());
    }

    /**
     * return the bytes of traffic type 1 since the chargedDay.
     */
    public synchronized long getCouponConsumption(Date chargedDay) {
        return getTotalBytes(chargedDay, 1);
    }

    public synchronized double getKbpsMean(int trafficType, int sec) {
        long endTime = System.currentTimeMillis();
        // The window is sec seconds ending now, so sec = 60 starts 60,000 ms back. The long
        // literal keeps large sec values from overflowing int.
        long beginTime = endTime - sec*1000L;
        SQLiteDatabase db = mDsm.getDatabase();

        return mWriteCache.getKbpsMean(db, beginTime, trafficType);
    }
    public synchronized Netstat getLastNetstat() {
        // Before the first update, the stored reading is loaded from the database on each call.
        if (mNetstat == null) {
            SQLiteDatabase db = mDsm.getDatabase();
            return Netstat.loadFrom(db);
        }
        if (mNetstat[mNetstatIdx].isValid()) {
            return mNetstat[mNetstatIdx];
        }
        return null;
    }

    public synchronized long getTotalBytes(Date since, int trafficType) {
        // -1 signals that there is no start date.
        if (since == null) {
            return -1;
        }
        SQLiteDatabase db = mDsm.getDatabase();
        return mWriteCache.getTotalBytes(db, since.getTime(), trafficType);
    }

    public synchronized int getTrafficType() {
        return mLastTrafficType;
    }

    public synchronized void sync() {
        SQLiteDatabase db = mDsm.getDatabase();

        // The latest reading and the cached traffic are written in one transaction, so a failure
        // rolls back both.
        db.beginTransaction();
        try {
            if (mNetstat != null) {
                mNetstat[mNetstatIdx].sync(db);
            }

            mWriteCache.sync(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void update(Context context, CouponStatus status) {
        long startTime = System.currentTimeMillis();
        if (status == null) {
            return;
        }
        int onoff = status.onoff();
        if (onoff == -1) {
            return;
        }

        Netstat prev, curr;
        // On the first call mNetstat is null, and the dereference throws before the index moves.
        // The catch then seeds slot 1 with the stored reading as prev and slot 0 with a fresh
        // reading as curr.
        try {
            prev = mNetstat[mNetstatIdx];
            // Advancing the index makes the older slot the new curr, which is overwritten in
            // place.
            mNetstatIdx = (mNetstatIdx + 1) % 2;
            curr = mNetstat[mNetstatIdx];
            curr.update(context, onoff);
        } catch (NullPointerException e) {
            SQLiteDatabase db = mDsm.getDatabase();

            mNetstat = new Netstat[2];
            prev = mNetstat[1] = Netstat.loadFrom(db);
            curr = mNetstat[0] = new Netstat();
            curr.update(context, onoff);

            mNetstatIdx = 0;
        }

        // Readings with an unknown coupon status are not counted. The index has already moved, so
        // curr becomes the baseline for the next call.
        if (curr.couponStatus == -1) {
            return;
        }
        if (prev.couponStatus == -1) {
            return;
        }
        // A smaller elapsed time means the clock restarted and the counters are not comparable, so
        // curr is kept as the new baseline.
        if (curr.elapsedRealtime < prev.elapsedRealtime) {
            return;
        }
        // Mobile rx went backwards, so the index is moved back. prev stays the baseline and the
        // next reading overwrites this one.
        if (curr.mobileRxBytes < prev.mobileRxBytes) {
            mNetstatIdx = (mNetstatIdx + 1) % 2;
            return;
        }
        AppUtils.displayPerformanceLog(TAG, startTime, "Netstat.update");
        String apn = mDsm.pref.getMobileAccessPointID();
        // The interval is charged to the type that was in effect at prev, the start of the
        // interval.
        mLastTrafficType = TrafficLog.getTrafficType(prev, onoff, apn);
        AppUtils.displayPerformanceLog(TAG, startTime, "getTrafficType");
        if (mLastTrafficType == -1) {
            return;
        }
        if (prev.isValid()) {
            Traffic.diff(mDiffBytes, apn != null, mLastTrafficType, curr, prev);
            AppUtils.displayPerformanceLog(TAG, startTime, "diff");
            int slots = mWriteCache.add(curr.time, mDiffBytes);
            AppUtils.displayPerformanceLog(TAG, startTime, "mWriteCache.add()");
            long unsyncedBytes = mWriteCache.getUnsyncedBytes();
            // Sync when there are few cached slots, a gap of over an hour, more than 10 MiB
            // (10,485,760 bytes) unsynced, or a change of connection type or coupon status.
            if (slots <= 2
                || curr.time - prev.time > DateUtils.HOUR_IN_MILLIS
                || unsyncedBytes > 10 * 1024 * 1024
                || curr.connectionType != prev.connectionType
                || curr.couponStatus != prev.couponStatus
            ) {
                sync();
                AppUtils.displayPerformanceLog(TAG, startTime, "sync");
            }
        }
        // After this, getTrafficType() reports the type for the current connection rather than for
        // the interval just counted.
        mLastTrafficType = TrafficLog.getTrafficType(curr, onoff, apn);
    }
}
