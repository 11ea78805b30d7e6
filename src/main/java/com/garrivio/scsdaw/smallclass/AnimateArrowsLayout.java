/*
 * Draws a row of 20 dim arrows and lights them one after another in a loop. init builds the arrows
 * and starts a thread that runs ArrowAnimator once. Each run brightens the current arrow, dims the
 * one before it and reposts itself every 50 ms, so a full sweep takes about one second. Detaching
 * from the window removes the pending repost.
 */
package com.garrivio.scsdaw.smallclass;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrivio.scsdaw.R;

public class AnimateArrowsLayout extends LinearLayout {

    private ArrowAnimator animator;
    private int arrowIndex = 0;

    public AnimateArrowsLayout(Context context) {
        super(context);
        init(context);
    }

    public AnimateArrowsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnimateArrowsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        for (int i = 0; i < 20; i++) {
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.arrow);
            // 100 of 255 is the resting, dimmed level; the lit arrow uses 255.
            arrow.setAlpha(100);
            addView(arrow);
        }

        animator = new ArrowAnimator();
        Thread thread = new Thread(animator);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animator.stop();
    }

    public class ArrowAnimator implements Runnable {

        /**
         * Created while the layout is built, so it is bound to that thread's Looper. Every run
         * after the first executes there rather than on the started thread.
         */
        private final Handler handler = new Handler();

        @Override
        public void run() {
            // Wraps back to the first arrow after the last one. At index 0 the last arrow is the
            // earlier one to dim.
            if (arrowIndex > getChildCount() - 1) {
                arrowIndex = 0;
            }

            if (arrowIndex > 0) {
                setArrowAlpha((ImageView) getChildAt(arrowIndex - 1), 100);
            } else {
                setArrowAlpha((ImageView) getChildAt(getChildCount() - 1), 100);
            }

            setArrowAlpha((ImageView) getChildAt(arrowIndex), 255);

            arrowIndex++;
            handler.postDelayed(this, 50);
        }

        /**
         * Posts the change to the arrow's own queue, so the first run, which executes on the
         * background thread, never touches the view directly.
         */
        public void setArrowAlpha(final ImageView arrow, final int alpha) {
            arrow.post(new Runnable() {
                @Override
                public void run() {
                    arrow.setAlpha(alpha);
                }
            });
        }

        public void stop() {
            handler.removeCallbacks(this);
        }
    }
}
