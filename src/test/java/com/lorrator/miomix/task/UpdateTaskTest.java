/*
 * Runs UpdateTask, GetCoupon and CleanupTask against a local SiteServer whose URL reaches
 * ShadowPageWebView through a system property, with credentials the server accepts set in setUp.
 * Each test starts with no account data, a disabled quota, the traffic monitor off and no cookies,
 * and the server is stopped afterwards. Mobile traffic is simulated by growing the shared
 * TrafficStats counters, and tasks run through offMain, which executes them on a worker thread
 * while idling the main looper until they finish.
 */
package com.lorrator.miomix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.lorrator.miomix.R;
import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.miomix.dataset.Statement;
import com.lorrator.miomix.dataset.TrafficLog;
import com.lorrator.utils.MioScraper;
import com.lorrator.utils.MioponAPI;
import com.lorrator.utils.MioponAPI.CouponResponse;
import com.lorrator.utils.MioponAPI.CouponSwitchRequest;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import browser.ShadowPageWebView;
import site.SiteServer;

/** UpdateTask's quota rules and next interval, GetTask's throttling and failures, CleanupTask's daily run; against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTaskTest {
    static final String HDO = "hdo11110001"; // the site's first line, taken as the default
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Cumulative across tests in the same JVM, since the counters only ever grow;
     * IntelligentControlTest shares it through addMobileBytes.
     */
    private static int sMobileBytes = 0;
    private final Application app = RuntimeEnvironment.getApplication();
    private SiteServer site;
    private DatasetManager dataset;

    @Before
    public void setUp() throws Exception {
        // site.url() then reports where the server listens.
        site = SiteServer.start(0, SiteServer.DEFAULT_DATA);
        System.setProperty(ShadowPageWebView.SITE_PROPERTY, site.url());
        dataset = DatasetManager.getInstance(app);
        dataset.pref.setCredentials(new Credentials("mio0123456", "coupon-pass"));
        dataset.pref.put("pref_traffic_monitor_enabled", false);
        // Clears account facts left by other tests so the first update fetches them afresh.
        dataset.invalidateAccount();
        dataset.setQuota(Quota.DISABLED);
        // Removing cookies keeps any session from carrying over between tests.
        MioScraper.removeAllCookies();
    }

    @After
    public void tearDown() {
        site.stop();
        System.clearProperty(ShadowPageWebView.SITE_PROPERTY);
    }

    @Test
    public void quotaRunningOutSwitchesTheCouponOff() throws Exception {
        // A first update with no quota, which fetches the account and takes a baseline sample.
        offMain(() -> UpdateTask.update(app, null));
        // A quota of 1000 bytes, not daily, counting from now.
        dataset.setQuota(new Quota(new Date(), 1000, false));
        // Sets the counters without growth, so the two updates below see no new bytes and send no
        // switch request.
        addMobileBytes(0);
        offMain(() -> UpdateTask.update(app, null));
        offMain(() -> UpdateTask.update(app, null));
        assertNull(dataset.getFact(CouponSwitchRequest.class));

        // 5000 new bytes exceed the 1000-byte quota.
        addMobileBytes(5000);
        Bundle result = new Bundle();
        offMain(() -> UpdateTask.update(app, result));
        Statement sent = (Statement) result.getSerializable("s");
        assertFalse(sent.getFact(CouponSwitchRequest.class).hdQ(HDO).couponUse);
        // The service switched the coupon off on its own, so the statement is not manual.
        assertFalse(sent.isManual());

        // switched back on by the user a moment ago, still over the quota: checked again soon
        offMain(() -> CouponSwitchTask.setCoupon(app, null, new CouponSwitchRequest(HDO, true), true));
        // Still over quota after the manual switch-on, so the next update is due in 15000 ms.
        addMobileBytes(5000);
        assertEquals(15000L, (long) offMain(() -> UpdateTask.update(app, null)));
    }

    @Test
    public void dailyQuotaSwitchesBackOnOnANewDayUnlessTheUserSwitchedOff() throws Exception {
        // The coupon is switched off at the site first, so the line starts off.
        offMain(() -> CouponSwitchTask.setCoupon(app, null, new CouponSwitchRequest(HDO, false), false));
        // A daily 100 MiB quota set three days ago, which counts from today's midnight.
        dataset.setQuota(new Quota(new Date(System.currentTimeMillis() - 3 * DAY), 100 << 20, true));

        switchedOffYesterday(true);
        offMain(() -> UpdateTask.update(app, null));
        // Switched off by the user: the update sends no new request, so the latest statement is
        // still yesterday's.
        assertTrue(dataset.getStatement(CouponSwitchRequest.class).getTime().getTime() < System.currentTimeMillis() - DAY / 2);

        switchedOffYesterday(false);
        offMain(() -> UpdateTask.update(app, null));
        // Switched off by the service: on a new day, the update switches the coupon back on.
        assertTrue(dataset.getFact(CouponSwitchRequest.class).hdQ(HDO).couponUse);
    }

    @Test
    public void nextUpdateIsClampedToFifteenSecondsToFifteenMinutes() throws Exception {
        offMain(() -> UpdateTask.update(app, null));
        dataset.pref.put("pref_traffic_monitor_enabled", true);
        dataset.pref.put("pref_traffic_monitor_interval", 5);
        // A 5 s interval is raised to 15000 ms.
        assertEquals(15000L, (long) offMain(() -> UpdateTask.update(app, null)));
        dataset.pref.put("pref_traffic_monitor_interval", 3600);
        // 3600 s is cut to 900000 ms, 15 minutes.
        assertEquals(900000L, (long) offMain(() -> UpdateTask.update(app, null)));
        // No monitor and no quota: nothing to watch, so no next update
        dataset.pref.put("pref_traffic_monitor_enabled", false);
        assertEquals(-1L, (long) offMain(() -> UpdateTask.update(app, null)));
        dataset.pref.renounceCredentials();
        // Without credentials it returns -1 even when called directly on the test thread, without
        // offMain.
        assertEquals(-1L, UpdateTask.update(app, null));
    }

    @Test
    public void getTaskWaitsItsIntervalAndMapsFailures() throws Exception {
        // With the site up, the first fetch returns status 1000.
        Pair<CouponResponse, Integer> first = offMain(() -> new GetCoupon(app).getAsync(false));
        assertEquals(1000, (int) first.second);
        // With the site stopped, any further request can only fail.
        site.stop();
        // Within two hours of the last fetch no request is made: the stored fact comes back, no error.
        Pair<CouponResponse, Integer> again = offMain(() -> new GetCoupon(app).getAsync(false));
        assertEquals(1000, (int) again.second);
        assertSame(dataset.getFact(CouponResponse.class), again.first);
        // Forced now, with the site gone: a network error, and the stored fact still answers.
        GetCoupon unreachable = new GetCoupon(app);
        offMain(() -> unreachable.tryGet(-1, -1));
        assertEquals(2000, unreachable.getExitStatus());
        assertSame(dataset.getFact(CouponResponse.class), unreachable.getResult());
        // GetTask maps status 2000 to the network error string.
        assertEquals(app.getString(R.string.mio_error_network), GetTask.getErrorMessage(app, 2000));

        GetCoupon garbled = new GetCoupon(app) {
            @Override
            public MioponAPI.Response getResponse(MioponAPI api) {
                // Returns HTML instead of JSON in place of a real response.
                return MioponAPI.Fact.fromJson("<html>maintenance</html>", CouponResponse.class);
            }
        };
        garbled.tryGet(-1, -1);
        // A response that does not parse maps to status 4000.
        assertEquals(4000, garbled.getExitStatus());
    }

    @Test
    public void refusedPasswordRenouncesTheCredentials() throws Exception {
        dataset.pref.setCredentials(new Credentials("mio0123456", "wrong"));
        GetCoupon get = new GetCoupon(app);
        offMain(() -> get.tryGet(-1, -1));
        // The site refuses the wrong password with status 403, and the stored credentials are
        // removed.
        assertEquals(403, get.getExitStatus());
        assertNull(dataset.pref.getCredentials());
    }

    @Test
    public void cleanupRunsOnceADayOrWhenTheClockWentBack() {
        long now = System.currentTimeMillis();
        TrafficLog old = new TrafficLog();
        old.setValues(now - 3 * DAY, new long[3]);
        old.insert(dataset.getDatabase());
        // The last cleanup was an hour ago, which is too recent, so the 3-day-old log stays.
        dataset.pref.setLastCleanupTime(now - 3600000L);
        CleanupTask.cleanupDB(app);
        assertEquals(now - 3 * DAY, TrafficLog.getFirst(dataset.getDatabase(), 0).getTime());
        // A last cleanup two days ahead means the clock went back, so cleanup runs and the old log
        // goes.
        dataset.pref.setLastCleanupTime(now + 2 * DAY);
        CleanupTask.cleanupDB(app);
        assertTrue(TrafficLog.getFirst(dataset.getDatabase(), 0).getTime() > now - 2 * DAY);
    }

    /** The switch-off as recorded yesterday, by the user or by the service, and nothing since. */
    private void switchedOffYesterday(boolean byUser) {
        // Forgets cached facts so updates read the statement inserted below.
        dataset.invalidateAccount();
        Statement s = Statement.fromFact(new CouponSwitchRequest(HDO, false), byUser);
        // Backdated by a day before the insert, so it reads as yesterday's switch-off.
        s.time = new Date(System.currentTimeMillis() - DAY);
        s.insert(dataset.getDatabase());
    }

    /** The phone's mobile counters grow by this many bytes before the next sample. */
    static void addMobileBytes(int more) {
        sMobileBytes += more;
        // Mobile and total rx grow together, so all these bytes count as mobile traffic.
        ShadowTrafficStats.setMobileRxBytes(sMobileBytes);
        ShadowTrafficStats.setTotalRxBytes(sMobileBytes);
    }

    /** The scraper waits for the main thread, so the tasks run on another one, as in MainService. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        // Runs on a new thread so this thread stays free to serve the scraper's waits on the main
        // looper.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        while (!task.isDone()) {
            // Runs the tasks posted to the main looper; without this the worker would not
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns the result, or rethrows a failure of work wrapped in an ExecutionException.
        return task.get();
    }

    public static void offMain(Runnable work) throws Exception {
        // Wraps the Runnable as a Callable that returns null.
        offMain(() -> {
            work.run();
            return null;
        });
    }
}
