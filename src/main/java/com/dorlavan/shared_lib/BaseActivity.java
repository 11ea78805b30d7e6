/*
 * Gives the AppCompat screens a helper that paints any view with the action bar color that
 * ThemeDialog resolves from the activity's theme attributes.
 */
package com.dorlavan.shared_lib;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dorlavan.shared_lib.preference.ThemeDialog;

/**
 * Base of the app's AppCompat screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Gives the view the action bar color of the activity's current theme.
     */
    public static void applyThemeColorTo(Activity activity, View view) {
        view.setBackgroundColor(ThemeDialog.resolveActionBarColor(activity, ThemeDialog.getThemeAttributes(activity)));
    }
}
