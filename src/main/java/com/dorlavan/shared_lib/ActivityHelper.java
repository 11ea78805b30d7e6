/*
 * Hands a preference screen to ThemeHelper, so its action bar takes the action bar color of the
 * current theme.
 */
package com.dorlavan.shared_lib;

import android.app.Activity;

public class ActivityHelper {

    /**
     * Readies a preference screen once its preferences are inflated: its action bar takes the
     * theme's color.
     */
    public static void prepare(Activity activity) {
        ThemeHelper.applyThemeColor(activity);
    }
}
