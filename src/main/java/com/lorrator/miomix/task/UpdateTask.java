/*
 * Runs one periodic update cycle: it refreshes coupon and packet data, feeds the current coupon
 * status into traffic accounting, decides whether coupon use should be on, sends a switch request
 * when that differs from the current state, and returns the wait before the next cycle. The
 * decision combines the quota, the daily reset and an optional speed-based control that counts
 * consecutive busy samples in static state. The obtain helpers fill an optional Bundle with
 * statements, timestamps and traffic totals under short keys. The static fields have no locking of
 * their own: update uses sIntCnt, sNow and sCalendar only while holding the manager's monitor, but
 * writes sLastIntervalMillis after releasing it.
 */
package com.lorrator.miomix.task;

import static com.lorrator.miomix.dataset.DatasetManager.COUPON_ACCESS;
import static com.lorrator.miomix.dataset.DatasetManager.COUPON_SUCCESS;
import static com.lorrator.miomix.dataset.DatasetManager.COUPON_SWITCH_REQUEST;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Pair;

import com.lorrator.miomix.AppUtils;
import com.lorrator.miomix.dataset.CouponStatus;
import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.utils.MioponAPI.CouponResponse;
import com.lorrator.utils.MioponAPI.CouponSwitchRequest;
import com.lorrator.utils.MioponAPI.PacketResponse;
import com.lorrator.utils.MioponAPI.ServiceCodes;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class UpdateTask {
    private static final String TAG = "UpdateTask";

    /**
     * Counts consecutive intelligent-control samples above 30 kbps, and a count of 4 or more turns
     * coupon use off. A burst forces it to 4, and a quiet sample resets it to 0.
     */
    private static int sIntCnt = 0; // Emulate Leaky-Bucket

    private static long sLastIntervalMillis = 900000L; // 15 min
    /**
     * Shared across calls; isPeakTime overwrites its time on every use.
     */
    private static final Calendar sCalendar = new GregorianCalendar();
    private static final Date sNow = new Date();

    private static boolean isPeakTime(Date date) {
        Calendar c = UpdateTask.sCalendar;
        c.setTime(date);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Peak means a weekday during the 12:00 hour. Monday 12:30 gives 1 + 1 = 2, which is over
        // 1, so true; Saturday 12:30 gives 0 + 1, false; Monday 13:00 gives 1 + 0, false.
        int day = 0, time = hour % 24 == 12 ? 1 : 0;
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SATURDAY:
                break;

            case Calendar.SUNDAY:
                break;

            default:
                day = 1;
                break;
        }

        return day + time > 1; // day && time
    }

    public static void obtainCoupon(Context context, Bundle result, boolean adhoc) {
        GetCoupon gc = new GetCoupon(context);
        // Coupon is fetched before packet, and both pass through GetTask throttling, so either may
        // return stored data rather than a fresh response.
        Pair<CouponResponse, Integer> couponResult = gc.getAsync(adhoc);

        GetPacket gp = new GetPacket(context);
        Pair<PacketResponse, Integer> packetResult = gp.getAsync(adhoc);

        // Fetching happens even without a Bundle, so callers that pass null still refresh the
        // store.
        if (result == null) {
            return;
        }

        DatasetManager manager = DatasetManager.getInstance(context);
        result.putSerializable("c", manager.getStatement(CouponResponse.class));
        result.putSerializable("p", manager.getStatement(PacketResponse.class));
        result.putSerializable("s", manager.getStatement(CouponSwitchRequest.class));
        // Timestamps go out as epoch milliseconds: z is the last switch request, w the last coupon
        // success and k the last coupon access.
        result.putLong("z", manager.getTimestamp(COUPON_SWITCH_REQUEST).getTime());
        result.putLong("w", manager.getTimestamp(COUPON_SUCCESS).getTime());
        result.putLong("k", manager.getTimestamp(COUPON_ACCESS).getTime());
        result.putSerializable("d", manager.getDefaultServiceCodes());

        // Only ad-hoc calls report an error, and only one of them: a coupon error takes precedence
        // over a packet error.
        if (adhoc) {
            if (couponResult.second != 1000) {
                result
                    .putString("x", GetTask.getErrorMessage(context, couponResult.second));
            } else if (packetResult.second != 1000) {
                result
                    .putString("x", GetTask.getErrorMessage(context, packetResult.second));
            }
        }
    }

    public static void obtainQuota(Context context, Bundle result) {
        if (result != null) {
            DatasetManager manager = DatasetManager.getInstance(context);
            Quota quota = manager.getQuota();
            result.putSerializable("q", quota);
            // b is the coupon traffic since the quota's start, the same figure
            // isQuotaLimitExceeded compares.
            result
                .putLong("b", manager.traffic.getCouponConsumption(quota.getSince()));
        }
    }

    public static void obtainTrafficToday(Context context, Bundle result) {
        if (result != null) {
            DatasetManager manager = DatasetManager.getInstance(context);
            Date today = manager.pref.getTrafficMonitorStartAt();
            // Totals count from the traffic monitor's start date; type 1 is stored as coupon use
            // and type 0 as non-coupon use.
            long couponConsumption = manager.traffic.getTotalBytes(today, 1);
            long nonCouponConsumption = manager.traffic.getTotalBytes(today, 0);

            result.putLong("o", couponConsumption);
            result.putLong("f", nonCouponConsumption);
        }
    }

    public static long update(Context context, Bundle result) {
        final long startTime = System.currentTimeMillis();
        final DatasetManager manager = DatasetManager.getInstance(context);
        Credentials c = manager.pref.getCredentials();
        boolean coupon, intention = false;

        long interval;

        // Without credentials this returns -1 and leaves sLastIntervalMillis untouched; the same
        // happens below when no default service codes are stored.
        if (c == null) {
            return -1;
        }

        synchronized (manager) {
            AppUtils.displayPerformanceLog(TAG, startTime, "getLastGetCouponRequestTime");
            // adhoc false applies the regular 2 h throttle, so most cycles reuse stored coupon
            // data unless that statement is invalid.
            obtainCoupon(context, result, false);
            AppUtils.displayPerformanceLog(TAG, startTime, "GetCoupon");
            ServiceCodes codes = manager.getDefaultServiceCodes();
            if (codes == null) {
                return -1;
            }
            AppUtils.displayPerformanceLog(TAG, startTime, "getDefaultServiceCodes");
            CouponStatus cs = manager.getCouponStatus(codes.hdo);
            AppUtils.displayPerformanceLog(TAG, startTime, "getCouponStatus");
            // coupon is read right after this call, so it reflects the traffic state after cs is
            // applied.
            manager.traffic.update(context.getApplicationContext(), cs);
            AppUtils.displayPerformanceLog(TAG, startTime, "traffic.update");
            coupon = manager.traffic.getTrafficType() == 1;
            AppUtils.displayPerformanceLog(TAG, startTime, "getTrafficType");
            long gap = manager.getMillisSince(COUPON_SWITCH_REQUEST);
            AppUtils.displayPerformanceLog(TAG, startTime, "getMillisSince");

            Quota dailyQuota = manager.getQuota();

            // BEGIN Update DailyQuota
            boolean quotaRunningOut = false;
            long todayConsumption = 0;
            if (dailyQuota.isEnabled()) {
                boolean manual = cs.manual();
                todayConsumption =
                    manager.traffic.getCouponConsumption(dailyQuota.getSince());
                // This counts only when consumption strictly exceeds the quota, whereas
                // isQuotaLimitExceeded also fires on equality.
                quotaRunningOut = dailyQuota.getBytes() < todayConsumption;
                AppUtils.displayPerformanceLog(TAG, startTime, "getCouponConsumption");
                if (quotaRunningOut) {
                    intention = false;
                } else if (dailyQuota.isDaily() && !manual && dailyQuota.getSince()
                    .after(cs.time())) {
                    // When a daily quota period began after the last recorded status and no manual
                    // choice was made, coupon use turns back on for the new period.
                    intention = true;
                } else {
                    intention = coupon;
                }
            } else {
                intention = coupon;
            }
            AppUtils.displayPerformanceLog(TAG, startTime, "Update DailyQuota");

            boolean useIntelligentControl = manager.pref.getIntelligentControlEnabled();
            // Intelligent control is skipped once the quota runs out, so the off decision above
            // stands; otherwise its result replaces every quota-based decision.
            if (useIntelligentControl & !quotaRunningOut) {
                double kbLast30sec = manager.traffic.getKbpsMean(3, 30);
                sNow.setTime(startTime);
                // A burst over 450 kbps off-peak or over 700 kbps at peak forces the count to 4
                // and switches coupon use off at once, while steady traffic over 30 kbps needs
                // four busy samples in a row. Counts 1, 2 and 3 keep intention true; the fourth
                // makes 4 > 3, so it becomes false.
                if (!isPeakTime(sNow) /* non-peak hours */ && kbLast30sec > 450) {
                    sIntCnt = 4;
                } else if (isPeakTime(sNow) /* peak hours */ && kbLast30sec > 700) {
                    sIntCnt = 4;
                } else if (kbLast30sec > 30) {
                    sIntCnt++;
                } else {
                    sIntCnt = 0;
                }
                intention = sIntCnt <= 3;
            }
            AppUtils.displayPerformanceLog(TAG, startTime, "Intelligent Control");

            // A switch is sent only when the decision differs from the current state and more than
            // a minute has passed since the last switch request.
            if (gap > DateUtils.MINUTE_IN_MILLIS && intention != coupon) {
                CouponSwitchRequest request = new CouponSwitchRequest(codes.hdo, intention);
                // Passing the same Bundle lets setCoupon overwrite the s and z that obtainCoupon
                // wrote, and add x on failure.
                CouponSwitchTask.setCoupon(context, result, request, false);
            }
            AppUtils.displayPerformanceLog(TAG, startTime, "CouponSwitchRequest");

            obtainTrafficToday(context, result);

            // Traffic type 2 stops scheduling; for other types the first setting that applies
            // picks the poll interval.
            switch (manager.traffic.getTrafficType()) {
                case 2:
                    interval = -1; // no further updates
                    break;
                default:
                    // By default it'll try to refresh consumption between proper intervals.
                    // - DailyQuota: 15 mins
                    // - (obtaining CouponState): 15 secs
                    if (useIntelligentControl) {
                        // 15 s is also the floor of the clamp below.
                        interval = 15000L;
                    } else if (manager.pref.isTrafficMonitorEnabled()) {
                        // The interval is read in seconds from preferences and converted to ms; it
                        // is still clamped to between 15 s and 15 min below.
                        interval = (long) manager.pref.getTrafficMonitorIntervalSecs() * 1000;
                    } else if (dailyQuota.isEnabled() && coupon) {
                        double last1hrMean = manager.traffic.getKbpsMean(4, 3600);
                        double last30sMean = manager.traffic.getKbpsMean(4, 30);
                        long maxQuota = dailyQuota.getBytes();
                        // This is 5% of the remaining quota in kilobit-milliseconds: bytes / 1024
                        // * 8 gives kilobits, and * 1000 makes division by a kbps rate yield ms.
                        // With 10,240,000 bytes left, that is 10,000 * 1000 * 8 * 0.05 =
                        // 4,000,000; at 400 kbps the result is 10,000 ms, which the clamp raises
                        // to 15,000.
                        float usable = (maxQuota - todayConsumption) / 1024.0f * 1000.0f * 8.0f * 0.05f;
                        // The higher of the hourly and 30 s means is used, so either a sustained
                        // load or a recent burst shortens the interval.
                        double rate = last1hrMean > last30sMean ? last1hrMean : last30sMean;

                        if (rate > 0) {
                            // Time to use up 5% of the remaining quota at the current rate; none
                            // left gives the shortest interval.
                            interval = (long) (Math.max(usable, 0) / rate);
                        } else {
                            // With no measured traffic, polling uses the 15 min ceiling.
                            interval = 900000L;
                        }
                    } else {
                        // When no mode needs polling, updates stop.
                        interval = -1;
                    }
                    break;
            }
        }

        // Negative values (no further updates) pass unclamped. 5,000 becomes 15,000; 40,000 stays.
        if (interval < 0) {
            sLastIntervalMillis = interval;
        } else if (interval < 15000L) {
            sLastIntervalMillis = 15000L;
        } else if (interval > 900000L /* 15 mins */) {
            sLastIntervalMillis = 900000L;
        } else {
            sLastIntervalMillis = interval;
        }

        return sLastIntervalMillis;
    }
}
