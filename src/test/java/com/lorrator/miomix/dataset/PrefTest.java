/*
 * Checks that Pref imports keys written to the default shared preferences before it was first
 * created, that the coupon maximum persists across instances, and that setting the notification
 * policy replaces a value already read.
 */
package com.lorrator.miomix.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;


import com.lorrator.utils.MioponAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void importsOldKeysWhenFirstCreated() {
        // Written by the settings screen before the store existed: a list value as text, a switch.
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_update_interval", "15")
                .putBoolean("pref_foreground_service", false).commit();
        // Created after the old values are written, so its first creation imports them: the text
        // 15 becomes 15 minutes, and the switch set to off disables the service.
        Pref pref = new Pref(ctx);
        assertEquals(15, pref.getUpdateIntervalMinutes());
        assertFalse(pref.isServiceEnabled());
    }

    @Test
    public void couponMaxSurvivesNewInstance() {
        // Line total 1000 + 200 with a 5000 share-group coupon beats twice the 1000 MB bundle.
        MioponAPI.CouponResponse r = MioponAPI.Fact.fromJson("{\"couponInfo\":[{\"hddServiceCode\":\"hdd1\","
                + "\"coupon\":[{\"type\":\"bundle\",\"volume\":1000}],\"hdoInfo\":[{\"hdoServiceCode\":\"hdo1\","
                + "\"coupon\":[{\"type\":\"sim\",\"volume\":200}]}]}],"
                + "\"shareGroup\":[{\"groupMember\":[\"hdo1\"],\"coupon\":[{\"volume\":5000}]}]}",
                MioponAPI.CouponResponse.class);
        new Pref(ctx).updateCouponMaxMB(r, System.currentTimeMillis());
        // Read back from a new instance, so the maximum must have been stored, not only cached.
        assertEquals(6200, new Pref(ctx).getCouponMaxMB("hdd1", null));
    }

    @Test
    public void notificationPolicyReadsBackTheNewValue() {
        Pref pref = new Pref(ctx);
        // Read first so a value is cached; the setter must replace it.
        pref.getNotificationPolicy();
        pref.setNotificationPolicy(4);
        assertEquals(4, pref.getNotificationPolicy());
    }
}
