/*
 * The app's Application. Its sendEvent is a stand-in for the analytics service, which is not
 * rebuilt here: it only writes the event to the log.
 */
package com.dorlavan.shared_lib;

import android.app.Application;
import android.util.Log;

import com.dorlavan.shared_lib.preference.SettingsPreferenceActivity;

/**
 * As the Application subclass, its onCreate runs once per process, before any activity or service
 * of the app is created.
 */
public class ApplicationGlobal extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The language chosen in the settings takes effect when the app starts.
        SettingsPreferenceActivity.applyLanguage(this);
    }

    /**
     * Logs the three parts at info level under the tag ApplicationGlobal, joined by colons. For
     * example, ("alarm", "snooze", "5") logs "alarm: snooze: 5".
     */
    public void sendEvent(String category, String action, String label) {
        Log.i("ApplicationGlobal", category + ": " + action + ": " + label);
    }
}
