/*
 * Flips the enabled flag of the alarm that WidgetProvider serialized into the widget icon's click
 * intent, then saves it. That alarm is the copy taken when the widget was last drawn.
 */
package com.garrivio.scsdaw.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrivio.scsdaw.AlarmDatabase;
import com.garrivio.scsdaw.service.AlarmService;
import com.garrivio.scsdaw.smallclass.Alarm;

public class AlarmBellClickBroadcastReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Alarm curAlarm = (Alarm) intent.getExtras().getSerializable(AlarmService.alarmDataExtra);

        curAlarm.enabled = !curAlarm.enabled;
        AlarmDatabase.saveAlarm(context, curAlarm);
    }
}
