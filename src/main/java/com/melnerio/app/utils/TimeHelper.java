package com.melnerio.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.ocpsoft.pretty.time.PrettyTime;

/**
 * Each method builds its own SimpleDateFormat because that class is not thread-safe, so a shared
 * static formatter could garble results across threads. Server strings are UTC; database "last
 * update" strings are in the device's default zone.
 */
public final class TimeHelper
{

    public static final String SERVER_TIME_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss";
    private static final int HOURS_TO_USE_PRETTY_TIME = 36;
    private static final String SERVER_DATE_FORMAT = "yyyy'-'MM'-'dd";
    private static final String USER_TIME_FORMAT = "HH':'mm':'ss";

    private static final String DATABASE_LAST_UPDATE_FORMAT = "yyyy'-'MM'-'dd' 'HH':'mm':'ss";

    private static Locale getLocale()
    {
        return Locale.getDefault();
    }

    public static String getServerDateInUTC(long time)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(SERVER_DATE_FORMAT);
        // The date is taken in UTC, so close to midnight it can differ from the local calendar
        // date.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(time));

    }

    /**
     * Format date and time to server time format
     * (yyyy'-'MM'-'dd'T'HH':'mm':'ss)
     *
     * @return Server time in correct
     * format
     */
    public static String getServerTime(long time)
    {

        SimpleDateFormat formatter = new SimpleDateFormat(SERVER_TIME_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatter.format(new Date(time));
    }

    /**
     * Convert a TimeStamp from last update format
     * (yyyy'-'MM'-'dd' 'HH':'mm':'ss) to
     * server time format
     * (yyyy'-'MM'-'dd'T'HH':'mm':'ss)
     *
     * @return Server time format TimeStamp
     */
    public static String convertLastUpdateToServerTime(String timeStamp)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(
                DATABASE_LAST_UPDATE_FORMAT);

        Date date = null;
        // A null or empty timestamp is replaced by the current time.
        if (StringHelper.isNullOrEmpty(timeStamp))
        {
            date = new Date(System.currentTimeMillis());
        }
        else
        {
            try
            {
                date = formatter.parse(timeStamp);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                return null;
            }
        }


        formatter = new SimpleDateFormat(SERVER_TIME_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatter.format(date);
    }

    /**
     * Convert a TimeStamp from server format
     * (yyyy'-'MM'-'dd'T'HH':'mm':'ss) to
     * last update format
     * (yyyy'-'MM'-'dd' 'HH':'mm':'ss)
     *
     * @return Last update format TimeStamp
     */
    public static String convertServerTimeTOLastUpdate(String timeStamp)
    {
        String updateAtString = null;
        // A null or empty timestamp gives null, not an empty string.
        if (StringHelper.isNullOrEmpty(timeStamp))
        {
            updateAtString = null;
        }
        else
        {
            //
            // From server string to Date
            //
            SimpleDateFormat formatter = new SimpleDateFormat(
                    SERVER_TIME_FORMAT);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try
            {
                date = formatter.parse(timeStamp);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                return null;
            }

            //
            // From Date to our database update format
            //
            SimpleDateFormat lastUpdateFormatter = new SimpleDateFormat(
                    DATABASE_LAST_UPDATE_FORMAT,
                    getLocale());
            updateAtString = lastUpdateFormatter.format(date);

        }
        return updateAtString;
    }

    /**
     * Receives a String containing a date (formatted as yyyy-MM-dd HH:mm:ss)
     * and returns the corresponding time in milliseconds or 0 in case
     * something went wrong
     *
     * @param databaseTime time in our lastupdate format to be converted
     * @return milliseconds or 0 in case something went wrong
     */
    public static long convertDatabaseTimeToMillis(final String databaseTime)
    {
        // Uses the default zone because convertServerTimeTOLastUpdate writes database strings in
        // the device's local time.
        return convertTimeToMillis(databaseTime, DATABASE_LAST_UPDATE_FORMAT,
                TimeZone.getDefault());
    }

    /**
     * Receives a String containing a UTC date (formatted as yyyy-MM-ddTHH:mm:ss)
     * and returns the corresponding time in milliseconds or 0 in case
     * something went wrong
     *
     * @param serverTime time string formatted as SERVER_TIME_FORMAT
     * @return milliseconds or 0 in case something went wrong
     */
    public static long convertServerTimeToMillis(final String serverTime)
    {
        return convertTimeToMillis(serverTime, SERVER_TIME_FORMAT,
                TimeZone.getTimeZone("UTC"));
    }

    private static long convertTimeToMillis(final String time,
                                            final String format,
                                            final TimeZone timeZone)
    {

        SimpleDateFormat formatter = new SimpleDateFormat(format, getLocale());
        formatter.setTimeZone(timeZone);
        Date date = null;
        try
        {
            date = formatter.parse(time);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // A parse failure returns 0, which cannot be told apart from the epoch itself.
        long timeInMillis = 0;
        if (date != null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Changing the zone after setTime keeps the same instant, so the result equals
            // date.getTime(). The zone only matters for the parse above.
            cal.setTimeZone(timeZone);
            timeInMillis = cal.getTimeInMillis();
        }
        return timeInMillis;
    }

    /**
     * Convert a server format TimeStamp to a Pretty Time String
     * (a String like: just now, two days ago)
     *
     * @return Pretty Time String (two days ago)
     */
    public static String getPrettyTime(final String serverTimeStamp)
    {

        SimpleDateFormat formatter = new SimpleDateFormat(SERVER_TIME_FORMAT,
                getLocale());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try
        {
            date = formatter.parse(serverTimeStamp);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return "";
        }
        return getPrettyTime(date);

    }

    /**
     * @return Pretty Time String (two days ago) for recent dates, otherwise
     * the week day and date with its day suffix
     */
    public static String getPrettyTime(Date date)
    {
        long howLongAgo = Calendar.getInstance().getTimeInMillis() - date.getTime();
        // 36 hours is 129600000 ms. A future date gives a negative difference and also takes this
        // branch.
        if (howLongAgo < TimeUnit.HOURS.toMillis(HOURS_TO_USE_PRETTY_TIME))
        {
            PrettyTime pretty = new PrettyTime(Locale.getDefault());

            return pretty.format(date);
        }
        else
        {
            // Older dates show the week day, month and day plus its suffix, e.g. "Tuesday Jul 2nd"
            // in an English locale.
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE MMM d",
                    Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            String daySuffix = getDaySuffix(cal.get(Calendar.DAY_OF_MONTH));

            return formatter.format(date) + daySuffix;
        }
    }

    public static String getHistoryTime(final String serverTimeStamp)
    {
        // The trailing Z needs an RFC 822 offset such as "+0000". A string without it fails to
        // parse, and the method then returns "".
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy'-'MM'-'dd'T'HH':'mm':'ssZ");
        Date date = null;
        try
        {
            date = formatter.parse(serverTimeStamp);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        if (date != null)
        {
            SimpleDateFormat format = new SimpleDateFormat("MMMM d",
                    Locale.getDefault());
            // The day of month is read in the device's default zone, so it can differ from the day
            // in the offset given by the string.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            String daySuffix = getDaySuffix(cal.get(Calendar.DAY_OF_MONTH));
            return format.format(date) + daySuffix;
        }
        else
        {
            return "";
        }
    }

    /**
     * Obtain the suffix of a day in a month (e.g.: for July 1st
     * returns st)
     *
     * @param day day to use to obtain the suffix
     *
     * @return string containing the suffix or "Invalid date" in case
     * invalid day is provided
     */
    private static String getDaySuffix(int day)
    {
        String daySuffix = null;
        if (day >= 1 && day <= 31)
        {
            // 11, 12 and 13 take "th" even though their last digit is 1 to 3. 21 gives "st" and 22
            // gives "nd".
            if (day >= 11 && day <= 13)
            {
                daySuffix = "th";
            }
            else
            {
                switch (day % 10)
                {
                    case 1:
                        daySuffix = "st";
                        break;
                    case 2:
                        daySuffix = "nd";
                        break;
                    case 3:
                        daySuffix = "rd";
                        break;
                    default:
                        daySuffix = "th";
                }
            }
        }
        else
        {
            // Any day outside 1 to 31 gives this text instead of a suffix.
            daySuffix = "Invalid date";
        }

        return daySuffix;
    }

    /**
     * Convert a date to its correspondent week day
     *
     * @param date date to convert
     * @return weekDay of provided date
     */
    public static String getWeekDay(Date date)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE",
                getLocale());
        return formatter.format(date);
    }

    /**
     * Get current server date as a String
     *
     * @return current updated at date
     */
    public static String getCurrentServerDate()
    {
        // Like getServerTime, this formats the current time in UTC.
        SimpleDateFormat formatter = new SimpleDateFormat(
                SERVER_TIME_FORMAT, getLocale());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(Calendar.getInstance().getTime());
    }

    /**
     * Convert a integer number rapresenting secs to a Time String (HH:mm:ss).
     *
     * @param secs number to convert in second
     * @return Time format String (HH:mm:ss)
     */
    public static String convertSecToTime(int secs)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(USER_TIME_FORMAT, getLocale());
        // UTC keeps the epoch offset equal to the duration, e.g. 3725 s gives "01:02:05". HH is
        // hour of day, so 86400 s or more wraps, e.g. 90000 s gives "01:00:00".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Enforce input of just seconds and without milliseconds
        Date d = new Date(TimeUnit.SECONDS.toMillis(secs));

        return sdf.format(d);
    }

    /**
     * Shift the digits of a Time String (HH:mm:ss) one place to the left,
     * dropping the first digit and appending newNumber as the last one.
     *
     * @param time String in format HH:mm:ss
     * @param newNumber digit to append
     * @return updated time String in format HH:mm:ss
     */
    public static String addSecToTime(String time, int newNumber)
    {

        // Expects exactly "HH:mm:ss" and drops the first digit, e.g. "01:23:45" with 6 gives
        // "12:34:56". newNumber is expected to be a single digit; 10 or more adds extra characters
        // to the seconds.
        String hours = time.substring(1, 2) + time.substring(3, 4);
        String minutes = time.substring(4, 5) + time.substring(6, 7);
        String seconds = time.substring(7, 8) + Integer.toString(newNumber);
        return String.format("%s:%s:%s", hours, minutes, seconds);
    }

    /**
     * transform a string representing HH:mm:ss to a number of secs
     *
     * @param time time string to be converted
     * @return seconds of the time String
     */
    public static float getSecFromTime(String time)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(USER_TIME_FORMAT);
        // Parsed as UTC so the epoch millis equal the duration, e.g. "01:02:05" gives 3725000 ms,
        // which is 3725 s.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try
        {
            d = sdf.parse(time);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return 0;
        }

        return TimeUnit.MILLISECONDS.toSeconds(d.getTime());
    }

    /**
     * Take a string HH:mm:ss and normalize fields that overflow.
     * (00:00:65 -> 00:01:05) or (03:40:00 -> 03:40:00)
     *
     * @param time string to be flatten
     * @return flattened time string
     */
    public static String flattenTime(String time)
    {

        // Relies on SimpleDateFormat being lenient by default, so overflowing fields are accepted
        // and carried, e.g. "00:00:65" parses to 65 s and formats back as "00:01:05".
        int secs = (int) getSecFromTime(time);

        return convertSecToTime(secs);
    }
}
