/*
 * Colors a preference screen's AppCompat action bar with the action bar color that ThemeDialog
 * resolves from the activity's theme.
 */
package com.dorlavan.shared_lib;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.dorlavan.shared_lib.preference.BasePreferenceActivity;
import com.dorlavan.shared_lib.preference.ThemeDialog;

public class ThemeHelper {

    /**
     * Gives the preference screen's action bar the action bar color of its current theme.
     */
    public static void applyThemeColor(Activity activity) {
        // The cast below needs a BasePreferenceActivity, because that class supplies
        // getSupportActionBar. Any other activity throws ClassCastException.
        int color = ThemeDialog.resolveActionBarColor(activity, ThemeDialog.getThemeAttributes(activity));
        ((BasePreferenceActivity) activity).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }
}
