/*
 * Shows a row of seven toggle buttons, one per weekday, and keeps their state in a coded
 * DaysOfWeek value. setDays loads a stored code, and onCreateView builds the buttons from it. Each
 * toggle updates the matching day and reports the whole code through callChangeListener, which
 * AlarmEditActivity writes into the alarm.
 */
package com.garrivio.scsdaw.edit;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.garrivio.scsdaw.smallclass.DaysOfWeek;
import com.dorlavan.shared_lib.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DaysOfWeekPreference extends Preference implements CompoundButton.OnCheckedChangeListener {

    private ToggleButton[] toggleButtons;
    private DaysOfWeek days;

    private Context context;

    public DaysOfWeekPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        days = new DaysOfWeek(0);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        Calendar c = Calendar.getInstance();
        // The calendar starts on Sunday and advances one day before each label, so button 0 shows
        // Monday's short name and button 6 shows Sunday's. Button i reads and writes day index i.
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        SimpleDateFormat dayFormat = new SimpleDateFormat("EE", Locale.getDefault());

        toggleButtons = new ToggleButton[7];
        for (int i = 0; i < toggleButtons.length; i++) {
            // set day text
            c.add(Calendar.DAY_OF_WEEK, 1);
            String day = dayFormat.format(c.getTime());

            ToggleButton toggleButton = new ToggleButton(context);
            toggleButton.setTextOn(day);
            toggleButton.setTextOff(day);
            // The checked state is set before the listener is attached, so building the view
            // reports no changes.
            toggleButton.setChecked(days.isDaySet(i));
            toggleButton.setOnCheckedChangeListener(this);
            toggleButton.setMaxLines(1);

            // layout params
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f / 7);
            toggleButton.setLayoutParams(params);

            toggleButtons[i] = toggleButton;
            buttonRow.addView(toggleButton);
        }

        LinearLayout wrapPanel = new LinearLayout(context);
        wrapPanel.setOrientation(LinearLayout.HORIZONTAL);
        wrapPanel.setGravity(Gravity.CENTER);

        int padding = AppUtils.dpToPx(context, 5);
        wrapPanel.setPadding(padding, padding, padding, padding);

        wrapPanel.addView(buttonRow);

        return wrapPanel;
    }

    /**
     * This only updates the stored code; the buttons reflect it the next time onCreateView runs.
     */
    void setDays(int daysOfWeekCoded) {
        days.setDays(daysOfWeekCoded);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int i = 0;
        for (; i < toggleButtons.length; i++)
            if (toggleButtons[i] == buttonView)
                break;

        // A button that is not in the array leaves the days unchanged.
        if (i == toggleButtons.length)
            return;

        days.setDay(i, isChecked);

        callChangeListener(days.getDays());
    }
}
