package com.braravia.komaci.util;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Server dates are strings "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; timestamps (messages,
 * notifications, story created times) are epoch seconds. A birth date is "dd/MM/yyyy" (the
 * profile form splits it on "/" as day, month, year). Screens show dates as "d MMM yyyy" (e.g.
 * "5 Jan 2020"), the same form the date-of-birth fields are typed in. Formatting uses
 * Locale.ENGLISH and the device time zone.
 */
public class DateTimeUtil {

    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    private static final String BIRTH_DATE_FORMAT = "dd/MM/yyyy";
    private static final String SERVER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_DATE_FORMAT = "d MMM yyyy";
    private static final String DISPLAY_DATE_TIME_FORMAT = "d MMM yyyy, h:mm a";

    /**
     * "2020-01-05" or "2020-01-05 14:30:00" gives "5 Jan 2020" (any time part is ignored), and so
     * does the birth date "05/01/2020". An empty date gives "", and a date in another form is
     * returned unchanged.
     */
    public static String getDisplayDateFormat(Context context, String date){
        String displayDate = convert(date, SERVER_DATE_FORMAT, DISPLAY_DATE_FORMAT);
        return displayDate.equals(date) ? convert(date, BIRTH_DATE_FORMAT, DISPLAY_DATE_FORMAT) : displayDate;
    }

    /**
     * "2020-01-05 14:30:00" gives "5 Jan 2020, 2:30 PM". An empty date gives "", and a date in
     * another form is returned unchanged.
     */
    public static String getDisplayDateTimeFormat(Context context, String dateTime){
        return convert(dateTime, SERVER_DATE_TIME_FORMAT, DISPLAY_DATE_TIME_FORMAT);
    }

    /**
     * For sending a typed birth date: "5 Jan 2020" gives "05/01/2020".
     */
    public static String getSubmissionDateFormat(Context context, String displayDate){
        return convert(displayDate, DISPLAY_DATE_FORMAT, BIRTH_DATE_FORMAT);
    }

    /**
     * Epoch seconds as a display date. Example: 1578182400 gives "5 Jan 2020" (in UTC).
     */
    public static String getStoryDisplayDate(Context context, long createdTime){
        return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.ENGLISH).format(new Date(createdTime * 1000));
    }

    /**
     * How long ago the timestamp was, both in epoch seconds: under a minute "Just now", then
     * "5 mins ago", "1 hour ago", "3 days ago"; from 7 days on, the display date.
     */
    public static String getDateTimeDifference(Context context, long timestamp, long now){
        long seconds = now - timestamp;
        if(seconds<60){
            return "Just now";
        }else if(seconds<60*60){
            return plural(seconds/60, "min");
        }else if(seconds<24*60*60){
            return plural(seconds/(60*60), "hour");
        }else if(seconds<7*24*60*60){
            return plural(seconds/(24*60*60), "day");
        }
        return getStoryDisplayDate(context, timestamp);
    }

    /**
     * The current time in epoch seconds.
     */
    public static long getCurrentEpoch(){
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Month 0 gives "Jan", 11 gives "Dec", as DatePicker months count from 0.
     */
    public static String getMonthNameAbbreviation(int month){
        return new DateFormatSymbols(Locale.ENGLISH).getShortMonths()[month];
    }

    private static String plural(long count, String unit){
        return count + " " + unit + (count==1 ? "" : "s") + " ago";
    }

    /**
     * Parsing reads from the start of the text and ignores what follows the pattern.
     */
    private static String convert(String date, String fromFormat, String toFormat){
        if(StringUtil.isNullOrEmpty(date)){
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat(fromFormat, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(toFormat, Locale.ENGLISH).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }
}
