/*
 * Checks getCouponTotalMBWithDataShare on two lines parsed from JSON. The share group's 5000 goes
 * only to the line that owns a member hdo: hdd1 gets 1000 + 200 + 5000 = 6200, while hdd2 stays at
 * its own 300. Without a shareGroup, hdd1 totals 1200. An hdd code that is not in couponInfo
 * throws InvalidServiceCodeException.
 */
package com.lorrator.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MioponAPITest {
    // hdd1: bundle 1000 + sim 200 on hdo1; hdd2: 300 on hdo2. The share group holds hdo1 only.
    private static final String LINES = "\"couponInfo\":["
            + "{\"hddServiceCode\":\"hdd1\",\"coupon\":[{\"type\":\"bundle\",\"volume\":1000}],"
            + "\"hdoInfo\":[{\"hdoServiceCode\":\"hdo1\",\"coupon\":[{\"type\":\"sim\",\"volume\":200}]}]},"
            + "{\"hddServiceCode\":\"hdd2\",\"hdoInfo\":[{\"hdoServiceCode\":\"hdo2\",\"coupon\":[{\"type\":\"sim\",\"volume\":300}]}]}]";

    /**
     * The tests append a shareGroup to LINES before the closing brace is added here.
     */
    private static MioponAPI.CouponResponse response(String json) {
        return MioponAPI.Fact.fromJson("{" + json + "}", MioponAPI.CouponResponse.class);
    }

    @Test
    public void totalCountsTheShareGroupOfTheLineOnly() throws Exception {
        MioponAPI.CouponResponse r = response(LINES
                + ",\"shareGroup\":[{\"groupMember\":[\"hdo1\"],\"coupon\":[{\"volume\":5000}]}]");
        assertEquals(6200, MioponAPI.getCouponTotalMBWithDataShare(r, "hdd1"));
        assertEquals(300, MioponAPI.getCouponTotalMBWithDataShare(r, "hdd2"));
    }

    @Test
    public void totalWithoutShareGroupIsTheLineTotal() throws Exception {
        assertEquals(1200, MioponAPI.getCouponTotalMBWithDataShare(response(LINES), "hdd1"));
    }

    @Test(expected = MioponAPI.InvalidServiceCodeException.class)
    public void unknownHddCodeThrows() throws Exception {
        MioponAPI.getCouponTotalMBWithDataShare(response(LINES), "hdd9");
    }
}
