/*
 * Formats timestamps for display and converts between time scales. The readable-date methods
 * reduce both the current time and the timestamp to local day numbers with getDaySinceEpoch. They
 * then pick a relative word, a weekday name from weekday, or a long locale date, and two of them
 * append a time formatted by getDate through the date_at resource. The other helpers compare days,
 * format a duration, and convert Unix milliseconds to an NTP-style timestamp or Gregorian seconds
 * to Unix milliseconds.
 */
package com.evbevik.utils;

import android.content.Context;

import com.evbevik.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Unix milliseconds. This base and msb1baseTime are exactly 2^32 seconds (4,294,967,296,000
     * ms) apart.
     */
    protected static final long msb0baseTime = 2085978496000L;
    /**
     * Base used by toNtpTime for times before msb0baseTime; as a negative Unix millisecond value,
     * it lies before the Unix epoch.
     */
    protected static final long msb1baseTime = -2208988800000L;
    
    /**
     * Return date in specified format (e.g. dd/MM/yyyy)
     * Includes forcing phone's locale
     * @param milliSeconds Date in milliseconds
     * @param dateFormat Date format
     * @return String representing date in specified format
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

        // Create a calendar object that will convert the date and time value in milliseconds to date. 
         Calendar calendar = Calendar.getInstance();
         // Calendar uses the default time zone, so the same milliseconds can print differently on
         // devices in other zones.
         calendar.setTimeInMillis(milliSeconds);
         return formatter.format(calendar.getTime());
    }
    
    /**
     * Uses the today, yesterday or tomorrow resource, or else a weekday name for up to six local
     * days away, joined with the time through date_at. From seven days away in either direction,
     * it returns only the locale's long date, with no time.
     */
    public static String getReadableDate(Context context, long timeMillis) {
        int daySince = getDaySinceEpoch(System.currentTimeMillis());
        int timeSince = getDaySinceEpoch(timeMillis);
        String day = relativeReadableDay(context, timeSince, daySince);
        // none is the sentinel that relativeReadableDay returns for any gap other than -1, 0 or 1
        // days.
        if (day.equals("none")) {
            int difference = Math.abs(timeSince - daySince);
            // Example: a timestamp eight local days before today gives difference 8 and the long
            // date; three days before gives a weekday name.
            if (difference >= 7) {
                java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault());
                return df.format(timeMillis);
            } else {
                day = weekday(context, timeMillis);
            }
        }
        // Locale.equals matches exactly, so only the US and UK default locales get 12-hour time
        // with an AM/PM marker. Every other locale, including other English ones, gets 24-hour
        // time.
        if (Locale.US.equals(Locale.getDefault()) || Locale.UK.equals(Locale.getDefault())) {
            return context.getResources().getString(R.string.date_at, day, getDate(timeMillis, "h:mm a"));
        }
        return context.getResources().getString(R.string.date_at, day, getDate(timeMillis, "HH:mm"));
    }

    /**
     * Same steps and result as getReadableDate.
     */
    public static String getExactReadableDate(Context context, long timeMillis) {
        int daySince = getDaySinceEpoch(System.currentTimeMillis());
        int timeSince = getDaySinceEpoch(timeMillis);
        String day = relativeReadableDay(context, timeSince, daySince);
        if (day.equals("none")) {
            int difference = Math.abs(timeSince - daySince);
            if (difference >= 7) {
                java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault());
                return df.format(timeMillis);
            } else {
                day = weekday(context, timeMillis);
            }
        }
        if (Locale.US.equals(Locale.getDefault()) || Locale.UK.equals(Locale.getDefault())) {
            return context.getResources().getString(R.string.date_at, day, getDate(timeMillis, "h:mm a"));
        }
        return context.getResources().getString(R.string.date_at, day, getDate(timeMillis, "HH:mm"));
    }

    /**
     * Same day choice as getReadableDate, but returns the day text alone, never with a time.
     */
    public static String getReadableDay(Context context, long timeMillis) {
        int daySince = getDaySinceEpoch(System.currentTimeMillis());
        int timeSince = getDaySinceEpoch(timeMillis);
        String day = relativeReadableDay(context, timeSince, daySince);
        if (day.equals("none")) {
            int difference = Math.abs(timeSince - daySince);
            if (difference >= 7) {
                java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault());
                return df.format(timeMillis);
            } else {
                day = weekday(context, timeMillis);
            }
        }
        return day;
    }

    /**
     * Shifts the instant by the default zone's offset at that instant, daylight saving included,
     * so the division counts local calendar days. Example at +2 hours: 23:00 UTC on day 0 is
     * 82,800,000 ms, plus 7,200,000 gives 90,000,000, which divides to day 1. Integer division
     * truncates toward zero, so instants just before the epoch in UTC also give 0.
     */
    public static int getDaySinceEpoch(long millisSinceEpoch) {
        int gmtOffset = TimeZone.getDefault().getOffset(millisSinceEpoch);
        return (int) ((gmtOffset + millisSinceEpoch) / (1000 * 60 * 60 * 24));
    }

    public static String relativeReadableDay(Context context, int day, int comparisonDay) {
        // Callers pass the timestamp's day first and today's second, so -1 means the timestamp was
        // yesterday.
        int relativeDay = day - comparisonDay;
        switch (relativeDay) {
            case 0:
                return context.getResources().getString(R.string.today);
            case -1:
                return context.getResources().getString(R.string.yesterday);
            case 1:
                return context.getResources().getString(R.string.tomorrow);
            default:
                return "none";
        }
    }

    public static String weekday(Context context, long timeMillis) {
        int daySince = getDaySinceEpoch(timeMillis);
        // Day index 4 maps to case 0, and the cycle repeats every 7 days, so 11 also gives 0.
        // Java's % keeps the sign, so for indexes below 4 the remainder can be negative, and a
        // negative remainder matches no case and falls through to Unknown.
        switch ((daySince - 4) % 7) {
            case 0:
                return context.getResources().getString(R.string.Monday);
            case 1:
                return context.getResources().getString(R.string.Tuesday);
            case 2:
                return context.getResources().getString(R.string.Wednesday);
            case 3:
                return context.getResources().getString(R.string.Thursday);
            case 4:
                return context.getResources().getString(R.string.Friday);
            case 5:
                return context.getResources().getString(R.string.Saturday);
            case 6:
                return context.getResources().getString(R.string.Sunday);
        }
        return "Unknown";
    }

    /**
     * Compares local day numbers, so two instants on the same local day match even when nearly 24
     * hours apart. A null milliOne throws NullPointerException on unboxing.
     */
    public static boolean isSameDay(Long milliOne, long milliTwo) {
        long dayOne = getDaySinceEpoch(milliOne);
        long dayTwo = getDaySinceEpoch(milliTwo);
        if (dayOne == dayTwo) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits a duration into whole hours, minutes and seconds, dropping leftover milliseconds.
     * Example: 3,725,000 ms gives 1 hour with 125,000 ms left, then 2 minutes with 5,000 ms left,
     * then 5 seconds, so 1:02:05. Likewise 65,000 ms gives 01:05 and 5,000 ms gives 00:05. Hours
     * are neither padded nor wrapped at 24.
     */
    public static String milliSecsToReadableLength(long milli) {
        long hours = milli / (1000 * 3600);
        milli -= hours * 1000 * 3600;
        long minutes = milli / (1000 * 60);
        milli -= minutes * 1000 * 60;
        long seconds = milli / 1000;

        // FORMAT: h:m:s
        if (hours > 0) {
            return hours + ":" + ((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds;
        } else if (minutes > 0) {
            return ((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds;
        } else {
            return "00:" + ((seconds < 10) ? "0" : "") + seconds;
        }
    }

    /**
     * Packs whole seconds into the upper 32 bits and the sub-second part, scaled to 2^32, into the
     * lower 32 bits. Times before msb0baseTime count from msb1baseTime; later ones count from
     * msb0baseTime and leave the top bit clear. Example: time 0 gives 2,208,988,800 seconds,
     * already at least 0x80000000, with fraction 0. A 500 ms remainder gives a fraction of 500 *
     * 2^32 / 1000 = 0x80000000.
     */
    public static long toNtpTime(long time)
    {
        boolean msb0 = time < msb0baseTime;
        long timestamp = time - (msb0 ? msb1baseTime : msb0baseTime);
        long seconds = timestamp / 1000;
        long fraction = ((timestamp % 1000) * 0x100000000L) / 1000;

        if (msb0) {
            // counted from base1 (1-Jan-1900), flagged in the most significant bit
            seconds |= 0x80000000L;
        }
        return (seconds << 32) | fraction;
    }
    /**
      * Return the converted Gregorian to Unix Epoch
    */
    public static long gregorianSecondsToMSecs(long gregorianSecs)
    {
        // Subtracts a fixed offset in seconds before scaling to milliseconds, so an input of
        // 62,167,219,201 gives 1,000 ms.
        return (gregorianSecs - 62167219200L) * 1000;
    }
}
