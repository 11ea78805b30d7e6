/*
 * Provides a base settings screen plus static helpers that read the shared display settings. The
 * screen applies the stored style before creation and listens to its preference store for its
 * whole lifetime. It keeps list and text summaries in sync with stored values, reports changes to
 * keys registered through watchKey as application events, and closes when the language changes.
 * applyLanguage and parseLocale turn the stored language code into the process locale, and
 * addLanguagePreference builds the list that writes that code.
 */
package com.dorlavan.shared_lib.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.dorlavan.shared_lib.ActivityHelper;
import com.dorlavan.shared_lib.ApplicationGlobal;
import com.dorlavan.shared_lib.AppUtils;
import com.dorlavan.shared_lib.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class SettingsPreferenceActivity extends BasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys whose changes are reported as events; subclasses fill it through watchKey, and
     * duplicates are allowed.
     */
    private ArrayList<String> watchedKeys = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the screen's views are built with the
        // stored style.
        ThemeDialog.applySavedTheme(this);
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; prefs comes from the base class.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public static boolean is24HourFormat(Context context) {
        // An unset key counts as 24-hour format.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_24HOUR_FORMAT, true);
    }

    public static SharedPreferences getMainPreferences(Context context) {
        // A separate private file, distinct from the default preferences the other helpers read.
        return context.getSharedPreferences("main_preference", MODE_PRIVATE);
    }

    public static final String PREF_24HOUR_FORMAT = "pref_use_24hourformat";

    public static void applyLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_LANGUAGE, LANG_DEFAULT);
        // The value "default" leaves the system locale untouched.
        if (!language.equals(LANG_DEFAULT)) {
            Locale locale = parseLocale(language);
            Locale.setDefault(locale);

            // A fresh Configuration carries only the locale and is applied to the application's
            // resources, so later string lookups through that context use the new language.
            Configuration config = new Configuration();
            config.locale = locale;
            Resources rs = context.getApplicationContext().getResources();
            rs.updateConfiguration(config, rs.getDisplayMetrics());
        }
    }

    public static Locale parseLocale(String language) {
        // Only the first two parts are used: "de" gives Locale("de"), "pt_BR" gives Locale("pt",
        // "BR"), and any third part is ignored.
        String[] parts = language.split("_");
        return parts.length > 1
                ? new Locale(parts[0], parts[1])
                : new Locale(parts[0]);
    }


    public static final String LANG_DEFAULT = "default";
    public static final String PREF_LANGUAGE = "pref_language";

    public void addLanguagePreference(PreferenceCategory lang) {
        // The resource list must be separated by a comma and a space, as in "en, ru".
        String[] languages = getString(R.string.support_languages).split(", ");

        if (languages.length < 1)
            return;

        // Slot 0 of both arrays holds the "default" choice, so each language shifts up one index.
        String[] values = new String[languages.length + 1];
        String[] entries = new String[values.length];

        String default_entity = getString(R.string.by_default);

        // Capitalizes the first letter of the default label; the string must not be empty, because
        // charAt(0) is read.
        entries[0] = Character.toString(default_entity.charAt(0))
                .toUpperCase(Locale.getDefault()) + default_entity.substring(1);
        values[0] = LANG_DEFAULT;

        for (int i = 1; i < values.length; i++) {
            values[i] = languages[i - 1];
        }
        for (int i = 1; i < entries.length; i++) {
            Locale locale = parseLocale(languages[i - 1]);
            // Each language is labeled in its own language plus its code; for example, "de"
            // becomes "Deutsch (de)".
            entries[i] = locale.getDisplayName(locale) + " (" + languages[i - 1] + ")";
        }

        ListPreference pref_language = new ListPreference(this);
        pref_language.setKey(PREF_LANGUAGE);
        pref_language.setEntries(entries);
        pref_language.setEntryValues(values);

        pref_language.setDialogTitle(getString(R.string.pref_language));
        pref_language.setTitle(getString(R.string.pref_language));
        // Shows the stored choice, falling back to "default"; updateSummary then shows the
        // matching label.
        pref_language.setValue(prefs.getString(PREF_LANGUAGE, LANG_DEFAULT));

        lang.addPreference(pref_language);
        updateSummary(pref_language);
    }


    protected void watchKey(String key) {
        watchedKeys.add(key);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // findPreference returns null for keys not on this screen, and updateSummary ignores null.
        updateSummary(findPreference(key));

        // Any failure while reporting is swallowed, so it cannot interrupt the settings screen.
        try {
            if (watchedKeys.contains(key)) {
                Map<String, ?> pref = sp.getAll();
                // Builds text from the stored value by its type: Boolean, Long, Integer and String
                // are covered, and any other type gives an empty string. A Boolean false yields an
                // event label such as "pref_use_24hourformat (false)".
                String value = pref.get(key) instanceof Boolean ? Boolean.toString(sp.getBoolean(key, false)) : "";
                value = pref.get(key) instanceof Long ? String.valueOf(sp.getLong(key, 0)) : value;
                value = pref.get(key) instanceof Integer ? String.valueOf(sp.getInt(key, 0)) : value;
                value = pref.get(key) instanceof String ? sp.getString(key, "") : value;
                ((ApplicationGlobal) getApplication()).sendEvent("Настройки", "Выбор ключа", key + " (" + value + ")");
            }
        } catch (Throwable e) {
        }

        // A language change closes the screen.
        if (key.equals(PREF_LANGUAGE))
            finish();
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        ActivityHelper.prepare(this);

        // Summaries are filled once for the whole tree after inflation; later changes go through
        // onSharedPreferenceChanged.
        updateGroupSummaries(getPreferenceScreen());
    }

    private void updateGroupSummaries(PreferenceGroup group) {
        // Walks nested categories and screens recursively, so every leaf preference gets its
        // summary.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                updateGroupSummaries((PreferenceGroup) pref);
            } else {
                updateSummary(pref);
            }
        }
    }

    protected void updateSummary(Preference p) {
        if (p == null)
            return;
        // A list shows the label of its selected entry rather than the stored value, a text field
        // shows its text, and other types keep their summary.
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first requested permission is checked; an empty result counts as a denial
            // and shows an error.
            case 123: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                } else {
                    AppUtils.showError(this, getString(R.string.error_you_deny_access));
                }
            }
            break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Hook for subclasses, called with the granted permission for request code 123; it does
     * nothing here.
     */
    protected void onPermissionGranted(String permission) {

    }

}
