/*
 * Dialog for picking a quota from 1 to 1024, with a daily checkbox. The picker starts at the
 * stored default. On Ok the picked value is saved as the new default, and then the host, which
 * must implement QuotaDialogListener, is told. The host reads getValue and isDaily back from the
 * fragment during that callback. The view fields exist only after onCreateDialog, so before then
 * the getters return -1 and false.
 */
package com.lorrator.miomix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

public class QuotaDialog extends DialogFragment {
    public interface QuotaDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);

        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Set only in onAttach, and only when the host context implements the interface. Both button
     * handlers call it without a null check, so the host must implement it.
     */
    QuotaDialogListener mListener;

    NumberPicker number;
    CheckBox checkBoxDaily;

    /**
     * Reads the stored default through Pref; when the fragment is not attached it returns 66
     * instead.
     */
    private int getQuotaDefault(){
        if( this.getActivity() != null ){
            return new com.lorrator.miomix.dataset.Pref(getActivity()).getQuotaDefaultBytes();
        }else{
            return 66;
        }
    }
    private void setQuotaDefault(int value){
        if( this.getActivity() != null ) {
            new com.lorrator.miomix.dataset.Pref(getActivity()).setQuotaDefaultBytes(value);
        }
    }


    /**
     * Returns -1 until onCreateDialog has found the picker.
     */
    public int getValue(){
        if( number != null ){
            return number.getValue();
        }else{
            return -1;
        }
    }
    public boolean isDaily(){
        if( checkBoxDaily != null ){
            return checkBoxDaily.isChecked();
        }else{
            return false;
        }
    }

    @Override
    public void onAttach(Context c){
        super.onAttach(c);
        if( c instanceof QuotaDialogListener){
            mListener = (QuotaDialogListener)c;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle){
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
        LayoutInflater inf = getActivity().getLayoutInflater();

        View view = inf.inflate(R.layout.dialog_quota, null);

        builder.setView(view)
                .setTitle(getString(R.string.quota_dialog_title))
                .setIcon(R.drawable.ic_settings_black_24dp)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The default is saved before the listener runs, so a listener that reads
                        // Pref already sees the new value.
                        setQuotaDefault(getValue());
                        mListener.onDialogPositiveClick(QuotaDialog.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogNegativeClick(QuotaDialog.this);
                    }
                })
        ;
        // The views are looked up in the inflated layout before the dialog is created, so the
        // getters work as soon as the buttons can be tapped.
        number = view.findViewById(R.id.quota_dialog_number_picker_id);
        number.setMinValue(1);
        number.setMaxValue(1024);
        number.setValue(getQuotaDefault());

        checkBoxDaily = view.findViewById(R.id.quota_checkbox_id);
        return builder.create();
    }
}
