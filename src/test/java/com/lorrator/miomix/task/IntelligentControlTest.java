package com.lorrator.miomix.task;

import static com.lorrator.miomix.task.UpdateTaskTest.HDO;
import static com.lorrator.miomix.task.UpdateTaskTest.addMobileBytes;
import static com.lorrator.miomix.task.UpdateTaskTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Statement;
import com.lorrator.miomix.dataset.TrafficLog;
import com.lorrator.utils.MioponAPI.CouponSwitchRequest;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import browser.ShadowPageWebView;
import site.SiteServer;

/**
 * UpdateTask's intelligent control on the phone's mobile traffic of the last 30 s, off-peak. Its
 * own JVM: the traffic timeline lives in the dataset singleton, and the rates here are measured
 * from logs this test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class IntelligentControlTest {
    private static final int BURST = 600 * 1024 / 8 * 20; // 600 kbps over 20 s
    private static final int STEP = 150 * 1024; // 40 to 60 kbps over 20 to 30 s
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private SiteServer site;
    private DatasetManager dataset;

    @Before
    public void setUp() throws Exception {
        // A zone where it is 18:xx now, outside the weekday peak hour (12:xx).
        int utcHour = Instant.now().atZone(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (18 - utcHour + 36) % 24 - 12)));
        site = SiteServer.start(0, SiteServer.DEFAULT_DATA);
        System.setProperty(ShadowPageWebView.SITE_PROPERTY, site.url());
        dataset = DatasetManager.getInstance(app);
        dataset.pref.setCredentials(new Credentials("mio0123456", "coupon-pass"));
        dataset.pref.put("pref_intelligent_control", true);
        dataset.pref.wipeCache();
    }

    @After
    public void tearDown() {
        site.stop();
        System.clearProperty(ShadowPageWebView.SITE_PROPERTY);
        TimeZone.setDefault(zone);
    }

    @Test
    public void busyLineGoesOffAtOnceOverFourHundredFiftyKbpsOrOnTheFourthBusySample() throws Exception {
        assertEquals(15000L, (long) offMain(() -> UpdateTask.update(app, null))); // polled every 15 s
        offMain(() -> UpdateTask.update(app, null)); // a first sample to count from
        long t0 = System.currentTimeMillis();
        log(t0 - 20000, 0);
        addMobileBytes(BURST);
        Bundle result = new Bundle();
        offMain(() -> UpdateTask.update(app, result));
        // on the first busy sample: the count alone would wait for the fourth
        assertFalse(((Statement) result.getSerializable("s")).getFact(CouponSwitchRequest.class).hdQ(HDO).couponUse);

        // Back on at the site, the account data fetched anew, and the burst before a new window.
        offMain(() -> CouponSwitchTask.setCoupon(app, null, new CouponSwitchRequest(HDO, true), false));
        dataset.invalidateAccount();
        log(t0 - 20001, BURST);
        offMain(() -> UpdateTask.update(app, null)); // quiet: the count starts again
        for (int busy = 1; busy <= 3; busy++) {
            addMobileBytes(STEP);
            offMain(() -> UpdateTask.update(app, null));
            assertNull(dataset.getFact(CouponSwitchRequest.class));
        }
        addMobileBytes(STEP);
        offMain(() -> UpdateTask.update(app, null));
        assertFalse(dataset.getFact(CouponSwitchRequest.class).hdQ(HDO).couponUse);
    }

    /** A stored traffic log: the mobile bytes counted up to that time. */
    private void log(long time, long couponBytes) {
        TrafficLog log = new TrafficLog();
        log.setValues(time, new long[]{0, couponBytes, 0});
        log.insert(dataset.getDatabase());
    }
}
