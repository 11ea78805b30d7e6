/*
 * Edits one alarm on a preference screen and saves it. The alarm comes from the launching intent's
 * extras or starts as a new Alarm, and every leaf preference is bound to it. applyPreferenceValue
 * copies a changed value into the alarm and refreshes that preference's display, or, given a null
 * value, only shows the alarm's current state. Sound selection branches into the system ringtone
 * picker or, after a storage permission check, a file picker whose result onActivityResult turns
 * into a media content URI. Saving computes the next trigger time, persists the alarm, remembers
 * its tone as the default for the next edit and closes the screen.
 */
package com.garrivio.scsdaw.edit;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.garrivio.scsdaw.AlarmDatabase;
import com.garrivio.scsdaw.AlarmAdapter;
import com.garrivio.scsdaw.R;
import com.garrivio.scsdaw.service.AlarmService;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.DaysOfWeek;
import com.dorlavan.shared_lib.AppUtils;
import com.dorlavan.shared_lib.ThemeHelper;
import com.dorlavan.shared_lib.preference.BasePreferenceActivity;
import com.dorlavan.shared_lib.preference.ThemeDialog;

import java.io.File;
import java.util.Locale;

public class AlarmEditActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * The single alarm being edited. Every preference reads from and writes into this object, and
     * nothing reaches the database until onSaveClick runs.
     */
    private Alarm alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved theme is applied before super.onCreate so the activity's views are built with
        // it.
        ThemeDialog.applySavedTheme(this);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // An alarm serialised under AlarmService.alarmDataExtra is edited when present; without
        // that extra a new Alarm with its defaults is created.
        if (extras != null && extras.containsKey(AlarmService.alarmDataExtra)) { // get alarm from intent
            this.alarm = (Alarm) extras.getSerializable(AlarmService.alarmDataExtra);
        } else {
            alarm = new Alarm();
        }

        // The alarm must be assigned before this call, because the overridden
        // addPreferencesFromResource immediately fills every preference from its fields.
        addPreferencesFromResource(R.xml.preferences_alarm);
        setContentView(R.layout.act_alarm_edit);
        ThemeHelper.applyThemeColor(this);
        getListView().setOnScrollListener(scrollListener);

        VolumeBarPreference volumePref = (VolumeBarPreference) findPreference("alarm_volume");
        volumePref.attachActivity(this, alarm.tonePath);
        EditTextPreference namePref = (EditTextPreference) findPreference("alarm_name");
        namePref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        ListPreference snoozeListPreference = (ListPreference) findPreference("alarm_snooze_duration");
        CharSequence[] entries = snoozeListPreference.getEntries();

        // Each snooze entry gets a space and the short-minute string appended, so an entry "10" is
        // shown as "10 " followed by that unit text.
        for (int i = 0; i < entries.length; i++)
            entries[i] = entries[i] + " " + getString(R.string.short_minute);

        snoozeListPreference.setEntries(entries);

        // This is applied again because initPreferences already set the summary from the entries
        // before the suffix was added; without it the summary would lack the unit until the value
        // changes.
        applyPreferenceValue(snoozeListPreference, null);
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        // Every preference loaded from XML is filled from the alarm and wired to this listener
        // right after inflation.
        initPreferences(getPreferenceScreen());
    }

    @Override
    protected void onPause() {
        super.onPause();
        VolumeBarPreference volumePref = (VolumeBarPreference) findPreference("alarm_volume");
        volumePref.release();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_alarm_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            // Up navigation leaves without saving, so edits held only in the alarm object are
            // dropped.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save:
                // This takes the same path as the save button; onSaveClick does not use its View
                // argument, so null is accepted.
                onSaveClick(null);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Walks the preference tree depth-first. Groups are only descended into, and each leaf gets
     * the alarm's value and this activity as its change listener.
     */
    private void initPreferences(PreferenceGroup rootPref) {
        for (int i = 0; i < rootPref.getPreferenceCount(); ++i) {

            Preference pref = rootPref.getPreference(i);

            if (pref instanceof PreferenceGroup)
                initPreferences((PreferenceGroup) pref);
            else {
                applyPreferenceValue(pref, null);
                pref.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * With a null value, pushes the alarm's state for this preference's key into its widget and
     * summary; with a value, first writes it into the alarm and then refreshes. The key checks are
     * separate ifs, but a preference has one key, so only its own block runs.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyPreferenceValue(Preference pref, Object value) {

        if (pref.getKey().equals("alarm_time")) {
            if (value != null) {
                // A time change arrives as an int array of hour then minute, for example {7, 30}
                // for 07:30.
                int[] hm = (int[]) value;
                alarm.hours = hm[0];
                alarm.minutes = hm[1];
            } else
                ((TimePickerPreference) pref).setHourMinute(alarm.hours, alarm.minutes);
        }

        if (pref.getKey().equals("alarm_daysofweek")) {
            // The days value is the coded int that DaysOfWeekPreference passes to
            // callChangeListener.
            if (value != null)
                alarm.daysOfWeek.setDays((int) value);
            else
                ((DaysOfWeekPreference) pref).setDays(alarm.daysOfWeek.getDays()); // show days state

            // The repeat summary names the first selected day, so it is rebuilt whenever the days
            // change.
            applyPreferenceValue(findPreference("alarm_repeat_days"), null);
        }

        if (pref.getKey().equals("alarm_name")) {

            if (value != null) {
                alarm.name = value.toString();
            }

            ((EditTextPreference) pref).setText(alarm.name);
            pref.setSummary(alarm.name);
        }

        if (pref.getKey().equals("alarm_repeat_days")) {

            EditTextPreference e = (EditTextPreference) pref;

            // Empty or non-numeric input leaves repeatDays at 0, which turns repeating off and
            // clears the field's text.
            if (value != null) {
                alarm.repeatDays = 0;
                try {
                    alarm.repeatDays = Integer.parseInt(value.toString());
                } catch (NumberFormatException ignored) {
                }
            }

            // For an interval above 1, a description of the first selected day is appended:
            // repeatDays 2 gives the repeat text, a comma and that day's lowercase description. A
            // copy of daysOfWeek is trimmed so the alarm's own days are left untouched until
            // saving.
            if (alarm.repeatDays != 0) {
                DaysOfWeek dow = new DaysOfWeek(alarm.daysOfWeek.getDays());
                dow.keepOnlyFirstDay();
                String summary = AlarmAdapter.getRepeatText(this, alarm.repeatDays);
                summary = alarm.repeatDays > 1 ? (summary + ", " + dow.getDescription(this).toLowerCase(Locale.getDefault())) : summary;
                pref.setSummary(summary);
                e.setText(String.valueOf(alarm.repeatDays));
            } else {
                pref.setSummary("");
                e.setText("");
            }
        }

        if (pref.getKey().equals("alarm_vibrate")) {
            if (value != null)
                alarm.vibrate = (boolean) value;

            // The preference may be declared as either a checkbox or a switch, and both widget
            // types are kept in sync.
            if (pref instanceof CheckBoxPreference)
                ((CheckBoxPreference) pref).setChecked(alarm.vibrate);
            else if (pref instanceof SwitchPreference)
                ((SwitchPreference) pref).setChecked(alarm.vibrate);
        }

        if (pref.getKey().equals("alarm_smoothness")) {
            if (value != null)
                alarm.smooth = (boolean) value;

            if (pref instanceof CheckBoxPreference)
                ((CheckBoxPreference) pref).setChecked(alarm.smooth);
            else if (pref instanceof SwitchPreference)
                ((SwitchPreference) pref).setChecked(alarm.smooth);
        }

        if (pref.getKey().equals("alarm_snooze_duration")) {

            CharSequence[] entries = ((ListPreference) pref).getEntries();
            CharSequence[] entryValues = ((ListPreference) pref).getEntryValues();

            // The new value is an entry-value string; its position in the list gives the minutes
            // stored in snoozeDuration.
            if (value != null) {
                int index = ((ListPreference) pref).findIndexOfValue(value.toString());
                alarm.snoozeDuration = Integer.parseInt((String) entryValues[index]);
            }

            // find index of duration time
            int index = 0;

            // Looks the stored duration up among the entry values. For example, snoozeDuration 10
            // with values {5, 10, 15} gives index 1, and the second suffixed entry becomes the
            // summary.
            for (; index < entryValues.length; index++)
                if (Integer.parseInt((String) entryValues[index]) == alarm.snoozeDuration)
                    break;

            // The return ends the whole method, but no later block can match this key, so only the
            // summary and selection are left as they were.
            if (index >= entries.length)
                return; // no matching duration found

            pref.setSummary(entries[index]);
            ((ListPreference) pref).setValueIndex(index);
        }

        if (pref.getKey().equals("alarm_choose_sound")) {

            if (value != null)
                alarm.tonePath = value.toString();

            // "nothing" marks a silent alarm; a null path is turned into it before any parsing.
            if (alarm.tonePath == null)
                alarm.tonePath = "nothing";

            // An empty path means the default: the tone saved by the last onSaveClick, or the
            // system default alarm URI if none was saved yet.
            if (alarm.tonePath.length() == 0) {
                SharedPreferences alarmPref = PreferenceManager.getDefaultSharedPreferences(this);
                Uri defUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                alarm.tonePath = alarmPref.getString("alarm_edit_default_uri", defUri.toString());
            }

            // The summary shows the ringtone's title when RingtoneManager resolves the path; the
            // "nothing" marker always shows the not-selected text.
            Ringtone sound = RingtoneManager.getRingtone(this, Uri.parse(alarm.tonePath));

            if (sound != null && !alarm.tonePath.equals("nothing"))
                pref.setSummary(sound.getTitle(this));
            else
                pref.setSummary(R.string.not_selected);


            // The volume preference is handed the tone path on every tone change.
            VolumeBarPreference volumePref = (VolumeBarPreference) findPreference("alarm_volume");
            volumePref.setUri(alarm.tonePath);
        }

        if (pref.getKey().equals("alarm_volume")) {

            // The volume arrives as an int from the volume preference's change callback.
            if (value != null)
                alarm.volume = (int) value;

            VolumeBarPreference volumePref = (VolumeBarPreference) pref;
            volumePref.setProgressValue(alarm.volume);
        }
    }


    public void onSaveClick(View v) {

        // A non-zero repeat interval keeps only the first selected day, the same day the repeat
        // summary shows.
        if (alarm.repeatDays != 0)
            alarm.daysOfWeek.keepOnlyFirstDay();

        // Saving always re-enables the alarm and clears belled.
        alarm.enabled = true;
        alarm.belled = false;

        // dateFirstBell takes alarmTime as it stands after Alarm.nextTriggerTime has run on this
        // alarm.
        Alarm.nextTriggerTime(alarm);
        alarm.dateFirstBell = alarm.alarmTime;

        AlarmDatabase.persistAlarm(this, alarm, alarm.alarmTime);

        SharedPreferences alarmPref = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously before finish. The stored tone becomes the starting sound
        // whenever a later alarm with an empty tone path is applied.
        alarmPref.edit().putString("alarm_edit_default_uri", alarm.tonePath).commit();

        AlarmService.showTimeUntil(this, alarm);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the tone unchanged.
        if (resultCode == RESULT_OK) {

            Uri uri = null;

            // Request code 1 comes from the ringtone picker started in onPreferenceChange; a null
            // picked URI ends up as the "nothing" tone.
            if (requestCode == 1) {
                uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            } else if (requestCode == 2) {

                // Request code 2 comes from pickAudioFile. The picked document is turned into a
                // file path so it can be matched against MediaStore rows by their DATA column.
                String path = resolveFilePath(data.getData());

                Cursor c = null;
                try {
                    // The internal audio table is queried only if the external query throws; if
                    // both throw, the error is shown and c stays null.
                    c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? ", new String[]{path}, null);
                } catch (Throwable t1) {
                    try {
                        c = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? ", new String[]{path}, null);
                    } catch (Throwable t2) {
                        AppUtils.showInfo(this, t2.toString());
                    }
                }

                // A matching row yields a content URI from its ID; for example, ID 57 gives the
                // external audio URI with "/57" appended. An existing file without a row is
                // inserted into the internal audio table instead; otherwise uri stays null.
                if (c != null && c.moveToFirst()) {
                    int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                    uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

                } else if (new File(path).exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                }

                if (c != null)
                    c.close();
            }

            // Any branch that produced no URI sets the "nothing" tone.
            alarm.tonePath = uri == null ? "nothing" : uri.toString();

            Preference chooseAlarmPreference = findPreference("alarm_choose_sound");
            // Passing the path as a value runs the alarm_choose_sound block, which updates both
            // the summary and the volume preference.
            applyPreferenceValue(chooseAlarmPreference, alarm.tonePath);
        }
    }

    /**
     * Maps a picked URI to a filesystem path, returning "" when no path is found. Document URIs
     * are decoded by provider authority, other content URIs are queried for their DATA column, and
     * file URIs give their path directly.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String resolveFilePath(Uri uri) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)) {

            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {

                String docId = DocumentsContract.getDocumentId(uri);
                // These document IDs look like volume:relative-path. For example,
                // "primary:Music/a.mp3" becomes the external storage directory plus
                // "/Music/a.mp3"; other volumes fall through to the empty result.
                String[] split = docId.split(":");
                String type = split[0];

                if ("primary".equalsIgnoreCase(type))
                    return Environment.getExternalStorageDirectory() + "/" + split[1];

            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {

                String id = DocumentsContract.getDocumentId(uri);
                // Newer versions give "raw:" and the file's path, or "msf:" and its MediaStore row
                // ID. Other Downloads document IDs are numeric row IDs in the public downloads table.
                if (id.startsWith("raw:"))
                    return id.substring(4);
                if (id.startsWith("msf:"))
                    return queryDataPath(MediaStore.Files.getContentUri("external"), "_id=?", new String[]{id.substring(4)});
                // A plain numeric ID is appended to the public downloads URI and looked up there.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return queryDataPath(contentUri, null, null);

            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {

                String docId = DocumentsContract.getDocumentId(uri);
                // These IDs look like type:rowId; for example, "audio:42" queries the external
                // audio table for _id 42.
                String[] split = docId.split(":");
                String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                return queryDataPath(contentUri, "_id=?", new String[]{split[1]});
            }

        } else if ("content".equalsIgnoreCase(uri.getScheme()))
            return queryDataPath(uri, null, null);
        else if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        return "";
    }

    /**
     * Returns the DATA column of the first matching row. It returns "" when the query gives no
     * cursor or no rows, or throws IllegalArgumentException, which is also shown to the user. The
     * finally block closes the cursor on every path, including the early return.
     */
    private String queryDataPath(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = {column};

        try {
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }

        } catch (IllegalArgumentException e) {
            AppUtils.showInfo(this, e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return "";
    }

    /**
     * When the user starts dragging the list, the view holding focus gives it up.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                View currentFocus = getCurrentFocus();

                if (currentFocus != null)
                    currentFocus.clearFocus();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Sound choice goes through a list whose value is an action index rather than a tone: 0 sets
     * no sound, 1 opens the system ringtone picker, and 2 asks for storage permission before the
     * file picker. Every other key is applied straight into the alarm. Returning true lets the
     * preference keep the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference.getKey().equals("alarm_choose_sound")) {

            int index = Integer.parseInt((String) newValue);

            if (index == 0) {
                alarm.tonePath = "nothing";
                applyPreferenceValue(preference, null);

            } else if (index == 1) {

                try {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    // The current tone is passed as both the existing and the default selection;
                    // the request code equals the index 1 that onActivityResult checks.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alarm.tonePath));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(alarm.tonePath));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
                    startActivityForResult(intent, index);
                } catch (Throwable e) {
                    AppUtils.showError(this, e.toString());
                }

            } else if (index == 2)
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else
            applyPreferenceValue(preference, newValue);

        return true;
    }

    /**
     * In permission granted callback, you should do the job you wanted to do.
     *
     * @param permission one of <code>Manifest.permission</code> constants
     */
    protected void onPermissionGranted(String permission) {
        // Reached directly from requestPermission when the permission is already held, or from
        // onRequestPermissionsResult after the user grants it.
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            pickAudioFile();
    }

    /**
     * Requests needed runtime permission (for sdk_version >= 23).
     *
     * @param permission one of <code>Manifest.permission</code> constants
     */
    protected void requestPermission(String permission) {
        // Request code 123 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{permission}, 123);
        else
            onPermissionGranted(permission);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 123: {
                // Only the first result is checked, since requestPermission asks for one
                // permission at a time; an empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                } else
                    AppUtils.showError(this, getString(R.string.error_you_deny_access));

            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void pickAudioFile() {

        try {
            // The result arrives in onActivityResult with request code 2 and is resolved through
            // resolveFilePath.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException ex) {
            // Thrown when no app on the device handles the GET_CONTENT intent.
            AppUtils.showError(this, "No suitable File Manager was found.");
        } catch (Throwable e) {
            AppUtils.showError(this, e.toString());
        }
    }
}
