/*
 * Exercises MainService directly: a service created by Robolectric, a local site server with its
 * default data, and WorkManager run inline through a delegate. Commands go in through
 * onStartCommand, and awaitService then waits for a refresh reply through the bound Messenger
 * before anything is checked. Results are read from the notification manager's shadow, toasts, the
 * dataset's stored facts, and a fresh fetch from the site through GetCoupon.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.FrameLayout;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Pref;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.utils.MioScraper;
import com.lorrator.utils.MioponAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import browser.ShadowPageWebView;
import site.SiteServer;

/** MainService's jobs: the notification's on/off button, the switch broadcasts, re-posting, shutdown, the worker. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private static final String HDO = "hdo11110001"; // the site's first line, taken as the default
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system NotificationManager, where notification 1 is the one the service posts.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private SiteServer site;
    private WorkManagerImpl workManager;
    private DatasetManager dataset;
    private ServiceController<MainService> controller;
    private MainService service;
    /**
     * A running total that recordMobileBytes only adds to, so the shadow counters never go
     * backwards.
     */
    private static int sMobileBytes = 0;

    @Before
    public void setUp() throws Exception {
        site = SiteServer.start(0, SiteServer.DEFAULT_DATA);
        System.setProperty(ShadowPageWebView.SITE_PROPERTY, site.url());
        // WorkManager run inline in this process (the app names a process of its own for it).
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Built by hand and set as the delegate so the app's WorkManager calls reach this inline
        // instance.
        workManager = new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true);
        WorkManagerImpl.setDelegate(workManager);
        dataset = DatasetManager.getInstance(app);
        dataset.pref.setCredentials(new Credentials("mio0123456", "coupon-pass"));
        dataset.pref.put("pref_foreground_service", true);
        // The dataset singleton is not reset in this class, so its cached state is cleared here
        // instead.
        dataset.pref.wipeCache();
        new Pref(app).put("pref_foreground_service", true);
        dataset.invalidateAccount();
        dataset.setQuota(Quota.DISABLED);
        MioScraper.removeAllCookies();
        // create() only; no start command runs until a test calls start.
        controller = Robolectric.buildService(MainService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        site.stop();
        System.clearProperty(ShadowPageWebView.SITE_PROPERTY);
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void notificationButtonSwitchesTheLineAndRefusesASecondSwitchWithinAMinute() throws Exception {
        // Tests first start with "u" set, after which notification 1 exists.
        start(new Intent().putExtra("u", true));
        Notification n = notifications.getNotification(1);
        assertEquals(R.drawable.ic_notify_on, n.getSmallIcon().getResId());

        // pressButton returns the intent the button would send; it is delivered through start like
        // any other command.
        start(pressButton(n));
        MioponAPI.CouponSwitchRequest sent = dataset.getFact(MioponAPI.CouponSwitchRequest.class);
        assertFalse(sent.hdQ(HDO).couponUse);
        // The stored request is marked manual, and the site itself now reports coupon use off.
        assertTrue(dataset.getStatement(MioponAPI.CouponSwitchRequest.class).isManual());
        assertFalse(fetchFromSite().hdQ(HDO).couponUse);
        n = notifications.getNotification(1);
        assertEquals(R.drawable.ic_notify_off, n.getSmallIcon().getResId());

        // Pressed again at once: CouponSwitchTask.ready wants a minute since the last request.
        start(pressButton(n));
        assertEquals(app.getString(R.string.popup_set_coupon_status_cannot_set_title), ShadowToast.getTextOfLatestToast());
        assertFalse(fetchFromSite().hdQ(HDO).couponUse);
    }

    @Test
    public void exceededQuotaBlocksSwitchingOnButNotOff() throws Exception {
        start(new Intent().putExtra("u", true));
        // 2000 coupon bytes recorded after a 1000-byte quota began
        dataset.setQuota(new Quota(AppUtils.now(), 1000, false));
        // Three samples, 0, 0, then 2000 more bytes, all after the quota began, so 2000 bytes
        // count against the 1000-byte quota.
        recordMobileBytes(0);
        recordMobileBytes(0);
        recordMobileBytes(2000);

        start(new Intent().putExtra("setCoupon", true).putExtra("userInteraction", true));
        assertEquals(app.getString(R.string.popup_data_limit_exceeded), ShadowToast.getTextOfLatestToast());
        // Switching on is refused with a toast, and no request is stored.
        assertNull(dataset.getFact(MioponAPI.CouponSwitchRequest.class));

        start(new Intent().putExtra("setCoupon", false).putExtra("userInteraction", true));
        // Switching off under the same quota still stores a request.
        assertFalse(dataset.getFact(MioponAPI.CouponSwitchRequest.class).hdQ(HDO).couponUse);
    }

    @Test
    public void switchOffBroadcastReachesTheSite() throws Exception {
        start(new Intent().putExtra("u", true));
        // setPackage limits delivery to this app, where the service's receiver gets it.
        app.sendBroadcast(new Intent(service.REQUEST_FOR_SWITCH_OFF).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the receiver first; awaitService then makes sure the switch it started has
        // finished before the site is read.
        awaitService();
        assertFalse(fetchFromSite().hdQ(HDO).couponUse);
    }

    @Test
    public void deletedNotificationIsPostedAgain() throws Exception {
        start(new Intent().putExtra("u", true));
        Notification n = notifications.getNotification(1);
        app.getSystemService(NotificationManager.class).cancel(1);
        // Replays the notification's delete intent as a start command; the service posts
        // notification 1 again.
        start(shadowOf(n.deleteIntent).getSavedIntent());
        assertNotNull(notifications.getNotification(1));
    }

    @Test
    public void disabledServiceShutsDownOnItsNextStart() throws Exception {
        new Pref(app).put("pref_foreground_service", false);
        // With the switch off, a start with "d" makes the service stop itself; the loop does not
        // idle the main looper and waits up to about five seconds.
        service.onStartCommand(new Intent().putExtra("d", true), 0, 1);
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void workerStartsTheServiceToRefreshOrCancelsItsScheduleWhenDisabled() throws Exception {
        start(new Intent().putExtra("u", true)); // fresh data: the worker's own fetch is not due yet
        // Cleared so the only started service left is the worker's.
        shadowOf(app).clearStartedServices();
        workManager.enqueue(OneTimeWorkRequest.from(MioponUpdateWorker.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // The worker starts MainService with both "u" and "d" set.
        assertTrue(started.getBooleanExtra("u", false));
        assertTrue(started.getBooleanExtra("d", false));

        dataset.pref.put("pref_foreground_service", false);
        // The cache is wiped so the changed switch is read afresh.
        dataset.pref.wipeCache();
        workManager.enqueue(OneTimeWorkRequest.from(MioponUpdateWorker.class));
        shadowOf(Looper.getMainLooper()).idle();
        // With the switch off the worker starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        // MainService.onCreate scheduled the periodic update; the worker cancelled it.
        assertEquals(WorkInfo.State.CANCELLED,
                workManager.getWorkInfosForUniqueWork(MioponUpdateWorker.WORK_NAME).get().get(0).getState());
    }

    /** Clicks the on/off button of the notification's view and returns the intent it sends. */
    private Intent pressButton(Notification n) {
        shadowOf(app).clearStartedServices();
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the button's
        // click can be performed.
        n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.button).performClick();
        return shadowOf(app).getNextStartedService();
    }

    /** Delivers a start command and waits until the service's handler has done it. */
    private void start(Intent intent) throws Exception {
        // Flags 0 and start id 1 for every command.
        service.onStartCommand(intent, 0, 1);
        awaitService();
    }

    /**
     * Sends the screen's refresh command (1) as MainActivity does and waits for the reply; the
     * handler takes commands in order, so every earlier one is done then. The scraper's page work
     * runs on this (main) thread meanwhile.
     */
    private void awaitService() throws Exception {
        Bundle[] reply = new Bundle[1];
        Message msg = Message.obtain(null, 1);
        // The reply handler runs on the main looper, so the loop below idles it; its callback
        // returns true once a bundle has arrived.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> (reply[0] = (Bundle) m.obj) != null));
        new Messenger(service.onBind(new Intent(app, MainService.class))).send(msg);
        // Up to 6000 rounds of 10 ms, about a minute.
        for (int i = 0; i < 6000 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(reply[0]);
    }

    /** A traffic sample as the service records it, after this many more mobile bytes (counters only grow). */
    private void recordMobileBytes(int more) {
        sMobileBytes += more;
        // Both receive counters are set to the same running total before the dataset records a
        // sample for the default line's coupon status.
        ShadowTrafficStats.setMobileRxBytes(sMobileBytes);
        ShadowTrafficStats.setTotalRxBytes(sMobileBytes);
        dataset.traffic.update(app, dataset.getCouponStatus(HDO));
    }

    /** The line's state as the site reports it now, through the app's own fetch. */
    private MioponAPI.CouponResponse fetchFromSite() throws Exception {
        com.lorrator.miomix.task.GetCoupon get = new com.lorrator.miomix.task.GetCoupon(app);
        // tryGet runs on its own thread while this thread keeps idling the main looper, so the
        // fetch's main-thread work can progress.
        Thread t = new Thread(() -> get.tryGet(-1, -1));
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return get.getResult();
    }
}
