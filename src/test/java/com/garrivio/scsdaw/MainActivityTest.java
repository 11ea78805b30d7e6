/*
 * Drives MainActivity through Robolectric the way a user would: menu and row clicks open
 * AlarmEditActivity, and what it saves is read back both from storage through TestSupport and from
 * the list rows. Each check of a started service clears the recorded starts first, because
 * MainActivity itself starts AlarmService when it is set up. The list shows saved changes only
 * after the controller pauses and resumes the activity.
 */
package com.garrivio.scsdaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivio.scsdaw.edit.AlarmEditActivity;
import com.garrivio.scsdaw.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The list is laid out first, because a ListView has no child rows before a layout pass and
     * getChildAt would return null.
     */
    private static View row(MainActivity activity, int position) {
        return TestSupport.layOut((ListView) activity.findViewById(R.id.listAlarms)).getChildAt(position);
    }

    /** Runs the edit screen that the intent opens, renames the alarm and saves it. */
    private static void editAndSave(Intent intent, String name) {
        // A wrong target class fails here, not as a confusing error inside the edit screen.
        assertEquals(AlarmEditActivity.class.getName(), intent.getComponent().getClassName());
        AlarmEditActivity edit = Robolectric.buildActivity(AlarmEditActivity.class, intent).setup().get();
        EditTextPreference namePref = (EditTextPreference) edit.findPreference("alarm_name");
        // Calls the name preference's change listener directly, as a confirmed edit dialog would,
        // so no dialog has to be driven.
        namePref.getOnPreferenceChangeListener().onPreferenceChange(namePref, name);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // Finishing shows that saving succeeded and closed the screen.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void alarmsAreAddedListedEditedToggledAndDeleted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Setup has already started AlarmService, so the record is cleared and the check after
        // saving sees only the start that the save causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Add
        shadowOf(main).clickMenuItem(R.id.menu_add);
        Intent add = shadowOf(main).getNextStartedActivity();
        // A new alarm opens without alarm data, unlike an edit.
        assertFalse(add.hasExtra(AlarmService.alarmDataExtra));
        editAndSave(add, "Work");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The alarm will ring in "));
        assertEquals(AlarmService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Pausing and resuming makes MainActivity show the stored alarm; without it the row would
        // not be there yet.
        controller.pause().resume();
        assertEquals(1, TestSupport.loadAll().size());
        assertEquals("Work", ((TextView) row(main, 0).findViewById(R.id.nameText)).getText().toString());

        // Edit: the same row changes
        ((ListView) main.findViewById(R.id.listAlarms)).performItemClick(row(main, 0), 0, 0);
        editAndSave(shadowOf(main).getNextStartedActivity(), "Home");
        controller.pause().resume();
        assertEquals(1, TestSupport.loadAll().size());
        assertEquals("Home", TestSupport.loadAll().get(0).name);
        assertEquals("Home", ((TextView) row(main, 0).findViewById(R.id.nameText)).getText().toString());

        // Off and on again from the bell
        row(main, 0).findViewById(R.id.imageAlarm).performClick();
        assertFalse(TestSupport.loadAll().get(0).enabled);
        // A disabled alarm's bell is drawn at alpha 80 instead of fully opaque.
        assertEquals(80, ((android.widget.ImageView) row(main, 0).findViewById(R.id.imageAlarm)).getImageAlpha());
        row(main, 0).findViewById(R.id.imageAlarm).performClick();
        assertTrue(TestSupport.loadAll().get(0).enabled);
        // Enabling it again gives it a trigger time in the future.
        assertTrue(TestSupport.loadAll().get(0).alarmTime > System.currentTimeMillis());

        // Delete
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        row(main, 0).findViewById(R.id.btnDelete).performClick();
        assertTrue(TestSupport.loadAll().isEmpty());
        assertEquals(0, ((ListView) main.findViewById(R.id.listAlarms)).getAdapter().getCount());
        assertEquals(AlarmService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void menuOpensTheSettingsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Null here proves that the menu item started exactly one activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
