/*
 * Draws each home-screen widget instance from settings stored per widget id. updateWidget reads
 * the alarm id and background colour saved by WidgetConfigActivity and reloads all alarms to find
 * that one. It then fills the 1x2 layout with the alarm's time, name, summary and three click
 * targets, and tints the background. onUpdate and updateAll run it for the given instances or for
 * every instance, and onDeleted removes the stored keys.
 */
package com.garrivio.scsdaw.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.garrivio.scsdaw.AlarmAdapter;
import com.garrivio.scsdaw.MainActivity;
import com.garrivio.scsdaw.R;
import com.garrivio.scsdaw.edit.AlarmEditActivity;
import com.garrivio.scsdaw.service.AlarmService;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.AlarmList;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        SharedPreferences.Editor preferences = context.getSharedPreferences("widget_preference", Context.MODE_PRIVATE).edit();
        for (int widgetId : appWidgetIds) {
            // Removes both keys written by WidgetConfigActivity for each deleted widget; a single
            // commit covers the whole batch.
            preferences.remove(widgetId + "_id");
            preferences.remove(widgetId + "_bgcolor");
        }
        preferences.commit();
    }

    /**
     * Refreshes every instance of this provider, not only the ids the system passes to onUpdate.
     */
    public static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        SharedPreferences preferences = context.getSharedPreferences("widget_preference", Context.MODE_PRIVATE);
        // -1 when this widget has no stored alarm. findById matches it only if a loaded alarm has
        // that id; otherwise the empty layout below is drawn.
        long alarmId = preferences.getLong(appWidgetId + "_id", -1);

        AlarmList alarms = new AlarmList();
        // The whole table is read on each update just to find one alarm.
        alarms.load(context);

        Alarm curRecord = alarms.findById(alarmId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x2);

        if (curRecord != null) {
            views.setViewVisibility(R.id.layoutMain, View.VISIBLE);
            views.setViewVisibility(R.id.imageAlarm, View.VISIBLE);

            // Request codes of widget id plus 1, 2 and 3 keep this widget's three PendingIntents
            // apart. FLAG_CANCEL_CURRENT replaces any earlier one, so the freshly serialized alarm
            // extras are used.
            views.setOnClickPendingIntent(R.id.appNameView, PendingIntent.getActivity(
                    context, appWidgetId + 1, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT
            ));

            Intent editIntent = new Intent(context, AlarmEditActivity.class);
            editIntent.putExtra(AlarmService.alarmDataExtra, curRecord);
            views.setOnClickPendingIntent(R.id.layoutInfo, PendingIntent.getActivity(
                    context, appWidgetId + 2, editIntent, PendingIntent.FLAG_CANCEL_CURRENT
            ));

            Intent alarmClickIntent = new Intent(context, AlarmBellClickBroadcastReciever.class);
            alarmClickIntent.putExtra(AlarmService.alarmDataExtra, curRecord);
            views.setOnClickPendingIntent(R.id.imageAlarm, PendingIntent.getBroadcast(
                    context, appWidgetId + 3, alarmClickIntent, PendingIntent.FLAG_CANCEL_CURRENT
            ));

            // A disabled alarm shows its bell icon at 80 of 255 opacity.
            if (curRecord.enabled) {
                views.setInt(R.id.imageAlarm, "setAlpha", 255);
            } else {
                views.setInt(R.id.imageAlarm, "setAlpha", 80);
            }

            views.setTextViewText(R.id.timeText, curRecord.formatTime(context));
            views.setTextViewText(R.id.nameText, curRecord.name);
            views.setTextViewText(R.id.summaryText, AlarmAdapter.getAlarmSummary(context, curRecord));

        } else {
            // When the alarm is not found, for example because it was deleted, the content and
            // icon are hidden but the background below is still drawn.
            views.setViewVisibility(R.id.layoutMain, View.GONE);
            views.setViewVisibility(R.id.imageAlarm, View.GONE);
        }

        int bgColor = preferences.getInt(appWidgetId + "_bgcolor", Color.BLACK);

        views.setImageViewResource(R.id.imageBackground, R.drawable.rounded_corners);
        // The colour tints the rounded background, and its alpha channel sets the opacity, so
        // 0x80000000 gives black at alpha 128.
        views.setInt(R.id.imageBackground, "setColorFilter", bgColor);
        views.setInt(R.id.imageBackground, "setAlpha", Color.alpha(bgColor));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
