/*
 * Shows a multi-choice dialog with one row for each number in a coupon response and reports which
 * service codes the user checked. newInstance stores the response under "c" and the codes already
 * chosen under "s". onCreateDialog flattens the response into entries, checks the rows whose codes
 * were passed in and mirrors every toggle into mCurrentSelection. The positive button sends an
 * ArrayList of the checked codes under "s" as the fragment result "hdoSelectionResult". The
 * negative button only closes the dialog.
 */
package com.lorrator.miomix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorrator.utils.MioponAPI;

import java.util.ArrayList;
import java.util.List;

public class HdoSelectDialog extends DialogFragment {
    /**
     * Holds one flag per row, in the same order as the entries, filled in onCreateDialog and
     * updated on each checkbox toggle.
     */
    private boolean[] mCurrentSelection;

    public static class Entry {
        String displayName;
        String hdoCode;

        private Entry() {
        }
    }

    /**
     * onCreateDialog throws when the arguments are missing, so the dialog has to be built here. An
     * empty code list becomes an empty array, which leaves every row unchecked.
     */
    public static HdoSelectDialog newInstance(MioponAPI.CouponResponse couponResponse, List<String> selectedCodes) {
        HdoSelectDialog hdoSelectDialog = new HdoSelectDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("c", couponResponse);
        bundle.putSerializable("s", selectedCodes.toArray(new String[0]));
        hdoSelectDialog.setArguments(bundle);
        return hdoSelectDialog;
    }

    /**
     * Emits one entry per number, coupon by coupon and then number by number. A null response or a
     * null coupon list gives an empty list and so a dialog with no rows.
     */
    private static List<Entry> toEntryList(MioponAPI.CouponResponse couponResponse) {
        List<Entry> entries = new ArrayList<>();
        if (couponResponse != null) {
            List<MioponAPI.CouponInfo> list = couponResponse.couponInfo;
            if (list != null) {
                for (MioponAPI.CouponInfo couponInfo : list) {
                    for (MioponAPI.HdQInfo hdQInfo : couponInfo.hdQ()) {
                        Entry entry = new Entry();
                        entry.hdoCode = hdQInfo.getServiceCode();
                        // The row shows the hyphenated number, while the service code is kept for
                        // the result.
                        entry.displayName = AppUtils.hyphenate(hdQInfo.number);
                        entries.add(entry);
                    }
                }
            }
        }
        return entries;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            final MioponAPI.CouponResponse couponResponse = (MioponAPI.CouponResponse) arguments.getSerializable("c");
            String[] selectedCodes = (String[]) arguments.getSerializable("s");
            Activity activity = requireActivity();
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            layoutInflater.inflate(2131492915, null);
            builder.setCustomTitle(layoutInflater.inflate(2131492919, null));
            final List<Entry> entries = toEntryList(couponResponse);
            String[] displayNames = new String[entries.size()];
            boolean[] checked = new boolean[entries.size()];
            // A row starts checked when any passed code equals its service code. For example,
            // codes {A, C} over entries A, B, C give true, false, true.
            for (int i = 0; i < displayNames.length; i++) {
                Entry entry = entries.get(i);
                displayNames[i] = entry.displayName;
                boolean preselected = false;
                if (selectedCodes != null) {
                    for (String code : selectedCodes) {
                        if (code.equals(entry.hdoCode)) {
                            preselected = true;
                            break;
                        }
                    }
                }
                checked[i] = preselected;
            }
            // The separate copy is the array the result is read from, and the listener below
            // writes each toggle into it by row index.
            this.mCurrentSelection = checked.clone();
            builder.setMultiChoiceItems(displayNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                    HdoSelectDialog.this.mCurrentSelection[which] = isChecked;
                }
            });
            builder.setPositiveButton(2131820757, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Bundle resultBundle = new Bundle();
                    ArrayList<String> codes = new ArrayList<>();
                    // The loop runs in row order, so the codes come out in display order. With
                    // nothing checked, an empty list is still sent.
                    for (int index = 0; index < HdoSelectDialog.this.mCurrentSelection.length; index++) {
                        if (HdoSelectDialog.this.mCurrentSelection[index]) {
                            // Indices line up with entries because the rows and the selection array
                            // were both built from it in the same order.
                            codes.add(entries.get(index).hdoCode);
                        }
                    }
                    resultBundle.putSerializable("s", codes);
                    // The bundle goes to the listener at once only if its lifecycle is at
                    // least STARTED. Otherwise the manager keeps it under the same key.
                    HdoSelectDialog.this.getParentFragmentManager().setFragmentResult("hdoSelectionResult", resultBundle);
                }
            });
            // A null listener means the negative button just closes the dialog and sets no
            // fragment result.
            builder.setNegativeButton(2131820584, null);
            return builder.create();
        }
        // This is reached only when the fragment has no arguments.
        throw new IllegalArgumentException("MultiSelectDialog must be instantiated via newInstance method.");
    }
}
