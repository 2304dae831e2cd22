/*
 * Builds the account summary screen from the coupon response. loadData emits a plan overview
 * heading, then one frame per coupon showing the plan name, service code and coupon table, and
 * tags each frame with its service code. A click reads that tag back and opens the plan detail
 * screen for the same stat bundle.
 */
package com.lorrator.miomix.fragment;

import android.content.Context;
import android.os.Bundle;

import com.lorrator.miomix.R;
import com.lorrator.miomix.AppUtils;
import com.lorrator.miomix.uicomponent.Caption;
import com.lorrator.miomix.uicomponent.Component;
import com.lorrator.miomix.uicomponent.Frame;
import com.lorrator.utils.MioponAPI;

import java.util.LinkedList;
import java.util.List;

public class AccountSummaryFragment extends ComponentFragment {
	/**
	 * Nests the given stat bundle inside a fresh arguments bundle under ARG_MIOPON_STAT.
	 */
	public static AccountSummaryFragment newInstance(Bundle miopon_stat) {
		Bundle args = new Bundle();
		AccountSummaryFragment retval = new AccountSummaryFragment();
		args.putBundle(ARG_MIOPON_STAT, miopon_stat);
		retval.setArguments(args);
		return retval;
	}

	@Override
	public String getFragmentTitle() {
		return getString(R.string.menu_item_account_summary);
	}

	@Override
	public Data loadData(Context context, Bundle args) {
		MioponAPI.CouponResponse couponResponse = getCouponResponse();
		List<Component> components = new LinkedList<Component>();
		components.add(new Caption(getString(R.string.plan_overview)));
		// With no coupons, only the heading caption is returned.
		for (MioponAPI.CouponInfo coupon_info : couponResponse.couponInfo) {
			Frame frame = new Frame();
			frame.add(new Caption(AppUtils.toDisplayName(context, coupon_info.plan), R.layout.caption));
			frame.add(new Caption(coupon_info.hddServiceCode, R.layout.caption2));
			frame.add(new Caption(getString(R.string.coupon_amount), R.layout.caption2));
			frame.add(createHddCouponTable(context, coupon_info));
			// onClickComponent reads this tag to choose the plan to show.
			frame.setTag(coupon_info.hddServiceCode);
			components.add(frame);
		}
		return new Data(components);
	}

	@Override
	public void onClickComponent(Component component) {
		try {
			// Components with non-String tags throw here and are ignored; a null tag casts without
			// error.
			String hddServiceCode = (String) component.getTag();
			setActivityContent(PlanDetailFragment.newInstance(getMioponStat(), hddServiceCode));
		} catch (ClassCastException ignore) {
		}
	}

	@Override
	public int getNavigationItemId() {
		return R.id.menu_account;
	}
}
