/*
 * Home screen. loadData runs on the loader thread and first checks the coupon status. It then
 * builds a coupon summary, a traffic frame for each hdQ entry of the default hdd whose service
 * code equals the default hdo, and a spacer. The status also sets the action button mode, and
 * tapping a frame or the summary opens the traffic history or the plan detail screen.
 */
package com.lorrator.miomix.fragment;

import android.content.Context;
import android.os.Bundle;

import com.lorrator.miomix.R;
import com.lorrator.miomix.dataset.CouponStatus;
import com.lorrator.miomix.dataset.Pref;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.miomix.uicomponent.Component;
import com.lorrator.miomix.uicomponent.CouponSummary;
import com.lorrator.miomix.uicomponent.Frame;
import com.lorrator.miomix.uicomponent.TrafficTable;
import com.lorrator.miomix.uicomponent.VSpace;
import com.lorrator.utils.MioponAPI.CouponResponse;
import com.lorrator.utils.MioponAPI.HdQInfo;
import com.lorrator.utils.MioponAPI.InvalidServiceCodeException;
import com.lorrator.utils.MioponAPI.PacketLogInfo;
import com.lorrator.utils.MioponAPI.PacketResponse;
import com.lorrator.utils.MioponAPI.ServiceCodes;

import java.util.LinkedList;
import java.util.List;

public class HomeFragment extends ComponentFragment {
    private CouponStatus mCouponStatus;

    public static HomeFragment newInstance(final Bundle mioponStat) {
        final Bundle args = new Bundle();
        final HomeFragment fragment = new HomeFragment();
        // The key is the one BaseFragment.onAttach reads back.
        args.putBundle(BaseFragment.ARG_MIOPON_STAT, mioponStat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getNavigationItemId() {
        return R.id.nav_home;
    }

    @Override
    public int getDefaultActionButtonMode() {
        // Passes on onoff values 0 and 1; any other value, or no status before loadData has run,
        // gives -1.
        if (mCouponStatus != null) {
            switch (mCouponStatus.onoff()) {
            case 0:
                return 0;
            case 1:
                return 1;
            }
        }
        return -1;
    }

    @Override
    public boolean getToolBarEnabled() {
        return true;
    }

    @Override
    public ComponentFragment.Data loadData(final Context context, final Bundle args) {
        // Kept for getDefaultActionButtonMode, which setData calls once this load finishes.
        mCouponStatus = getCouponStatus();
        // With no status or onoff -1, the error text under key x is shown if present, else the
        // generic server error string.
        if (mCouponStatus == null || mCouponStatus.onoff() == -1) {
            final Bundle mioponStat = getMioponStat();
            if (mioponStat != null) {
                final String errorMessage = mioponStat.getString("x", null);
                if (errorMessage != null) {
                    return getNoData(context, errorMessage);
                }
            }
            return getNoData(context, context.getString(R.string.server_error));
        }
        final List<Component> list = new LinkedList<>();

        final CouponResponse couponResponse = getCouponResponse();
        final PacketResponse packetResponse = getPacketResponse();
        final ServiceCodes serviceCodes = getDefaultServiceCodes();
        final Quota quota = getQuota();
        // Consumption counts as 0 bytes when the quota is disabled.
        final long quotaBytes = quota.isEnabled() ? getQuotaConsumptionBytes() : 0L;
        final CouponSummary couponSummary = new CouponSummary();
        Pref pref = new Pref(context);
        boolean intelligentControlEnabled = pref.getIntelligentControlEnabled();
        int couponOffsetMB = pref.getCouponOffsetValue();
        int couponOffsetDate = pref.getCouponOffsetDate();
        try {
            final String hdd = serviceCodes.hdd;
            final int couponMaxMB = pref.getCouponMaxMB(hdd, couponResponse.hdd(hdd).plan);
            couponSummary.setData(couponResponse, packetResponse, serviceCodes.hdd, quota, quotaBytes, couponMaxMB, intelligentControlEnabled, getLastUpdateTime(), couponOffsetMB, couponOffsetDate);
        } catch (InvalidServiceCodeException ex) {
            // Rethrown unchecked, so loadInBackground catches it and shows the error list with its
            // stack trace.
            throw new RuntimeException(ex);
        }
        list.add(couponSummary);

        if (packetResponse != null && packetResponse.packetLogInfo != null) {
            for (final PacketLogInfo packetLogInfo : packetResponse.packetLogInfo) {
                // Only entries of the default hdd whose code equals the default hdo get a frame; a
                // repeated entry would give a second frame.
                if (packetLogInfo.hddServiceCode.equals(serviceCodes.hdd)) {
                    for (final HdQInfo hdo : packetLogInfo.hdQ()) {
                        final String code = hdo.getServiceCode();
                        if (code.equals(serviceCodes.hdo)) {
                            final Frame frame = new Frame();
                            final TrafficTable table = new TrafficTable();
                            table.addHeader();
                            if (new Pref(context).isTrafficMonitorEnabled()) {
                                // Shifting right by 20 turns bytes into whole MB and drops the
                                // remainder: 5,767,168 bytes give 5 MB.
                                final int on = (int)(getOnUsageToday() >> 20);
                                final int off = (int)(getOffUsageToday() >> 20);
                                table.row().cell("計測値 (本日)", 2).cell(off + " MB", 1).cell(on + " MB", 4);
                            }
                            table.addRows(context, hdo, 4, false);
                            frame.add(table);
                            frame.add(new TrafficTable().addTotalRows(hdo, 3));
                            // onClickComponent reads this tag to know which service code to open.
                            frame.setTag(hdo.getServiceCode());
                            list.add(frame);
                        }
                    }
                }
            }
        }
        list.add(new VSpace());
        return new ComponentFragment.Data(list);
    }

    @Override
    public void onClickComponent(final Component component) {
        if (component instanceof Frame) {
            final Object tag = component.getTag();
            if (tag instanceof String) {
                final String hdoServiceCode = (String)tag;
                final Bundle mioponStat = getMioponStat();
                // The history screen gets only the tapped service code.
                setActivityContent(TrafficHistoryFragment.newInstance(mioponStat, List.of(hdoServiceCode)));
            }
        }
        if (component instanceof CouponSummary) {
            final ServiceCodes data = getDefaultServiceCodes();
            // getDefaultServiceCodes must not return null here.
            setActivityContent(PlanDetailFragment.newInstance(getMioponStat(), data.hdd));
        }
    }
}
