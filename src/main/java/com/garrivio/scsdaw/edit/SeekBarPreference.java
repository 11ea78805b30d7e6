/*
 * Shows a labelled seek bar with an optional clickable icon and reports each settled position as a
 * change. Attributes set the maximum, starting progress, label, zero label, icon and showIcon
 * flag. onCreateView builds a vertical layout with the percentage text above an icon-and-bar row.
 * Dragging updates the text live but reports only on release, and tapping the icon toggles between
 * zero and the last position. Values go out through callChangeListener and are persisted only when
 * showIcon is set.
 */
package com.garrivio.scsdaw.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrivio.scsdaw.StyleableIds;
import com.dorlavan.shared_lib.AppUtils;

public class SeekBarPreference extends Preference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView valueText;
    private ImageView iconView;
    protected LinearLayout container;

    private Context context;

    private String label;
    private String zeroLabel;

    private Drawable icon;

    protected int progress;
    private int lastProgress;
    private int maxProgress;

    private boolean showIcon;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrs.SeekBarPreferenceAttrs);
        maxProgress = a.getInt(0, 100);
        progress = a.getInt(1, 50);

        icon = a.getDrawable(4);

        showIcon = a.getBoolean(5, false);

        label = a.getString(2);
        zeroLabel = a.getString(3);
        // The label is always followed by ": " so the value text can be appended directly.
        label = label + ": ";

        a.recycle();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value falls back to 50 when none is persisted; otherwise the XML default is
        // used.
        setProgressValue(restoreValue ? getPersistedInt(50) : (Integer) defaultValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout ll = new LinearLayout(context);
        int padding = AppUtils.dpToPx(context, 16);
        ll.setPadding(padding, padding, padding, padding);
        ll.setOrientation(LinearLayout.VERTICAL);

        // set the icon prop to the ImageView
        iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        iconView.setAdjustViewBounds(true);
        iconView.setOnClickListener(this);

        iconView.setPadding(0, 0, AppUtils.dpToPx(context, 5), 0);
        int size = AppUtils.dpToPx(context, 35);
        iconView.setMinimumHeight(size);
        iconView.setMinimumWidth(size);
        iconView.setMaxWidth(size);
        iconView.setMaxHeight(size);

        // set the seekBar inside the container with the parameters
        seekBar = new SeekBar(context);
        seekBar.setMax(this.maxProgress);
        seekBar.setProgress(this.progress);
        seekBar.setOnSeekBarChangeListener(this);
        // lastProgress starts at the maximum, so the first icon tap from zero restores full scale.
        this.lastProgress = this.maxProgress;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        seekBar.setLayoutParams(params);

        // define a container
        container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setOrientation(LinearLayout.HORIZONTAL);

        // add icon and seek bar in the container...
        container.addView(iconView);
        container.addView(seekBar);

        valueText = new TextView(context);
        valueText.setPadding(0, 0, 0, AppUtils.dpToPx(context, 5));
        ll.addView(valueText);
        ll.addView(container);

        updateLabel();

        return ll;
    }


    /**
     * This only stores the value; a bar that is already built does not move, and the value takes
     * effect when onCreateView runs.
     */
    void setProgressValue(int progress) {
        this.progress = progress;
    }

    @Override
    public void onClick(View v) {

        if (v == this.iconView) { // if user click on the icon
            // The icon works as a mute toggle. At zero it restores the remembered position;
            // otherwise it remembers the current one and drops to zero. For example, at 40 a tap
            // gives 0, and a second tap gives 40 again.
            if (this.seekBar.getProgress() == 0) {
                seekBar.setProgress(lastProgress);
            } else {
                lastProgress = seekBar.getProgress();
                seekBar.setProgress(0);
            }
            updateLabel();
            saveProgress(seekBar.getProgress());
        }
    }

    private void saveProgress(int progressValue) {
        callChangeListener(progressValue);

        // The write to shared preferences and to the progress field happens only when showIcon is
        // true; the listener is called either way.
        if (showIcon) {
            getEditor().putInt(getKey(), progressValue).commit();
            setProgressValue(progressValue);
        }
    }


    private void updateLabel() {
        // A zero value dims the icon to alpha 80 out of 255.
        iconView.setAlpha(seekBar.getProgress() > 0 ? 255 : 80);

        // The value is shown as a whole percent of the maximum using integer division; for
        // example, progress 7 of maximum 15 gives 46%. At zero, the zero label replaces the
        // percentage when one is set.
        if (seekBar.getProgress() == 0 && zeroLabel != null)
            valueText.setText(label + zeroLabel);
        else
            valueText.setText(label + (seekBar.getProgress() * 100) / maxProgress + "%");
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
        // The text follows every move, but nothing is reported until onStopTrackingTouch.
        updateLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The released position becomes the icon's restore point and is then reported.
        this.lastProgress = seekBar.getProgress();
        saveProgress(this.lastProgress);
    }
}
