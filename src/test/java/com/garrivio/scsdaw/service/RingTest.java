/*
 * Robolectric tests that take a stored alarm through its whole life: the service schedules it with
 * AlarmManager, firing that alarm wakes the device and opens AlarmActivity, and a slider or key
 * then dismisses or snoozes it. After each action the tests read the stored alarm back and run the
 * service again to check what it schedules next. The player field is shared state, filled by the
 * MediaPlayer create listener, so the tests can inspect whichever player the activity made. The
 * fireScheduledAlarm helper runs the service itself, so the alarm must be stored before calling
 * it.
 */
package com.garrivio.scsdaw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garrivio.scsdaw.AlarmDatabase;
import com.garrivio.scsdaw.R;
import com.garrivio.scsdaw.TestSupport;
import com.garrivio.scsdaw.smallclass.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RingTest {
    private Application app;
    private MediaPlayer player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setUp runs before every test, so player always holds the most recently created
        // MediaPlayer of the current test, and stays null if none was made.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /** Fires what AlarmService scheduled and opens the screen that the receiver starts. */
    private ActivityController<AlarmActivity> fireScheduledAlarm(Alarm alarm) throws Exception {
        // The service has to run first, because it is what puts the alarm into the shadow
        // AlarmManager; without it peekNextScheduledAlarm would have nothing to return.
        TestSupport.runService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        // The trigger time must be exactly the stored alarmTime, not a rounded or shifted value.
        assertEquals(alarm.alarmTime, scheduled.getTriggerAtMs());
        alarms.fireAlarm(scheduled);
        // Firing only queues the broadcast; idling the main looper lets the receiver run and start
        // the activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
        // The wake lock is already held before the activity exists, so the receiver is the one
        // holding it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // setup takes the activity through create, start and resume with the intent the receiver
        // started.
        return Robolectric.buildActivity(AlarmActivity.class, ring).setup();
    }

    /**
     * Simulates a drag: down at x=10, a move to toX, 100 ms of main-looper time, then up at toX.
     * All three events carry the same timestamp t.
     */
    private static void slide(View slider, float toX) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void scheduledAlarmRingsAndDismissMovesItToItsNextDay() throws Exception {
        // With these arguments a dismissal keeps the alarm enabled and gives it a later alarmTime,
        // which the asserts after the slide check.
        Alarm alarm = TestSupport.storeAlarm("Wake up", 0x7f, 0);
        ActivityController<AlarmActivity> controller = fireScheduledAlarm(alarm);
        AlarmActivity activity = controller.get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        assertEquals("Wake up", ((TextView) activity.findViewById(R.id.titleAlarm)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleAlarm).getVisibility());
        // The minute may turn while the screen opens
        String clock = ((TextView) activity.findViewById(R.id.digitalClock)).getText().toString();
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Either the current minute or the minute 5000 ms earlier passes. For example, a clock
        // drawn at 07:59:58 that is checked at 08:00:01 still matches "07:59".
        assertTrue(clock.equals(hhmm.format(new Date())) || clock.equals(hhmm.format(new Date(System.currentTimeMillis() - 5000))));
        assertTrue(player.isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Dragging the top slider far to the right dismisses the alarm: the screen finishes and
        // the vibration stops.
        slide(activity.findViewById(R.id.btn_top), 1000);
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Alarm stored = TestSupport.loadFirst();
        assertTrue(stored.enabled);
        assertTrue(stored.belled);
        // Dismissal keeps a repeating alarm on, marks it belled and moves its time past now
        // instead of turning it off.
        assertTrue(stored.alarmTime > System.currentTimeMillis());
        // The activity restarts AlarmService so the moved time gets scheduled.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.destroy();
        // The wake lock is held until the activity is destroyed and released after that.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void snoozeFromTheBottomSliderRingsAgainAfterTheSnoozeLength() throws Exception {
        // A null title leaves titleAlarm GONE instead of showing an empty line.
        Alarm alarm = TestSupport.storeAlarm(null, 0, 0);
        AlarmActivity activity = fireScheduledAlarm(alarm).get();
        assertEquals(View.GONE, activity.findViewById(R.id.titleAlarm).getVisibility());

        // The bottom slider snoozes instead of dismissing.
        slide(activity.findViewById(R.id.btn_bottom), 1000);
        assertTrue(activity.isFinishing());
        Alarm stored = TestSupport.loadFirst();
        assertTrue(stored.enabled);
        // The snooze length is 5 minutes, so expected = now + 300000 ms, with 5000 ms of slack for
        // the time the test takes to run.
        long expected = System.currentTimeMillis() + 5 * 60000;
        assertTrue(Math.abs(stored.alarmTime - expected) < 5000);
        assertEquals("The alarm will ring in 5 min", ShadowToast.getTextOfLatestToast());

        // Running the service again schedules the snoozed time, not the original one.
        TestSupport.runService();
        assertEquals(stored.alarmTime, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void dismissedOneTimeAlarmIsTurnedOffAndNothingStaysScheduled() throws Exception {
        Alarm alarm = TestSupport.storeAlarm("Once", 0, 0);
        AlarmActivity activity = fireScheduledAlarm(alarm).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While ringing, the service shows a notification under AlarmService.notificationId,
        // titled with the alarm's name.
        Notification shown = shadowOf(notifications).getNotification(AlarmService.notificationId);
        assertEquals("Once", shadowOf(shown).getContentTitle());

        // The volume keys dismiss by default
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null);
        // The one-time alarm is switched off in storage instead of being moved to a later time.
        assertTrue(activity.isFinishing());
        assertFalse(TestSupport.loadFirst().enabled);

        // With no enabled alarm left, the service stops itself, cancels the pending AlarmManager
        // entry and removes its notification.
        assertTrue(shadowOf(TestSupport.runService().get()).isStoppedBySelf());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(AlarmService.notificationId));
    }

    @Test
    public void aToneThatCannotBePlayedGivesWayToTheDefaultAlarmSound() {
        Alarm alarm = TestSupport.storeAlarm(null, 0, 0);
        // No MediaInfo is registered for this URI, so the shadow player cannot play it.
        alarm.tonePath = "content://media/internal/audio/media/404";
        // The changed tonePath has to be saved, because the activity reads the alarm from storage.
        AlarmDatabase.persistAlarm(app, alarm, alarm.alarmTime);
        DataSource fallback = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // The default alarm URI gets a playable MediaInfo: 60000 ms long with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(fallback, new ShadowMediaPlayer.MediaInfo(60000, 0));

        Robolectric.buildActivity(AlarmActivity.class).setup();
        assertTrue(player.isPlaying());
        // The player that ends up playing is the fallback one, not the broken tone.
        assertEquals(fallback, shadowOf(player).getDataSource());
    }

    @Test
    public void bootAndAnUpdateOfThisAppRestartTheServiceButNotAnotherAppsUpdate() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the entry it returns, so the checks below only see
        // services started after this point.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AlarmServiceBroadcastReciever receiver = new AlarmServiceBroadcastReciever();
        // A replaced package other than this app starts nothing.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, android.net.Uri.parse("package:other.app")));
        assertNull(shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, android.net.Uri.parse("package:" + app.getPackageName())));
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
