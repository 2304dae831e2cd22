/*
 * Pins MioponAPI's rules with JSON written by hand and parsed through Fact.fromJson. The rules
 * covered are the packet-log offset and its month check, the order of graph values, plan
 * allowances, data-share detection, coupon switch requests, and how an HTTP status picks the
 * response class. The helpers json, log and http build inputs without any network, and LINE is the
 * only data shared between tests.
 */
package com.lorrator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

public class MioponAPIRulesTest {
    /**
     * Wraps a fragment in braces, so each test writes only the top-level fields.
     */
    private static <T extends MioponAPI.Fact> T json(String body, Class<T> cls) {
        return MioponAPI.Fact.fromJson("{" + body + "}", cls);
    }

    /**
     * Only the date and withCoupon vary between entries. withoutCoupon is fixed at 7 and does not
     * show up in the expected totals.
     */
    private static String log(String date, int withCoupon) {
        return "{\"date\":\"" + date + "\",\"withCoupon\":" + withCoupon + ",\"withoutCoupon\":7}";
    }

    @Test
    public void offsetSubtractsCouponUseFromTheDateOnAndAddsHalfTheCouponDays() {
        // There are four hdo entries and one hdu entry. The expected 851 subtracts only the 100
        // and the 50 dated on or after 20240301. The 999 from the day before, the 0 and the entry
        // dated "x" take no part.
        MioponAPI.PacketResponse p = json("\"packetLogInfo\":[{\"hddServiceCode\":\"hdd1\","
                + "\"hdoInfo\":[{\"hdoServiceCode\":\"hdo1\",\"packetLog\":[" + log("20240229", 999) + ","
                + log("20240301", 100) + "," + log("20240302", 0) + "," + log("x", 5) + "]}],"
                + "\"hduInfo\":[{\"hduServiceCode\":\"hdu1\",\"packetLog\":[" + log("20240303", 50) + "]}]}]",
                MioponAPI.PacketResponse.class);
        // 1000 - (100 + 50) + 2 / 2
        assertEquals(851, MioponAPI.getCouponTotalMBWithOffset(p, 1000, 20240301));
        // Without a packet response, the total comes back unchanged.
        assertEquals(1000, MioponAPI.getCouponTotalMBWithOffset(null, 1000, 20240301));
    }

    @Test
    public void offsetAppliesOnlyWhenPositiveAndDatedThisMonth() {
        Calendar c = Calendar.getInstance();
        // Builds a yyyymmdd integer, for example 20240305 for 5 March 2024. Calendar.MONTH counts
        // from zero, hence the +1.
        int today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
        c.add(Calendar.MONTH, -1);
        // Day 28 exists in every month. Calendar.add moves the year back when the current month is
        // January.
        int lastMonth = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + 28;
        // Offsetting needs both a positive amount and a date in the current month. The next two
        // lines fail one condition each.
        assertTrue(MioponAPI.shouldOffset(10, today));
        assertFalse(MioponAPI.shouldOffset(0, today));
        assertFalse(MioponAPI.shouldOffset(10, lastMonth));
    }

    /**
     * One line with remains 0, two line coupons (bundle 1000 to 20240531, topup 500 to 20240430),
     * and a 200 sim coupon on hdo1.
     */
    private static final String LINE = "{\"hddServiceCode\":\"hdd1\",\"plan\":\"Light Start\",\"remains\":0,"
            + "\"coupon\":[{\"type\":\"bundle\",\"volume\":1000,\"expire\":\"20240531\"},"
            + "{\"type\":\"topup\",\"volume\":500,\"expire\":\"20240430\"}],"
            + "\"hdoInfo\":[{\"hdoServiceCode\":\"hdo1\",\"coupon\":[{\"type\":\"sim\",\"volume\":200,\"expire\":\"20240601\"}]}]}";

    @Test
    public void graphValuesAreRemainsSimTotalThenCouponsByDate() throws Exception {
        MioponAPI.CouponResponse r = json("\"couponInfo\":[" + LINE + "],\"shareGroup\":[{\"groupMember\":null},"
                + "{\"groupMember\":[\"hdo1\"],\"coupon\":[{\"type\":\"bundle\",\"volume\":300,\"expire\":\"20240415\"}]}]",
                MioponAPI.CouponResponse.class);
        // The first value matches 5000 − (200 + 300 + 500 + 1000) = 3000. Next comes the sim total
        // of 200. Then come the coupons by expiry: the share group's 300 (20240415), the topup's
        // 500 (20240430) and the bundle's 1000 (20240531).
        assertEquals(Arrays.asList(3000, 200, 300, 500, 1000), MioponAPI.getCouponGraphValues(r, 5000, "hdd1"));
        // With 1000 allowed against 2000 of coupons, the first value is 0 rather than −1000.
        assertEquals(Arrays.asList(0, 200, 300, 500, 1000), MioponAPI.getCouponGraphValues(r, 1000, "hdd1"));
        assertEquals(Arrays.asList(800, 200), MioponAPI.getCouponGraphValuesWithOffset(300, 1200));
        assertEquals(Arrays.asList(1000, 0), MioponAPI.getCouponGraphValuesWithOffset(-5, 100));
    }

    @Test
    public void ecoPlanGraphCountsCouponsDownFromRemains() throws Exception {
        MioponAPI.CouponResponse r = json("\"couponInfo\":[{\"hddServiceCode\":\"hdd1\",\"plan\":\"Eco Minimum\","
                + "\"remains\":500,\"history\":[],\"coupon\":[{\"volume\":400,\"expire\":\"20240502\"},"
                + "{\"volume\":300,\"expire\":\"20240501\"}]}]", MioponAPI.CouponResponse.class);
        // The 9999 allowance does not show in the result. The last two values, 200 and 300, add up
        // to the 500 of remains, and the 300 coupon that expires first is kept whole.
        assertEquals(Arrays.asList(200, 200, 300), MioponAPI.getCouponGraphValues(r, 9999, "hdd1"));
        assertEquals(500, r.hdd("hdd1").getCouponTotalMB());
    }

    @Test
    public void allowanceByPlanName() {
        // Null gives 1000 and an unlisted plan name gives 3072, while the named plans map to their
        // own sizes.
        assertEquals(1000, MioponAPI.getMonthlyAllowanceMegaBytes(null));
        assertEquals(6000, MioponAPI.getMonthlyAllowanceMegaBytes(MioponAPI.PN_LIGHT_START));
        assertEquals(12000, MioponAPI.getMonthlyAllowanceMegaBytes(MioponAPI.PN_FAMILY_SHARE));
        assertEquals(7000, MioponAPI.getMonthlyAllowanceMegaBytes(MioponAPI.PN_ECO_STANDARD));
        assertEquals(3072, MioponAPI.getMonthlyAllowanceMegaBytes("Other"));
    }

    @Test
    public void dataShareIsSetWhenOnlySimCouponsHoldVolume() {
        // The line's only coupon has volume 0, so all the volume sits in the sim coupon on hdo1.
        String simOnly = "\"couponInfo\":[{\"hddServiceCode\":\"hdd1\",\"coupon\":[{\"type\":\"bundle\",\"volume\":0}],"
                + "\"hdoInfo\":[{\"hdoServiceCode\":\"hdo1\",\"coupon\":[{\"type\":\"sim\",\"volume\":200}]}]}]";
        assertTrue(MioponAPI.isDataShareSet(json(simOnly, MioponAPI.CouponResponse.class)));
        // Adding an empty shareGroup array turns the answer to false, so the key itself matters,
        // not only the coupon volumes.
        assertFalse(MioponAPI.isDataShareSet(json(simOnly + ",\"shareGroup\":[]", MioponAPI.CouponResponse.class)));
        assertFalse(MioponAPI.isDataShareSet(json("\"couponInfo\":[" + LINE + "]", MioponAPI.CouponResponse.class)));
    }

    @Test
    public void switchRequestUpdatesHdoInPlaceAndSendsOtherCodesAsHdu() throws Exception {
        MioponAPI.CouponSwitchRequest req = new MioponAPI.CouponSwitchRequest("hdo1", true);
        req.setCouponOnOff("hdu2", true);
        req.setCouponOnOff("hdo1", false);
        assertTrue(new MioponAPI.CouponSwitchRequest().isEmpty());
        MioponAPI.CouponSwitchRequest sent = MioponAPI.Fact.fromJson(req.toJson(), MioponAPI.CouponSwitchRequest.class);
        // There are two entries after three calls. Switching hdo1 again changed its entry instead
        // of adding one, and hdu2, which the constructor did not name, went into hduInfo. Checking
        // after toJson and fromJson tests the sent form, not only the object in memory.
        assertEquals(2, sent.hdQ().size());
        assertEquals(1, sent.couponInfo.get(0).hduInfo.size());
        assertFalse(sent.hdQ("hdo1").couponUse);
        assertTrue(sent.hdQ("hdu2").couponUse);
        // A code that is in neither list is rejected rather than added.
        assertThrows(MioponAPI.InvalidServiceCodeException.class, () -> sent.hdQ("hdo9"));
    }

    private static HttpClient.Response http(int code, String content) {
        HttpClient.Response h = new HttpClient.Response();
        h.responseCode = code;
        h.content = content;
        return h;
    }

    @Test
    public void responseTypeAndCodeComeFromTheHttpStatus() {
        MioponAPI.Response ok = MioponAPI.CouponResponse.fromHttpResponse(http(200, "{\"couponInfo\":[" + LINE + "]}"));
        assertTrue(ok instanceof MioponAPI.CouponResponse);
        assertTrue(ok.isSuccess());
        MioponAPI.Response busy = MioponAPI.CouponResponse.fromHttpResponse(
                http(429, "{\"returnCode\":\"User Limit Exceeded\",\"responseCode\":200}"));
        assertTrue(busy instanceof MioponAPI.CouponResponseFailure);
        assertEquals(429, busy.responseCode);
        assertFalse(busy.isSuccess());
        assertTrue(MioponAPI.PacketResponse.fromHttpResponse(http(503, "{}")) instanceof MioponAPI.PacketResponseFailure);
        // 204 is outside what counts as success here, even though it is a 2xx status.
        assertFalse(MioponAPI.Response.fromHttpResponse(http(204, "{}")).isSuccess());
        // an error status with an empty body is still reported as that status
        assertEquals(500, MioponAPI.CouponResponse.fromHttpResponse(http(500, "")).responseCode);
    }
}
