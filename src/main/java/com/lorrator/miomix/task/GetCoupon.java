/*
 * Fetches coupon information through GetTask's throttled path, measuring elapsed time from the
 * last coupon access.
 */
package com.lorrator.miomix.task;

import android.content.Context;

import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.utils.MioponAPI;
import com.lorrator.utils.MioponAPI.CouponResponse;

import java.io.IOException;

public class GetCoupon extends GetTask<MioponAPI.CouponResponse> {
    private long mIntervalMillis;

    public GetCoupon(Context c) {
        super(c);
        mIntervalMillis = 7200000L; // 2 hours
    }

    @Override
    public Class<CouponResponse> getClassOfResponse() {
        return CouponResponse.class;
    }

    @Override
    public MioponAPI.Response getResponse(MioponAPI api) throws IOException {
        return api.getCoupon(getContext());
    }

    @Override
    public long getMillisSinceLastAccess(DatasetManager manager) {
        // tryGet compares this COUPON_ACCESS age with the interval it was given; the field set in
        // the constructor plays no part in it.
        return manager.getMillisSince(DatasetManager.COUPON_ACCESS);
    }
}
