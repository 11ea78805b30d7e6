/*
 * Runs the full-screen ringing screen for the first stored alarm. It wakes and unlocks the display
 * and plays the tone on the alarm stream, with optional vibration and fade-in. The user can stop
 * or snooze by dragging one of two slider buttons, pressing the volume keys or shaking the phone,
 * or a delayed auto task can do it. Every route ends in turnOff or snooze. Both record the alarm
 * once through saveAlarm and share stopAndFinish, which ends sound, vibration and pending tasks
 * before closing.
 */
package com.garrivio.scsdaw.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrivio.scsdaw.AlarmDatabase;
import com.garrivio.scsdaw.R;
import com.garrivio.scsdaw.smallclass.Alarm;
import com.garrivio.scsdaw.smallclass.AlarmList;
import com.dorlavan.shared_lib.BaseActivity;
import com.dorlavan.shared_lib.preference.SettingsPreferenceActivity;
import com.dorlavan.shared_lib.preference.ThemeDialog;
import com.dorlavan.shared_lib.smallclass.DigitalClock;
import com.dorlavan.shared_lib.smallclass.WakeLocker;

import java.util.Calendar;

public class AlarmActivity extends AppCompatActivity implements View.OnTouchListener {
    private Alarm alarm;
    private MediaPlayer player;
    private Vibrator vibrator;
    private SharedPreferences prefs;

    private ImageView topButton, bottomButton, topHighlight, bottomHighlight;

    private int touchOffset;
    private int initialLeftMargin;
    private Handler handler;
    private SensorManager sensorManager = null;

    private Runnable autoDisableTask = new Runnable() {
        @Override
        public void run() {
            turnOff();
        }
    };

    private Runnable snoozeTask = new Runnable() {
        @Override
        public void run() {
            snooze();
        }
    };

    /**
     * Samples at most once every 200 ms and acts when the readings change fast enough.
     * pref_shake_phone picks the action: 1 stops, 2 snoozes and any other value does nothing.
     */
    private final SensorEventListener shakeListener = new SensorEventListener() {
        private float lastX = 0;
        private float lastY = 0;
        private float lastZ = 0;

        private long lastShakeTime = 0;
        private long shakeCount = 0;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            long curTime = Calendar.getInstance().getTimeInMillis();
            long timeDelta = curTime - lastShakeTime;
            // Readings less than 200 ms after the last sample are skipped, so timeDelta below is
            // always over 200 and the division never divides by zero.
            if (timeDelta > 200) {
                lastShakeTime = curTime;
                shakeCount++;
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];

                // Gives the change of the summed axes per second. For example, a sum that moves by
                // 15 over 250 ms gives 15 / 250 * 1000 = 60, which passes the limit of 50.
                float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / timeDelta * 1000;
                // shakeCount must pass 2, so the first two samples never act, including the one
                // compared against the starting zeros. The count resets only after an action.
                if (speed > 50 && shakeCount > 2) {
                    int shakeType = Integer.parseInt(prefs.getString("pref_shake_phone", "0"));
                    if (shakeType == 1)
                        turnOff();
                    else if (shakeType == 2)
                        snooze();
                    shakeCount = 0;
                }
                lastX = x;
                lastY = y;
                lastZ = z;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved theme is applied before super.onCreate and setContentView, so the views are
        // built with it.
        ThemeDialog.applySavedTheme(this);
        super.onCreate(savedInstanceState);
        WakeLocker.acquire(this);

        getSupportActionBar().hide();
        // Lets the screen turn on, stay on and show above the lock screen while the alarm rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.act_alarm);
        BaseActivity.applyThemeColorTo(this, findViewById(R.id.mainLayout));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The preference is a percent. With no saved value, the current window brightness is used
        // instead, and any value of 0 or less leaves the brightness unchanged. A stored 70 gives
        // 0.7.
        int brightness = prefs.getInt("pref_brightness", (int) lp.screenBrightness);
        if (brightness > 0)
            lp.screenBrightness = brightness / 100.0f;
        getWindow().setAttributes(lp);

        ((DigitalClock) findViewById(R.id.digitalClock)).setFormat(SettingsPreferenceActivity.is24HourFormat(this));

        topHighlight = (ImageView) findViewById(R.id.btn_top_chost);
        bottomHighlight = (ImageView) findViewById(R.id.btn_bottom_chost);

        topHighlight.setAlpha(80);
        bottomHighlight.setAlpha(80);

        topButton = (ImageView) findViewById(R.id.btn_top);
        bottomButton = (ImageView) findViewById(R.id.btn_bottom);

        // Both buttons are treated as starting at the top button's left margin. A button released
        // short of its target snaps back to this value.
        initialLeftMargin = ((RelativeLayout.LayoutParams) topButton.getLayoutParams()).leftMargin;

        topButton.setOnTouchListener(this);
        bottomButton.setOnTouchListener(this);

        handler = new Handler();

        // Delays are in seconds, 0 is off, and at most one auto action is scheduled. Auto-disable
        // is used when it is non-zero and auto-snooze is off or later; else auto-snooze is used
        // when it is non-zero.
        int disableDelay = Integer.parseInt(prefs.getString("pref_disable_auto", "0"));
        int snoozeDelay = Integer.parseInt(prefs.getString("pref_snooze_auto", "60"));
        // With disable 30 and snooze 60, the screen stops itself after 30 s. With disable 300 and
        // snooze 60, or disable 0, it snoozes after 60 s.
        if (disableDelay != 0 && (snoozeDelay == 0 || disableDelay < snoozeDelay))
            handler.postDelayed(autoDisableTask, disableDelay * 1000);
        else if (snoozeDelay != 0)
            handler.postDelayed(snoozeTask, snoozeDelay * 1000);

        AlarmList loader = new AlarmList();
        loader.load(this);
        // Only the first alarm of the loaded list rings. If the list is empty, nothing plays and
        // snooze does nothing, while stopping still closes the screen.
        if (!loader.isEmpty()) {
            alarm = loader.get(0);
            showTitle(alarm.name);
            startAlarm(alarm.tonePath);
        }
    }

    private void showTitle(String name) {
        if (name != null && name.length() > 0) {
            TextView title = (TextView) findViewById(R.id.titleAlarm);
            title.setText(name);
            title.setVisibility(View.VISIBLE);
        }
    }

    private void registerSensor(boolean register) {
        // Devices without an accelerometer get no shake handling. The manager is fetched once, on
        // first need.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            if (sensorManager == null)
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (register)
                sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            else
                sensorManager.unregisterListener(shakeListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSensor(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers closing by any route. If no action has saved the alarm yet, turnOff saves it as
        // not snoozed and stops sound and vibration.
        turnOff();

        WakeLocker.release();
        registerSensor(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // pref_side_buttons is 1 by default, which stops the alarm; 2 snoozes it. Any other
            // value leaves the keys to change the volume as usual. Returning true consumes the
            // key, so the volume does not change.
            int pressButton = Integer.parseInt(prefs.getString("pref_side_buttons", "1"));
            if (pressButton == 1)
                turnOff();
            else if (pressButton == 2)
                snooze();
            else
                return super.onKeyDown(keyCode, event);

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void startAlarm(String tonePath) {
        // An empty path means no tone, and then neither the player nor the vibration starts.
        if (!"".equals(tonePath)) {
            player = new MediaPlayer();

            // A second call, for the default sound, leaves the running vibration alone.
            if (alarm.vibrate && vibrator == null) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {1000, 200, 200, 200};
                // Waits 1000 ms, buzzes 200 ms, pauses 200 ms and buzzes 200 ms, then repeats from
                // index 0 until cancelled. The vibration starts before the try, so it keeps going
                // even when no tone can be played.
                vibrator.vibrate(pattern, 0);
            }
            try {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int streamVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                setVolumeControlStream(AudioManager.STREAM_ALARM);
                // The alarm stream is set to its maximum without a sound, so the alarm's own
                // volume percent alone sets the level; a volume of 80 gives 0.8.
                am.setStreamVolume(AudioManager.STREAM_ALARM, streamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                player.setDataSource(this, Uri.parse(tonePath));
                player.setAudioStreamType(AudioManager.STREAM_ALARM);
                player.setLooping(true);
                player.prepare();

                player.start();

                float volume = alarm.volume * 1.0f / 100;
                if (alarm.smooth) {
                    player.setVolume(0, 0);
                    fadeIn(volume);
                } else {
                    player.setVolume(volume, volume);
                }
            } catch (Exception e) {
                player.release();
                player = null;
                // "nothing" is no sound. Any other tone that cannot be played gives way to the
                // default alarm sound, so the alarm is still heard.
                if (!"nothing".equals(tonePath)) {
                    Log.w("AlarmActivity", "Cannot play the alarm tone " + tonePath, e);
                    String defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
                    if (!defaultTone.equals(tonePath))
                        startAlarm(defaultTone);
                }
            }
        }
    }

    private void fadeIn(float endVolume) {
        // Fade length in seconds, 120 by default. A tick comes every durationSec / (endVolume /
        // 0.04) seconds and each tick adds 0.04, so the volume reaches about endVolume as the
        // timer ends. For 120 s and 0.8 that is 20 steps, one every 6 s.
        int durationSec = Integer.parseInt(prefs.getString("pref_time_of_smoothness", "120"));
        new CountDownTimer(durationSec * 1000, (int) (durationSec / (endVolume / 0.04f) * 1000)) {
            float level = 0f;

            @Override
            public void onTick(long millisUntilFinished) {
                // The timer is not cancelled elsewhere, so each tick checks the player. Once the
                // player has been released and set to null, ticks do nothing.
                if (player != null) {
                    if (player.isPlaying()) {
                        level += 0.04f;
                        player.setVolume(level, level);
                    }
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int x = (int) event.getRawX();

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v
                .getLayoutParams();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Stores the distance from the finger to the button's left edge, so the button
                // follows the finger without jumping.
                touchOffset = x - lParams.leftMargin;
                v.performClick();
                break;
            case MotionEvent.ACTION_MOVE:
                lParams.leftMargin = x - touchOffset;
                // There is no break here, so after each move the drop checks below run. Reaching a
                // target acts during the drag, without waiting for release.
                v.setLayoutParams(lParams);
            case MotionEvent.ACTION_UP:
                // A button counts as dropped once its right edge is within 30 px of its
                // highlight's right edge, or past it.
                if (v == topButton && topButton.getRight() > topHighlight.getRight() - 30) {
                    turnOff();
                } else if (v == bottomButton && bottomButton.getRight() > bottomHighlight.getRight() - 30) {
                    snooze();
                } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    lParams.leftMargin = initialLeftMargin;
                    v.setLayoutParams(lParams);
                }
                break;

            default:
                break;
        }

        // Returning true keeps the gesture's later move and up events coming to this listener.
        return true;
    }

    private void turnOff() {
        saveAlarm(false);
        stopAndFinish();
    }

    private void snooze() {
        if (alarm != null) {
            // A snooze length below 1 cannot snooze, so the alarm is stopped instead.
            if (alarm.snoozeDuration < 1) {
                turnOff();
            } else {
                saveAlarm(true);
                AlarmService.showTimeUntil(this, alarm);
                stopAndFinish();
            }
        }
    }

    private void stopAndFinish() {
        // Each cleanup step has its own try, so a failure in one still lets the next run.
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception e) {
        }

        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e) {
        }

        // Drops any pending auto-disable or auto-snooze task, so neither fires after the screen
        // closes.
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * Set by the first save, so turnOff, snooze and onDestroy, which may all run, write the alarm
     * at most once.
     */
    private boolean alarmSaved = false;

    private void saveAlarm(boolean snoozed) {
        if (!alarmSaved && alarm != null) {
            alarm.belled = true;
            AlarmDatabase.updateAlarmTime(this, alarm, snoozed);
            alarmSaved = true;
        }
    }
}
