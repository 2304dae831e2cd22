/*
 * Exercises the dataset layer through the DatasetManager singleton under Robolectric: the schema
 * and its upgrade, how offered facts are stored and cached along with their access timestamps,
 * default service codes, coupon status, quota rows, cleanup, Pref settings and credentials, coupon
 * maxima, and traffic counting through Traffic, Timeline and TrafficLog. Every test gets the same
 * manager and database, so the @Before method empties tables and resets preferences before each
 * one. Helpers build coupon responses from JSON, list a table's columns, insert traffic logs and
 * set the shadowed TrafficStats counters. Several tests sleep a few milliseconds so that
 * successive offers get strictly later timestamps.
 */
package com.lorrator.miomix.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.lorrator.miomix.AppUtils;
import com.lorrator.utils.MioponAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatasetManagerTest {
    /**
     * The Robolectric application, which backs both the database and the preferences used below.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set again in each setup; getInstance hands back the shared manager, so state from earlier
     * tests stays unless emptyState clears it.
     */
    private DatasetManager dm;
    private SQLiteDatabase db;

    // hdd1: hdo1 (0901, coupon on, 1000 MB bundle); hdd2: hdu2 (0902, coupon off).
    private static final String LINES = "{\"couponInfo\":["
            + "{\"hddServiceCode\":\"hdd1\",\"coupon\":[{\"type\":\"bundle\",\"volume\":1000}],"
            + "\"hdoInfo\":[{\"hdoServiceCode\":\"hdo1\",\"number\":\"0901\",\"couponUse\":true}]},"
            + "{\"hddServiceCode\":\"hdd2\",\"hduInfo\":[{\"hduServiceCode\":\"hdu2\",\"number\":\"0902\"}]}]}";

    /**
     * Lets tests vary a response by string replacement on LINES before parsing.
     */
    private static MioponAPI.CouponResponse coupons(String json) {
        return MioponAPI.Fact.fromJson(json, MioponAPI.CouponResponse.class);
    }

    @Before
    public void emptyState() {
        dm = DatasetManager.getInstance(ctx);
        db = dm.getDatabase();
        // Drops stored facts and access times so each test starts with no account data.
        dm.invalidateAccount();
        // Traffic logs and network snapshots are emptied directly, so the row counts in later
        // tests start from zero.
        db.delete("TrafficLog", null, null);
        db.delete("Netstat", null, null);
        // An empty ServiceCodes means no stored default pair, so defaults are chosen afresh from
        // responses.
        dm.pref.setDefaultServiceCodes(new MioponAPI.ServiceCodes());
        dm.pref.put("pref_primary_card", "");
        dm.pref.put("pref_wifi_as_3g", false);
        // Drops cached preference values so the reset values above are the ones read back.
        dm.pref.wipeCache();
    }

    private static Set<String> columns(SQLiteDatabase base, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = base.rawQuery("pragma table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void tablesHoldEveryColumnTheCodeWritesAndAVersion1DatabaseIsUpgraded() {
        // A switch request wrapped as a non-manual statement, used only for the keys its content
        // values write.
        Statement s = Statement.fromFact(new MioponAPI.CouponSwitchRequest("hdo1", true), false);
        // containsAll rather than equals: the table may hold more columns than the object writes,
        // but inserting a key that has no column would fail.
        assertTrue(columns(db, "Operation").containsAll(s.getContentValues().keySet()));
        assertTrue(columns(db, "Netstat").containsAll(new Netstat().getContentValues().keySet()));
        assertTrue(columns(db, "TrafficLog").containsAll(new TrafficLog().getContentValues().keySet()));
        assertTrue(columns(db, "Quota").containsAll(Quota.DISABLED.getContentValues().keySet()));

        // A blank in-memory database holding only the version 1 table, for the upgrade to run on.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("create table NetworkInfo (_id integer primary key)");
        // Upgrading from version 1 to 2 must create Netstat with the same columns a fresh install
        // has, and remove NetworkInfo.
        new DatasetManager.OpenHelper(ctx).onUpgrade(old, 1, 2);
        assertEquals(columns(db, "Netstat"), columns(old, "Netstat"));
        assertTrue(columns(old, "NetworkInfo").isEmpty());
    }

    @Test
    public void offeredFactsAreStoredCachedAndForgotten() throws Exception {
        // Before any offer the statement exists but is not valid, and an access time that was
        // never set reads as the epoch, Date(0).
        assertFalse(dm.getStatement(MioponAPI.CouponResponse.class).isValid());
        assertEquals(new Date(0), dm.getTimestamp(DatasetManager.COUPON_ACCESS));
        // Taken before the first offer, so every access time this test sets lies at or after it.
        long before = System.currentTimeMillis();
        dm.offer(coupons(LINES));
        // The pause gives the failure a later timestamp than the response, which the before()
        // check below relies on.
        Thread.sleep(5);
        MioponAPI.CouponResponseFailure failure = new MioponAPI.CouponResponseFailure();
        failure.responseCode = 503;
        // Offered with manual set to true, so its statement must read back as manual.
        dm.offer(failure, true);

        // Clears the in-memory cache so the reads below must come from the database rows.
        dm.invalidateCache();
        assertEquals("hdo1", dm.getFact(MioponAPI.CouponResponse.class).hdQ("hdo1").getServiceCode());
        assertFalse(dm.getStatement(MioponAPI.CouponResponse.class).isManual());
        assertTrue(dm.getStatement(MioponAPI.CouponResponseFailure.class).isManual());
        assertEquals(503, dm.getFact(MioponAPI.CouponResponseFailure.class).responseCode);
        // The failure is the latest coupon access, so COUPON_ACCESS takes its time, while
        // COUPON_SUCCESS keeps the earlier time of the response.
        assertEquals(dm.getTimestamp(MioponAPI.CouponResponseFailure.class), dm.getTimestamp(DatasetManager.COUPON_ACCESS));
        assertTrue(dm.getTimestamp(DatasetManager.COUPON_SUCCESS).before(dm.getTimestamp(DatasetManager.COUPON_ACCESS)));
        // The access came after before, so the time elapsed since it cannot exceed the time
        // elapsed since before.
        assertTrue(dm.getMillisSince(DatasetManager.COUPON_ACCESS) <= System.currentTimeMillis() - before);
        // Only coupon types were offered; a type never offered gives null rather than an empty
        // fact.
        assertNull(dm.getFact(MioponAPI.PacketResponse.class));
        // A failed transfer (GetTask's IOException) counts as the latest access of either kind.
        Thread.sleep(5);
        dm.offer(new DatasetManager.NetworkError(new java.io.IOException("timeout")));
        Date error = dm.getTimestamp(DatasetManager.NetworkError.class);
        assertEquals(error, dm.getTimestamp(DatasetManager.COUPON_ACCESS));
        assertEquals(error, dm.getTimestamp(DatasetManager.PACKET_ACCESS));

        dm.invalidateAccount();
        assertNull(dm.getFact(MioponAPI.CouponResponse.class));
        // With the access time back at the epoch, the millis since it equal the current time,
        // which is at least before.
        assertTrue(dm.getMillisSince(DatasetManager.COUPON_ACCESS) >= before);
    }

    @Test
    public void defaultCodesFollowThePrimaryNumberAndStayWhileTheResponseHoldsThem() {
        // 0902 is the number of hdd2's line hdu2 in LINES.
        dm.pref.put("pref_primary_card", "0902");
        // Drops cached preferences so the new primary number is read.
        dm.pref.wipeCache();
        dm.offer(coupons(LINES));
        MioponAPI.ServiceCodes codes = dm.getDefaultServiceCodes();
        // The line code hdu2 comes back in the hdo field of ServiceCodes.
        assertEquals(Arrays.asList("hdd2", "hdu2"), Arrays.asList(codes.hdd, codes.hdo));
        // The stored pair is kept while the response still holds it, whatever the primary number.
        dm.pref.put("pref_primary_card", "0901");
        dm.pref.wipeCache();
        assertEquals("hdu2", dm.updateDefaultServiceCodes(coupons(LINES)).hdo);
        // A response without it chooses again.
        assertEquals("hdo1", dm.updateDefaultServiceCodes(coupons(LINES.replace("hdu2", "hdu3"))).hdo);
        // With none stored, the codes come from the cached coupon response.
        dm.pref.setDefaultServiceCodes(new MioponAPI.ServiceCodes());
        // hdo1 is picked because the primary number 0901 is its number in LINES.
        assertEquals("hdo1", dm.getDefaultServiceCodes().hdo);
    }

    @Test
    public void aNewerSwitchRequestOverridesTheResponseForItsCodesOnly() throws Exception {
        dm.offer(coupons(LINES));
        // hdo1 has couponUse true in LINES, giving 1; a code absent from the response gives -1.
        assertEquals(1, dm.getCouponStatus("hdo1").onoff());
        assertEquals(-1, dm.getCouponStatus("hdo9").onoff());
        // Makes the request strictly newer than the response; the override depends on that order.
        Thread.sleep(5);
        // A manual request for hdu2 only, so hdo1 must keep the value from the response.
        dm.offer(new MioponAPI.CouponSwitchRequest("hdu2", true), true);
        CouponStatus status = dm.getCouponStatus("hdu2");
        assertEquals(1, status.onoff());
        assertTrue(status.manual());
        // The status carries the timestamp of the request, not the one of the response.
        assertEquals(dm.getTimestamp(MioponAPI.CouponSwitchRequest.class), status.time());
        assertEquals(1, dm.getCouponStatus("hdo1").onoff());
        // A response newer than the request wins again.
        Thread.sleep(5);
        dm.offer(coupons(LINES));
        // hdu2 has no couponUse in LINES, so the newer response makes it read as off, 0.
        assertEquals(0, dm.getCouponStatus("hdu2").onoff());
    }

    @Test
    public void quotaIsStoredAsOneRowAndADailyQuotaCountsFromMidnight() {
        // One hour before today's midnight, that is, late yesterday.
        Date yesterday = new Date(AppUtils.get12AMToday().getTime() - 3600_000L);
        // 5 << 20 is 5,242,880 bytes and 7 << 20 is 7,340,032; both quotas are daily, and the
        // second call must replace the first row.
        dm.setQuota(new Quota(yesterday, 5 << 20, true));
        dm.setQuota(new Quota(yesterday, 7 << 20, true));
        Quota stored = Quota.loadFrom(db);
        assertEquals(7 << 20, stored.getBytes());
        assertTrue(stored.isEnabled() && stored.isDaily());
        // A daily quota counts from today's midnight even though it was set with yesterday's time;
        // the times are compared in whole seconds.
        assertEquals(AppUtils.get12AMToday().getTime() / 1000, stored.getSince().getTime() / 1000);
        // A non-daily quota keeps the start time it was given.
        assertEquals(yesterday, new Quota(yesterday, 1, false).getSince());
        // Two setQuota calls still leave a single row.
        try (Cursor c = db.rawQuery("select count(*) from Quota", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        // A disabled quota is stored the same way and reads back as not enabled.
        dm.setQuota(Quota.DISABLED);
        assertFalse(Quota.loadFrom(db).isEnabled());
    }

    @Test
    public void cleanupKeepsTheNewestFactPerTypeAndADayOfTrafficLogs() throws Exception {
        dm.setQuota(Quota.DISABLED);
        dm.offer(coupons(LINES));
        // The pause makes the two coupon responses differ in time, so the older one is the one
        // removed.
        Thread.sleep(5);
        dm.offer(coupons(LINES));
        // A second fact type; together with the newest response, two Operation rows should remain.
        dm.offer(new MioponAPI.CouponSwitchRequest("hdo1", true));
        long now = System.currentTimeMillis();
        // Logs from 25 hours ago, 1 hour ago and 1 hour ahead; only the one from an hour ago lies
        // inside the last day and not in the future.
        for (long t : new long[]{now - 25 * 3600_000L, now - 3600_000L, now + 3600_000L}) {
            TrafficLog log = new TrafficLog();
            log.setValues(t, new long[]{1, 2, 3});
            log.insert(db);
        }
        dm.cleanupDB();
        try (Cursor c = db.rawQuery("select Type from Operation", null)) {
            // The two rows left are the newer coupon response and the switch request.
            assertEquals(2, c.getCount());
        }
        try (Cursor c = db.rawQuery("select Time from TrafficLog", null)) {
            assertTrue(c.moveToFirst());
            // Both the log older than a day and the one dated in the future are removed.
            assertEquals(now - 3600_000L, c.getLong(0));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void settingsReadBackUnderTheKeysAndTypesTheScreenWrites() {
        // MyPreferenceActivity copies each value into Pref as the screen stored it: list and text
        // values as strings, switches as booleans.
        Pref screen = new Pref(ctx);
        // Values are written the way the screen stores them, so list fields hold strings.
        screen.put("pref_update_interval", "15");
        screen.put("pref_traffic_monitor_interval", "5");
        screen.put("pref_foreground_behavior", "conditional");
        screen.put("pref_wifi_as_3g", true);
        screen.put("pref_target_ssid", "router");
        screen.put("pref_traffic_monitor_enabled", true);
        screen.put("pref_intelligent_control", true);
        screen.put("pref_coupon_offset_value", "abc");
        Pref pref = new Pref(ctx);
        assertEquals(15, pref.getUpdateIntervalMinutes());
        // A written 5 reads back as 10.
        assertEquals(10, pref.getTrafficMonitorIntervalSecs());
        // The text value conditional maps to policy number 3.
        assertEquals(3, pref.getNotificationPolicy());
        assertEquals("router", pref.getMobileAccessPointID());
        assertTrue(pref.isTrafficMonitorEnabled() && pref.getIntelligentControlEnabled());
        // Text that is not a number reads as 0.
        assertEquals(0, pref.getCouponOffsetValue());

        // With pref_foreground_service off, the monitor and intelligent control read as off even
        // though their own switches are still on.
        screen.put("pref_foreground_service", false);
        // An empty interval falls back to 60 minutes.
        screen.put("pref_update_interval", "");
        pref = new Pref(ctx);
        assertFalse(pref.isTrafficMonitorEnabled() || pref.getIntelligentControlEnabled());
        assertEquals(60, pref.getUpdateIntervalMinutes());

        // Setting the policy number writes its text form back into the screen's default
        // preferences file.
        pref.setNotificationPolicy(2);
        assertEquals("hide_on_wifi", ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", 0)
                .getString("pref_foreground_behavior", null));
        // A fresh Pref reads the stored text back as 2.
        assertEquals(2, new Pref(ctx).getNotificationPolicy());
    }

    @Test
    public void credentialsRoundTripAndRenouncingForgetsThem() {
        // A non-ASCII password must survive the round trip through storage.
        new Pref(ctx).setCredentials(new Credentials("mio0123456", "pässwörd"));
        Credentials c = new Pref(ctx).getCredentials();
        assertEquals(Arrays.asList("mio0123456", "pässwörd"), Arrays.asList(c.id, c.pass));
        // After renouncing, a fresh Pref finds no credentials at all.
        new Pref(ctx).renounceCredentials();
        assertNull(new Pref(ctx).getCredentials());
        // Text that does not decode gives null rather than an exception.
        assertNull(Credentials.from("not base64 json"));
    }

    @Test
    public void couponMaxKeepsTheLargerValueWithinAMonthOnly() {
        // hdd1's bundle is raised from 1000 to 9000 MB.
        String big = LINES.replace("\"volume\":1000", "\"volume\":9000");
        Pref pref = new Pref(ctx);
        // GregorianCalendar months are zero-based, so 0 is January and 1 February; a 9000 MB
        // bundle gives 18000, twice the bundle.
        pref.updateCouponMaxMB(coupons(big), new GregorianCalendar(2024, 0, 31, 23, 0).getTimeInMillis());
        assertEquals(18000, pref.getCouponMaxMB("hdd1", null));
        // Half an hour later in the same month, the smaller 2000 does not replace the stored
        // 18000.
        pref.updateCouponMaxMB(coupons(LINES), new GregorianCalendar(2024, 0, 31, 23, 30).getTimeInMillis());
        assertEquals(18000, new Pref(ctx).getCouponMaxMB("hdd1", null));
        // Past the month boundary the stored maximum is dropped and the current 2000 is taken.
        pref.updateCouponMaxMB(coupons(LINES), new GregorianCalendar(2024, 1, 1, 0, 30).getTimeInMillis());
        assertEquals(2000, new Pref(ctx).getCouponMaxMB("hdd1", null));
        // hdd2 has no coupon of its own yet also reads 2000; a code not in the response reads -1.
        assertEquals(2000, new Pref(ctx).getCouponMaxMB("hdd2", null));
        assertEquals(-1, new Pref(ctx).getCouponMaxMB("hdd9", null));
    }

    /**
     * Inserts one traffic log whose three values fill the off, on and wifi positions in that
     * order.
     */
    private void log(long time, long off, long on, long wifi) {
        TrafficLog l = new TrafficLog();
        l.setValues(time, new long[]{off, on, wifi});
        l.insert(db);
    }

    /**
     * Sets Robolectric's shadowed TrafficStats counters, the cumulative totals that a Traffic
     * update samples.
     */
    private static void counters(int mobileRx, int mobileTx, int totalRx, int totalTx) {
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
    }

    /**
     * Keeps consecutive samples at distinct millisecond times.
     */
    private static void tick() throws InterruptedException {
        Thread.sleep(5);
    }

    @Test
    public void mobileBytesGoToTheCouponSlotAndCountAgainAfterRestart() throws Exception {
        // hdo1 has couponUse true, so its status is on and mobile bytes count as coupon traffic.
        dm.offer(MioponAPI.Fact.fromJson("{\"couponInfo\":[{\"hddServiceCode\":\"hdd1\",\"hdoInfo\":"
                + "[{\"hdoServiceCode\":\"hdo1\",\"couponUse\":true}]}]}", MioponAPI.CouponResponse.class));
        CouponStatus on = dm.getCouponStatus("hdo1");
        // Taken before the first sample, so all later logs fall after it.
        Date start = new Date();
        tick();
        Traffic traffic = new Traffic(dm);
        counters(1000, 500, 5000, 1000);
        // The first sample only sets the baseline; bytes counted before it are not added.
        traffic.update(ctx, on);
        tick();
        counters(3000, 1000, 9000, 2000);   // mobile +2500 of all +5000
        traffic.update(ctx, on);
        // Mobile rx grew 2000 and tx 500, 2500 in all, out of a total growth of 4000 + 1000 =
        // 5000; with the coupon on, the type is 1.
        assertEquals(1, traffic.getTrafficType());
        assertEquals(2500, traffic.getCouponConsumption(start));
        assertEquals(0, traffic.getTotalBytes(start, 0));
        assertEquals(2500, traffic.getTotalBytes(start, 2));
        // Stores the snapshot and timeline so another Traffic built from dm can go on from them.
        traffic.sync();
        // The time of the stored snapshot, from which the restarted instance's bytes are summed.
        Date synced = new Date(traffic.getLastNetstat().time);

        // A new process reads the stored snapshot and timeline and goes on from them.
        Traffic restarted = new Traffic(dm);
        tick();
        counters(4000, 1000, 10000, 2000);
        // This first sample after the restart is diffed against the stored snapshot of 3000 +
        // 1000, so it counts 1000 instead of starting a new baseline.
        restarted.update(ctx, on);
        tick();
        counters(4500, 1000, 10500, 2000);
        restarted.update(ctx, on);
        // 1000 from the first restarted sample plus 500 from the second.
        assertEquals(1500, restarted.getTotalBytes(synced, 1));
    }

    @Test
    public void timelineAnswersFromTheBufferAndFromStoredLogsAfterWrapping() {
        long t0 = System.currentTimeMillis() - 1_000_000;
        // Stored log values are cumulative: the on count goes from 100 to 200 over one second.
        log(t0, 0, 100, 0);
        log(t0 + 1000, 0, 200, 10);
        Timeline timeline = new Timeline(db);
        // add takes the bytes since the last entry, so the running totals become 5, 250 and 30.
        timeline.add(t0 + 2000, new long[]{5, 50, 20});
        // From t0 + 1000, the on total went from 200 to 250, which gives 50.
        assertEquals(50, timeline.getTotalBytes(db, t0 + 1000, 1));
        // From t0, 250 - 100 = 150.
        assertEquals(150, timeline.getTotalBytes(db, t0, 1));
        // Mode 3 sums the first two positions, 5 + 50; mode 4 sums all three, 5 + 50 + 20 = 75.
        assertEquals(55, timeline.getTotalBytes(db, t0 + 1000, 3));
        assertEquals(75, timeline.getTotalBytes(db, t0 + 1000, 4));
        // With no log after the start time, the total is 0.
        assertEquals(0, timeline.getTotalBytes(db, t0 + 5000, 1));

        // 200 more logs of 10 bytes each, synced as Traffic does: the buffer wraps and the oldest
        // ones are read back from the table.
        timeline.sync(db);
        for (int i = 1; i <= 200; i++) {
            timeline.add(t0 + 2000 + i * 1000L, new long[]{0, 10, 0});
            timeline.sync(db);
        }
        // From t0 + 1000: 50 plus 200 × 10 = 2050, partly read from stored rows.
        assertEquals(2000 + 50, timeline.getTotalBytes(db, t0 + 1000, 1));
        // Counting from the 190th entry covers entries 191 to 200, so 10 × 10 = 100.
        assertEquals(100, timeline.getTotalBytes(db, t0 + 2000 + 190_000, 1));
        // totals of two or three counters past 2 GB
        timeline.add(t0 + 300_000, new long[]{3_000_000_000L, 0, 0});
        // Mode 3 from the 199th entry gives 10 from entry 200 plus 3,000,000,000 in the first
        // position, which is above Integer.MAX_VALUE (2,147,483,647), so the sum must be kept in a
        // long.
        assertEquals(3_000_000_010L, timeline.getTotalBytes(db, t0 + 2000 + 199_000, 3));
    }

    @Test
    public void kbpsMeanOverTheLastStoredLog() {
        long t0 = System.currentTimeMillis() - 10_000;
        log(t0, 0, 0, 0);
        Timeline timeline = new Timeline(db);
        // 128000 bytes × 8 = 1,024,000 bits, which is 1000 kbit at 1024 bits each, spread over the
        // 1000 ms since the stored log plus 1 ms.
        timeline.add(t0 + 1000, new long[]{0, 128000, 0});
        // 128000 bytes over 1000 ms (+1) is about 1000 kbit/s.
        assertEquals(1000 * 1000 / 1001.0, timeline.getKbpsMean(db, t0 + 500, 1), 0.01);
        // Position 0 saw no bytes, so its mean rate is 0.
        assertEquals(0, timeline.getKbpsMean(db, t0 + 500, 0), 0.01);
    }

    @Test
    public void trafficTypeFollowsWifiAndTheMobileAccessPoint() {
        Netstat wifi = new Netstat();
        wifi.connectionType = ConnectivityManager.TYPE_WIFI;
        wifi.connectionName = "router";
        Netstat mobile = new Netstat();
        mobile.connectionType = ConnectivityManager.TYPE_MOBILE;
        // Wi-Fi with no target name is type 2; a mobile connection with the second argument 0 is
        // type 0.
        assertEquals(2, TrafficLog.getTrafficType(wifi, 1, null));
        assertEquals(0, TrafficLog.getTrafficType(mobile, 0, null));
        // An empty or matching target name turns the same Wi-Fi connection into type 1.
        assertEquals(1, TrafficLog.getTrafficType(wifi, 1, ""));
        assertEquals(1, TrafficLog.getTrafficType(wifi, 1, "router"));
        // A mobile connection with a target name set is type 2.
        assertEquals(2, TrafficLog.getTrafficType(mobile, 1, "router"));
    }
}
