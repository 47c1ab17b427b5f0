/*
 * Shows a date picker that opens on today's date and writes the picked date into a target
 * TextView, labelled as a start or an end time. Call setDateView before a date is set. When the
 * dialog is rebuilt, only the view id and the start flag come back from the bundle, and onDateSet
 * looks the view up again in the activity. If no view can be found, picking a date throws.
 */
package com.syletia.jhbfh.weight.datepick;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 日历弹框
 */
public class DatePickerOrderFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
    private TextView tv;
    /**
     * True writes the start-time prefix and false writes the end-time prefix.
     */
    private boolean isStart;
    private int tvId; // the target view's id, to find it again when the dialog is rebuilt (a rotation)
    public DatePickerOrderFragment(){
    }
    /**
     * The Boolean is unboxed into the field, so passing null throws.
     */
    public void setDateView(TextView tv,Boolean isStart){
        this.tv = tv;
        this.isStart = isStart;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a rebuild tv is null, so the view is found again in onDateSet.
        if (savedInstanceState != null) {
            tvId = savedInstanceState.getInt("tvId");
            isStart = savedInstanceState.getBoolean("isStart");
        }
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When tv is null, the restored tvId is saved again, so the id survives repeated rebuilds.
        outState.putInt("tvId", tv != null ? tv.getId() : tvId);
        outState.putBoolean("isStart", isStart);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        Log.d("OnDateSet", "select year:" + year + ";month:" + (month+1) + ";day:" + day);
        if (this.tv == null && getActivity() != null) {
            this.tv = (TextView) getActivity().findViewById(tvId);
        }
        if (this.tv != null) {
            StringBuilder b = new StringBuilder();
            // Calendar months are zero-based, so the month is shifted by one and both fields are
            // zero-padded; month 0 and day 7 give "-01-07".
            b.append("").append(year).append("-").append(String.format("%02d",month+1)).append("-").append(String.format("%02d",day));
            if(isStart) {
                tv.setText("开始时间："+b);
            }else{
                tv.setText("结束时间："+b);
            }
        } else {
            // Reached when a date is picked with no target view, neither from setDateView nor found again after a rebuild.
            throw new NullPointerException("必须指定一个接受日期选择结果的实现!");
        }
    }
}
