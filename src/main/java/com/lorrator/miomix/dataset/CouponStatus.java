/*
 * Reports whether the coupon for one service code is on (1), off (0) or unknown (-1), and when it
 * was last switched. It works from the latest stored coupon response and the latest switch
 * request. A valid switch request that is newer than the response takes precedence over it.
 */
package com.lorrator.miomix.dataset;

import com.lorrator.utils.MioponAPI;

import java.io.Serializable;
import java.util.Date;

public class CouponStatus implements Serializable {
    private Statement mResponse, mRequest;
    private String mHdo;

    public CouponStatus(Statement response, Statement request, String hdo) {
        mResponse = response;
        mRequest = request;
        mHdo = hdo;
    }

    public boolean manual() {
        return mRequest.isManual();
    }

    public int onoff() {
        int status;
        try {
            if (mResponse.isValid()) {
                status = mResponse.getFact(MioponAPI.CouponResponse.class)
                        .hdQ(mHdo).couponUse ? 1 : 0;
            } else {
                status = -1;
            }
        } catch (MioponAPI.InvalidServiceCodeException e) {
            status = -1;
        }
        // The request overrides only when it is valid and strictly newer than the response;
        // otherwise the response result stands, even when it is -1.
        if (!mRequest.isValid() || !mRequest.time.after(mResponse.time)) {
            return status;
        }
        MioponAPI.CouponSwitchRequest request = mRequest.getFact(MioponAPI.CouponSwitchRequest.class);
        // If the request has no entry for this code, the status taken from the response is kept.
        try {
            status = request.hdQ(mHdo).couponUse ? 1 : 0;
        } catch (MioponAPI.InvalidServiceCodeException e) {
        }
        return status;
    }

    public Date time() {
        if (mRequest.isValid()) {
            return mRequest.getTime();
        } else {
            return new Date(0);
        }
    }
}
