/*
 * Shows the time as text. A runnable resets the text and reschedules itself for the next minute
 * boundary, from the moment the view is attached until it is detached. setFormat switches between
 * the 24-hour and 12-hour patterns and redraws at once.
 */
package com.dorlavan.shared_lib.smallclass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the current time and updates it at the start of every minute while attached.
 */
public class DigitalClock extends TextView {
    private boolean is24HourFormat = true;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateTime();
            // Waits until the next whole minute. At 10:15:42.300 the remainder is 42300 ms, so the
            // runnable runs again after 17700 ms.
            postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
        }
    };

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateTime();
    }

    public void setFormat(boolean is24HourFormat) {
        this.is24HourFormat = is24HourFormat;
        updateTime();
    }

    private void updateTime() {
        String pattern = is24HourFormat ? "HH:mm" : "h:mm a";
        // Builds a new formatter in the default locale on each call. For example, 14:05 shows as
        // "14:05", or as "2:05 PM" in an English locale.
        setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Running the ticker at once sets the text and starts the chain; removeCallbacks in
        // onDetachedFromWindow ends it.
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(ticker);
    }
}
