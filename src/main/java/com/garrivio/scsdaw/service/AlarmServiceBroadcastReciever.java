/*
 * Starts the alarm service on any broadcast it receives, so the schedule is rebuilt. The one
 * exception is a package-replaced broadcast for another app.
 */
package com.garrivio.scsdaw.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Запускает службу будильника.
public class AlarmServiceBroadcastReciever extends BroadcastReceiver {
    public AlarmServiceBroadcastReciever() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getData() != null) {
            // For package broadcasts the data is a package: URI whose scheme-specific part is the
            // package name.
            String pkg = intent.getData().getSchemeSpecificPart();
            boolean isUpdate = pkg.equals(context.getPackageName());
            // Замена чужого пакета службу не трогает
            if ("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction()) && !isUpdate) {
                return;
            }
        }

        startAlarmService(context);
    }

    /**
     * Also called directly. Each call reaches onStartCommand, which recomputes the schedule.
     */
    public static void startAlarmService(Context context) {
        context.startService(new Intent(context, AlarmService.class));
    }
}
