/*
 * A single Robolectric test that follows one home-screen widget through its life, and its steps
 * must keep this order because each one builds on the state the previous one left. A newly placed
 * widget stays blank until WidgetConfigActivity, opened with its id, lists the stored alarms and
 * takes a background color from a color-picker dialog. Clicking an alarm row then fills in the
 * widget. The widget's bell switches the alarm off and on, and running the service redraws the
 * widget to match. Deleting the widget removes its per-widget keys from the "widget_preference"
 * SharedPreferences.
 */
package com.garrivio.scsdaw.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavan.shared_lib.colorpickerdialog.ColorPickerPanelView;
import com.garrivio.scsdaw.R;
import com.garrivio.scsdaw.TestSupport;
import com.garrivio.scsdaw.smallclass.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void placedWidgetIsConfiguredShowsItsAlarmTogglesItAndDropsItsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.storeAlarm("First", 0, 0);
        Alarm second = TestSupport.storeAlarm("Second", 0, 2);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_1x2);
        // Before it is configured, the widget hides its main layout.
        assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.layoutMain).getVisibility());

        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent(app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // layOut is needed so the ListView creates its row views; there is one row for each of the
        // two stored alarms.
        ListView titles = TestSupport.layOut((ListView) config.findViewById(R.id.listTitles));
        assertEquals(2, titles.getChildCount());
        // The row delete button is hidden on this configuration screen.
        assertEquals(View.GONE, titles.getChildAt(0).findViewById(R.id.btnDelete).getVisibility());

        // The background color, picked in the dialog
        config.findViewById(R.id.btnBackground).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View picker = dialog.findViewById(R.id.color_picker_view);
        long t = SystemClock.uptimeMillis();
        // One ACTION_DOWN inside the picker is enough to choose a color into new_color_panel; the
        // test only requires that the color differs from black.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.getHeight() / 2f, picker.getHeight() / 5f, 0));
        int picked = ((ColorPickerPanelView) dialog.findViewById(R.id.new_color_panel)).getColor();
        assertNotEquals(Color.BLACK, picked);
        dialog.findViewById(R.id.btn_ok).performClick();
        // OK copies the chosen color to the btnBackground panel on the configuration screen.
        assertEquals(picked, ((ColorPickerPanelView) config.findViewById(R.id.btnBackground)).getColor());

        // The test does not assume a row order: it picks the row whose timeText tag is the Alarm
        // with second's id.
        int row = second.id == ((Alarm) titles.getChildAt(0).findViewById(R.id.timeText).getTag()).id ? 0 : 1;
        titles.performItemClick(titles.getChildAt(row), row, 0);
        // Choosing an alarm ends the configuration with RESULT_OK, which is what makes the widget
        // show its content.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());

        View widget = widgets.getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.layoutMain).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imageAlarm).getVisibility());
        assertEquals("Second", ((TextView) widget.findViewById(R.id.nameText)).getText().toString());
        assertEquals(second.formatTime(app), ((TextView) widget.findViewById(R.id.timeText)).getText().toString());
        // The 2 passed to storeAlarm for this alarm appears as the summary "Every 2 days".
        assertEquals("Every 2 days", ((TextView) widget.findViewById(R.id.summaryText)).getText().toString());
        ImageView background = (ImageView) widget.findViewById(R.id.imageBackground);
        // The background image is tinted through a PorterDuffColorFilter in the chosen color.
        assertEquals(picked, ((PorterDuffColorFilter) background.getColorFilter()).getColor());

        // The bell turns the alarm off, then on again
        for (boolean enabled : new boolean[]{false, true}) {
            // The view is fetched again on each pass because every update replaces the widget's
            // views.
            widgets.getViewFor(widgetId).findViewById(R.id.imageAlarm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(enabled, TestSupport.loadAll().findById(second.id).enabled);
            TestSupport.runService();
            assertEquals(enabled ? 255 : 80,
                    ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.imageAlarm)).getImageAlpha());
        }

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences settings = app.getSharedPreferences("widget_preference", Context.MODE_PRIVATE);
        // The widget's keys are its id followed by "_id" and "_bgcolor", and the delete broadcast
        // removes both.
        assertFalse(settings.contains(widgetId + "_id"));
        assertFalse(settings.contains(widgetId + "_bgcolor"));
    }
}
