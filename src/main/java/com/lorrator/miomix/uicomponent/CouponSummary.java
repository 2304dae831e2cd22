/*
 * Shows a summary card of coupon data. setData stores the quota, consumption, flags and update
 * time, and works out the coupon total and both pie-chart value lists. createView then inflates
 * the card and fills it from those fields through setViewData. setData must run before createView,
 * because setViewData dereferences the quota and update time that setData stores. Only the coupon
 * chart is wired to the component's click handling.
 */
package com.lorrator.miomix.uicomponent;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrator.miomix.R;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.miomix.views.PieChartView;
import com.lorrator.utils.MioponAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CouponSummary extends Component {
    private Date   mLastUpdateTime;
    private Quota mQuota;
    private long mQuotaConsumedBytes;
    private boolean mIntelligentEnabled;
    private List<Integer> mGraphValuesQuota;
    private List<Integer> mGraphValuesCoupon;
    private int mCouponTotalMB;

    // SUPPRESS LINT
    @SuppressWarnings("deprecation")
    private void setViewData(View view) {
        // Coupon total
        {
            TextView textViewTotal = (TextView) view.findViewById(R.id.textviewTotal);

            // The multiplier shrinks as the digit count grows so the total fits the card.
            // density*160/scaledDensity is 160 at font scale 1; that is divided by the digit count
            // and by the view's text size in sp, then scaled by 1.5. For 5 digits at 14sp:
            // 160/5=32, 32/14≈2.29, ×1.5≈3.43. For 4 digits the result is ≈4.29, which is capped
            // to 4.
            int n_digit = String.valueOf(mCouponTotalMB).length();
            Resources resources = view.getContext()
                                      .getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float multiplier;
            multiplier = metrics.density * 160 / metrics.scaledDensity;
            multiplier /= n_digit;
            multiplier /= textViewTotal.getTextSize() / metrics.scaledDensity;
            multiplier *= 1.5;
            if (multiplier > 4)
                multiplier = 4;
            SpannableString bigText;
            bigText = new SpannableString(String.valueOf(mCouponTotalMB));
            bigText.setSpan(new RelativeSizeSpan(multiplier), 0, bigText.length(), 0);
            textViewTotal.setText(new SpannableStringBuilder().append("TOTAL\n")
                                                              .append(bigText)
                                                              .append("MB"));
        }

        // Coupon chart
        PieChartView pieChartViewCoupon = (PieChartView) view.findViewById(R.id.pieChartCoupon);
        if (pieChartViewCoupon != null)
            pieChartViewCoupon.setData(mGraphValuesCoupon);

        // Quota
        View quotaView = view.findViewById(R.id._quota_);
        // A disabled quota hides the block with INVISIBLE, so the block keeps its layout space and
        // none of the quota fields are read.
        if (!mQuota.isEnabled()) {
            quotaView.setVisibility(View.INVISIBLE);
        } else {
            long quotaBytes = mQuota.getBytes();

            // Quota chart
            PieChartView pieChartViewQuota = (PieChartView) view.findViewById(R.id.pieChartQuota);

            // Quota label
            TextView textViewQuotaLeft = (TextView) view.findViewById(R.id.textViewQuotaLeft);
            // Remaining quota in MB, which goes negative once consumption passes the quota. Above
            // 10 MB in magnitude the decimals are dropped, so 12.34 shows "12" and 2.34 shows
            // "2.3".
            float left_value = (quotaBytes - mQuotaConsumedBytes) / 1024.0f / 1024.0f;
            if (Math.abs(left_value) > 10)
                textViewQuotaLeft.setText(String.format("%.0f", left_value));
            else
                textViewQuotaLeft.setText(String.format("%.1f", left_value));

            // Quota chart
            pieChartViewQuota.setData(mGraphValuesQuota, PieChartView.PAINT_LIST_SIMPLE);

            // Quota label
            TextView textViewQuotaCaption = (TextView) view.findViewById(R.id.textViewQuotaCaption);
            String caption = mQuota.isDaily() ? "DAILY QUOTA:" : "QUOTA:";
            // Integer division gives whole MB, so 3145728 bytes appends 3 to the label.
            caption += mQuota.getBytes() / 1024 / 1024;
            textViewQuotaCaption.setText(caption);

            quotaView.setVisibility(View.VISIBLE);
        }

        // intelligent mobile
        View intelligentView = view.findViewById(R.id.intelligent);
        if (intelligentView != null)
            intelligentView.setVisibility(mIntelligentEnabled ? View.VISIBLE : View.GONE);

        // Latest update
        Context context = view.getContext();
        TextView updateView = (TextView) view.findViewById(R.id.update);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        updateView.setText(context.getString(R.string.format_last_update, df.format(mLastUpdateTime)));
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.partial_coupon_summary, parent, false);
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // The card height is 70% of the parent's current width, so 1080 px wide gives 756 px. This
        // depends on the parent already having been laid out.
        p.height = (int) (parent.getWidth() * 0.7);
        view.setLayoutParams(p);

        setViewData(view);

        // Clicks on the coupon chart go to Component.onClick, which passes this component to its
        // listener.
        view.findViewById(R.id.pieChartCoupon).setOnClickListener(this);

        return view;
    }

    public void setData(MioponAPI.CouponResponse couponResponse, MioponAPI.PacketResponse packetResponse, String hddServiceCode, Quota quota, long quota_consumed_bytes, int couponMaxMB, boolean intelligent_mobile, Date latest_update, int couponOffsetMB, int couponOffsetDate)
            throws MioponAPI.InvalidServiceCodeException {
        mQuota = quota;
        mQuotaConsumedBytes = quota_consumed_bytes;
        mIntelligentEnabled = intelligent_mobile;
        mLastUpdateTime = latest_update;

        // The quota list is only built for an enabled quota, which matches setViewData drawing the
        // quota chart only in that case.
        if (quota.isEnabled()) {
            mGraphValuesQuota = new LinkedList<>();

            // Share of the quota used, capped at 100%. The two ints are the used and remaining
            // slices, each truncated: one third used gives 33 and 66, and consumption beyond the
            // quota gives 100 and 0.
            float percentage = mQuotaConsumedBytes / (float) mQuota.getBytes();
            if (percentage > 1.0f)
                percentage = 1.0f;
            mGraphValuesQuota.add((int) (percentage * 100.0f));
            mGraphValuesQuota.add((int) (100.0f - percentage * 100.0f));
        }

        // The offset path takes its data from packetResponse. Otherwise the data comes from
        // couponResponse for the given hddServiceCode.
        if (MioponAPI.shouldOffset(couponOffsetMB, couponOffsetDate)) {
            mCouponTotalMB = MioponAPI.getCouponTotalMBWithOffset(packetResponse, couponOffsetMB, couponOffsetDate);
            mGraphValuesCoupon = MioponAPI.getCouponGraphValuesWithOffset(mCouponTotalMB, couponOffsetMB);
        } else {
            mCouponTotalMB = MioponAPI.getCouponTotalMBWithDataShare(couponResponse, hddServiceCode);
            mGraphValuesCoupon = MioponAPI.getCouponGraphValues(couponResponse, couponMaxMB, hddServiceCode);
        }
    }
}
