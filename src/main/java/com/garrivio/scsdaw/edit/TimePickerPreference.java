/*
 * Shows an hour-and-minute picker inside a preference row and reports each change to the
 * preference's change listener. The time is kept in a two-slot array that setHourMinute fills
 * before the view is built and that onTimeChanged rewrites as the user turns the picker.
 */
package com.garrivio.scsdaw.edit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.dorlavan.shared_lib.AppUtils;
import com.dorlavan.shared_lib.preference.SettingsPreferenceActivity;

public class TimePickerPreference extends Preference implements TimePicker.OnTimeChangedListener {

    private Context context;

    /**
     * Index 0 is the hour of day and index 1 the minute. Both start at 0, so a view built before
     * setHourMinute is called shows 00:00.
     */
    private int[] hourMinute = new int[2];

    private TimePicker picker;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(context);
        int padding = AppUtils.dpToPx(context, 10);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Above KITKAT the picker is built through a Holo-themed context wrapper; older versions
        // use the plain context.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            picker = new TimePicker(new ContextThemeWrapper(context,
                    android.R.style.Theme_Holo));
        } else {
            picker = new TimePicker(context);
        }

        picker.setIs24HourView(SettingsPreferenceActivity.is24HourFormat(context));
        // The stored values are read only when the view is built, so calling setHourMinute later
        // does not move a picker that already exists.
        picker.setCurrentHour(hourMinute[0]);
        picker.setCurrentMinute(hourMinute[1]);
        picker.setOnTimeChangedListener(this);
        layout.addView(picker);
        return layout;
    }

    void setHourMinute(int hour, int minute) {
        hourMinute[0] = hour;
        hourMinute[1] = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        setHourMinute(hourOfDay, minute);
        // The listener gets this same array, not a copy, so later changes show through any
        // reference it keeps.
        callChangeListener(hourMinute);
    }
}
