/*
 * Binds each Alarm of an AlarmList to a row of the given layout, reusing convertView when there is
 * one. Each row shows the time, the name, a repeat summary, a bell that is dimmed when the alarm
 * is off and a delete button. The tags let MainActivity's onIconAlarmClick and onDeleteClick find
 * the Alarm behind a clicked view. The static helpers word either an every-N-days repeat or a set
 * of weekdays.
 */
package com.garrivio.scsdaw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.AlarmList;

/**
 * A row per alarm. The time, the bell and the delete button carry the row's Alarm as their tag.
 */
public class AlarmAdapter extends ArrayAdapter<Alarm> {

    private final int layout;
    /**
     * When true, every row hides its delete button; the setter redraws the list.
     */
    private boolean hideDeleteButton = false;

    public AlarmAdapter(Context context, int layout, AlarmList alarms) {
        super(context, layout, alarms);
        this.layout = layout;
    }

    public void setHideDeleteButton(boolean hide) {
        hideDeleteButton = hide;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full: the text, alpha, visibility and tag of every view is
        // set on each call, so no value is left over from the row's previous alarm.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Alarm alarm = getItem(position);

        TextView timeText = (TextView) row.findViewById(R.id.timeText);
        timeText.setText(alarm.formatTime(getContext()));
        timeText.setTag(alarm);
        ((TextView) row.findViewById(R.id.nameText)).setText(alarm.name);
        ((TextView) row.findViewById(R.id.summaryText)).setText(getAlarmSummary(getContext(), alarm));

        ImageView bell = (ImageView) row.findViewById(R.id.imageAlarm);
        // A disabled alarm shows its bell dimmed, as in the widget.
        bell.setAlpha(alarm.enabled ? 255 : 80);
        bell.setTag(alarm);

        View deleteButton = row.findViewById(R.id.btnDelete);
        deleteButton.setVisibility(hideDeleteButton ? View.GONE : View.VISIBLE);
        // The tag is replaced on each bind, so a recycled row's button always points at the alarm
        // the row now shows.
        deleteButton.setTag(alarm);
        return row;
    }

    /**
     * 1 gives "every day", N gives "every N days".
     */
    public static String getRepeatText(Context context, int repeatDays) {
        // Any count other than 1 goes through the every_n_days format with the count as its
        // argument, so 3 reads as "every 3 days".
        if (repeatDays == 1)
            return context.getString(R.string.everyday);
        return context.getString(R.string.every_n_days, repeatDays);
    }

    public static String getAlarmSummary(Context context, Alarm alarm) {
        // A repeatDays above 0 takes precedence over the weekday set. At 0, the summary falls back
        // to the DaysOfWeek description, such as "No repeat" or "Mon, Wed".
        if (alarm.repeatDays > 0)
            return getRepeatText(context, alarm.repeatDays);
        return alarm.daysOfWeek.getDescription(context);
    }
}
