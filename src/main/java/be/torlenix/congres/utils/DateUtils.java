/*
 * Holds the date patterns and SimpleDateFormat instances the app uses to parse server and database
 * dates and to show dates in a given locale and time zone. format() picks a 12- or 24-hour pattern
 * from the device setting and builds a new formatter on each call. The time-zone getters either
 * build a new formatter or set the zone on a shared static one, where the zone then stays for
 * every later user. after() and before() compare the current time with a date down to the minute,
 * and getTimeLineDate() turns a timestamp into a relative label.
 */
package be.torlenix.congres.utils;

import android.content.Context;
import android.text.format.DateFormat;

import be.torlenix.congres.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static final String NEWS_TO_DATE = "dd MMM yyyy";
    public static final String PROGRAMS_TO_DATE_FULL_MONTH = "dd MMMM yyyy";
    public static final String TOURIST_PROGRAMS = "EEEE dd MMMM yyyy";

    /**
     * Each 12/24 pair is chosen by format() from the device's 24-hour setting: "hh" with "a" gives
     * 02:30 PM, while "HH" gives 14:30.
     */
    private static final String SCHEDULES_12 = "hh:mm a";
    private static final String SCHEDULES_24 = "HH:mm";
    private static final String NETWORKING_12 = "dd MMM yyyy - hh:mm a";
    private static final String NETWORKING_24 = "dd MMM yyyy - HH:mm";
    private static final String CHAT_12 = "dd MMM yyyy | hh:mm a";
    private static final String CHAT_24 = "dd MMM yyyy | HH:mm";
    private static final String INVITE_12 = "dd MMM yyyy - hh:mm a";
    private static final String INVITE_24 = "dd MMM yyyy - HH:mm";
    private static final String CONTENT_PAGE_12 = "hh:mm a";
    private static final String CONTENT_PAGE_24 = "HH:mm";
    private static final String EVENTS = "dd MMM yyyy";
    private static final String EVENTS_MONTH = "MMMM";
    private static final String EVENTS_MONTH_AND_YEAR = "MMMM yyyy";
    private static final String EVENTS_CALENDAR = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * These public formatters are shared across the app; SimpleDateFormat keeps state while
     * parsing, and any time zone set on one stays for all callers.
     */
    public static final SimpleDateFormat JSON = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss zz", Locale.US);
    public static final SimpleDateFormat NEWS = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public static final SimpleDateFormat NEWS_FROM = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat PROGRAMS = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat PROGRAMS_TO_DATE = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public static final SimpleDateFormat NETWORKING_REGISTER = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    public static final SimpleDateFormat NETWORKING_INVITE_SEND = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat TWITTER = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * Used only inside the synchronized blocks of parseSqlDate() and formatSqlDate(), so one
     * thread at a time touches this shared formatter.
     */
    private static final SimpleDateFormat FORMAT_SQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.US);
    private static final SimpleDateFormat FORMAT_SQL_FOR_TOURIST = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * The getters set these two to UTC on the shared instance itself, so every caller gets the
     * same object with the zone already set.
     */
    private static final SimpleDateFormat CONTENT_PAGES = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    private static final SimpleDateFormat UTC_JSON = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * getBucketWithTimeZone() and getBucketSendWithTimeZone() set their zone on these shared
     * instances, so the last zone passed in applies to everyone using the field.
     */
    public static final SimpleDateFormat BUCKET_DISPLAY = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public static final SimpleDateFormat BUCKET_SEND = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);

    /**
     * Selects which 12/24-hour pattern pair format() uses.
     */
    public enum Type {
        SCHEDULE,NETWORKING,CHAT,INVITE,CONTENT_PAGE
    }

    /**
     * loc is used as a language code for new Locale(loc), so month and day names follow it. When
     * useTimeZone is true, the date is shown in the zone named by cname; TimeZone.getTimeZone
     * falls back to GMT for an unknown ID. A null type makes the switch throw.
     */
    public static String format(Context context, Type type, Date date,boolean useTimeZone, String cname, String loc) {
        String format = null;
        boolean is24h = DateFormat.is24HourFormat(context);
        switch (type) {
            case SCHEDULE:
                format = is24h ? SCHEDULES_24 : SCHEDULES_12;
                break;
            case NETWORKING:
                format = is24h ? NETWORKING_24 : NETWORKING_12;
                break;
            case CHAT:
                format = is24h ? CHAT_24 : CHAT_12;
                break;
            case INVITE:
                format = is24h ? INVITE_24 : INVITE_12;
                break;
            case CONTENT_PAGE:
                format = is24h ? CONTENT_PAGE_24 : CONTENT_PAGE_12;
                break;
        }
        // A new SimpleDateFormat is built on every call, so setting the zone here never touches a
        // shared instance.
        return useTimeZone ? getSimpleDateFormatWithTimeZone(new SimpleDateFormat(format, new Locale(loc)),
                cname).format(date) : new SimpleDateFormat(format, new Locale(loc)).format(date);
    }

    /**
     * The lock is needed because SimpleDateFormat is not thread-safe and FORMAT_SQL is one static
     * instance shared by all callers.
     */
    public static Date parseSqlDate(String date) throws ParseException {
        synchronized (FORMAT_SQL) {
            return FORMAT_SQL.parse(date);
        }
    }

    public static String formatSqlDate(Date date) {
        synchronized (FORMAT_SQL) {
            return FORMAT_SQL.format(date);
        }
    }

    public static Date parseSqlDateForTourist(String date) throws ParseException {
        synchronized (FORMAT_SQL_FOR_TOURIST) {
            return FORMAT_SQL_FOR_TOURIST.parse(date);
        }
    }

    /**
     * Sets the zone on the instance passed in and returns that same object, so a shared formatter
     * stays in UTC afterwards.
     */
    public static SimpleDateFormat getSimpleDateFormatUTC(SimpleDateFormat simpleDateFormat) {
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }

    public static SimpleDateFormat getContentPagesUTC(){
        return getSimpleDateFormatUTC(CONTENT_PAGES);
    }

    /**
     * Sets the zone on the given instance and returns it; with an unknown cname,
     * TimeZone.getTimeZone gives GMT.
     */
    public static SimpleDateFormat getSimpleDateFormatWithTimeZone(SimpleDateFormat simpleDateFormat,String cname) {
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(cname));
        return simpleDateFormat;
    }

    /**
     * Unlike the bucket getters, each events getter builds a new formatter, so callers never share
     * zone or locale state.
     */
    public static SimpleDateFormat getEventsWithTimeZone(String cname,String loc) {
        return getSimpleDateFormatWithTimeZone(new SimpleDateFormat(EVENTS, new Locale(loc)), cname);
    }

    public static SimpleDateFormat getEventsMonthWithTimeZone(String cname, String loc) {
        return getSimpleDateFormatWithTimeZone(new SimpleDateFormat(EVENTS_MONTH, new Locale(loc)), cname);
    }

    public static SimpleDateFormat getEventsMonthYearWithTimeZone(String cname, String loc) {
        return getSimpleDateFormatWithTimeZone(new SimpleDateFormat(EVENTS_MONTH_AND_YEAR, new Locale(loc)), cname);
    }

    public static SimpleDateFormat getEventsCalendar(String cname, String loc) {
        return getSimpleDateFormatWithTimeZone(new SimpleDateFormat(EVENTS_CALENDAR, new Locale(loc)), cname);
    }

    public static SimpleDateFormat getUTCFormJSON(){
        return getSimpleDateFormatUTC(UTC_JSON);
    }

    public static SimpleDateFormat getBucketWithTimeZone(String cname) {
        return getSimpleDateFormatWithTimeZone(BUCKET_DISPLAY, cname);
    }

    public static SimpleDateFormat getBucketSendWithTimeZone(String cname) {
        return getSimpleDateFormatWithTimeZone(BUCKET_SEND, cname);
    }

    /**
     * Formats the current moment in the device's default zone to minute precision, for example
     * 2:37:52 PM becomes "… 14:37".
     */
    public static String getNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Formats now and parses it back, so seconds and milliseconds become zero: 14:37:52.123
     * becomes 14:37:00.000 in the default zone.
     */
    public static Date getNowDate() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.parse(getNow());
    }

    // Compares the current time with the given date field by field, down to the minute
    public static boolean after(String cname, Date dateToCompare,boolean isInSqlFormat) {
        // This flag is only cleared when now's year is lower; every other earlier case returns
        // false directly, and an equal minute falls through to true.
        boolean after = true;
        // Both calendars use the same zone, UTC for SQL dates and cname otherwise, so the field
        // values are read on the same wall clock; cd holds the current time.
        Calendar cd = Calendar.getInstance(TimeZone.getTimeZone(isInSqlFormat ? "UTC" : cname));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(isInSqlFormat ? "UTC" : cname));
        calendar.setTime(dateToCompare);
        if (cd.get(Calendar.YEAR) < calendar.get(Calendar.YEAR)) {
            after = false;
        } else if (cd.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            if (cd.get(Calendar.MONTH) < calendar.get(Calendar.MONTH))
                return false;
            else if (cd.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                if (cd.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH))
                    return false;
                else if (cd.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
                    if (cd.get(Calendar.HOUR_OF_DAY) < calendar.get(Calendar.HOUR_OF_DAY))
                        return false;
                    else if (cd.get(Calendar.HOUR_OF_DAY) == calendar.get(Calendar.HOUR_OF_DAY)) {
                        // Example on the same day and hour: now 10:05 against 10:06 gives 5 < 6,
                        // so false; against 10:05 the result is true.
                        if (cd.get(Calendar.MINUTE) < calendar.get(Calendar.MINUTE))
                            return false;
                    }
                }
            }
        }
        return after;
    }

    /**
     * Mirror of after(): returns true unless the current time's first differing field, from year
     * down to minute, is larger. Within the same minute both after() and before() return true.
     */
    public static boolean before(String cname, Date dateToCompare,boolean isInSqlFormat) {
        boolean before = true;
        Calendar cd = Calendar.getInstance(TimeZone.getTimeZone(isInSqlFormat ? "UTC" : cname));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(isInSqlFormat ? "UTC" : cname));
        calendar.setTime(dateToCompare);
        if (cd.get(Calendar.YEAR) > calendar.get(Calendar.YEAR)) {
            before = false;
        } else if (cd.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            if (cd.get(Calendar.MONTH) > calendar.get(Calendar.MONTH))
                return false;
            else if (cd.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                if (cd.get(Calendar.DAY_OF_MONTH) > calendar.get(Calendar.DAY_OF_MONTH))
                    return false;
                else if (cd.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
                    if (cd.get(Calendar.HOUR_OF_DAY) > calendar.get(Calendar.HOUR_OF_DAY))
                        return false;
                    else if (cd.get(Calendar.HOUR_OF_DAY) == calendar.get(Calendar.HOUR_OF_DAY)) {
                        // Example on the same day and hour: now 10:07 against 10:06 gives 7 > 6,
                        // so false; against 10:07 the result is true.
                        if (cd.get(Calendar.MINUTE) > calendar.get(Calendar.MINUTE))
                            return false;
                    }
                }
            }
        }
        return before;
    }

    /**
     * Returns a "minutes/hours/days ago" string for timestamps less than a week old, and otherwise
     * the NETWORKING date in cname's zone. Any exception is printed and null is returned.
     */
    public static String getTimeLineDate(Context context, String cname, long sqlDate,boolean isInSqlFormat, String lang) {
        String s = null;
        try {
            Date date = new Date(sqlDate);
            Calendar cd = Calendar.getInstance(TimeZone.getTimeZone(isInSqlFormat ? "UTC" : cname));
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTime(date);
            // getTimeInMillis is an absolute instant, so the zones given to the two calendars do
            // not change diff. A future timestamp gives a negative diff, which lands in the
            // minutes branch.
            long diff = cd.getTimeInMillis() - calendar.getTimeInMillis();
            int minute = 1000 * 60;
            int hour = minute * 60;
            int day = hour * 24;
            // A week is 604,800,000 ms, which still fits in an int. Example: 90 minutes is
            // 5,400,000 ms, at least one hour and under a day, so the hours string gets 5,400,000
            // / 3,600,000 = 1.
            int week = day * 7;
            if(diff < hour)
                s = context.getResources().getString(R.string.timeline_minutes_ago,(diff/minute));
            else if(diff < day)
                s = context.getResources().getString(R.string.timeline_hours_ago,(diff/hour));
            else if(diff < week)
                s = context.getResources().getString(R.string.timeline_days_ago,(diff/day));
            else
                s = format(context, Type.NETWORKING,date,true,cname,lang).toLowerCase().replaceAll("\\.", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

}
