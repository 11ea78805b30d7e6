/*
 * Stores the weekdays an alarm repeats on as a 7-bit mask and translates it for display and
 * scheduling. getDescription turns the mask into localized day names. setDay and isDaySet edit
 * single bits, and keepOnlyFirstDay trims the mask to one day. nextDayOffset tells Alarm how many
 * days ahead the next selected weekday falls.
 */
package com.garrivio.scsdaw.smallclass;

import android.content.Context;

import com.garrivio.scsdaw.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DaysOfWeek implements Serializable {

    //  1: sunday, 2: monday, 3 tue, 4 wed, 5 thu, 6 fri, 7 sat

    // Days of week coded as bits in an integer:
    //   bit 0 - 6 = mon - sun
    int days;

    DaysOfWeek() {
        this(0);
    }

    public DaysOfWeek(int aDays) {
        days = aDays;
    }

    public String getDescription(Context context) {
        StringBuilder descriptionDays = new StringBuilder();

        String result;

        if (days == 0) {
            result = context.getText(R.string.no_repeat).toString();
        } else if (days == 0x7f) {
            result = context.getText(R.string.everyday).toString();
        } else {
            // Count selected days
            int dayCount = 0, days = this.days;
            while (days > 0) {
                if ((days & 1) == 1) dayCount++;
                days >>= 1;
            }

            // Write out days
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // Several days use short names and a single day the full name. Each name comes from
            // shifting a Monday by i days and back, so mask 5 gives "Mon, Wed" in an English
            // locale.
            SimpleDateFormat dateFormatDays = dayCount > 1 ? new SimpleDateFormat("EE", Locale.getDefault()) : new SimpleDateFormat("EEEE", Locale.getDefault());
            for (int i = 0; i < 7; i++) {
                if ((this.days & (1 << i)) != 0) {
                    calendar.add(Calendar.DAY_OF_WEEK, i);
                    descriptionDays.append(dateFormatDays.format(calendar.getTime()));
                    dayCount -= 1;
                    if (dayCount > 0) {
                        descriptionDays.append(", ");
                    }
                    calendar.add(Calendar.DAY_OF_WEEK, -i);
                }
            }

            result = descriptionDays.toString();
        }

        return result;
    }

    public boolean isDaySet(int day) {
        return (days & (1 << day)) > 0;
    }

    public void setDay(int day, boolean state) {
        if (state) {
            days |= (1 << day);
        } else {
            days &= ~(1 << day);
        }
    }

    public int getDays() {
        return days;
    }

    public void setDays(int aDays) {
        days = aDays;
    }

    public boolean isRepeating() {
        return days != 0;
    }

    /**
     * Clears every bit above the lowest set one, so 0b0010100 becomes 0b0000100. An empty mask
     * becomes Monday only.
     */
    public void keepOnlyFirstDay() {
        boolean keepFirst = true;
        if (isRepeating()) {
            for (int i = 0; i < 7; i++) {
                if (keepFirst && isDaySet(i)) {
                    setDay(i, true);
                    keepFirst = false;
                } else {
                    setDay(i, false);
                }
            }
        } else {
            setDays(1);
        }
    }

    public int nextDayOffset(Calendar calendar) {
        int result;

        if (days == 0) {
            result = -1;
        } else {
            // Converts Calendar's Sunday=1 to Saturday=7 into this mask's Monday=0 indexing:
            // Sunday gives (1+5)%7 = 6, and Monday gives 0.
            int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Gives 0 when the given day itself is selected; otherwise it gives the days until the
            // next selected one, so Thursday (3) with only Monday set gives 4.
            for (result = 0; result < 7; result++) {
                if ((days & ((1 << ((result + day) % 7)))) > 0) {
                    break;
                }
            }
        }

        return result;
    }
}
