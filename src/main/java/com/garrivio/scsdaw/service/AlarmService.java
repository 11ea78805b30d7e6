/*
 * Keeps the system alarm, the next-alarm setting, the ongoing notification and the widgets in step
 * with the stored alarms. Each start recomputes everything on a worker thread. findNextAlarm picks
 * the earliest enabled alarm, and updateNextAlarm schedules a wake-up broadcast for it and
 * publishes its time. The service stops itself when nothing is enabled. The static helpers are
 * also called directly, for example by the ringing screen to report the time left after a snooze.
 */
package com.garrivio.scsdaw.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.garrivio.scsdaw.MainActivity;
import com.garrivio.scsdaw.R;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.AlarmList;
import com.garrivio.scsdaw.widget.WidgetProvider;
import com.dorlavan.shared_lib.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

// Устанавливает звонилку. Обновляет панель.
public class AlarmService extends Service {
    public AlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Не биндимся
        return null;
    }

    private static Alarm findNextAlarm(Context context) {
        // Создаём отсортированный список.
        Set<Alarm> treeSet = new TreeSet<Alarm>(new Comparator<Alarm>() {
            @Override
            public int compare(Alarm o1, Alarm o2) {
                // Compares by the sign of the difference instead of narrowing the long to an int.
                // The set treats alarms with equal times as one and keeps the first one added,
                // which does not change the earliest time.
                long result = o1.alarmTime - o2.alarmTime;
                if (result > 0)
                    return 1;
                else if (result < 0)
                    return -1;
                return 0;
            }
        });
        // Добавляем только те будильники которые включены.
        AlarmList alarms = new AlarmList();
        alarms.load(context);
        Iterator<Alarm> it = alarms.iterator();
        while (it.hasNext()) {
            Alarm alarm = it.next();
            if (alarm.enabled)
                treeSet.add(alarm);
        }
        // The set's first element is the earliest enabled alarm; null is returned when none is
        // enabled.
        if (treeSet.iterator().hasNext())
            return treeSet.iterator().next();
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The work runs on its own thread, off the main thread where onStartCommand is called.
        // START_STICKY asks the system to restart the service if it is killed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateNextAlarm();
                WidgetProvider.updateAll(AlarmService.this);
            }
        }).start();
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void updateNextAlarm() {
        Context global = getApplicationContext();

        // Создаём PendingIntent для AlarmBroadcastReciever.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(global, 0, new Intent(global, AlarmBroadcastReciever.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) global.getSystemService(Context.ALARM_SERVICE);
        // The broadcast target and request code 0 are the same each time, so this cancels any ring
        // scheduled before, and then a new one is set.
        am.cancel(alarmIntent);

        Alarm next = findNextAlarm(this);

        if (next != null) {
            alarmIntent = PendingIntent.getBroadcast(global, 0, new Intent(global, AlarmBroadcastReciever.class), PendingIntent.FLAG_CANCEL_CURRENT);
            // Before KITKAT, set fires at the given time. From KITKAT on, set may be delayed and
            // batched, so setExact is used. RTC_WAKEUP uses wall-clock time and wakes the device.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                am.set(AlarmManager.RTC_WAKEUP, next.alarmTime, alarmIntent);
            else
                am.setExact(AlarmManager.RTC_WAKEUP, next.alarmTime, alarmIntent);
        }

        // Не забываем установить самый свежий next_alarm_formatted
        String nextAlarm = null;
        // With no enabled alarm, the setting is written as null.
        if (next != null)
            nextAlarm = next.formatTime(this);

        // From M on, writing system settings needs the user's permission; without it the setting
        // is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Для андройдов больше 23. (23 тоже входит в этот диапазон)
            if (Settings.System.canWrite(this))
                Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, nextAlarm);
        } else {
            // Для остальных андройдов.
            Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, nextAlarm);
        }

        showNotification(this, next);

        // With nothing scheduled, the service has no further work and stops itself.
        if (next == null)
            stopSelf();
    }

    public static void showTimeUntil(Context context, Alarm alarm) {
        Calendar c = Calendar.getInstance();
        // The difference in milliseconds is loaded into a GMT calendar, so its fields read as an
        // elapsed duration with no time-zone offset. Days come from DAY_OF_YEAR minus 1.
        Calendar diff = (Calendar) c.clone();
        diff.setTimeZone(TimeZone.getTimeZone("GMT"));
        diff.setTimeInMillis(alarm.alarmTime - c.getTimeInMillis());

        // Округляем 59 секунд до целой минуты.
        if (diff.get(Calendar.SECOND) == 59)
            diff.add(Calendar.SECOND, 1);

        // For 1 day 2 h 59 min 59 s, the added second gives 1 day 3 h 0 min, so only days and
        // hours are shown and the zero minutes are left out.
        int days = diff.get(Calendar.DAY_OF_YEAR) - 1;
        int hours = diff.get(Calendar.HOUR_OF_DAY);
        int minutes = diff.get(Calendar.MINUTE);

        ArrayList<String> res = new ArrayList<String>();
        if (days > 0)
            res.add(AppUtils.formatDays(context, days));
        if (hours > 0)
            res.add(hours + " " + context.getString(R.string.short_hour));
        if (minutes > 0)
            res.add(minutes + " " + context.getString(R.string.short_minute));
        String message = "";

        // Parts are joined with commas, and the last two with the 'and' string. Three parts give
        // 'A, B and C', two give 'A and B', and one stands alone.
        for (int i = 0; i < res.size(); i++) {
            message += res.get(i);
            if (i < res.size() - 2) {
                message += ", ";
            }
            if (i == res.size() - 2) {
                message += " " + context.getString(R.string.and) + " ";
            }
        }
        // Если все значения нулевые имеем секунды.
        if (res.isEmpty()) {
            message = diff.get(Calendar.SECOND) + " " + context.getString(R.string.short_second);
        }
        message = String.format(context.getString(R.string.m_this_alarm_bell), message);
        AppUtils.showInfo(context, message);
    }

    /**
     * Shared by showNotification and cancelNotification, so the same notification is replaced or
     * removed.
     */
    public static int notificationId = 1;

    private static void cancelNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    public static void showNotification(Context context, Alarm alarm) {
        // Notifications default to on. When they are turned off, any notification already shown is
        // removed.
        boolean notify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_use_notification", true);
        if (!notify) {
            cancelNotification(context);
        } else {
            // Callers may pass null to have the next alarm looked up here. If no alarm is enabled,
            // the notification is removed.
            if (alarm == null)
                alarm = findNextAlarm(context);
            if (alarm == null) {
                cancelNotification(context);
            } else {
                Intent i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tapping opens MainActivity, reusing a running instance at the top of its task
                // instead of stacking a new one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, i, 0);

                String title = context.getString(R.string.m_alarm_set);
                if (alarm.name != null && alarm.name.length() > 0)
                    title = alarm.name;

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context);
                mBuilder.setContentIntent(pendingIntent)
                        .setTicker(title)
                        .setColor(Color.BLUE)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentTitle(title)
                        .setContentText(formatAlarmTime(context, alarm))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_launcher));

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.notify(notificationId, mBuilder.getNotification());
            }
        }
    }

    private static String formatAlarmTime(Context context, Alarm alarm) {
        String res = "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(alarm.alarmTime);
        // Days ahead, counted across the turn of a year. The same day counts as today. More than 6
        // days ahead shows a short date, and otherwise the weekday name is shown.
        Calendar today = Calendar.getInstance();
        // Suppose today is 30 Dec of a 365-day year (day 364) and the alarm is on 2 Jan (day 2).
        // Days starts at -362, and the loop adds 365 for the one year crossed, giving 3, so the
        // weekday name is shown.
        int days = cal.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
        for (; today.get(Calendar.YEAR) < cal.get(Calendar.YEAR); today.add(Calendar.YEAR, 1))
            days += today.getActualMaximum(Calendar.DAY_OF_YEAR);
        if (days == 0) {
            res = context.getString(R.string.today) + " " + alarm.formatTime(context, cal);
        } else if (days > 6) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            res = df.format(cal.getTime()) + " " + alarm.formatTime(context, cal);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
            res = sdf.format(cal.getTime()) + " " + alarm.formatTime(context, cal);
        }
        return res;
    }

    public static String alarmDataExtra = "extra_alarm_data";
}
