/*
 * Checks that the manifest's launcher entry resolves to MainActivity, and that starting it fills
 * the alarm list and starts AlarmService.
 */
package com.garrivio.scsdaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.garrivio.scsdaw.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensMainActivityWhichStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so it follows whichever activity the
        // manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals(MainActivity.class, activity.getClass());
        assertNotNull(((ListView) activity.findViewById(R.id.listAlarms)).getAdapter());
        assertEquals(AlarmService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
