/*
 * Keeps the alarms table in memory as Alarm objects. load replaces the contents with every row,
 * enabled alarms first and each group ordered by alarm_time. findById then searches that list, so
 * it only finds alarms present at the last load.
 */
package com.garrivio.scsdaw.smallclass;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrivio.scsdaw.AlarmDatabase;

import java.util.ArrayList;

public class AlarmList extends ArrayList<Alarm> {

    /**
     * Linear scan that keeps going after a hit, so with duplicate ids the last match wins. Returns
     * null when no id matches or the list is empty.
     */
    public Alarm findById(long id) {
        Alarm alarm = null;

        for (int i = 0; i < this.size(); i++) {
            alarm = this.get(i).id == id ? this.get(i) : alarm;
        }

        return alarm;
    }

    public void load(Context context) {
        clear();

        // Load content
        SQLiteDatabase db = AlarmDatabase.getDatabase(context);
        Cursor cursor = db.query("alarms", null, null, null, null, null, "is_enable desc, alarm_time");

        while (cursor != null && cursor.moveToNext()) {
            Alarm item = new Alarm();

            item.id = cursor.getLong(cursor.getColumnIndex("_id"));
            item.hours = cursor.getInt(cursor.getColumnIndex("hours"));
            item.minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
            item.alarmTime = cursor.getLong(cursor.getColumnIndex("alarm_time"));
            item.dateFirstBell = cursor.getLong(cursor.getColumnIndex("date_first_bell"));
            // Flags are stored as integers, and only the value 1 reads as true.
            item.enabled = cursor.getInt(cursor.getColumnIndex("is_enable")) == 1;
            item.vibrate = cursor.getInt(cursor.getColumnIndex("is_vibrate")) == 1;
            item.smooth = cursor.getInt(cursor.getColumnIndex("smoothness")) == 1;
            item.volume = cursor.getInt(cursor.getColumnIndex("volume_level"));
            item.snoozeDuration = cursor.getInt(cursor.getColumnIndex("snooze_duration"));
            item.repeatDays = cursor.getInt(cursor.getColumnIndex("repeat_days"));
            item.belled = cursor.getInt(cursor.getColumnIndex("is_belled")) == 1;
            item.name = cursor.getString(cursor.getColumnIndex("name"));
            item.tonePath = cursor.getString(cursor.getColumnIndex("tone_path"));

            // The stored bit mask goes straight into DaysOfWeek, with bit 0 being Monday.
            item.daysOfWeek = new DaysOfWeek(cursor.getInt(cursor.getColumnIndex("days_of_week")));

            add(item);
        }

        cursor.close();
        // Paired with the getDatabase call at the start and made after the cursor is closed.
        AlarmDatabase.releaseDatabase();
    }
}
