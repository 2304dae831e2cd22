/*
 * Shows one coupon's details as a list of components: a caption, a coupon table, and one frame per
 * HDO entry whose toggle starts checked when that entry's status is on. Toggle clicks collect
 * pending on/off changes in an Edit map. The action button shows in mode 2 while changes are
 * pending and is hidden with -1 once they are sent. Pressing it sends all pending changes as one
 * switch request and clears them only if the request succeeds. Pending changes survive recreation
 * through the saved-instance bundle, and tapping a frame opens the traffic history for that
 * entry's service code.
 */
package com.lorrator.miomix.fragment;

import android.content.Context;
import android.os.Bundle;

import com.lorrator.miomix.R;
import com.lorrator.miomix.uicomponent.Caption;
import com.lorrator.miomix.uicomponent.Component;
import com.lorrator.miomix.uicomponent.Frame;
import com.lorrator.miomix.uicomponent.HdoEntry;
import com.lorrator.miomix.uicomponent.Toggle;
import com.lorrator.miomix.uicomponent.VSpace;
import com.lorrator.miomix.views.ActionButton;
import com.lorrator.utils.MioponAPI;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PlanDetailFragment extends ComponentFragment {

    /**
     * Pending toggle changes keyed by HDO service code; empty means nothing to send.
     */
    private Edit mEdit;

    @Override
    public int getDefaultActionButtonMode() {
        // Mode 2 shows the send button when changes are pending; -1 hides it.
        return mEdit.map.isEmpty() ? -1 : 2;
    }

    @Override
    public String getFragmentTitle() {
        return getString(2131820677);
    }

    @Override
    public Data loadData(Context context, Bundle args) {

        // The "h" argument from newInstance picks which coupon to show; without it the first
        // coupon is used.
        String hddServiceCode = args.getString("h", null);
        MioponAPI.CouponResponse couponResponse = getCouponResponse();
        MioponAPI.CouponInfo targetCouponInfo = null;

        if (hddServiceCode != null) {
            if (couponResponse.couponInfo != null) {
                // select coupon which has specific service code
                for (MioponAPI.CouponInfo couponInfo : couponResponse.couponInfo) {
                    // The first coupon whose service code matches wins; with no match,
                    // targetCouponInfo stays null.
                    if (couponInfo.hddServiceCode.equals(hddServiceCode)) {
                        targetCouponInfo = couponInfo;
                        break;
                    }
                }
            }
        } else {
            targetCouponInfo = couponResponse.couponInfo.get(0);
        }

        // create contents of fragment
        List<Component> list = new LinkedList<>();
        list.add(new Caption(context.getString(2131820597)));
        list.add(createHddCouponTable(context, targetCouponInfo));

        // All entries share one group, passed to every HdoEntry.
        Toggle.Group group = new Toggle.Group();
        for (MioponAPI.HdQInfo hdQInfo : targetCouponInfo.hdQ()) {
            Frame frame = new Frame();
            HdoEntry entry = new HdoEntry(
                    group, hdQInfo, getCouponStatus(hdQInfo.getServiceCode()).onoff() == 1);
            frame.add(entry);
            // The tag carries the service code so that onClickComponent can open the history for
            // this entry.
            frame.setTag(hdQInfo.getServiceCode());
            list.add(frame);
        }
        list.add(new VSpace());
        return new Data(list);
    }

    @Override
    public void onActionButtonClicked(ActionButton actionButton, int mode) {
        super.onActionButtonClicked(actionButton, mode);
        // Only mode 2, the send mode, triggers a request.
        if (mode == 2) {
            if (mEdit == null) return;
            MioponAPI.CouponSwitchRequest request = new MioponAPI.CouponSwitchRequest();
            for (Map.Entry<String, Boolean> entry : mEdit.map.entrySet()) {
                request.setCouponOnOff(entry.getKey(), entry.getValue());
            }
            // An empty request sends nothing and keeps the current button mode.
            if (request.isEmpty()) return;
            // Pending changes are kept when the request fails, so the user can press again.
            if (setCouponStatus(request)) {
                mEdit.clear();
                setActionButtonMode(-1);
            }
        }
    }

    @Override
    public void onClickComponent(Component component) {
        if (component instanceof Toggle) {
            Toggle toggle = (Toggle) component;
            String hdoCode = toggle.getId();
            // Edit.put cancels a change that toggles back to its first recorded value, so the map
            // can shrink as well as grow.
            mEdit.put(hdoCode, toggle.isChecked());
            // put or remove flags from map.
            // transitions of action button
            // count > 1 : have some flags
            // count = 1 : append a flag to empty map
            // count = 0 : no flag
            switch (mEdit.map.keySet().size()) {
                // With no pending change left, the button is hidden.
                case 0:
                    setActionButtonMode(-1);
                    break;
                // Only the step from empty to one change needs to show the button; larger counts
                // already have it shown.
                case 1:
                    setActionButtonMode(2);
                    break;
            }
        } else if (component instanceof Frame) {
            try {
                // A non-String tag throws ClassCastException, which the catch below turns into an
                // ignored click.
                String hdoCode = (String) component.getTag();
                getPacketResponse();
                setActivityContent(TrafficHistoryFragment.newInstance(
                        getMioponStat(), Collections.singleton(hdoCode)));
            } catch (ClassCastException e) {
                // anyways, do nothing
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (mEdit != null) {
            bundle.putSerializable("current_coupon_status", mEdit);
        }
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);

        // A saved bundle replaces the current edits when it holds an Edit. A fresh Edit is made
        // only when there is no bundle and none exists yet.
        if (bundle != null) {
            Object object = bundle.getSerializable("current_coupon_status");
            if (object instanceof Edit) {
                mEdit = (Edit) object;
            }
        } else if (mEdit == null) {
            mEdit = new Edit();
        }
    }

    @Override
    public int getNavigationItemId() {
        return R.id.nav_plan_information;
    }

    @Override
    public void reload(Bundle bundle) {
    }

    /**
     * A null hddServiceCode makes loadData fall back to the first coupon.
     */
    public static PlanDetailFragment newInstance(Bundle stat, String hddServiceCode) {
        Bundle args = new Bundle();
        PlanDetailFragment fragment = new PlanDetailFragment();
        args.putBundle(ARG_MIOPON_STAT, stat);
        args.putString("h", hddServiceCode);
        fragment.setArguments(args);
        return fragment;
    }

    // this class holds boolean data of each hdo entries
    public static class Edit implements Serializable {

        /**
         * Maps service code to the requested on state.
         */
        public Map<String, Boolean> map = new HashMap<>();

        /**
         * The private constructor means only code inside this fragment creates instances.
         */
        private Edit() {
        }

        public void clear() {
            map.clear();
        }

        public void put(String hdoCode, Boolean on) {
            // Example: put("A", true) stores A=true, and a later put("A", false) removes A,
            // leaving the map empty. Repeating the same value just overwrites it.
            if (map.containsKey(hdoCode) && on != map.get(hdoCode)) {
                map.remove(hdoCode);
            } else {
                map.put(hdoCode, on);
            }
        }
    }
}
