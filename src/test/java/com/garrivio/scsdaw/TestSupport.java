/*
 * Helpers shared by the tests: storeAlarm writes an alarm straight to AlarmDatabase, loadAll and
 * loadFirst read the stored list back, layOut and findView reach views inside lists and dialogs,
 * and runService starts AlarmService and waits for the threads it spawns.
 */
package com.garrivio.scsdaw;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrivio.scsdaw.service.AlarmService;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.AlarmList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/** Shared steps of the tests: storing alarms and running AlarmService to its end. */
public class TestSupport {

    /**
     * Registered with the shadow media player in storeAlarm, so that playback of this tone can be
     * prepared.
     */
    public static final String TONE = "content://media/internal/audio/media/7";

    /** Stores an enabled alarm as the edit screen does, with a tone the media player knows. */
    public static Alarm storeAlarm(String name, int daysOfWeek, int repeatDays) {
        // Tells the shadow media player that the tone lasts 60000 ms and prepares with no delay;
        // otherwise Robolectric treats the source as unknown.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(TONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Alarm alarm = new Alarm();
        alarm.name = name;
        alarm.daysOfWeek.setDays(daysOfWeek);
        alarm.repeatDays = repeatDays;
        alarm.tonePath = TONE;
        // Computes alarmTime from the day and repeat settings before storing, and that time is
        // also what gets persisted.
        Alarm.nextTriggerTime(alarm);
        AlarmDatabase.persistAlarm(RuntimeEnvironment.getApplication(), alarm, alarm.alarmTime);
        return alarm;
    }

    public static AlarmList loadAll() {
        // Each call builds a new list, so the result always reflects what is stored at that
        // moment.
        AlarmList list = new AlarmList();
        list.load(RuntimeEnvironment.getApplication());
        return list;
    }

    public static Alarm loadFirst() {
        AlarmList list = loadAll();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Lays a list out so that its rows exist as child views. */
    public static ListView layOut(ListView list) {
        // A measure spec of 0 means unspecified mode with no size; the fixed 320 by 2000 layout is
        // tall enough for the tests' rows to be created.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list;
    }

    /** The first view under root, root included, that matches. */
    public static View findView(View root, Predicate<View> match) {
        // Searches depth-first, a parent before its children, and returns null when nothing
        // matches.
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Starts AlarmService and waits for the thread that it starts to end. */
    public static ServiceController<AlarmService> runService() throws InterruptedException {
        // Threads that are alive before the start are remembered, so only the ones started
        // afterwards are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread))
                thread.join(10000);
        return controller;
    }
}
