/*
 * Central data access for the app. One shared instance owns the writable SQLite database, the
 * preferences wrapper and the traffic tracker, and caches the newest Statement for each fact type
 * in memory. offer writes facts to the Operation table and caches them. getStatement and getFact
 * read from that cache and fall back to the database on a miss; invalidateCache and
 * invalidateAccount force a reload. Coupon responses also refresh the default service codes and
 * the coupon limit in preferences, and cleanupDB trims old traffic logs and older operations.
 */
package com.lorrator.miomix.dataset;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.lorrator.utils.MioponAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatasetManager {

    /**
     * Groups of fact classes passed to getTimestamp or getMillisSince, which take the newest time
     * among them, so a failure or a NetworkError moves a group's time just as a success does.
     */
    public static final Class<?>[] COUPON_ACCESS = {
            MioponAPI.CouponResponse.class,
            MioponAPI.CouponResponseFailure.class,
            NetworkError.class
    };
    public static final Class<?>[] PACKET_ACCESS = {
            MioponAPI.PacketResponse.class,
            MioponAPI.PacketResponseFailure.class,
            NetworkError.class
    };
    public static final Class<?>[] COUPON_SWITCH_REQUEST = {
            MioponAPI.CouponSwitchRequest.class,
            MioponAPI.CouponSwitchFailure.class
    };
    public static final Class<MioponAPI.CouponResponse> COUPON_SUCCESS =
            MioponAPI.CouponResponse.class;
    public static final Class<MioponAPI.PacketResponse> PACKET_SUCCESS =
            MioponAPI.PacketResponse.class;
    private static DatasetManager sInstance;
    /**
     * Static and opened only once, so all callers share one connection.
     */
    private static SQLiteDatabase sWritableDatabase;
    /**
     * Keyed by Statement.getTypeOf of the fact class; holds the last statement loaded or offered
     * for each type.
     */
    private final Map<Integer, Statement> mKnownFacts = new HashMap<>();
    public final Pref pref;
    public final Traffic traffic;
    private Quota mQuota;

    private DatasetManager(Context context) {
        if (sWritableDatabase == null) {
            sWritableDatabase = new OpenHelper(context).getWritableDatabase();
        }
        pref = new Pref(context);
        traffic = new Traffic(this);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * context passed in.
     */
    public static synchronized DatasetManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatasetManager(context);
        }
        return sInstance;
    }

    /**
     * Reads quota settings serialized in the app file zypMP66h.dat and writes them as starting
     * TrafficLog and Quota rows in one transaction. It then deletes the file.
     */
    private static void importOldQuota(Context context, SQLiteDatabase db) {
        long quotaInMB = -1, storedQuotaInMB = -1, flightModeBytes = 0;
        Date dateSince = null, dailySince = null;
        // Values are read in order; reading stops at the first failure.
        try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput("zypMP66h.dat"))) {
            dateSince = (Date) ois.readObject();
            dailySince = (Date) ois.readObject();
            storedQuotaInMB = (Long) ois.readObject();
            flightModeBytes = (Long) ois.readObject();
            quotaInMB = (Long) ois.readObject();
        } catch (IOException e) {
            // do nothing
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
        }
        // The daily start takes precedence over the start date; if neither could be read, counting
        // starts now.
        if (dailySince != null) {
            dateSince = dailySince;
        } else if (dateSince == null) {
            dateSince = new Date();
        }
        db.beginTransaction();
        try {
            TrafficLog log = new TrafficLog();
            log.setValues(dateSince.getTime(), new long[]{0, 0, 0});
            log.insert(db);
            log.insert(db);
            // A positive quotaInMB is used with the flag true; otherwise storedQuotaInMB is used
            // with the flag false, and it stays -1 if nothing was read.
            if (quotaInMB > 0) {
                new Quota(dateSince, (int) quotaInMB, true).insert(db);
                log = new TrafficLog();
                // Stamped one millisecond after the zero baseline entries, so this entry follows
                // them.
                log.setValues(dateSince.getTime() + 1, new long[]{0, flightModeBytes, 0});

                log.insert(db);
            } else {
                new Quota(dateSince, (int) storedQuotaInMB, false).insert(db);
                log = new TrafficLog();
                log.setValues(dateSince.getTime() + 1, new long[]{0, flightModeBytes, 0});

                log.insert(db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only if the inserts did not throw; a failure while reading the file does not
        // prevent the deletion.
        context.deleteFile("zypMP66h.dat");
    }

    public synchronized void cleanupDB() {
        SQLiteDatabase db = getDatabase();
        Quota quota = getQuota();
        long oneDayBefore = new Date().getTime() - DateUtils.DAY_IN_MILLIS;
        // Keeps logs back to whichever is earlier, the quota start or one day ago. For example, a
        // quota started 10 days ago keeps all 10 days, while one started 2 hours ago keeps the
        // last 24 hours. With no quota enabled, only one day is kept.
        long trafficLogClearSince = quota.isEnabled() ?
                quota.getSince().getTime() < oneDayBefore ? quota.getSince().getTime() : oneDayBefore
                : oneDayBefore;
        // Entries stamped in the future are removed as well.
        db.delete("TrafficLog",
                "Time" + " < " + trafficLogClearSince + " OR " +
                "Time" + " > " + System.currentTimeMillis(), null);

        final String TYPE = "Type", MAX_TIME = "max(Time)";
        db.beginTransaction();
        // Grouping by Type returns each type together with its newest Time.
        Cursor cursor = db.query(true, "Operation", new String[]{TYPE, MAX_TIME},
                null, null, TYPE, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Leaves only the rows at each type's newest Time.
                db.delete("Operation",
                        "Type = " + cursor.getInt(0) + " AND Time < " + cursor.getLong(1), null);
            }
            db.setTransactionSuccessful();
        } finally {
            cursor.close();
            db.endTransaction();
        }
    }

    public synchronized CouponStatus getCouponStatus(String hdo) {
        return new CouponStatus(getStatement(COUPON_SUCCESS),
                getStatement(MioponAPI.CouponSwitchRequest.class), hdo);
    }

    public SQLiteDatabase getDatabase() {
        return sWritableDatabase;
    }

    public synchronized MioponAPI.ServiceCodes getDefaultServiceCodes() {
        // Saved codes come first; otherwise they are derived from the cached coupon response, and
        // that call also saves them. Returns null when neither source exists.
        MioponAPI.ServiceCodes codes = pref.getDefaultServiceCodes();
        if (codes == null) {
            Statement statement = getStatement(COUPON_SUCCESS);
            if (statement.isValid()) {
                codes = updateDefaultServiceCodes(statement.getFact(COUPON_SUCCESS));
            }
        }
        return codes;
    }

    public synchronized <T extends MioponAPI.Fact> T getFact(Class<T> factClass) {
        return getStatement(factClass).getFact(factClass);
    }

    public synchronized long getMillisSince(Class<?>... classes) {
        Date mostRecent = getTimestamp(classes);
        // abs keeps the result positive if the clock moved backwards; with no stored time, the age
        // is measured from epoch 0 and is very large.
        return Math.abs(System.currentTimeMillis() - mostRecent.getTime());
    }

    public synchronized Quota getQuota() {
        if (mQuota == null) {
            mQuota = Quota.loadFrom(getDatabase());
        }
        // Falls back to DISABLED when loading from the database gives null.
        if (mQuota == null) {
            mQuota = Quota.DISABLED;
        }
        return mQuota;
    }

    public synchronized <T extends MioponAPI.Fact> Statement getStatement(Class<T> factClass) {
        int type = Statement.getTypeOf(factClass);
        Statement statement = mKnownFacts.get(type);
        if (statement == null) {
            // Caches whatever Statement.loadFrom returns, so later calls skip the query until
            // invalidateCache clears the map.
            statement = Statement.loadFrom(getDatabase(), factClass);
            mKnownFacts.put(type, statement);
        }
        return statement;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Date getTimestamp(Class<?>... classes) {
        // Starting at epoch 0 means an empty class list, or only null times, returns epoch 0.
        Date mostRecent = new Date(0);
        for (Class clazz : classes) {
            Statement statement = getStatement(clazz);
            Date date = statement.getTime();
            if (date != null && date.after(mostRecent)) {
                mostRecent = date;
            }
        }
        return mostRecent;
    }

    public synchronized void invalidateAccount() {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Removes every stored fact, then clears the cache so that stale statements are not
            // served.
            db.delete("Operation", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        invalidateCache();
    }

    public synchronized void invalidateCache() {
        mKnownFacts.clear();
    }

    public synchronized void notifyConnectivityChange() {
        Netstat.notifyNetworkChange();
    }

    public synchronized void offer(MioponAPI.Fact fact) {
        offer(fact, false);
    }

    public synchronized void setQuota(Quota quota) {
        mQuota = quota;
        // Written through update1, so the Quota table keeps a single row.
        mQuota.update1(getDatabase());
    }

    public synchronized void sync() {
        traffic.sync();
    }

    public synchronized MioponAPI.ServiceCodes updateDefaultServiceCodes(MioponAPI.CouponResponse response) {
        MioponAPI.ServiceCodes codes = pref.getDefaultServiceCodes();
        if (codes != null) {
            // Looks up both saved codes in the new response; an InvalidServiceCodeException means
            // the saved pair no longer fits, so a new pair is chosen below.
            try {
                response.hdd(codes.hdd).hdQ(codes.hdo);
            } catch (MioponAPI.InvalidServiceCodeException e) {
                codes = null;
            }
        }
        if (codes == null) {
            String primaryPhoneNumber = pref.getPrimaryPhoneNumber();
            List<MioponAPI.CouponInfo> couponInfoList = response.couponInfo;
            if (couponInfoList == null) {
                return null;
            }
            search:
            for (MioponAPI.CouponInfo couponInfo : couponInfoList) {
                if (couponInfo == null) {
                    continue;
                }
                // Each entry overwrites codes. The loop stops at the first entry whose number
                // equals the primary phone number, or at the very first entry when no primary
                // number is set. If nothing matches, the last entry seen is kept: with entries A
                // and B, a primary number matching neither yields B.
                for (MioponAPI.HdQInfo hdQInfo : couponInfo.hdQ()) {
                    codes = new MioponAPI.ServiceCodes();
                    codes.hdo = hdQInfo.getServiceCode();
                    codes.hdd = couponInfo.hddServiceCode;
                    if (primaryPhoneNumber == null || primaryPhoneNumber.equals(hdQInfo.number)) {
                        break search;
                    }
                }
            }
            // Still null only if no coupon had any entry.
            if (codes == null) {
                return null;
            }
            // Only newly chosen codes are saved; a saved pair that is still valid is returned as
            // it is.
            pref.setDefaultServiceCodes(codes);
        }
        return codes;
    }

    public synchronized void offer(MioponAPI.Fact fact, boolean manual) {
        int type = Statement.getTypeOf(fact.getClass());
        // fromFact can reject a fact with IllegalArgumentException; then nothing is stored or
        // cached, but a coupon response still updates preferences below.
        try {
            Statement statement = Statement.fromFact(fact, manual);
            statement.insert(getDatabase());
            mKnownFacts.put(type, statement);
        } catch (IllegalArgumentException e) {
        }
        if (fact instanceof MioponAPI.CouponResponse) {
            updateDefaultServiceCodes((MioponAPI.CouponResponse) fact);
            pref.updateCouponMaxMB((MioponAPI.CouponResponse) fact, System.currentTimeMillis());
        }
    }

    /**
     * Wraps an exception as a fact, so it can be offered and timestamped together with the access
     * groups above.
     */
    public static class NetworkError extends MioponAPI.Fact {
        public Exception exception;

        public NetworkError(Exception e) {
            exception = e;
        }
    }

    public static class OpenHelper extends SQLiteOpenHelper {
        private final Context mContext;

        public OpenHelper(Context context) {
            // Database miomix.db at schema version 2; opening a file with an older version runs
            // onUpgrade.
            super(context, "miomix.db", null, 2);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table Operation (_id integer primary key autoincrement,Time integer,Type integer,Value integer,Content text)");
            db.execSQL("create table Netstat (_id integer primary key autoincrement,Time integer,MobileRxBytes integer,MobileTxBytes integer,TotalRxBytes integer,TotalTxBytes integer,ConnectionType integer,ConnectionName text,Connected integer,CouponStatus integer,elapsedRealtime integer)");
            db.execSQL("create table TrafficLog (_id integer primary key autoincrement,Time integer,BytesOff integer,BytesOn integer,BytesWiFi integer)");
            db.execSQL("create table Quota (_id integer primary key autoincrement,Since integer,Bytes integer,DailySince integer)");
            // Import errors are swallowed so that table creation still completes.
            try {
                importOldQuota(mContext, db);
            } catch (Exception e) {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from version 1 to 2 is handled: the NetworkInfo table is replaced by
            // Netstat and the other tables are kept.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("drop table NetworkInfo");
                db.execSQL("create table Netstat (_id integer primary key autoincrement,Time integer,MobileRxBytes integer,MobileTxBytes integer,TotalRxBytes integer,TotalTxBytes integer,ConnectionType integer,ConnectionName text,Connected integer,CouponStatus integer,elapsedRealtime integer)");
            }
        }
    }
}
