/*
 * Sends a coupon on/off switch request to the service, records the outcome in the shared
 * DatasetManager and writes what the UI needs into an optional Bundle. setCoupon holds the
 * manager's monitor for the whole exchange, so it cannot interleave with other tasks that lock the
 * same manager. ready() throttles by the time since the last switch request. isQuotaLimitExceeded
 * compares an enabled quota with the coupon traffic used since the quota's start.
 */
package com.lorrator.miomix.task;

import static com.lorrator.miomix.dataset.DatasetManager.COUPON_SUCCESS;
import static com.lorrator.miomix.dataset.DatasetManager.COUPON_SWITCH_REQUEST;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.lorrator.miomix.R;
import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.utils.MioponAPI;
import com.lorrator.utils.MioponAPI.CouponSwitchRequest;
import com.lorrator.utils.MioponAPI.HdQInfoSimple;

import java.io.IOException;

public abstract class CouponSwitchTask {

    public static boolean ready(DatasetManager manager) {
        // The default gap is 60,001 ms, just over a minute; ready is true only once strictly more
        // than that has passed since the last recorded switch request.
        return ready(manager, 60001L);
    }

    public static boolean ready(DatasetManager manager, long interval) {
        long millis = manager.getMillisSince(DatasetManager.COUPON_SWITCH_REQUEST);
        return millis > interval;
    }

    public static Boolean isQuotaLimitExceeded(DatasetManager manager) {
        Quota quota = manager.getQuota();

        if (quota.isEnabled()) {
            long quotaBytes = quota.getBytes();
            long consumption = manager.traffic.getCouponConsumption(quota.getSince());
            // A quota of zero or less never counts as exceeded; the check is inclusive, so a 500
            // MB quota with exactly 500 MB consumed returns true.
            return quotaBytes > 0 && quotaBytes <= consumption;
        }

        return Boolean.FALSE;
    }

    public static String getErrorMessage(Context context, int responseCode) {
        // Any code without a case, success codes included, gets the generic unknown-error message.
        switch (responseCode) {
            case MioponAPI.HS_INVALID_TOKEN:
                return context.getString(R.string.mio_error_403);
            case MioponAPI.HS_TOO_MANY_REQUESTS:
                return context.getString(R.string.mio_error_429);
            case MioponAPI.HS_INTERNAL_SERVER_ERROR:
                return context.getString(R.string.mio_error_500);
            case MioponAPI.HS_UNDER_MAINTENANCE:
                return context.getString(R.string.mio_error_503);
            default:
                return context.getString(R.string.mio_error_unknown);
        }
    }

    public static void setCoupon(
        Context context, Bundle result, CouponSwitchRequest intention, boolean offerResult) {
        DatasetManager manager = DatasetManager.getInstance(context);

        synchronized (manager) {
            Credentials c = manager.pref.getCredentials();
            MioponAPI api = new MioponAPI(c.id, c.pass);

            try {
                MioponAPI.Response response = api.setCoupon(context, intention);
                if (response.isSuccess()) {
                    // No successful access since the last switch request: merge the
                    // last known switch state into this request.

                    if (manager.getMillisSince(COUPON_SUCCESS) > manager.getMillisSince(
                        COUPON_SWITCH_REQUEST)) {
                        // The last stored switch request supplies values for service codes this
                        // intention lacks: a code the intention already holds has its own
                        // couponUse written back unchanged, while a code that throws
                        // InvalidServiceCodeException takes the stored value.
                        CouponSwitchRequest r = manager.getFact(
                            CouponSwitchRequest.class);
                        if (r != null) {
                            for (HdQInfoSimple q : r.hdQ()) {
                                boolean couponUse;
                                try {
                                    couponUse = intention.hdQ(q.getServiceCode()).couponUse;
                                } catch (MioponAPI.InvalidServiceCodeException e) {
                                    // leave it as it is.
                                    couponUse = q.couponUse;
                                }
                                intention.setCouponOnOff(q.getServiceCode(), couponUse);
                            }
                        }
                    }
                    // Storing the merged intention makes it the state that the next merge and the
                    // getStatement call below read.
                    manager.offer(intention, offerResult);

                    if (result != null) {
                        result.putSerializable("s", manager.getStatement(CouponSwitchRequest.class));
                    }
                } else {
                    // A 403 clears the stored credentials instead of storing the response; GetTask
                    // then ends with status 3000 and contacts nothing until new credentials are
                    // set.
                    if (response.responseCode == MioponAPI.HS_INVALID_TOKEN) {
                        manager.pref.renounceCredentials();
                    } else {
                        manager.offer(response, offerResult);
                    }
                    if (result != null) {
                        result.putSerializable("x", getErrorMessage(context, response.responseCode));
                    }
                }

                if (result != null) {
                    // Key z is written after both success and HTTP failure, but not when an
                    // exception is thrown.
                    result.putLong("z", manager.getTimestamp(COUPON_SWITCH_REQUEST).getTime());
                }
            } catch (IOException e) {
                if (result != null) {
                    result.putString("x", context.getString(R.string.mio_error_network));
                }
            } catch (JsonSyntaxException e) {
                if (result != null) {
                    result.putSerializable("e", e);
                }
            }
        }
    }
}
