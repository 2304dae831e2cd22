/*
 * Builds the account overview screen from the coupon and packet API responses and collects pending
 * coupon on/off changes until the user applies them. loadData() first lists each share group with
 * its members' entries, then each coupon whose entries were not all shown in a group. It records
 * the service codes already shown so no entry appears in both passes. Toggle clicks go into the
 * Edit map, and its size switches the action button between hidden (-1) and apply (2). Applying
 * sends one switch request, clears the map on success, and the map is saved and restored with the
 * instance state.
 */
package com.lorrator.miomix.fragment;

import android.content.Context;
import android.os.Bundle;

import com.lorrator.miomix.AppUtils;
import com.lorrator.miomix.R;
import com.lorrator.miomix.uicomponent.Caption;
import com.lorrator.miomix.uicomponent.Component;
import com.lorrator.miomix.uicomponent.Frame;
import com.lorrator.miomix.uicomponent.HdoEntry;
import com.lorrator.miomix.uicomponent.HorizontalLine;
import com.lorrator.miomix.uicomponent.Toggle;
import com.lorrator.miomix.uicomponent.TrafficTable;
import com.lorrator.miomix.uicomponent.VSpace;
import com.lorrator.miomix.views.ActionButton;
import com.lorrator.utils.MioponAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountOverviewFragment extends ComponentFragment {
    /**
     * Holds pending changes keyed by service code. It is serializable so it survives in the saved
     * instance state.
     */
    public static class Edit implements Serializable {
        public Map<String, Boolean> map;
        private Edit() {
            map = new HashMap<>();
        }
        public void clear() {
            map.clear();
        }

        /**
         * When a different value is already held, the entry is dropped, so switching a toggle and
         * switching it back leaves no pending change. Otherwise the value is stored or
         * overwritten.
         */
        public void put(String serviceCode, Boolean on) {
            if (map.containsKey(serviceCode) && on != map.get(serviceCode)) {
                map.remove(serviceCode);
            } else {
                map.put(serviceCode, on);
            }
        }
    }

    private Edit mEdit;

    public static AccountOverviewFragment newInstance(Bundle statParams) {
        Bundle args = new Bundle();

        AccountOverviewFragment fragment = new AccountOverviewFragment();
        args.putBundle(ARG_MIOPON_STAT, statParams);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Flattens the entries of every coupon into one list. A null response or a null coupon list
     * gives an empty list.
     */
    public List<MioponAPI.HdQInfo> getAllHdo(MioponAPI.CouponResponse resp) {
        if (resp == null) {
            return Collections.emptyList();
        }
        if (resp.couponInfo == null) {
            return Collections.emptyList();
        }

        List<MioponAPI.HdQInfo> list = new ArrayList<MioponAPI.HdQInfo>();
        for (MioponAPI.CouponInfo info : resp.couponInfo) {
            for (MioponAPI.HdQInfo hdq : info.hdQ()) {
                list.add(hdq);
            }
        }
        return list;
    }

    @Override
    public int getDefaultActionButtonMode() {
        // Mode 2 lets the user apply the pending changes, and -1 is used when there are none.
        return mEdit.map.isEmpty() ? -1 : 2;
    }

    @Override
    public int getNavigationItemId() {
        return R.id.nav_account_overview;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.item_name_account_overview);
    }

    @Override
    public void reload(Bundle bundle) {

    }

    @Override
    public Data loadData(Context context, Bundle bundle) {
        MioponAPI.CouponResponse couponResp = getCouponResponse();
        MioponAPI.PacketResponse packetResp = getPacketResponse();
        List<Component> components = new LinkedList<>();

        Toggle.Group group = new Toggle.Group();
        Set<String> visitedHdo = new HashSet<>();

        boolean hasSection = false;
        List<MioponAPI.HdQInfo> allHdo = getAllHdo(couponResp);
        // Share groups are handled first so their members are marked in visitedHdo before the
        // coupon pass.
        List<MioponAPI.ShareGroup> shareGroups = couponResp.shareGroup;
        if (shareGroups != null) {
            for (MioponAPI.ShareGroup shareGroup : shareGroups) {
                // A line separates each section from the one before it, but none is drawn before
                // the first section.
                if (hasSection) {
                    components.add(new HorizontalLine());
                }

                String groupName = shareGroup.groupName;
                if (groupName == null) {
                    groupName = getString(R.string.label_default_group_name);
                }
                components.add(new Caption(groupName));

                // 通信量
                components.add(new Caption(getString(R.string.label_traffic_usage), 2131492897));
                components.add(createShareGroup(context, shareGroup));
                // Frames follow the order of allHdo, and one frame is added for each member code
                // that matches.
                for (MioponAPI.HdQInfo hdq : allHdo) {
                    for (String serviceCode : shareGroup.groupMember) {
                        if (!hdq.getServiceCode().equals(serviceCode)) {
                            continue;
                        }
                        visitedHdo.add(hdq.getServiceCode());
                        Frame frame = new Frame();
                        // The toggle starts checked when the service's coupon status is 1.
                        frame.add(new HdoEntry(group, hdq, getCouponStatus(hdq.getServiceCode()).onoff() == 1, true));
                        // If the packet data is missing or lacks this service, the frame keeps
                        // only the entry.
                        try {
                            MioponAPI.HdQInfo hdqPkt = packetResp.hdQ(hdq.getServiceCode());
                            frame.add(new TrafficTable().addHeader().addRows(getContext(), hdqPkt, 1, false));
                        } catch (NullPointerException | MioponAPI.InvalidServiceCodeException ignored) {
                        }
                        // The tag holds the service code that onClickComponent() uses to open its
                        // traffic history.
                        frame.setTag(hdq.getServiceCode());
                        components.add(frame);
                    }
                }

                hasSection = true;
            }
        }

        List<MioponAPI.CouponInfo> couponInfos = couponResp.couponInfo;
        if (couponInfos != null) {
            for (MioponAPI.CouponInfo couponInfo : couponInfos) {
                // true when every entry of this coupon was already shown in a share group
                boolean allInGroups = true;
                // A coupon with no entries keeps allInGroups true and is skipped as well.
                for (MioponAPI.HdQInfo hdo : couponInfo.hdQ()) {
                    // A single entry missing from the share groups is enough to give the coupon
                    // its own section.
                    allInGroups = allInGroups && visitedHdo.contains(hdo.getServiceCode());
                }
                if (allInGroups) {
                    continue;
                }

                if (hasSection) {
                    components.add(new HorizontalLine());
                }
                components.add(new Caption(AppUtils.toDisplayName(getContext(), couponInfo.plan)));

                components.add(createHddCouponTable(context, couponInfo));
                for (MioponAPI.HdQInfo hdo : couponInfo.hdQ()) {
                    // Only entries not already shown in a share group get a frame here.
                    if (visitedHdo.contains(hdo.getServiceCode())) {
                        continue;
                    }

                    Frame frame = new Frame();
                    boolean on = getCouponStatus(hdo.getServiceCode()).onoff() == 1;
                    frame.add(new HdoEntry(group, hdo, on, true));
                    try {
                        MioponAPI.HdQInfo hdqPkt = packetResp.hdQ(hdo.getServiceCode());
                        frame.add(new TrafficTable().addHeader().addRows(getContext(), hdqPkt, 1, false));
                    } catch (NullPointerException | MioponAPI.InvalidServiceCodeException ignored) {
                    }
                    frame.setTag(hdo.getServiceCode());
                    components.add(frame);
                }

                hasSection = true;
            }
        }
        // A trailing spacer closes the list.
        components.add(new VSpace());

        return new Data(components);
    }

    @Override
    public void onActionButtonClicked(ActionButton button, int actionButtonMode) {
        super.onActionButtonClicked(button, actionButtonMode);
        switch (actionButtonMode) {
            case 2:
                // Without a restored or created Edit there is nothing to send.
                if (mEdit == null) {
                    return;
                }

                MioponAPI.CouponSwitchRequest request = new MioponAPI.CouponSwitchRequest();
                for (Map.Entry<String, Boolean> entry : mEdit.map.entrySet()) {
                    request.setCouponOnOff(entry.getKey(), entry.getValue());
                }
                // No request is sent when the map produced no changes.
                if (request.isEmpty()) {
                    return;
                }

                // On failure the edits and the button stay as they are so the user can try again.
                if (setCouponStatus(request)) {
                    mEdit.clear();
                    setActionButtonMode(-1);
                }
        }
    }

    @Override
    public void onClickComponent(Component c) {
        if (c instanceof Toggle) {
            Toggle toggle = (Toggle) c;
            // Toggle ids are service codes, which become the keys of the switch request.
            String serviceCode = toggle.getId();
            mEdit.put(serviceCode, toggle.isChecked());

            // Size 0 hides the button and the first pending change shows it. Larger sizes are
            // already in mode 2.
            int size = mEdit.map.keySet().size();
            if (size == 0) {
                setActionButtonMode(-1);
            } else if (size == 1) {
                setActionButtonMode(2);
            }
        } else if (c instanceof Frame) {
            try {
                // A tag that is not a String throws ClassCastException, and the click is then
                // ignored.
                String serviceCode = (String) c.getTag();
                setActivityContent(TrafficHistoryFragment.newInstance(getMioponStat(),
                        Collections.singletonList(serviceCode)));
            } catch (ClassCastException ignored) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEdit != null) {
            outState.putSerializable("current_coupon_status", mEdit);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A saved Edit replaces the current one, and saved state without one leaves mEdit as it
        // is. With no saved state, a new Edit is made only if none exists.
        if (savedInstanceState != null) {
            Object savedEdit = savedInstanceState.getSerializable("current_coupon_status");
            if (savedEdit instanceof Edit) {
                mEdit = (Edit) savedEdit;
            }
        } else if (mEdit == null) {
            mEdit = new Edit();
        }
    }
}
