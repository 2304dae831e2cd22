/*
 * Shows the SIM numbers of a coupon response as a single-choice list, grouped under disabled
 * plan-name headers. The row whose service codes match the stored defaults starts checked. Data
 * enters through newInstance's arguments. onCreateDialog builds the rows, a
 * normalized-number-to-position map and a position-to-service-codes map. mSelection is shared by
 * the list click handler, the "auto" button path and the Register handler. Register saves the
 * chosen codes as the new defaults and then forwards the click to an optional listener. The
 * neutral "auto" button is wired in onStart; it asks for READ_PHONE_STATE and then checks the row
 * for the device's own line number.
 */
package com.lorrator.miomix;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrator.miomix.dataset.Pref;
import com.lorrator.utils.MioponAPI;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SimCardSelectDialog extends DialogFragment{

    /**
     * Called after the chosen codes are saved, with the dialog and BUTTON_POSITIVE.
     */
    private DialogInterface.OnClickListener mOnClickListener;

    /**
     * List position of the checked row, counting header rows; -1 means nothing is checked.
     */
    private int mSelection = -1;
    /**
     * Maps a normalized phone number to the list position of its row; it is filled in
     * onCreateDialog and read by setDefaultSelection.
     */
    private Map<String,Integer>mPositionMap;

    /**
     * The response goes into the fragment arguments, so it must be Serializable and it survives
     * fragment recreation; onCreateDialog expects this argument to exist.
     */
    public static SimCardSelectDialog newInstance(MioponAPI.CouponResponse c){
        Bundle b = new Bundle();
        SimCardSelectDialog ins = new SimCardSelectDialog();
        b.putSerializable("c",c);
        ins.setArguments(b);
        return ins;
    }
    /**
     * Hyphens become spaces, and only the last 10 characters are kept, so numbers that differ only
     * in a leading prefix compare equal; for example "09012345678" gives "9012345678". Strings
     * shorter than 10 characters come back whole, and null stays null.
     */
    private String normalizeNumber(String n){
        if( n == null ){
            return null;
        }
        n = n.replace("-"," ");
        int len = n.length();
        if( len < 10 ){
            //数字が10桁未満なら比較できない
            return n;
        }
        return n.substring(len-10,len);
    }
    /**
     * Looks up the device's line-1 number in mPositionMap. On a match it checks that row and
     * updates mSelection, so Register saves that row's codes; otherwise it shows a toast. A
     * SecurityException, thrown without the phone-state permission, is ignored. It needs
     * onCreateDialog to have run already.
     */
    private void setDefaultSelection(){
        Context c = getActivity();
        if( c == null ){
            return;
        }
        TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String line1Num = normalizeNumber(tm.getLine1Number());
            if( line1Num != null && mPositionMap.containsKey(line1Num) ){
                mSelection = mPositionMap.get(line1Num);
                ListView lv = ((AlertDialog)getDialog()).getListView();
                lv.setItemChecked(mSelection, true);
            }else{
                Toast.makeText(getActivity(), R.string.default_number_is_not_defined, Toast.LENGTH_SHORT).show();
            }
        }catch(SecurityException e){

        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder p = new AlertDialog.Builder(getActivity());
        MioponAPI.CouponResponse c = (MioponAPI.CouponResponse) getArguments().getSerializable("c");
        final MioponAPI.ServiceCodes serviceCodes = new Pref(getContext()).getDefaultServiceCodes();

        LinkedList<Pair <String,Integer>> items = new LinkedList<>();
        Map<Integer,MioponAPI.ServiceCodes>sc = new HashMap<>();
        mPositionMap = new HashMap<>();

        // A null response or null coupon list gives an empty list, and mSelection stays -1.
        if ( c != null && c.couponInfo != null) {
            for (MioponAPI.CouponInfo ci : c.couponInfo) {
                // A header row has type 1, which the adapter disables; each number row under it
                // has type 0.
                items.add(new Pair<>(AppUtils.toDisplayName(getActivity(),ci.plan), 1));
                for( MioponAPI.HdQInfo q : ci.hdQ()){

                    // items.size() is read before the number row is added, so it equals that row's
                    // future position. Example: header at 0, its numbers at 1 and 2, the next
                    // header at 3.
                    mPositionMap.put(normalizeNumber(q.number),items.size());
                    MioponAPI.ServiceCodes codes = new MioponAPI.ServiceCodes();
                    codes.hdo = q.getServiceCode();
                    codes.hdd = ci.hddServiceCode;
                    // A row is the default only when both hdo and hdd match the stored codes; if
                    // several rows match, the last one wins.
                    if( serviceCodes != null ){
                        //次回データ利用時に呼び出されるServiceCodeが一致すれば、その番号の値がデフォルト値である。
                        if( codes.hdo.equals(serviceCodes.hdo) && codes.hdd.equals(serviceCodes.hdd) ){
                            mSelection = items.size();
                        }
                    }

                    // Keyed by the same position as the row, so mSelection can look up the codes
                    // directly.
                    sc.put(items.size(), codes);

                    items.add(new Pair<>(AppUtils.hyphenate(q.number), 0));
                }
            }

        }
        p.setTitle(R.string.kenmasu);

        // Passes mSelection as the initially checked row; -1 leaves every row unchecked.
        p.setSingleChoiceItems(new Adapter(items),mSelection,new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelection = which;
            }

        });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No codes are stored when mSelection is -1 or points at a header, but the
                // external listener is still called.
                if( which == DialogInterface.BUTTON_POSITIVE ){
                    Pref pref = new Pref(getContext());
                    MioponAPI.ServiceCodes scc = sc.get(mSelection);
                    if( scc != null ) {
                        pref.setDefaultServiceCodes(scc);
                    }

                    if( mOnClickListener != null ){
                        mOnClickListener.onClick(dialog,which);
                    }
                }
            }

        };
        // The null listener here is replaced in onStart; a Button listener set there keeps the
        // dialog open, while a builder listener would close it.
        p.setNeutralButton(R.string.select_dialog_auto,null);
        p.setPositiveButton(R.string.select_dialog_register,listener);
        p.setNegativeButton(R.string.select_dialog_cancel,null);
        return p.create();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 3456 is the request code used by the neutral button; an empty grantResults means the
        // request was cancelled.
        if (requestCode == 3456) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setDefaultSelection();
            } else {
                Toast.makeText(getContext(), R.string.permission_READ_PHONE_STATE_denied, Toast.LENGTH_SHORT).show();
            }
        }

    }
    @Override
    public void onStart(){
        super.onStart();
        // getButton returns the button only after the dialog has been shown, which is why this
        // runs after super.onStart.
        Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                FragmentActivity activity = getActivity();
                if(activity == null ){
                    return;
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
                    // When a rationale is expected, the permission request is made only after an
                    // explanation dialog is confirmed.
                    if (SimCardSelectDialog.this.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {

                        AlertDialog.Builder a = new AlertDialog.Builder(activity);
                        a.setMessage(R.string.permission_READ_PHONE_STATE);
                        a.setNegativeButton(R.string.select_dialog_cancel,null);
                        a.setPositiveButton(R.string.select_dialog_register, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SimCardSelectDialog.this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 3456);
                            }
                        });
                        a.create();
                        a.show();
                    }else{
                        SimCardSelectDialog.this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 3456);
                    }
                }else{
                    setDefaultSelection();
                }
            }
        });
    }
    /**
     * Read-only adapter over a fixed list, so observers are ignored and positions serve as stable
     * ids. The Integer in each pair is the view type: 1 for a header, 0 for a selectable number.
     */
    public static class Adapter implements ListAdapter {
        List<Pair<String,Integer>> mItems;

        public Adapter(List<Pair<String,Integer>> items){
            mItems = items;
        }
        public void registerDataSetObserver(DataSetObserver o){
        }
        public void unregisterDataSetObserver(DataSetObserver o){

        }

        public int getCount(){
            return mItems.size();
        }

        public Object getItem(int position){
            return mItems.get(position);
        }

        public long getItemId(int position){
            return position;
        }

        public boolean hasStableIds(){
            return true;
        }

        /**
         * Returns the pair's second value, which must be 0 or 1 to stay within the 2 view types
         * declared below.
         */
        public int getItemViewType(int position){
            return mItems.get(position).second;
        }

        public int getViewTypeCount(){
            return 2;
        }
        public boolean areAllItemsEnabled(){
            return false;
        }
        public boolean isEnabled(int position){
            return mItems.get(position).second == 0;
        }

        public boolean isEmpty(){
            return mItems.size() < 1;
        }

        /**
         * ListView only recycles a view of the same type, so a reused convertView already has the
         * right layout. Both layouts must contain select_dialog_text_id.
         */
        public View getView(int position, View convertView, ViewGroup parent){
            Pair<String,Integer> item = mItems.get(position);
            boolean isHeader = getItemViewType(position) == 1;
            if( convertView == null ){
                LayoutInflater inf = LayoutInflater.from(parent.getContext());
                if( isHeader ){
                    convertView = inf.inflate(R.layout.select_header_dialog,parent,false);
                }else{
                    convertView = inf.inflate(R.layout.select_dialog,parent,false);
                }
            }
            TextView tv = (TextView)convertView.findViewById(R.id.select_dialog_text_id);
            tv.setText(item.first);
            return convertView;
        }



    }

    public void setOnClickListener(DialogInterface.OnClickListener listener){
        mOnClickListener = listener;
    }

}
