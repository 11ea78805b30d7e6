/*
 * Changes settings through the SettingsActivity preferences, then checks that other screens and
 * AlarmService obey them: theme colors, 12-hour times, language, notifications, shake and volume
 * keys, auto-off, auto-snooze and brightness. Each test gets a freshly set-up SettingsActivity,
 * and the values its preferences write go to the default shared preferences, which the screens
 * built afterwards read. A ringing screen is always an AlarmActivity built after
 * TestSupport.storeAlarm. Timed behaviour is driven by idling the main looper instead of waiting.
 */
package com.garrivio.scsdaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlavan.shared_lib.preference.ThemePreference;
import com.garrivio.scsdaw.edit.AlarmEditActivity;
import com.garrivio.scsdaw.service.AlarmActivity;
import com.garrivio.scsdaw.service.AlarmService;
import com.garrivio.scsdaw.smallclass.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Built before each test so that the helpers' findPreference lookups have a live
        // preference screen.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Setting the value on the ListPreference stores it just as picking it from the list would.
     */
    private void choose(String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
    }

    private static int color(View view) {
        // This only works for views whose background is a plain ColorDrawable; any other drawable
        // throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void themePickedInThemeDialogIsAppliedByTheNextScreens() throws Exception {
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference light = null;
        // The preference is found by type and by title, because the screen may hold more than one
        // ThemePreference.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (screen.getPreference(i) instanceof ThemePreference && "Light theme".equals(screen.getPreference(i).getTitle()))
                light = screen.getPreference(i);
        light.getOnPreferenceClickListener().onPreferenceClick(light);
        GridView tiles = (GridView) TestSupport.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof GridView);
        // The dialog offers nine color tiles; the first one gives the color the checks below
        // expect as purple.
        assertEquals(9, tiles.getAdapter().getCount());
        ((View) tiles.getAdapter().getItem(0)).performClick();

        int purple = 0xFF9C27B0;
        // AlarmActivity needs a stored alarm to show.
        TestSupport.storeAlarm("Themed", 0, 0);
        AlarmActivity ring = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertEquals(purple, color(ring.findViewById(R.id.mainLayout)));
        AlarmEditActivity edit = Robolectric.buildActivity(AlarmEditActivity.class).setup().get();
        View bar = edit.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar's color is checked by reading the container's mBackground field through
        // reflection.
        java.lang.reflect.Field background = bar.getClass().getDeclaredField("mBackground");
        background.setAccessible(true);
        assertEquals(purple, ((ColorDrawable) background.get(bar)).getColor());
    }

    @Test
    public void themePreferenceTakesItsXmlDefaultAndItsListenerCanRefuseAColor() {
        // The preference is built from an attribute set, as inflation from a preference file would
        // build it.
        ThemePreference preference = new ThemePreference(settings, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "pref_theme_color").addAttribute(R.attr.themeType, "light")
                .addAttribute(android.R.attr.defaultValue, "@style/ThemeAppBar.Blue").build());
        settings.getPreferenceScreen().addPreference(preference);
        // Adding it to the screen stores the default from its attributes, the style resource id,
        // under its key.
        assertEquals(R.style.ThemeAppBar_Blue, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_theme_color", -1));

        // A listener that returns false refuses the change, so clicking a tile below must leave
        // the stored value as it was.
        preference.setOnPreferenceChangeListener((p, value) -> false);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ((View) ((GridView) TestSupport.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof GridView)).getAdapter().getItem(0)).performClick();
        assertEquals(R.style.ThemeAppBar_Blue, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_theme_color", -1));
    }

    @Test
    public void twelveHourModeChangesTheTimesShown() {
        ((CheckBoxPreference) settings.findPreference("pref_use_24hourformat")).setChecked(false);
        Alarm alarm = TestSupport.storeAlarm(null, 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = TestSupport.layOut((ListView) main.findViewById(R.id.listAlarms));
        // With the 24-hour preference unchecked, a freshly stored alarm is expected to be listed
        // as 8:00 AM.
        assertEquals("8:00 AM", ((TextView) list.getChildAt(0).findViewById(R.id.timeText)).getText().toString());
        AlarmActivity ring = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // The ringing screen's clock must also carry an AM or PM suffix, for example 8:00 AM or
        // 12:05 PM.
        assertTrue(((TextView) ring.findViewById(R.id.digitalClock)).getText().toString().matches("\\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void chosenLanguageIsAppliedAtStart() {
        ListPreference language = (ListPreference) settings.findPreference("pref_language");
        // The first entry keeps the system language; the third names Russian together with its
        // code.
        assertEquals("default", language.getEntryValues()[0]);
        assertEquals("русский (ru)", language.getEntries()[2].toString());
        Locale before = Locale.getDefault();
        try {
            language.setValue("ru");
            // Changing the language closes the settings screen.
            assertTrue(settings.isFinishing());
            // Runs the application's start code again, which is where the chosen language is
            // applied.
            app.onCreate();
            assertEquals("ru", Locale.getDefault().getLanguage());
            assertEquals("ru", app.getResources().getConfiguration().locale.getLanguage());
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when an
            // assertion fails, and later tests keep the original language.
            Locale.setDefault(before);
        }
    }

    @Test
    public void noNotificationOnceItIsTurnedOff() throws Exception {
        TestSupport.storeAlarm("Quiet", 0, 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications on, running the service posts exactly one notification for the stored
        // alarm.
        TestSupport.runService();
        assertEquals(1, shadowOf(notifications).size());
        ((CheckBoxPreference) settings.findPreference("pref_use_notification")).setChecked(false);
        TestSupport.runService();
        // Once the preference is off, no notification with the service's id may remain after
        // another run.
        assertNull(shadowOf(notifications).getNotification(AlarmService.notificationId));
    }

    @Test
    public void shakeAndVolumeKeysDoWhatTheSettingsSay() throws Exception {
        choose("pref_side_buttons", "0");
        choose("pref_shake_phone", "2");
        // The device must report an accelerometer and the sensor manager must hold one, or the
        // ringing screen has no sensor to listen to.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        TestSupport.storeAlarm(null, 0, 0);
        AlarmActivity ring = Robolectric.buildActivity(AlarmActivity.class).setup().get();

        // With this side-button setting the volume key is not consumed and does not end the alarm.
        assertFalse(ring.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(ring.isFinishing());
        // Sends at most four readings, alternating between 30 and 0 on every axis, and stops as
        // soon as the screen finishes; the sleep spaces the readings 250 ms apart in real time.
        for (int i = 0; i < 4 && !ring.isFinishing(); i++) {
            Thread.sleep(250);
            float v = i % 2 == 0 ? 30 : 0;
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{v, v, v}).build());
        }
        // The shake must have ended the ringing screen.
        assertTrue(ring.isFinishing());
        // Snoozed: still on, five minutes on
        Alarm stored = TestSupport.loadFirst();
        // The margin of four minutes leaves room for the time the test itself takes.
        assertTrue(stored.enabled && stored.alarmTime > System.currentTimeMillis() + 4 * 60000);
    }

    @Test
    public void autoOffAutoSnoozeAndBrightnessFollowTheSettings() {
        choose("pref_disable_auto", "30");
        choose("pref_snooze_auto", "60");
        // The brightness value is stored by moving the preference's own seek bar, as a user would.
        SeekBarPreferenceView brightness = new SeekBarPreferenceView(settings.findPreference("pref_brightness"));
        brightness.seekTo(70);
        TestSupport.storeAlarm(null, 0, 0);
        AlarmActivity ring = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // A progress of 70 becomes a window brightness of 70 / 100 = 0.7.
        assertEquals(0.7f, ring.getWindow().getAttributes().screenBrightness, 0.001f);

        // 29 seconds stays just short of the 30-second auto-off, and the 2 seconds after that pass
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(ring.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ring.isFinishing());
        // Auto-off disabled the alarm even though an auto-snooze of 60 seconds was set as well.
        assertFalse(TestSupport.loadFirst().enabled);

        // Auto-off with auto-snooze off
        choose("pref_snooze_auto", "0");
        Alarm once = TestSupport.storeAlarm(null, 0, 0);
        ring = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ring.isFinishing());
        // The alarm is looked up by its id, because the first alarm is still stored.
        assertFalse(TestSupport.loadAll().findById(once.id).enabled);

        // Auto-snooze alone
        choose("pref_disable_auto", "0");
        choose("pref_snooze_auto", "30");
        TestSupport.storeAlarm(null, 0, 0);
        ring = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // With auto-off set to 0, the 30-second auto-snooze ends the screen instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ring.isFinishing());
        Alarm snoozed = TestSupport.loadFirst();
        // Snoozing keeps the alarm on and marks it as belled.
        assertTrue(snoozed.enabled && snoozed.belled);
    }

    /** The seek bar that the settings screen shows for a SeekBarPreference. */
    private static class SeekBarPreferenceView {
        private final SeekBar bar;
        private final SeekBar.OnSeekBarChangeListener listener;

        /**
         * Builds the row view that the preference shows on the settings screen, and keeps its seek
         * bar and the preference, which acts as the seek bar's listener.
         */
        SeekBarPreferenceView(Preference preference) {
            LinearLayout view = (LinearLayout) preference.getView(null, new FrameLayout(preference.getContext()));
            // In the preference's layout the seek bar is the second child of the row's second
            // child.
            bar = (SeekBar) ((LinearLayout) view.getChildAt(1)).getChildAt(1);
            listener = (SeekBar.OnSeekBarChangeListener) preference;
        }

        void seekTo(int progress) {
            bar.setProgress(progress);
            // setProgress alone does not end a drag, so the stop-tracking callback is called by
            // hand and the preference sees a finished drag.
            listener.onStopTrackingTouch(bar);
        }
    }
}
