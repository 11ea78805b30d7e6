/*
 * Robolectric tests of the alarm time rules. They check the next ring time for a passed alarm, a
 * weekday alarm and an every-N-days alarm; the wording of day sets; the dismiss and turn-on rules
 * as stored through AlarmDatabase; and the toast from AlarmService that words the time left. The
 * helpers build alarms relative to the current clock, so each expected value is computed the same
 * way at run time.
 */
package com.garrivio.scsdaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrivio.scsdaw.service.AlarmService;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.DaysOfWeek;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Today at the alarm's time, moved by days. */
    private static long at(Alarm alarm, int days) {
        // Uses the default time zone. For example, an alarm at 7:30 with days 3 gives 7:30:00.000
        // three days from today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, alarm.hours);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }

    private static Alarm alarmHoursFromNow(int hours) {
        // Only the hour and minute are kept: at 14:37:50, hours −1 gives an alarm at 13:37.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        Alarm alarm = new Alarm();
        alarm.hours = c.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = c.get(Calendar.MINUTE);
        return alarm;
    }

    @Test
    public void nextTriggerTimeFollowsTheWeekdaysOrTheRepeatDays() {
        Alarm passed = alarmHoursFromNow(-1);
        long next = Alarm.nextTriggerTime(passed);
        assertEquals(next, passed.alarmTime);
        // A time that has passed must ring within the next 24 hours.
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 24 * 3600000L);

        // Only the weekday three days from now (bit 0 is Monday)
        Alarm weekly = alarmHoursFromNow(1);
        Calendar c = Calendar.getInstance();
        // Starts from the first occurrence of the alarm's time that is not before now, then moves
        // three days on.
        c.setTimeInMillis(at(weekly, 0) < System.currentTimeMillis() ? at(weekly, 1) : at(weekly, 0));
        c.add(Calendar.DAY_OF_YEAR, 3);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and (d + 5) % 7 maps Monday 2 to bit 0 and
        // Sunday 1 to bit 6.
        weekly.daysOfWeek.setDays(1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        assertEquals(c.getTimeInMillis(), Alarm.nextTriggerTime(weekly));

        // Every 3 days, once it has rung: three days from today's time
        Alarm repeating = alarmHoursFromNow(-1);
        repeating.repeatDays = 3;
        repeating.belled = true;
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(at(repeating, 0));
        today.add(Calendar.DAY_OF_YEAR, 3);
        // The expected time is today's clock time plus three days, even though today's time has
        // already passed.
        assertEquals(today.getTimeInMillis(), Alarm.nextTriggerTime(repeating));
    }

    @Test
    public void dayDescriptionsAndTheFirstDay() {
        assertEquals("No repeat", new DaysOfWeek(0).getDescription(app));
        assertEquals("Every day", new DaysOfWeek(0x7f).getDescription(app));
        // 0b101 is Monday and Wednesday, bits 0 and 2; a single day is written out in full.
        assertEquals("Mon, Wed", new DaysOfWeek(0b101).getDescription(app));
        assertEquals("Wednesday", new DaysOfWeek(0b100).getDescription(app));
        DaysOfWeek days = new DaysOfWeek(0b0010100);
        // 0b0010100 holds bits 2 and 4, Wednesday and Friday; keepOnlyFirstDay leaves only the
        // lowest, Wednesday.
        days.keepOnlyFirstDay();
        assertEquals(0b100, days.getDays());
        // A count of 1 uses the everyday string instead of the every-N-days format.
        assertEquals("Every day", AlarmAdapter.getRepeatText(app, 1));
    }

    @Test
    public void dismissMovesAnEveryNDaysAlarmOnAndTurningOnSkipsAPassedTime() {
        Alarm alarm = alarmHoursFromNow(-1);
        alarm.repeatDays = 2;
        alarm.belled = true;
        // A dismissed every-2-days alarm must stay on and move to today's time plus two days.
        // TestSupport.loadFirst reads it back from the database.
        AlarmDatabase.updateAlarmTime(app, alarm, false);
        Alarm stored = TestSupport.loadFirst();
        assertTrue(stored.enabled);
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(at(alarm, 0));
        expected.add(Calendar.DAY_OF_YEAR, 2);
        assertEquals(expected.getTimeInMillis(), stored.alarmTime);

        // Turned on with a passed time and no repeat, the alarm must be pushed forward by
        // saveAlarm, but by no more than a day.
        stored.alarmTime = System.currentTimeMillis() - 1000;
        stored.repeatDays = 0;
        stored.enabled = true;
        AlarmDatabase.saveAlarm(app, stored);
        assertTrue(TestSupport.loadFirst().alarmTime > System.currentTimeMillis());
        assertFalse(TestSupport.loadFirst().alarmTime > System.currentTimeMillis() + 24 * 3600000L);
    }

    @Test
    public void timeUntilTheAlarmIsWordedInDaysHoursAndMinutes() {
        Alarm alarm = new Alarm();
        // 26 h 5 min plus 30 s: the extra half-minute leaves room for the clock to move before
        // showTimeUntil reads it.
        alarm.alarmTime = System.currentTimeMillis() + ((24 + 2) * 60 + 5) * 60000L + 30000;
        AlarmService.showTimeUntil(app, alarm);
        assertEquals("The alarm will ring in 1 day, 2 h and 5 min", ShadowToast.getTextOfLatestToast());
        alarm.alarmTime = System.currentTimeMillis() + 3 * 24 * 3600000L + 30000;
        AlarmService.showTimeUntil(app, alarm);
        // For exactly three whole days, the hours and minutes, both 0, are left out of the text.
        assertEquals("The alarm will ring in 3 days", ShadowToast.getTextOfLatestToast());
    }
}
