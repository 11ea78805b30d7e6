/*
 * Holds one alarm's settings and works out when it next rings. nextTriggerTime anchors
 * calcNextTime at the current moment. calcNextTime puts the alarm's hour and minute on that day,
 * then adds either the fixed repeatDays interval (once the alarm has belled) or the DaysOfWeek gap
 * to the next selected weekday, and writes the result into alarmTime.
 */
package com.garrivio.scsdaw.smallclass;

import android.content.Context;

import com.dorlavan.shared_lib.preference.SettingsPreferenceActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Alarm implements Serializable {

    public long id = -1;
    public long alarmTime;
    public long dateFirstBell;
    public int hours = 8;
    public int minutes = 0;
    public int volume = 100;
    public int snoozeDuration = 5;
    public int repeatDays = 0;
    public DaysOfWeek daysOfWeek = new DaysOfWeek();
    public String tonePath = "";
    public String name;
    public boolean vibrate = true;
    public boolean enabled = true;
    public boolean smooth = false;
    public boolean belled = false;

    public Alarm() {
    }

    /**
     * Copies the editable settings only: id stays -1, belled false and dateFirstBell 0, and
     * daysOfWeek is the source's own object, so setDay on either alarm changes both.
     */
    public Alarm(Alarm curAlarm) {
        hours = curAlarm.hours;
        minutes = curAlarm.minutes;
        alarmTime = curAlarm.alarmTime;
        volume = curAlarm.volume;
        snoozeDuration = curAlarm.snoozeDuration;
        daysOfWeek = curAlarm.daysOfWeek;
        repeatDays = curAlarm.repeatDays;
        name = curAlarm.name;
        tonePath = curAlarm.tonePath;
        enabled = curAlarm.enabled;
        vibrate = curAlarm.vibrate;
        smooth = curAlarm.smooth;
    }

    public String formatTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        return formatTime(context, calendar);
    }

    public String formatTime(Context context, Calendar reference) {
        // Format time
        boolean is24HourFormat = SettingsPreferenceActivity.is24HourFormat(context);
        SimpleDateFormat formatter = is24HourFormat ? new SimpleDateFormat("HH:mm", Locale.getDefault()) : new SimpleDateFormat("h:mm a", Locale.getDefault());
        return formatter.format(reference.getTime());
    }

    public static long nextTriggerTime(Alarm alarm) {
        Calendar now = Calendar.getInstance();
        return calcNextTime(now, alarm);
    }

    private static long calcNextTime(Calendar rightNow, Alarm alarm) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(rightNow.getTimeInMillis());

        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);

        // Set the alarm's time of day
        c.set(Calendar.HOUR_OF_DAY, alarm.hours);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        int addDays;
        // The fixed interval is added to today's date at the alarm time, without checking whether
        // that moment has passed.
        if (alarm.repeatDays > 0 && alarm.belled) {
            addDays = alarm.repeatDays;
        } else {
            // An alarm at the current minute counts as passed: with now 07:30:20 and the alarm at
            // 07:30, it moves to tomorrow.
            if (alarm.hours < nowHour || (alarm.hours == nowHour && alarm.minutes <= nowMinute)) {
                c.add(Calendar.DAY_OF_YEAR, 1);
            }

            // Example: now Wed 09:00, alarm 08:00, only Monday set: c moves to Thursday, the
            // offset is 4 and the result is Monday 08:00. With no days set the offset is -1, which
            // the check below skips.
            addDays = alarm.daysOfWeek.nextDayOffset(c);
        }

        if (addDays > 0) {
            c.add(Calendar.DAY_OF_YEAR, addDays);
        }

        return alarm.alarmTime = c.getTimeInMillis();
    }
}
