/*
 * Extends the seek-bar preference with a play/pause button that previews a tone on the alarm
 * stream at the bar's volume. attachActivity must run before the first play, because starting
 * playback reads the activity from the weak reference and uses the stored tone URI. While a
 * preview plays, moving the bar changes the player's volume, and release stops it.
 */
package com.garrivio.scsdaw.edit;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorlavan.shared_lib.AppUtils;

import java.lang.ref.WeakReference;

public class VolumeBarPreference extends SeekBarPreference {

    private ImageView toggleButton;
    private MediaPlayer player;
    private boolean playing = false;
    private String uri = "";
    /**
     * Held weakly so this preference does not keep the activity alive; during a preview it hands
     * the volume keys to the alarm stream.
     */
    private WeakReference<Activity> activityRef;

    public VolumeBarPreference(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void attachActivity(Activity act, String uri)
    {
        activityRef = new WeakReference<Activity>(act);
        setUri(uri);
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = (LinearLayout) super.onCreateView(parent);
        toggleButton = new ImageView(getContext());
        toggleButton.setOnClickListener(this);
        toggleButton.setPadding(AppUtils.dpToPx(getContext(), 5), 0, 0, 0);
        // The button goes into the superclass's container, next to the bar.
        container.addView(toggleButton);
        updateIcon();
        return layout;
    }

    private void updateIcon() {
        if (playing)
            toggleButton.setImageResource(android.R.drawable.ic_media_pause);
        else
            toggleButton.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    void setProgressValue(int value) {
        super.setProgressValue(value);

        // меняем громкость
        float volume = value * 1.0f / 100;
        // The bar value is a percent mapped to the player's 0..1 scale, so 50 gives 0.5. With no
        // preview running, only the stored bar value changes.
        if (player != null)
            player.setVolume(volume, volume);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == toggleButton) {
            // The flag flips before playback is tried, so the icon changes at once. The catch
            // block turns it back if the tone cannot be played.
            playing = !playing;
            updateIcon();
            try {
                if (playing) {
                    AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    // The alarm stream itself is set to its maximum with no sound or vibration, so
                    // the bar's percent alone sets the level that is heard.
                    int streamVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    activityRef.get().setVolumeControlStream(AudioManager.STREAM_ALARM);
                    am.setStreamVolume(AudioManager.STREAM_ALARM, streamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                    // Reads the superclass's current bar value, scaled the same way as in
                    // setProgressValue.
                    float volume = progress * 1.0f / 100;

                    player = new MediaPlayer();
                    player.setDataSource(getContext(), Uri.parse(uri));
                    player.setAudioStreamType(AudioManager.STREAM_ALARM);
                    // The preview loops until the button is tapped again or release is called.
                    player.setLooping(true);
                    player.prepare();
                    player.start();
                    player.setVolume(volume, volume);
                } else {
                    // Stopping goes through release.
                    release();
                }
            } catch (Exception e) {
                // The half-built player is dropped, so the next tap starts from a fresh one.
                player.release();
                player = null;
                // Nothing plays, so the button shows play again.
                playing = false;
                updateIcon();
            }
        }
    }

    // Останавливает воспроизведение и освобождает плеер.
    public void release() {
        // Each step has its own try, so a failing stop still lets release run. The field is
        // cleared only when release succeeds. The playing flag and icon are not touched here;
        // onClick has already flipped them.
        if (player != null)
        {
            try{
                player.stop();
            }
            catch (Exception e){
            }
            try{
                player.release();
                player = null;
            }
            catch (Exception e){
            }
        }
    }
}
