/*
 * Feeds DatasetManager fixed coupon and packet facts, has a Robolectric-built MainService refresh
 * its notification, and reads back what ShadowNotificationManager recorded under id 1. The first
 * test checks the coupon-status notification's channel, icon, color, ongoing flag, custom-view
 * template, delete intent and the numbers its content view shows. The second checks that without
 * credentials the invalid-token notice is posted only once POST_NOTIFICATIONS is granted.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.utils.MioponAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The notifications MainService posts, as NotificationSetting builds them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {
    /**
     * One hdd with a single bundle coupon of 1000 MB and one line, hdo1, with its coupon on; the
     * JSON uses unquoted keys and single quotes, which Fact.fromJson must accept.
     */
    private static final String COUPON = "{couponInfo:[{hddServiceCode:'hdd1',coupon:[{type:'bundle',volume:1000}],"
            + "hdoInfo:[{hdoServiceCode:'hdo1',number:'09011112222',couponUse:true}]}]}";
    /**
     * One day of traffic for hdo1: 10 MB with coupon and 5 without; the 10 is what the content
     * view shows as "ON: 10 MB".
     */
    private static final String PACKET = "{packetLogInfo:[{hddServiceCode:'hdd1',hdoInfo:[{hdoServiceCode:'hdo1',"
            + "packetLog:[{date:'20240301',withCoupon:10,withoutCoupon:5}]}]}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps each posted notification, so the tests read them back by id.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void refreshPostsTheCouponStatusNotification() {
        DatasetManager dataset = DatasetManager.getInstance(app);
        dataset.pref.setCredentials(new Credentials("id", "pw"));
        dataset.offer(MioponAPI.Fact.fromJson(COUPON, MioponAPI.CouponResponse.class));
        dataset.offer(MioponAPI.Fact.fromJson(PACKET, MioponAPI.PacketResponse.class));
        // Channels are created before the refresh, and the test then checks that both
        // coupon_status_notification and service_status_notification exist.
        NotificationSetting.createNotificationChannel(app);
        Robolectric.buildService(MainService.class).get().refreshNotification(false);

        Notification n = notifications.getNotification(1);
        assertEquals("coupon_status_notification", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("service_status_notification"));
        assertEquals(R.drawable.ic_notify_on, n.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app, R.color.coupon_on), n.color);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_COLORIZED));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.DecoratedCustomViewStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(R.layout.status_large2, n.bigContentView.getLayoutId());
        // apply inflates the RemoteViews into a real view tree so its texts can be read; the total
        // of 1000 comes from the bundle volume above.
        View content = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("1000", ((TextView) content.findViewById(R.id.total_mb)).getText().toString());
        assertEquals("ON: 10 MB", ((TextView) content.findViewById(R.id.six)).getText().toString());
        // Removing the notification tells MainService, which posts it again.
        assertTrue(shadowOf(n.deleteIntent).getSavedIntent().getBooleanExtra("notificationDeleted", false));
    }

    @Test
    public void invalidTokenNoticeOnlyWithNotificationPermission() {
        // No credentials stored: the notice goes out once notifications are allowed.
        DatasetManager.getInstance(app).pref.renounceCredentials();
        Robolectric.buildService(MainService.class).get().refreshNotification(false);
        assertNull(notifications.getNotification(1));

        // After the grant, a fresh service posts the notice, which is recognized by its
        // invalid-token icon.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildService(MainService.class).get().refreshNotification(false);
        assertEquals(R.drawable.ic_invalid_token, notifications.getNotification(1).getSmallIcon().getResId());
    }
}
