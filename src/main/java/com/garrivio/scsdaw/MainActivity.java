/*
 * The launcher screen. It shows the alarms of an AlarmList in a ListView through AlarmAdapter and
 * reloads them from storage on every resume, so edits made in other screens show up. Tapping a row
 * opens AlarmEditActivity with that Alarm as an extra. The menu adds an alarm or opens the
 * settings. A row's bell and delete button change the database through AlarmDatabase and then
 * reload the list. onCreate also starts the alarm service.
 */
package com.garrivio.scsdaw;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorlavan.shared_lib.BaseActivity;
import com.dorlavan.shared_lib.preference.ThemeDialog;
import com.garrivio.scsdaw.edit.AlarmEditActivity;
import com.garrivio.scsdaw.service.AlarmService;
import com.garrivio.scsdaw.service.AlarmServiceBroadcastReciever;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.AlarmList;

/**
 * The launcher screen: the list of alarms.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The adapter is built on this same list object, and reload refills it through load, so the
     * field is never reassigned.
     */
    private AlarmList alarms = new AlarmList();
    private AlarmAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, because a theme set after the views are
        // created would not restyle them.
        ThemeDialog.applySavedTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        adapter = new AlarmAdapter(this, R.layout.record_row, alarms);
        ListView list = (ListView) findViewById(R.id.listAlarms);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Starts the service on every creation of this screen, not only after a change.
        AlarmServiceBroadcastReciever.startAlarmService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        alarms.load(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            startActivity(new Intent(this, AlarmEditActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AlarmEditActivity.class);
        // The editor receives the Alarm at this position under AlarmService.alarmDataExtra.
        intent.putExtra(AlarmService.alarmDataExtra, alarms.get(position));
        startActivity(intent);
    }

    /**
     * The row's bell turns its alarm on or off.
     */
    public void onIconAlarmClick(View view) {
        // AlarmAdapter set this tag when it bound the row.
        Alarm alarm = (Alarm) view.getTag();
        alarm.enabled = !alarm.enabled;
        // saveAlarm moves a passed time forward when the alarm is turned on, stores it and
        // restarts the service; reload then shows the stored state.
        AlarmDatabase.saveAlarm(this, alarm);
        reload();
    }

    public void onDeleteClick(View view) {
        // deleteAlarm removes the row and restarts the service, and the reload drops the alarm
        // from the list.
        AlarmDatabase.deleteAlarm(this, (Alarm) view.getTag());
        reload();
    }
}
