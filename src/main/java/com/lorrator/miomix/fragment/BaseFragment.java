/*
 * Base for the app's fragments. It holds a Bundle of fetched statistics, taken from the fragment
 * arguments in onAttach, carried through saved instance state and replaced by reload, and its
 * getters read fixed keys from that Bundle. On each onResume it pushes its title, action button
 * mode, toolbar flag and navigation item to the hosting MainActivity. Calls such as showMessage or
 * setCouponStatus reach the activity only after that first resume. Static helpers merge per-date
 * packet logs across service codes and build coupon tables with MB totals.
 */
package com.lorrator.miomix.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrator.miomix.AppUtils;
import com.lorrator.miomix.MainActivity;
import com.lorrator.miomix.R;
import com.lorrator.miomix.dataset.CouponStatus;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.miomix.dataset.Statement;
import com.lorrator.miomix.uicomponent.Table;
import com.lorrator.miomix.views.ActionButton;
import com.lorrator.utils.MioponAPI.Coupon;
import com.lorrator.utils.MioponAPI.CouponInfo;
import com.lorrator.utils.MioponAPI.CouponResponse;
import com.lorrator.utils.MioponAPI.CouponSwitchRequest;
import com.lorrator.utils.MioponAPI.HdQInfo;
import com.lorrator.utils.MioponAPI.History;
import com.lorrator.utils.MioponAPI.InvalidServiceCodeException;
import com.lorrator.utils.MioponAPI.PacketLog;
import com.lorrator.utils.MioponAPI.PacketResponse;
import com.lorrator.utils.MioponAPI.ServiceCodes;
import com.lorrator.utils.MioponAPI.ShareGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class BaseFragment extends Fragment {
    /**
     * Key under which both the arguments and the saved state hold the statistics Bundle; the
     * canonical class name prefix keeps it apart from other keys.
     */
    protected static final String ARG_MIOPON_STAT = BaseFragment.class.getCanonicalName() + ".o";
    /**
     * Set only in onResume and only when the host is a MainActivity; until then the forwarding
     * methods below do nothing.
     */
    private MainActivity mMainActivity;
    /**
     * Null until onAttach finds it in the arguments; the getters below dereference it without a
     * check, so it must be set before they run.
     */
    private Bundle mMioponStat;

    /**
     * Merges the packet logs of each listed service code into one entry per date, summing
     * withCoupon and withoutCoupon, and returns them sorted by date string. If two codes log the
     * same date with withCoupon 10 and 5, the result has one entry with 15. A null list yields an
     * empty result, and a code listed twice is counted twice.
     */
    public static List<PacketLog> aggregatePacketLog(final PacketResponse pktResp, final List<String> serviceCodes) {
        final HashMap<String,PacketLog> logsByDate = new HashMap<>();
        final ArrayList<String> dates = new ArrayList<>();
        if (serviceCodes != null) {
            for (final String serviceCode : serviceCodes) {
                try {
                    final List<PacketLog> packetLog = pktResp.hdQ(serviceCode).packetLog;
                    for (final PacketLog log : packetLog) {
                        // The first sighting of a date stores a new PacketLog rather than log, so
                        // the additions below never change the objects held by pktResp.
                        if (!logsByDate.containsKey(log.date)) {
                            final PacketLog merged = new PacketLog();
                            dates.add(log.date);
                            logsByDate.put(merged.date = log.date, merged);
                            merged.withCoupon = log.withCoupon;
                            merged.withoutCoupon = log.withoutCoupon;
                        } else {
                            final PacketLog merged = logsByDate.get(log.date);
                            merged.withCoupon += log.withCoupon;
                            merged.withoutCoupon += log.withoutCoupon;
                        }
                    }
                } catch(final InvalidServiceCodeException ex) {
                    // An unknown service code is skipped.
                }
            }
        }
        final List<PacketLog> result = new ArrayList<>();
        // Sorting is lexical on the string, which matches date order only when every date has the
        // same fixed-width format.
        Collections.sort(dates);
        for (final String date : dates) {
            result.add(logsByDate.get(date));
        }

        return result;
    }

    /**
     * Builds one row for each coupon of c, each history event and each coupon of every hdQ entry,
     * then a header row with the MB total of the listed rows. A bundle coupon of 1000 MB, a topup
     * coupon of 0 MB and a history entry of 500 MB give two rows and a total of 1500 MB.
     */
    public static Table createHddCouponTable(final Context context, final CouponInfo c) {
        final Table table = new Table();
        int total = 0;
        if (c.coupon != null) {
            for (final Coupon coupon : c.coupon) {
                // Only topup coupons with no volume are hidden; every other type is listed even at
                // zero.
                if (coupon.volume > 0 || !coupon.type.equals("topup")) {
                    table.kv(formatCouponDesc(context, coupon.type, coupon.expire, null, null), coupon.volume + " MB");
                    total += coupon.volume;
                }
            }
        }
        if (c.history != null) {
            for (final History history : c.history) {
                table.kv(formatCouponDesc(context, history.type, history.date, history.event, null), history.volume + " MB");
                total += history.volume;
            }
        }
        // Unlike the loops above, c.hdQ() has no null check here, so it must return a list.
        for (final HdQInfo hdo : c.hdQ()) {
            if (hdo.coupon != null) {
                for (final Coupon coupon : hdo.coupon) {
                    table.kv(formatCouponDesc(context, coupon.type, coupon.expire, null, hdo), coupon.volume + " MB");
                    total += coupon.volume;
                }
            }
        }
        table.kvH(context.getString(R.string.capacity_total_bracket), total + " MB");
        return table;
    }

    /**
     * Gives the same coupon rows and total as the first loop of createHddCouponTable, for a share
     * group that has no history or hdQ entries.
     */
    public static Table createShareGroup(final Context context, final ShareGroup sg) {
        final Table table = new Table();
        int total = 0;
        if (sg.coupon != null) {
            for (final Coupon coupon : sg.coupon) {
                if (coupon.volume > 0 || !coupon.type.equals("topup")) {
                    table.kv(formatCouponDesc(context, coupon.type, coupon.expire, null, null), coupon.volume + " MB");
                    total += coupon.volume;
                }
            }
        }
        table.kvH(context.getString(R.string.capacity_total_bracket), total + " MB");
        return table;
    }

    /**
     * Swaps the known types bundle, topup and sim for localized strings and keeps any other type
     * as given. A non-null date needs digits at index 4 and 5, read as a month; if those
     * characters are 03, the text gains a bracket with 3, and a month outside 1 to 12 adds
     * nothing. With hdo set, the hyphenated number of that entry follows a colon.
     */
    private static String formatCouponDesc(final Context context, String desc, final String date, final String event, final HdQInfo hdo) {
        if (desc.equals("bundle")) {
            desc = context.getString(R.string.capacity_bundle);
        } else if (desc.equals("topup")) {
            desc = context.getString(R.string.capacity_topup);
        } else if (desc.equals("sim")) {
            desc = context.getString(R.string.capacity_sim);
        }
        if (date != null) {
            final int month = Integer.parseInt(date.substring(4, 6));
            if (1 <= month && month <= 12) {
                desc += " (" + month + "月末)";
            }
        }
        if (hdo != null) {
            return desc + ": " + AppUtils.hyphenate(hdo.number);
        } else {
            return desc;
        }
    }

    public boolean getToolBarEnabled() {
        return false;
    }

    public int getNavigationItemId() {
        return -1;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Arguments are read only if they were set, as HomeFragment.newInstance does; otherwise
        // mMioponStat keeps its value.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            mMioponStat = arguments.getBundle(ARG_MIOPON_STAT);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the title, button mode, toolbar and checked navigation item
        // follow whichever fragment resumed last.
        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            mMainActivity = (MainActivity) activity;
            mMainActivity.setActionbarTitle(getFragmentTitle());
            mMainActivity.setActionButtonMode(getDefaultActionButtonMode());
            mMainActivity.setToolBarEnabled(getToolBarEnabled());
            mMainActivity.setNavigationItemChecked(getNavigationItemId());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMioponStat != null) {
            outState.putBundle(ARG_MIOPON_STAT, mMioponStat);
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onAttach, so a saved copy replaces the one from the arguments; if the saved
        // state lacks the key, getBundle yields null.
        if (savedInstanceState != null) {
            mMioponStat = savedInstanceState.getBundle(ARG_MIOPON_STAT);
        }
    }

    public int getDefaultActionButtonMode() {
        return -1;
    }

    public void setActionButtonMode(final int mode) {
        if (mMainActivity != null) {
            mMainActivity.setActionButtonMode(mode);
        }
    }

    public void onActionButtonClicked(final ActionButton actionButton, final int mode) {
    }

    /**
     * Swaps in new statistics without touching the view; ComponentFragment overrides it to load
     * its content again.
     */
    public void reload(final Bundle mioponStat) {
        mMioponStat = mioponStat;
    }

    public void setActivityContent(final Fragment fragment) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setMainContent(fragment);
        }
    }

    public Bundle getMioponStat() {
        return mMioponStat;
    }

    public String getFragmentTitle() {
        return "";
    }

    public CouponResponse getCouponResponse() {
        // A missing key c, or a null mMioponStat, ends in a NullPointerException; the getters
        // below share that rule.
        return ((Statement)mMioponStat.get("c")).getFact(CouponResponse.class);
    }

    public PacketResponse getPacketResponse() {
        return ((Statement)mMioponStat.get("p")).getFact(PacketResponse.class);
    }

    public ServiceCodes getDefaultServiceCodes() {
        return (ServiceCodes)mMioponStat.get("d");
    }

    public Quota getQuota() {
        return (Quota)mMioponStat.get("q");
    }

    public CouponStatus getCouponStatus(final String serviceCode) {
        // A new CouponStatus is built on every call from the Statements under keys c and s, either
        // of which may be null.
        final Statement c = (Statement)mMioponStat.get("c");
        final Statement s = (Statement)mMioponStat.get("s");
        return new CouponStatus(c, s, serviceCode);
    }

    public CouponStatus getCouponStatus() {
        final ServiceCodes data = getDefaultServiceCodes();
        // Uses the hdo code of the default service codes and gives null when key d holds no
        // ServiceCodes.
        return data != null ? getCouponStatus(data.hdo) : null;
    }

    public Date getLastUpdateTime() {
        final Statement couponInfoStatement = (Statement)mMioponStat.get("c");
        // Falls back to the epoch, Date(0), when no Statement is stored under key c.
        return couponInfoStatement != null ? couponInfoStatement.getTime() : new Date(0);
    }

    public long getQuotaConsumptionBytes() {
        // Bundle.getLong gives 0 when the key is missing; the same holds for o and f below.
        return mMioponStat.getLong("b");
    }

    public long getOnUsageToday() {
        return mMioponStat.getLong("o");
    }

    public long getOffUsageToday() {
        return mMioponStat.getLong("f");
    }

    public void showMessage(final String message) {
        if (mMainActivity != null) {
            mMainActivity.showMessage(message);
        }
    }

    public boolean setCouponStatus(final CouponSwitchRequest request) {
        if (mMainActivity != null) {
            // Without a MainActivity the result is false; otherwise it is whatever the activity
            // reports.
            return mMainActivity.setCouponStatus(request);
        }
        return false;
    }
}
