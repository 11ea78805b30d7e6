/*
 * A swatch view. setColor stores the color and invalidates the view, and onDraw paints a gray
 * rectangle over the whole view, then covers all of it except a 2-pixel rim with the color.
 */
package com.dorlavan.shared_lib.colorpickerdialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one color inside a thin gray border.
 */
public class ColorPickerPanelView extends View {
    /**
     * Stays black until setColor is called.
     */
    private int color = Color.BLACK;
    private final Paint paint = new Paint();

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(color);
        // The insets are raw pixels, not dp. Because the colored rectangle is drawn over the gray
        // one, the gray shows only as a 2-pixel border.
        canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
    }
}
