/*
 * Shows a color-picking dialog in which a picker view drives a preview panel, next to a row of
 * panels holding recently confirmed colors that are read from and written to a private preferences
 * file. The constructor inflates the layout and wires the views once. Dragging in the picker calls
 * onColorChanged, and tapping a history panel copies its color into both the preview and the
 * picker. The OK button hands the preview color to the listener, shifts the history and closes the
 * dialog.
 */
package com.dorlavan.shared_lib.colorpickerdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorlavan.shared_lib.R;

import java.util.ArrayList;

public class ColorPickerDialog extends Dialog implements View.OnClickListener,
        ColorPickerView.ColorChangedListener {

    /**
     * Name of the private preferences file holding the history, keyed "save_color_0",
     * "save_color_1" and so on, where index 0 is the most recent color.
     */
    private final String savedColorsPrefName = "preference_color_picker_saved_colors";
    private ColorPickerView colorPickerView;
    private ColorPickerPanelView newColorPanel;

    private ColorSelectedListener listener;
    /**
     * History panels in the order they appear in the layout row; a panel's position is also its
     * preference key index.
     */
    private ArrayList<ColorPickerPanelView> savedColorPanels;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        savedColorPanels = new ArrayList<>();
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setupViews(initialColor);

    }

    private void setupViews(int initialColor) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_color_picker, null);
        setContentView(layout);
        setTitle(R.string.select_color);

        colorPickerView = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        newColorPanel = (ColorPickerPanelView) layout.findViewById(R.id.new_color_panel);

        LinearLayout lineSavedColors = (LinearLayout) layout.findViewById(R.id.layout_saved_colors);
        // Every child of the row is cast to ColorPickerPanelView, so the layout must hold only
        // such panels there.
        for (int i = 0; i < lineSavedColors.getChildCount(); i++) {
            savedColorPanels.add(((ColorPickerPanelView) lineSavedColors.getChildAt(i)));
        }

        // Loading must follow the collection above, since it walks savedColorPanels by index.
        loadSavedColors();

        ((Button) layout.findViewById(R.id.btn_ok)).setOnClickListener(this);

        for (ColorPickerPanelView view : savedColorPanels) {
            view.setOnClickListener(this);
        }

        // The listener is registered before the initial color is set, so any change notification
        // that setColor sends already reaches the preview panel.
        colorPickerView.setOnColorChangedListener(this);
        colorPickerView.setColor(initialColor, true);
    }

    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
    }

    public void setAlphaSliderVisible(boolean visible) {
        colorPickerView.setAlphaSliderVisible(visible);
    }

    /**
     * Sets the listener notified when the user confirms the selected color.
     */
    public void setListener(ColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            if (listener != null) {
                // Both the callback and the history update are skipped when no listener is set,
                // while the dialog still closes.
                listener.onColorSelected(newColorPanel.getColor());
                saveSavedColors();
            }
            dismiss();
        }
        // Separate from the OK check: any other panel, such as a history panel, copies its color
        // into the preview and the picker; the preview panel itself is excluded.
        if (v instanceof ColorPickerPanelView && v.getId() != R.id.new_color_panel) {
            ColorPickerPanelView panel = (ColorPickerPanelView) v;
            newColorPanel.setColor(panel.getColor());
            colorPickerView.setColor(panel.getColor(), true);
        }

    }

    /**
     * Загрузка последних сохраненных цветов
     */
    private void loadSavedColors() {
        SharedPreferences prefs = getContext().getSharedPreferences(savedColorsPrefName, Context.MODE_PRIVATE);
        for (int i = 0; i < savedColorPanels.size(); i++) {
            // Keys that were never written give Color.TRANSPARENT, so history panels start out
            // transparent.
            savedColorPanels.get(i).setColor(prefs.getInt("save_color_" + i, Color.TRANSPARENT));
        }
    }


    /**
     * Сохранение цвета текущей сессии
     */
    private void saveSavedColors() {

        SharedPreferences prefs = getContext().getSharedPreferences(savedColorsPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // Shifts the history one place: the color of panel i-1 is written to key i, the last
        // panel's color drops off, and the new color takes key 0. With panels A, B, C and new
        // color N, the stored order becomes N, A, B.
        for (int i = 1; i < savedColorPanels.size(); i++) {
            // The color is already among the saved ones: leave the list unchanged
            if (savedColorPanels.get(i-1).getColor() == newColorPanel.getColor())
                return;

            edit.putInt("save_color_" + i, savedColorPanels.get(i - 1).getColor());
        }
        edit.putInt("save_color_" + 0, newColorPanel.getColor());

        // commit writes synchronously before the caller dismisses the dialog.
        edit.commit();
    }


    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Only the preview color is kept; history panels are reloaded from preferences whenever
        // the dialog is built.
        state.putInt("new_color", newColorPanel.getColor());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A bundle without "new_color" yields 0 here, which is passed to setColor as is.
        int color = savedInstanceState.getInt("new_color");
        colorPickerView.setColor(color, true);
    }

    /**
     * Событие выбра цвета
     */
    public interface ColorSelectedListener {
        /**
         * Receives the preview panel's color as it stands when OK is pressed.
         */
        void onColorSelected(int color);
    }

}
