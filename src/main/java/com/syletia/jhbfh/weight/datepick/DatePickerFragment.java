package com.syletia.jhbfh.weight.datepick;

/**
 * 日历弹框，与DatePickerOrderFragment相同
 */
public class DatePickerFragment extends DatePickerOrderFragment {
}
