/*
 * Renders one selectable entry for a MioponAPI.HdQInfo: the ICCID, the hyphenated number, an
 * optional table of its voice, SMS and regulation settings, and a toggle button. The entry is a
 * Toggle keyed by the info's service code and joins the given group in its constructor. createView
 * hands the inflated button to setToggleButton so the checked state and click handling attach to
 * it.
 */
package com.lorrator.miomix.uicomponent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorrator.miomix.AppUtils;
import com.lorrator.miomix.R;
import com.lorrator.utils.MioponAPI;

public class HdoEntry extends Toggle {
    private final MioponAPI.HdQInfo mHdoInfo;
    private final boolean mWithHdoTable;

    /**
     * This constructor always shows the settings table.
     */
    public HdoEntry(Group group, MioponAPI.HdQInfo info, boolean checked) {
        super(info.getServiceCode(), checked, group);
        mHdoInfo = info;
        mWithHdoTable = true;
    }

    public HdoEntry(Group group, MioponAPI.HdQInfo info, boolean checked, boolean withHdoTable) {
        super(info.getServiceCode(), checked, group);
        mHdoInfo = info;
        mWithHdoTable = withHdoTable;
    }

    /**
     * Builds a one-row table of three key/value pairs, which is six cells alternating styles 2 and
     * 1. Each value is chosen between two string resources by the matching boolean flag of the
     * info.
     */
    static private Table createHdoTable(Context context, MioponAPI.HdQInfo hdo) {
        Table table = new Table();

        String on = context.getString(R.string.voice_on);
        String off = context.getString(R.string.voice_off);
        String sms = context.getString(R.string.sms);
        String regulation = context.getString(R.string.regulation);
        String regulationOn = context.getString(R.string.regulation_on);
        String regulationOff = context.getString(R.string.regulation_off_alt);
        table.row()
             .kvm(context.getString(R.string.voice),
                  hdo.voice ? on : off)
             .kvm(sms, hdo.sms ? on : off)
             .kvm(regulation, hdo.regulation ? regulationOn : regulationOff);

        return table;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.partial_hdq_entry, parent, false);
        Context context = parent.getContext();

        // ICCID
        {
            TextView textTextView = (TextView) view.findViewById(R.id.current_hdo_iccid);
            textTextView.setText(mHdoInfo.iccid);
        }

        // Number
        {
            TextView textNumberView = (TextView) view.findViewById(R.id.current_hdo_number);
            textNumberView.setText(AppUtils.hyphenate(mHdoInfo.number));
        }

        // Table
        {
            ViewGroup tableContainer = (ViewGroup) view.findViewById(R.id.hdo_table_container);
            if (mWithHdoTable) {
                Table table = createHdoTable(context, mHdoInfo);
                // The table is inflated against parent for its layout params, but it is added to
                // the entry's own table container.
                View tableView = table.createView(inflater, parent);
                tableContainer.addView(tableView);
            }
        }

        setToggleButton((ToggleButton) view.findViewById(R.id.radio_hdo_select));
        return view;
    }
}
