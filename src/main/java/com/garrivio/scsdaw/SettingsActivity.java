/*
 * Builds the settings screen from the preferences XML and adds the language choice into its
 * language category. It then passes the 24-hour format, language and theme color keys to watchKey,
 * which comes from SettingsPreferenceActivity.
 */
package com.garrivio.scsdaw;

import android.os.Bundle;
import android.preference.PreferenceCategory;

import com.dorlavan.shared_lib.preference.SettingsPreferenceActivity;

/**
 * The app's settings screen.
 */
public class SettingsActivity extends SettingsPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first, so the base class is set up before any preferences are added.
        addPreferencesFromResource(R.xml.preferences);
        addLanguagePreference((PreferenceCategory) findPreference("pref_category_language"));
        watchKey(PREF_24HOUR_FORMAT);
        watchKey(PREF_LANGUAGE);
        watchKey("pref_theme_color");
    }
}
