/*
 * Keeps one shared SQLiteDatabase open on a reference count: getDatabase opens it for the first
 * user, and releaseDatabase closes it when the last user lets go. Both are synchronized on the
 * class. persistAlarm writes every field of an Alarm to a single row, then restarts the alarm
 * service. saveAlarm and updateAlarmTime first adjust the alarm's time or enabled flag, using the
 * rules for turning an alarm on and for an alarm that has rung. deleteAlarm removes a row and
 * restarts the service in the same way.
 */
package com.garrivio.scsdaw;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivio.scsdaw.service.AlarmServiceBroadcastReciever;
import com.garrivio.scsdaw.smallclass.Alarm;

/**
 * The SQLite store of the alarms. getDatabase and releaseDatabase come in pairs; the database
 * stays open while any caller, on any thread, holds it. Every change restarts AlarmService, so the
 * schedule, the notification and the widgets follow.
 */
public class AlarmDatabase extends SQLiteOpenHelper {

    /**
     * helper, database and users change only inside the synchronized methods. A caller must stop
     * using its database once it has released it.
     */
    private static AlarmDatabase helper;
    private static SQLiteDatabase database;
    private static int users = 0;

    private AlarmDatabase(Context context) {
        // Uses the application context, so the static helper keeps no activity alive. The file is
        // alarms.db, at schema version 1.
        super(context.getApplicationContext(), "alarms.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names are the keys that persistAlarm writes. Booleans are stored as 0 or 1,
        // and days_of_week holds the DaysOfWeek bit mask.
        db.execSQL("create table alarms (_id integer primary key autoincrement, hours integer, "
                + "minutes integer, alarm_time integer, date_first_bell integer, is_enable integer, "
                + "is_vibrate integer, smoothness integer, volume_level integer, snooze_duration integer, "
                + "repeat_days integer, is_belled integer, name text, tone_path text, days_of_week integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        // The increment happens after the test, so the first caller sees 0 and opens the database,
        // while later callers get the same object.
        if (users++ == 0) {
            helper = new AlarmDatabase(context);
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public static synchronized void releaseDatabase() {
        // Each getDatabase must be paired with exactly one release. When the count reaches 0 the
        // helper is closed, and the next getDatabase opens a fresh one.
        if (--users == 0) {
            helper.close();
            helper = null;
            database = null;
        }
    }

    /**
     * Inserts an alarm with id -1, which then takes its new id, or updates the alarm's row.
     */
    public static void persistAlarm(Context context, Alarm alarm, long alarmTime) {
        ContentValues values = new ContentValues();
        values.put("hours", alarm.hours);
        values.put("minutes", alarm.minutes);
        // alarm_time comes from the argument rather than from the alarm, although both callers in
        // this class pass alarm.alarmTime.
        values.put("alarm_time", alarmTime);
        values.put("date_first_bell", alarm.dateFirstBell);
        values.put("is_enable", alarm.enabled ? 1 : 0);
        values.put("is_vibrate", alarm.vibrate ? 1 : 0);
        values.put("smoothness", alarm.smooth ? 1 : 0);
        values.put("volume_level", alarm.volume);
        values.put("snooze_duration", alarm.snoozeDuration);
        values.put("repeat_days", alarm.repeatDays);
        values.put("is_belled", alarm.belled ? 1 : 0);
        values.put("name", alarm.name);
        values.put("tone_path", alarm.tonePath);
        values.put("days_of_week", alarm.daysOfWeek.getDays());

        SQLiteDatabase db = getDatabase(context);
        // An id of -1 marks a new alarm. insert returns the new row id, and writing it back to the
        // alarm makes later saves update that row instead of adding another.
        if (alarm.id == -1)
            alarm.id = db.insert("alarms", null, values);
        else
            db.update("alarms", values, "_id=?", new String[]{String.valueOf(alarm.id)});
        releaseDatabase();

        // Runs after every insert or update, so the service works from the stored state.
        AlarmServiceBroadcastReciever.startAlarmService(context);
    }

    /**
     * Stores an alarm that was turned on or off. One turned on whose time has passed gets its next
     * time, or it would ring at once.
     */
    public static void saveAlarm(Context context, Alarm alarm) {
        // The test is <=, so an alarm due in this very millisecond also moves on.
        if (alarm.enabled && alarm.alarmTime <= System.currentTimeMillis())
            Alarm.nextTriggerTime(alarm);
        persistAlarm(context, alarm, alarm.alarmTime);
    }

    /**
     * After an alarm rang: snoozed, it rings again snoozeDuration minutes from now; dismissed, a
     * repeating alarm moves to its next time and a one-time alarm is turned off.
     */
    public static void updateAlarmTime(Context context, Alarm alarm, boolean snoozed) {
        if (snoozed)
            alarm.alarmTime = System.currentTimeMillis() + alarm.snoozeDuration * 60000L;
        else if (alarm.repeatDays > 0 || alarm.daysOfWeek.isRepeating())
            Alarm.nextTriggerTime(alarm);
        else
            alarm.enabled = false;
        persistAlarm(context, alarm, alarm.alarmTime);
    }

    public static void deleteAlarm(Context context, Alarm alarm) {
        SQLiteDatabase db = getDatabase(context);
        // Deleting an id that is not in the table changes nothing.
        db.delete("alarms", "_id=?", new String[]{String.valueOf(alarm.id)});
        releaseDatabase();

        AlarmServiceBroadcastReciever.startAlarmService(context);
    }
}
