/*
 * Keeps a color as four fields (hue, saturation, value and alpha) and lets the user edit them by
 * touch. onMeasure sizes the view from its width. onSizeChanged splits that size into the square,
 * the hue bar and the alpha bar. onDraw paints the gradients and markers from the four fields.
 * onTouchEvent turns a touch in whichever area the finger went down in into new field values and
 * notifies the listener. setColor and getColor convert between the fields and a packed ARGB int.
 */
package com.dorlavan.shared_lib.colorpickerdialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorlavan.shared_lib.AppUtils;

/**
 * Picks a color: a square for saturation (left to right) and value (top to bottom), a bar for
 * hue (top 360 to bottom 0) at its right and, when shown, a bar for alpha (left transparent to
 * right opaque) below. Every change made by touch is reported to the listener.
 */
public class ColorPickerView extends View {

    public interface ColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Both sizes are in pixels, computed once from the display density when the view is built.
     */
    private final int barSize = AppUtils.dpToPx(getContext(), 30);
    private final int spacing = AppUtils.dpToPx(getContext(), 10);

    /**
     * hue is in degrees from 0 to 360, while sat and val run from 0 to 1. alpha runs from 0 to
     * 255.
     */
    private float hue = 0f, sat = 0f, val = 0f;
    private int alpha = 0xff;
    private boolean alphaSliderVisible;
    private ColorChangedListener listener;

    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    /**
     * Holds the area picked by the last ACTION_DOWN. Later moves keep editing that same area even
     * outside its bounds, and null means the rest of the gesture is ignored.
     */
    private RectF touchedRect;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(ColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        requestLayout();
        invalidate();
    }

    public int getColor() {
        // Repacks the fields into an int. With val 0, any hue and saturation give black.
        return Color.HSVToColor(alpha, new float[]{hue, sat, val});
    }

    /**
     * Pass callback false to update the view without notifying the listener. A gray or black input
     * sets hue to 0, so the hue marker moves to the bottom of the bar.
     */
    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        alpha = Color.alpha(color);
        if (callback && listener != null)
            listener.onColorChanged(getColor());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without a width limit, the view asks for 280 dp.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            width = AppUtils.dpToPx(getContext(), 280);
        // The saturation/value area is square.
        int height = width - barSize - spacing;
        if (alphaSliderVisible)
            height += spacing + barSize;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Splits the view the same way onMeasure did. The alpha bar spans only the square's width
        // and sits spacing below it.
        int side = w - barSize - spacing;
        satValRect.set(0, 0, side, side);
        hueRect.set(side + spacing, 0, w, side);
        alphaRect.set(0, side + spacing, side, side + spacing + barSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first pass blends white into the pure hue from left to right, for saturation. The
        // second pass lays transparent-to-black over it from top to bottom, for value, so the
        // bottom row is black.
        paint.setShader(new LinearGradient(satValRect.left, 0, satValRect.right, 0,
                Color.WHITE, Color.HSVToColor(new float[]{hue, 1f, 1f}), Shader.TileMode.CLAMP));
        canvas.drawRect(satValRect, paint);
        paint.setShader(new LinearGradient(0, satValRect.top, 0, satValRect.bottom,
                Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(satValRect, paint);

        // Seven stops run from hue 360 down to 0 in 60-degree steps. Hues 360 and 0 are both red,
        // so the bar starts and ends in red.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);

        if (alphaSliderVisible) {
            // The alpha gradient runs from the current color at alpha 0 to the same color fully
            // opaque, whatever the current alpha is.
            int opaque = getColor() | 0xff000000;
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                    opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
        }
        paint.setShader(null);

        // Markers of the current values.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        // The marker positions invert the touch mapping. For example, sat 0.5 and val 0.25 on a
        // 200 px square draw the marker at x 100, y 150.
        canvas.drawCircle(satValRect.left + sat * satValRect.width(),
                satValRect.top + (1f - val) * satValRect.height(), spacing / 2f, paint);
        // Hue 90 on a 200 px bar is drawn (1 − 0.25) × 200 = 150 px from the top.
        float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left, hueY - 2, hueRect.right, hueY + 2, paint);
        if (alphaSliderVisible) {
            float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(alphaX - 2, alphaRect.top, alphaX + 2, alphaRect.bottom, paint);
        }
        // Puts the fill style back, because the same Paint is reused for the gradients on the next
        // draw.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only ACTION_DOWN chooses the area. The alpha bar counts only while it is shown, because
        // alphaRect keeps its bounds even when the bar is hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (satValRect.contains(x, y))
                touchedRect = satValRect;
            else if (hueRect.contains(x, y))
                touchedRect = hueRect;
            else if (alphaSliderVisible && alphaRect.contains(x, y))
                touchedRect = alphaRect;
            else
                touchedRect = null;
        }
        // Returning false for a down outside every area lets the gesture go elsewhere. A cancel
        // also ends the gesture without notifying the listener.
        if (touchedRect == null || event.getAction() == MotionEvent.ACTION_CANCEL)
            return false;

        // Positions past the edges while dragging count as the edge.
        float fx = Math.max(0f, Math.min(1f, (x - touchedRect.left) / touchedRect.width()));
        float fy = Math.max(0f, Math.min(1f, (y - touchedRect.top) / touchedRect.height()));
        if (touchedRect == satValRect) {
            sat = fx;
            val = 1f - fy;
        } else if (touchedRect == hueRect) {
            // The top of the bar gives 360 and the bottom gives 0. A touch a quarter of the way
            // down gives 270.
            hue = 360f - fy * 360f;
        } else {
            // Rounds the value, so the far right gives 255 and the middle gives 128 (Math.round of
            // 127.5).
            alpha = Math.round(fx * 255);
        }
        // Fires on every event of the gesture, including ACTION_UP, so one drag reports many
        // colors.
        if (listener != null)
            listener.onColorChanged(getColor());
        invalidate();
        return true;
    }
}
