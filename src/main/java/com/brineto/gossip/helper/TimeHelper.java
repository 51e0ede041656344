/*
 * Turns a millisecond timestamp into a short display string: a relative phrase from string
 * resources for recent times, otherwise a formatted date. getReadableTime looks only at elapsed
 * milliseconds. getRelativeTime first compares calendar year and day against a supplied Calendar.
 * isToday checks the calendar day against the current clock.
 */
package com.brineto.gossip.helper;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.ResUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {

    private static final long minute = 1000 * 60;

    private static final long hour = minute * 60;

    private static final long day = hour * 24;

    public static String getReadableTime(long time) {

        // A future time gives a negative delta and so reads as just now.
        long delta = System.currentTimeMillis() - time;

        String str = null;

        if (delta < minute) {

            str = ResUtil.getString(R.string.just_now);

        } else if (delta < hour) {

            str = ResUtil.getString(R.string.minutes_ago, delta / minute);

        } else if (delta < day) {

            // Integer division rounds down, so 5,400,000 ms (90 minutes) shows as 1 hour.
            str = ResUtil.getString(R.string.hours_ago, delta / hour);

        } else if (delta < day * 30) {

            str = ResUtil.getString(R.string.days_ago, delta / day);

        } else {

            // From 30 days on, month, day and clock time are shown with no year.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            str = sdf.format(new Date(time));

        }

        return str;

    }

    public static String getRelativeTime(long time, Calendar rightNow) {

        // The calendar fields come from rightNow, but delta uses the current clock, so the two
        // agree only when rightNow holds the present time.
        long delta = System.currentTimeMillis() - time;

        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(time);
        int yearDiff = rightNow.get(Calendar.YEAR) - temp.get(Calendar.YEAR);
        int dayDiff = rightNow.get(Calendar.DAY_OF_YEAR) - temp.get(Calendar.DAY_OF_YEAR);

        String str = null;

        if (yearDiff > 0) {

            // Counts days across the year change at 365 per year, ignoring leap days. rightNow on
            // day 5 and time on day 354 of the year before give 5 + 365 - 354 = 16, under 30, so
            // only month and day are shown.
            if (rightNow.get(Calendar.DAY_OF_YEAR) + yearDiff * 365 - temp.get(Calendar.DAY_OF_YEAR) < 30) {

                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);
                str = sdf.format(new Date(time));

            } else {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                str = sdf.format(new Date(time));

            }

        } else {

            // A time in a later year than rightNow also lands here, with a negative yearDiff.
            switch (dayDiff) {

                case 0:

                    if (delta < minute) {

                        str = ResUtil.getString(R.string.just_now);

                    } else if (delta < hour) {

                        str = ResUtil.getString(R.string.minutes_ago, delta / minute);

                    } else if (delta < day) {

                        str = ResUtil.getString(R.string.hours_ago, delta / hour);

                    } else {

                        // Reached when the same calendar day lies a day or more before the current
                        // clock, as when rightNow is not the present.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);
                        str = sdf.format(new Date(time));

                    }

                    break;

                case 1:

                    str = ResUtil.getString(R.string.yesterday);

                    break;

                case 2:

                    str = ResUtil.getString(R.string.the_day_before_yesterday);

                    break;

                // A negative dayDiff, meaning a later day of the same year, also takes this
                // branch.
                default:

                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);
                    str = sdf.format(new Date(time));

            }

        }

        return str;

    }


    public static boolean isToday(long time){
        boolean today ;
        Calendar cal = Calendar.getInstance();
        int currentDate = cal.get(Calendar.DAY_OF_YEAR);
        int currentYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(time);
        // Both dates use the default time zone; a time of 0 falls in 1970 and is never today.
        today = (currentDate == cal.get(Calendar.DAY_OF_YEAR) && currentYear == cal.get(Calendar.YEAR));
        return today;
    }
}
