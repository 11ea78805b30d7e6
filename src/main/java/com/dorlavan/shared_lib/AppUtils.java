/*
 * Holds small stateless helpers that the screens share: converting dp to pixels, showing long
 * toasts and wording a number of days through a plurals resource.
 */
package com.dorlavan.shared_lib;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Toast;

/**
 * Small helpers shared by the screens: dp sizes, messages to the user and the days part of a
 * duration.
 */
public class AppUtils {

    public static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the display density, and the cast then truncates: 30 dp at
        // density 1.5 gives 45 px, and 3 dp at density 1.5 gives 4 px because 4.5 is cut down.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static void showInfo(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * For example, 1 gives "1 day" and 3 gives "3 days".
     */
    public static String formatDays(Context context, int days) {
        // The count is passed twice: once to pick the plural form and once as the format argument.
        return context.getResources().getQuantityString(R.plurals.days, days, days);
    }
}
