/*
 * Turns a number of seconds into short text from two adjacent units, with unit suffixes read from
 * string resources once in the constructor. format steps up through seconds, minutes, hours, days,
 * 30-day months and 12-month years, and returns at the first unit whose count fits.
 */
package com.torlatra.atorrent.utils;

import android.content.Context;

import com.brute.torrentolite.R;

public class DurationFormatter {
    final Context context;

    final long seconds;
    final String secondUnit;
    final String minuteUnit;
    final String hourUnit;
    final String dayUnit;
    final String monthUnit;
    final String yearUnit;

    public DurationFormatter(Context context, long seconds) {
        this.context = context;
        this.seconds = seconds;

        this.secondUnit = context.getString(R.string.second_literal);
        this.minuteUnit = context.getString(R.string.minute_literal);
        this.hourUnit = context.getString(R.string.hour_literal);
        this.dayUnit = context.getString(R.string.day_literal);
        this.monthUnit = context.getString(R.string.month_literal);
        this.yearUnit= context.getString(R.string.year_literal);
    }

    private String toTwoDigitString(long number) {
        // Values under 10 get a leading zero, so 5 becomes "05" and 12 stays "12".
        return number < 10 ? "0" + number : String.valueOf(number);
    }

    public String format(boolean limited) {
        if (seconds < 60) {
            return limited ? "< 1 " + minuteUnit : seconds + secondUnit;
        }

        // Rounded to the nearest minute, so 3570 seconds gives 60 and moves on to the hour branch
        // as 1 hour and 00 minutes. The unlimited text below uses truncated seconds / 60 and
        // seconds % 60 instead, so 125 seconds gives 02 and 05.
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) {
            return limited ? minutes + minuteUnit : toTwoDigitString(seconds / 60L) + minuteUnit + " " + toTwoDigitString(seconds % 60) + secondUnit;
        }

        long hours = minutes / 60L;
        minutes = minutes % 60L;
        if (hours < 24) {
            return hours + hourUnit + " " + toTwoDigitString(minutes) + minuteUnit;
        }

        long days = hours / 24L;
        hours = hours % 24L;
        if (days < 30) {
            return days + dayUnit + " " + hours + hourUnit;
        }

        long months = days / 30L;
        days = days % 30L;
        if (months < 12) {
            return months + monthUnit + " " + days + dayUnit;
        }

        return months / 12L + yearUnit + " " + months % 12 + monthUnit;
    }
}
