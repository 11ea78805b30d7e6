/*
 * Robolectric tests that drive a ColorPickerDialog through its views. open builds and shows a
 * dialog with a starting color and the alpha slider, adds every chosen color to selected, and
 * idles the main looper so the layout is done. touch sends a down and an up at one point, while
 * slot and newColor read the swatches. The tests check how touches map to colors, that OK returns
 * and remembers the color, and how the row of saved colors shifts.
 */
package com.dorlavan.shared_lib.colorpickerdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dorlavan.shared_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {
    /**
     * Shared by every dialog that one test opens, so later entries come from later OK clicks.
     */
    private final List<Integer> selected = new ArrayList<>();

    private ColorPickerDialog open(int color) {
        ColorPickerDialog dialog = new ColorPickerDialog(RuntimeEnvironment.getApplication(), color);
        dialog.setListener(selected::add);
        dialog.setAlphaSliderVisible(true);
        dialog.show();
        // Runs pending main-thread work so the views have their sizes before a test reads
        // getWidth.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down picks the area and reports a color; the up at the same point reports it again.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int slot(ColorPickerDialog dialog, int i) {
        return ((ColorPickerPanelView) ((LinearLayout) dialog.findViewById(R.id.layout_saved_colors)).getChildAt(i)).getColor();
    }

    private static int newColor(ColorPickerDialog dialog) {
        return ((ColorPickerPanelView) dialog.findViewById(R.id.new_color_panel)).getColor();
    }

    @Test
    public void touchesPickHueSaturationValueAndAlphaAndOkRemembersTheColor() {
        ColorPickerDialog dialog = open(Color.RED);
        assertEquals(Color.RED, newColor(dialog));
        View picker = dialog.findViewById(R.id.color_picker_view);
        // The square's side: the width less the 30 dp hue bar and 10 dp between
        float side = picker.getWidth() - 40 * picker.getResources().getDisplayMetrics().density;

        // Hue bar, halfway down: hue 180 at full saturation and value
        touch(picker, picker.getWidth() - 2, side / 2f);
        float[] hsv = new float[3];
        Color.colorToHSV(newColor(dialog), hsv);
        // Allows a tolerance of one degree. Starting from red, a product of saturation and value
        // near 1 shows both stayed full.
        assertEquals(180f, hsv[0], 1f);
        assertEquals(1f, hsv[1] * hsv[2], 0.01f);
        // Square, left edge: no saturation, so grey at half value
        touch(picker, 0, side / 2f);
        Color.colorToHSV(newColor(dialog), hsv);
        assertEquals(0f, hsv[1], 0.01f);
        // y at half the square gives a value of 1 − 0.5. The tolerance absorbs the 8-bit rounding
        // in the packed color.
        assertEquals(0.5f, hsv[2], 0.02f);
        // Alpha bar, left edge: transparent
        touch(picker, 0, picker.getHeight() - 2);
        // x 0 gives alpha 0. The y lies in the alpha bar, because that bar is the last 30 dp of
        // the height.
        assertEquals(0, Color.alpha(newColor(dialog)));

        int picked = newColor(dialog);
        dialog.findViewById(R.id.btn_ok).performClick();
        // OK hands the picked color to the listener, and a dialog opened later shows it in the
        // first saved slot.
        assertEquals(picked, (int) selected.get(0));
        assertEquals(picked, slot(open(Color.BLUE), 0));
    }

    @Test
    public void recentColorsShiftAndATappedOneIsTakenBack() {
        // Confirms red, then green, then green again.
        for (int color : new int[]{Color.RED, Color.GREEN, Color.GREEN}) {
            ColorPickerDialog dialog = open(color);
            dialog.findViewById(R.id.btn_ok).performClick();
        }
        ColorPickerDialog dialog = open(Color.BLUE);
        // The second green was among the saved colors already
        assertEquals(Color.GREEN, slot(dialog, 0));
        assertEquals(Color.RED, slot(dialog, 1));
        // Only two distinct colors were confirmed, so the third slot holds transparent.
        assertEquals(Color.TRANSPARENT, slot(dialog, 2));

        ((LinearLayout) dialog.findViewById(R.id.layout_saved_colors)).getChildAt(1).performClick();
        // Tapping a saved swatch makes its color the new color.
        assertEquals(Color.RED, newColor(dialog));
        dialog.findViewById(R.id.btn_ok).performClick();
        // Reads the last listener call, which comes after the three earlier OK clicks.
        assertEquals(Color.RED, (int) selected.get(selected.size() - 1));
        assertNotEquals(0, selected.size());
    }
}
