/*
 * Configuration screen shown when a widget is placed. It lists the stored alarms and lets the user
 * pick a background colour. Tapping an alarm writes the alarm id and colour to widget_preference
 * under keys prefixed with the widget id, draws the widget through WidgetProvider.updateWidget and
 * returns RESULT_OK. Every other way out leaves RESULT_CANCELED, so the host discards the widget.
 */
package com.garrivio.scsdaw.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivio.scsdaw.AlarmAdapter;
import com.garrivio.scsdaw.R;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.AlarmList;
import com.dorlavan.shared_lib.colorpickerdialog.ColorPickerDialog;
import com.dorlavan.shared_lib.colorpickerdialog.ColorPickerPanelView;

public class WidgetConfigActivity extends AppCompatActivity {

    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    Intent resultIntent;

    private AlarmList alarms = new AlarmList();
    private AlarmAdapter adapter;
    private ListView titlesList;
    private ColorPickerPanelView colorPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a widget id nothing can be saved, so the screen is closed.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Set before anything else, so that backing out or finishing early cancels the placement.
        setResult(RESULT_CANCELED, resultIntent);
        setContentView(R.layout.widget_config);

        SharedPreferences preferences = getSharedPreferences("widget_preference", Context.MODE_PRIVATE);
        colorPanel = (ColorPickerPanelView) findViewById(R.id.btnBackground);
        // Reuses a colour already saved for this widget id when one exists; otherwise the colour
        // is black.
        colorPanel.setColor(preferences.getInt(widgetId + "_bgcolor", Color.BLACK));

        adapter = new AlarmAdapter(this, R.layout.record_row, alarms);
        adapter.setHideDeleteButton(true);

        titlesList = (ListView) findViewById(R.id.listTitles);
        titlesList.setAdapter(adapter);

        titlesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView label = (TextView) view.findViewById(R.id.timeText);
                // The Alarm is read from the tag on the row's timeText view, not looked up by
                // position.
                Alarm curRecord = (Alarm) label.getTag();

                saveWidgetSettings(curRecord);
                setResult(RESULT_OK, resultIntent);

                finish();
            }
        });

        alarms.load(this);
        adapter.notifyDataSetChanged();

        // With no alarms there is nothing to pick, so the screen closes and the placement is
        // cancelled.
        if (alarms.isEmpty()) {
            finish();
        }
    }

    private void saveWidgetSettings(Alarm curRecord) {
        SharedPreferences.Editor preferences = getSharedPreferences("widget_preference", Context.MODE_PRIVATE).edit();
        preferences.putLong(widgetId + "_id", curRecord.id);
        preferences.putInt(widgetId + "_bgcolor", colorPanel.getColor());
        // commit writes synchronously, so updateWidget below already reads the new id and colour.
        preferences.commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, appWidgetManager, widgetId);
    }

    public void onIconAlarmClick(View view) {

    }

    public void btnBackgroundClick(View view) {
        // The alpha slider matters because WidgetProvider uses the colour's alpha as the
        // background opacity. The chosen colour only updates the panel and is stored when an alarm
        // is tapped.
        ColorPickerDialog dialog = new ColorPickerDialog(this, colorPanel.getColor());
        dialog.setAlphaSliderVisible(true);
        dialog.setListener(new ColorPickerDialog.ColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                colorPanel.setColor(color);
            }
        });
        dialog.show();
    }
}
