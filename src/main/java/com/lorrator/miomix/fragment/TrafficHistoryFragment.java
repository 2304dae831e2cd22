/*
 * Shows cumulative packet usage for a set of selected HDO service codes as a line chart above a
 * traffic table. The selection starts from the "h" argument and is replaced by saved state when it
 * exists. The menu opens a selection dialog whose result restarts the loader. Each load hands the
 * codes ("h") and the packet response ("p") to FragmentDataLoader. In the background the loader
 * aggregates the logs and builds the chart data and the table. onLoadFinished passes the result to
 * setData, which adds a header listing the selected numbers and installs the adapter on the
 * RecyclerView.
 */
package com.lorrator.miomix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentResultListener;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrator.miomix.AppUtils;
import com.lorrator.miomix.HdoSelectDialog;
import com.lorrator.miomix.R;
import com.lorrator.miomix.uicomponent.Table;
import com.lorrator.miomix.uicomponent.TrafficTable;
import com.lorrator.miomix.views.LineChartView;
import com.lorrator.utils.MioponAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TrafficHistoryFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<TrafficHistoryFragment.Data> {

    /**
     * Current selection of service codes, sent with every load and saved across recreation.
     */
    ArrayList<String> mSelectedHdoCodes;
    private RecyclerView mRecyclerView;

    public TrafficHistoryFragment() {
    }

    /**
     * Builds running totals per log entry. For logs (withCoupon, withoutCoupon) of (10,5) and
     * (20,0), the coupon series is 10, 30, the total series is 15, 35, and maxPackets is 35.
     */
    private static LineChartView.ChartData toChartData(
            MioponAPI.PacketResponse response,
            List<MioponAPI.PacketLog> packetLogs) {

        Calendar calendar = Calendar.getInstance();

        LineChartView.ChartData.Series couponPacketSeries = new LineChartView.ChartData.Series();
        LineChartView.ChartData.Series totalPacketSeries = new LineChartView.ChartData.Series();

        Map<Integer, String> xLabel = new HashMap<>();
        Map<Integer, String> yLabel = new HashMap<>();

        int couponTotal = 0;
        int allTotal = 0;
        int maxPackets = 0;

        for (int i = 0; i < packetLogs.size(); ++i) {
            MioponAPI.PacketLog log = packetLogs.get(i);
            calendar.setTime(log.getDate());
            // Calendar.MONTH is zero-based, so 1 is added for display.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            couponPacketSeries.values.add(couponTotal + log.withCoupon);
            totalPacketSeries.values.add(allTotal += log.withCoupon + log.withoutCoupon);
            // maxPackets tracks the largest running total, which sets the y-axis label range.
            maxPackets = allTotal >= maxPackets ? allTotal : maxPackets;
            couponTotal += log.withCoupon;

            // The first of a month gets a "month/day" label such as "3/1". Days 5, 10, 15 and so
            // on get only the day number. Other days get no label.
            if (day == 1) {
                xLabel.put(i, month + "/" + day);
            } else if (day % 5 == 0) {
                xLabel.put(i, "" + day);
            }
        }

        // The cascading checks leave the interval of the smallest threshold that is at least
        // maxPackets. A maximum of 35 gives 10, 3000 gives 500, and anything above 10000 keeps
        // 2500.
        int packetInterval = 2500;
        if (maxPackets <= 10000) {
            packetInterval = 1000;
        }
        if (maxPackets <= 5000) {
            packetInterval = 500;
        }
        if (maxPackets <= 2500) {
            packetInterval = 250;
        }
        if (maxPackets <= 1000) {
            packetInterval = 100;
        }
        if (maxPackets <= 500) {
            packetInterval = 50;
        }
        if (maxPackets <= 250) {
            packetInterval = 25;
        }
        if (maxPackets <= 100) {
            packetInterval = 10;
        }
        // Labels stop below maxPackets. For 35 they are 10, 20 and 30, and a maximum of 0 gives
        // none.
        for (int i = packetInterval; i < maxPackets; i += packetInterval) {
            yLabel.put(i, String.valueOf(i));
        }

        LineChartView.ChartData chartData = new LineChartView.ChartData();
        chartData.labelX = xLabel;
        chartData.labelY = yLabel;
        chartData.seriesList = new LinkedList<>();
        // The total series is added before the coupon series.
        chartData.seriesList.add(totalPacketSeries);
        chartData.seriesList.add(couponPacketSeries);
        return chartData;
    }

    public static TrafficHistoryFragment newInstance(
            Bundle stat,
            Collection<String> hdoFilter) {
        Bundle args = new Bundle();
        TrafficHistoryFragment fragment = new TrafficHistoryFragment();
        // The collection is copied into an ArrayList because Bundle only stores string lists as
        // ArrayList.
        args.putStringArrayList("h", new ArrayList<>(hdoFilter));
        args.putBundle(ARG_MIOPON_STAT, stat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getFragmentTitle() {
        return getString(2131820672);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mSelectedHdoCodes = args.getStringArrayList("h");
        }

        // A saved selection takes precedence over the construction arguments.
        if (savedInstanceState != null) {
            mSelectedHdoCodes = savedInstanceState.getStringArrayList("h");
        }

        getChildFragmentManager().setFragmentResultListener("hdoSelectionResult", this, new FragmentResultListener() {

            @Override
            public void onFragmentResult(
                    String requestKey, Bundle result) {
                // An empty or missing dialog result falls back to the codes the fragment was
                // created with, then to an empty list.
                mSelectedHdoCodes = result.getStringArrayList("s");
                if (mSelectedHdoCodes == null || mSelectedHdoCodes.isEmpty()) {
                    Bundle args = getArguments();
                    if (args != null) {
                        mSelectedHdoCodes = args.getStringArrayList("h");
                    }
                }
                if (mSelectedHdoCodes == null) {
                    mSelectedHdoCodes = new ArrayList<>();
                }
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("h", mSelectedHdoCodes);
                bundle.putSerializable("p", getPacketResponse());
                // restartLoader is used so that the new bundle replaces the old loader's
                // arguments. forceLoad is needed because AsyncTaskLoader does not begin loading on
                // its own when started.
                LoaderManager.getInstance(TrafficHistoryFragment.this)
                        .restartLoader(0, bundle, TrafficHistoryFragment.this).forceLoad();
            }
        });
    }

    @Override
    public Loader<Data> onCreateLoader(int id, Bundle args) {
        // The args come from the callers here, which always put the selected codes under "h"
        // and the packet response under "p".
        ArrayList<String> selected = args.getStringArrayList("h");
        MioponAPI.PacketResponse packetResponse =
                (MioponAPI.PacketResponse) args.getSerializable("p");
        return new FragmentDataLoader(getContext(), selected, packetResponse);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(2131623937, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout's root is cast directly to RecyclerView.
        mRecyclerView = (RecyclerView) inflater.inflate(
                2131492895, container, false);
        // Without this, onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
        return mRecyclerView;
    }

    @Override
    public void onLoadFinished(Loader<Data> loader, Data data) {
        setData(data);
    }

    @Override
    public void onLoaderReset(Loader<Data> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog is shown on the child fragment manager, the same one the result listener in
        // onCreate is registered with.
        if (item.getItemId() == R.id.trackingmodal) {
            HdoSelectDialog dialog = HdoSelectDialog.newInstance(
                    getCouponResponse(), mSelectedHdoCodes);
            dialog.show(getChildFragmentManager(), null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putStringArrayList("h", mSelectedHdoCodes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initLoader reuses an existing loader 0 and its old arguments when one survives
        // recreation. forceLoad then reruns it.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        Bundle args = new Bundle();
        args.putStringArrayList("h", mSelectedHdoCodes);
        args.putSerializable("p", getPacketResponse());
        LoaderManager.getInstance(this).initLoader(0, args, this).forceLoad();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mSelectedHdoCodes = savedInstanceState.getStringArrayList("h");
        }
    }

    public void setData(Data data) {
        // A null result leaves the current adapter in place.
        if (data == null) {
            return;
        }
        ArrayList<String> hdoNumbers = new ArrayList<>();
        MioponAPI.CouponResponse couponResponse = getCouponResponse();
        try {
            // Any missing piece or unknown code stops the loop. Numbers collected before that
            // point are still shown, and the header may list none.
            for (String code : mSelectedHdoCodes) {
                hdoNumbers.add(AppUtils.hyphenate(couponResponse.hdQ(code).number));
            }
        } catch (NullPointerException | MioponAPI.InvalidServiceCodeException e) {
            // ignore, do nothing
        }
        String header = getString(2131820817)
                + TextUtils.join(", ", hdoNumbers);
        // The header is passed into the table's adapter so the chart and title scroll with the
        // rows.
        mRecyclerView.setAdapter(data.table.getAdapter(new Header(header, data.chartData)));
    }

    @Override
    public int getNavigationItemId() {
        return R.id.nav_traffic_history;
    }

    /**
     * Filled by FragmentDataLoader on a background thread, then consumed by setData on the main
     * thread.
     */
    public static class Data {
        public LineChartView.ChartData chartData;
        public TrafficTable table;
    }

    public static class Header implements Table.Header {
        LineChartView.ChartData chartData;
        String headerTitle;

        public Header(String headerTitle, LineChartView.ChartData chartData) {
            this.chartData = chartData;
            this.headerTitle = headerTitle;
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container) {
            ViewGroup root = (ViewGroup) inflater.inflate(
                    2131493021, container, false);
            // The chart gets its data directly from the values captured at construction.
            LineChartView lineChartView = root.findViewById(R.id.detaillinechart);
            TextView title = root.findViewById(R.id.title);
            title.setText(headerTitle);

            lineChartView.setData(chartData);
            return root;
        }
    }

    public static class FragmentDataLoader extends AsyncTaskLoader<Data> {

        /**
         * Codes and response are fixed when the loader is created; restartLoader builds a new
         * loader to change them.
         */
        List<String> mHdoServiceCodes;
        MioponAPI.PacketResponse mPacketResponse;

        public FragmentDataLoader(Context context,
                                  List<String> hdoServiceCodes, MioponAPI.PacketResponse response) {
            super(context);
            mHdoServiceCodes = hdoServiceCodes;
            mPacketResponse = response;
        }

        @Override
        public Data loadInBackground() {
            // Returning null here makes setData keep the current view. Unknown service codes are
            // skipped by aggregatePacketLog, which throws nothing.
            if (mPacketResponse == null) {
                return null;
            }
            Data data = new Data();

            List<MioponAPI.PacketLog> packetLogs =
                    BaseFragment.aggregatePacketLog(mPacketResponse, mHdoServiceCodes);
            data.chartData = toChartData(mPacketResponse, packetLogs);
            data.table = new TrafficTable();
            data.table.addHeader();
            data.table.addRows(getContext(), packetLogs, 31, true);
            return data;
        }
    }
}
