/*
 * Wakes the device and opens the ringing screen when the scheduled alarm broadcast arrives.
 * NEW_TASK is needed to start an activity from a receiver, and the wake lock covers the gap until
 * the screen takes its own.
 */
package com.garrivio.scsdaw.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorlavan.shared_lib.smallclass.WakeLocker;

// Принимает срабатывание будильника и открывает экран звонка.
public class AlarmBroadcastReciever extends BroadcastReceiver {
    public AlarmBroadcastReciever() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLocker.acquire(context);
        Intent startIntent = new Intent(context, AlarmActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
