/*
 * Drives TrafficHistoryFragment with a coupon statement and a packet statement built from inline
 * JSON, first for one line and then, after a second line is picked in HdoSelectDialog, for both.
 * The header of the fragment's list is read by creating a fresh view holder for item 0 rather than
 * looking at the laid-out list. Loading finishes off the main thread, so headerAfterLoad polls
 * until the expected title appears.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrator.miomix.dataset.Statement;
import com.lorrator.miomix.fragment.TrafficHistoryFragment;
import com.lorrator.utils.MioponAPI;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The lines picked in HdoSelectDialog come back to TrafficHistoryFragment, which reloads for them. */
@RunWith(RobolectricTestRunner.class)
public class HdoSelectDialogTest {
    /**
     * One plan with two lines, numbered 09011112222 and 08033334444; the header shows them as
     * 090-1111-2222 and 080-3333-4444.
     */
    private static final String COUPON = "{couponInfo:[{hddServiceCode:'hdd1',hdoInfo:["
            + "{hdoServiceCode:'hdo1',number:'09011112222'},{hdoServiceCode:'hdo2',number:'08033334444'}]}]}";
    /**
     * Packet logs for the same two lines on one day, under the same service codes so the two
     * statements refer to the same lines.
     */
    private static final String PACKET = "{packetLogInfo:[{hddServiceCode:'hdd1',hdoInfo:["
            + "{hdoServiceCode:'hdo1',packetLog:[{date:'20240301',withCoupon:10,withoutCoupon:5}]},"
            + "{hdoServiceCode:'hdo2',packetLog:[{date:'20240301',withCoupon:20,withoutCoupon:0}]}]}]}";

    /** Runs the main looper until the loader's background result has been shown. */
    private static String headerAfterLoad(TrafficHistoryFragment f, String expected) throws InterruptedException {
        String title = null;
        // At most 200 rounds of idle plus a 10 ms sleep, about two seconds; the last title seen is
        // returned either way, so a mismatch fails the assert showing the actual text.
        for (int i = 0; i < 200 && !expected.equals(title); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.Adapter adapter = ((RecyclerView) f.requireView()).getAdapter();
            if (adapter != null && adapter.getItemCount() > 0) {
                RecyclerView.ViewHolder header = adapter.createViewHolder((RecyclerView) f.requireView(), adapter.getItemViewType(0));
                title = ((TextView) header.itemView.findViewById(R.id.title)).getText().toString();
            }
            Thread.sleep(10);
        }
        return title;
    }

    @Test
    public void dialogSelectionReloadsTrafficHistory() throws Exception {
        Bundle stat = new Bundle();
        stat.putSerializable("c", Statement.fromFact(MioponAPI.Fact.fromJson(COUPON, MioponAPI.CouponResponse.class), true));
        stat.putSerializable("p", Statement.fromFact(MioponAPI.Fact.fromJson(PACKET, MioponAPI.PacketResponse.class), true));
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before setup, since AppCompatActivity needs one.
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        // Only hdo1 is selected at first, so the header lists one number.
        TrafficHistoryFragment fragment = TrafficHistoryFragment.newInstance(stat, List.of("hdo1"));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        String prefix = activity.getString(2131820817);
        assertEquals(prefix + "090-1111-2222", headerAfterLoad(fragment, prefix + "090-1111-2222"));

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.trackingmodal));
        fragment.getChildFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((HdoSelectDialog) fragment.getChildFragmentManager().getFragments().get(0)).getDialog();
        // Position 1 adds the second line; the header checked below still lists the first, so it
        // stays checked.
        dialog.getListView().performItemClick(null, 1, 1); // checks the second line
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String both = prefix + "090-1111-2222, 080-3333-4444";
        assertEquals(both, headerAfterLoad(fragment, both));
    }
}
