/*
 * Exercises AlarmEditActivity. Its preferences must show an alarm passed in the intent, and each
 * change listener must carry its value into the alarm that the save menu item stores. Sound choice
 * must go through the permission request, the ringtone picker or a document URI. Values are fed
 * straight into each preference's change listener instead of driving dialogs, and results are read
 * back from storage through TestSupport. The last test checks that the volume preview plays the
 * tone through MediaPlayer and releases the player when the screen pauses.
 */
package com.garrivio.scsdaw.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.garrivio.scsdaw.R;
import com.garrivio.scsdaw.TestSupport;
import com.garrivio.scsdaw.service.AlarmService;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.DaysOfWeek;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmEditActivityTest {

    /**
     * With null the intent carries no alarm data, so the screen opens for a new alarm.
     */
    private static AlarmEditActivity open(Alarm alarm) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmEditActivity.class);
        if (alarm != null)
            intent.putExtra(AlarmService.alarmDataExtra, alarm);
        return Robolectric.buildActivity(AlarmEditActivity.class, intent).setup().get();
    }

    private static void change(AlarmEditActivity activity, String key, Object value) {
        Preference pref = activity.findPreference(key);
        // Asserting the true result also checks that the listener accepted the value.
        assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
    }

    @Test
    public void preferencesShowTheStoredAlarm() {
        Alarm alarm = new Alarm();
        alarm.name = "Gym";
        alarm.repeatDays = 3;
        // Bits 2 and 4 are set, so the toggle buttons at index 2 and 4 below are the only ones
        // checked.
        alarm.daysOfWeek = new DaysOfWeek(0b0010100);
        alarm.snoozeDuration = 10;
        alarm.vibrate = false;
        alarm.smooth = true;
        // A tone path of "nothing" is shown as not selected.
        alarm.tonePath = "nothing";
        alarm.hours = 6;
        alarm.minutes = 30;
        alarm.volume = 70;
        AlarmEditActivity activity = open(alarm);
        FrameLayout parent = new FrameLayout(activity);

        // Each custom preference is asked for its view with a throwaway parent, and the widget is
        // found by its child position.
        TimePicker time = (TimePicker) ((ViewGroup) activity.findPreference("alarm_time").getView(null, parent)).getChildAt(0);
        assertEquals(6, (int) time.getCurrentHour());
        assertEquals(30, (int) time.getCurrentMinute());
        ViewGroup days = (ViewGroup) ((ViewGroup) activity.findPreference("alarm_daysofweek").getView(null, parent)).getChildAt(0);
        for (int i = 0; i < 7; i++)
            assertEquals(i == 2 || i == 4, ((ToggleButton) days.getChildAt(i)).isChecked());
        ViewGroup volume = (ViewGroup) ((ViewGroup) activity.findPreference("alarm_volume").getView(null, parent)).getChildAt(1);
        // The volume seek bar is the second child of the view's second child.
        assertEquals(70, ((SeekBar) volume.getChildAt(1)).getProgress());

        assertEquals("Gym", activity.findPreference("alarm_name").getSummary());
        // Two days are set here, but the summary is expected to name one day together with the
        // repeat interval.
        assertEquals("Every 3 days, wednesday", activity.findPreference("alarm_repeat_days").getSummary());
        assertFalse(((CheckBoxPreference) activity.findPreference("alarm_vibrate")).isChecked());
        assertTrue(((CheckBoxPreference) activity.findPreference("alarm_smoothness")).isChecked());
        assertEquals("10 min", activity.findPreference("alarm_snooze_duration").getSummary());
        assertEquals("Not selected", activity.findPreference("alarm_choose_sound").getSummary());
        // The save action is shown as a view with the text Save.
        assertNotNull(TestSupport.findView(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && "Save".equals(((TextView) v).getText().toString())));
    }

    @Test
    public void changesReachTheSavedAlarm() {
        Alarm alarm = new Alarm();
        alarm.id = 0;
        AlarmEditActivity activity = open(null);

        // The time preference takes hours and minutes as a two-element array.
        change(activity, "alarm_time", new int[]{6, 45});
        // Bits 0 and 6 are set; with a repeat interval only bit 0 survives the save, which gives
        // 0b0000001.
        change(activity, "alarm_daysofweek", 0b1000001);
        change(activity, "alarm_repeat_days", "2");
        assertEquals("Every 2 days, monday", activity.findPreference("alarm_repeat_days").getSummary());
        change(activity, "alarm_name", "Run");
        change(activity, "alarm_vibrate", false);
        change(activity, "alarm_smoothness", true);
        change(activity, "alarm_snooze_duration", "15");
        assertEquals("15 min", activity.findPreference("alarm_snooze_duration").getSummary());
        // Choice 0 means no sound, and the saved alarm stores that as the path "nothing".
        change(activity, "alarm_choose_sound", "0");
        change(activity, "alarm_volume", 40);
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        Alarm saved = TestSupport.loadFirst();
        assertEquals(6, saved.hours);
        assertEquals(45, saved.minutes);
        // A repeating alarm keeps its first day only
        assertEquals(0b0000001, saved.daysOfWeek.getDays());
        assertEquals(2, saved.repeatDays);
        assertEquals("Run", saved.name);
        assertFalse(saved.vibrate);
        assertTrue(saved.smooth);
        assertEquals(15, saved.snoozeDuration);
        assertEquals("nothing", saved.tonePath);
        assertEquals(40, saved.volume);
        // Saving enables the alarm and sets its first trigger, and the same time is kept as the
        // date of the first bell.
        assertTrue(saved.enabled);
        assertTrue(saved.alarmTime > System.currentTimeMillis());
        assertEquals(saved.alarmTime, saved.dateFirstBell);
    }

    @Test
    public void soundIsPickedAsRingtoneOrAudioFileAfterThePermission() {
        AlarmEditActivity activity = open(null);

        change(activity, "alarm_choose_sound", "2");
        // Choosing an audio file first asks for storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial only shows a toast; the grant that follows opens the system content chooser.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Access was denied", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Choice 1 opens the system ringtone picker for a result.
        change(activity, "alarm_choose_sound", "1");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Delivers the chosen URI as if the picker had returned it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        // The chosen URI is stored unchanged as the tone path.
        assertEquals(tone.toString(), TestSupport.loadFirst().tonePath);
    }

    @Test
    public void audioFileFromTheDownloadsProviderIsFoundByItsPath() {
        AlarmEditActivity activity = open(null);
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // This ResolveInfo makes the downloads documents authority visible to the package manager
        // as a documents provider.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        ContentValues song = new ContentValues();
        song.put(MediaStore.MediaColumns.DISPLAY_NAME, "Morning.mp3");
        // Creates a media store row and reads back the file path Robolectric gives it, so that the
        // document id can carry that path.
        Uri row = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        Cursor path = activity.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        path.moveToFirst();
        // Newer Downloads providers give a "raw:" document id that holds the path; 2 is the file picker
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + path.getString(0))));
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // The file path is mapped back to its media store row, and that row's content URI becomes
        // the tone path.
        assertEquals(row.toString(), TestSupport.loadFirst().tonePath);
    }

    @Test
    public void volumePreviewPlaysTheToneAndStopsOnPause() {
        final MediaPlayer[] created = new MediaPlayer[1];
        // Captures the MediaPlayer the activity creates, so that its state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        Alarm alarm = new Alarm();
        alarm.tonePath = "content://media/internal/audio/media/7";
        // One second of media with no preparation delay lets the player start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(alarm.tonePath)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        org.robolectric.android.controller.ActivityController<AlarmEditActivity> controller =
                Robolectric.buildActivity(AlarmEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                        AlarmEditActivity.class).putExtra(AlarmService.alarmDataExtra, alarm)).setup();

        VolumeBarPreference volume = (VolumeBarPreference) controller.get().findPreference("alarm_volume");
        // The view is created by hand because the preference list is not laid out.
        LinearLayout view = (LinearLayout) volume.onCreateView(new FrameLayout(controller.get()));
        LinearLayout row = (LinearLayout) view.getChildAt(1);
        // The last child of the seek bar row is the preview button.
        row.getChildAt(row.getChildCount() - 1).performClick();
        assertNotNull(created[0]);
        assertTrue(created[0].isPlaying());
        controller.pause();
        // Pausing the screen must release the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
    }
}
