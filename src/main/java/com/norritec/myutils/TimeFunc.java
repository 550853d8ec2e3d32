/*
 * Static helpers that turn Unix-second timestamps held in int into formatted date strings, build
 * day and month boundary timestamps, map month numbers to and from name lists, and make random ids
 * and strings. Most formatters take seconds, widen them to milliseconds with a long multiply, and
 * format in the device's default time zone. The no-argument variants read the current clock
 * instead. Numeric input goes through strToInt, which strips stray characters and yields 0 instead
 * of throwing, so bad input becomes zero values rather than errors. The day-boundary helpers rest
 * on getTimestampEarlyOfDay, which rebuilds midnight from the year, month and day strings of a
 * timestamp.
 */
package com.norritec.myutils;

import android.text.format.DateFormat;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class TimeFunc {

    /**
     * Joins the caller's prefix, a random number of up to three digits and the current time in
     * seconds. The random part is an int, so leading zeros vanish and the id length varies: prefix
     * "C" with random digits "042" and stamp S gives "C42" followed by S.
     */
    public static String generateId(String cid) {
        Time t = new Time();
        t.setToNow();
        String hex_stamp = getTimestampStr();
        return cid+String.valueOf(getRandomNumber(3))+hex_stamp;
    }
    /**
     * Builds its value the same way generateId does.
     */
    public static String generateProductUxid(String cid) {
        Time t = new Time();
        t.setToNow();
        String hex_stamp = getTimestampStr();
        return cid+String.valueOf(getRandomNumber(3))+hex_stamp;
    }

    public static String getDateTime() {
        long timestamp_long = getTimestamp();
        CharSequence df = DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date(timestamp_long*1000L));
        return df.toString();
    }
    /**
     * The int seconds value is multiplied by 1000L, so the product is computed as a long and
     * cannot overflow for any int input.
     */
    public static String getDateTime(int t) {
        CharSequence df = DateFormat.format("dd/MM/yyyy kk:mm", new Date(t*1000L));
        return df.toString();
    }

    public static String getDate() {
        long t = Long.valueOf(getTimestamp());
        CharSequence df = DateFormat.format("dd/MM/yyyy", new Date(t*1000L));
        return df.toString();
    }
    /**
     * Underscores replace slashes so the text can go into a file name, where '/' would be read as
     * a path separator.
     */
    public static String getDateForFileName() {
        long t = Long.valueOf(getTimestamp());
        CharSequence df = DateFormat.format("dd_MM_yyyy", new Date(t*1000L));
        return df.toString();
    }
    public static String getDate(int t) {
        CharSequence df = DateFormat.format("dd/MM/yyyy", new Date(t*1000L));
        return df.toString();
    }

    public static String getDateForFileName(int t) {
        CharSequence df = DateFormat.format("dd_MM_yyyy", new Date(t*1000L));
        return df.toString();
    }

    public static String getSimpleDate() {
        long t = Long.valueOf(getTimestamp());
        CharSequence df = DateFormat.format("dd/MM/yy kk:mm", new Date(t*1000L));
        return df.toString();
    }

    public static String getSimpleDate(int t) {
        CharSequence df = DateFormat.format("dd/MM/yy kk:mm", new Date(t*1000L));
        return df.toString();
    }

    /**
     * The string is read through strToInt, so non-numeric text becomes 0 and is formatted as
     * timestamp 0.
     */
    public static String getDateTime(String t) {
        int time = strToInt(t);
        CharSequence df = DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date(time*1000L));
        return df.toString();
    }

    public static String getStrukDate(int t) {
        CharSequence df = DateFormat.format("dd-MM-yyyy", new Date(t*1000L));
        return df.toString();
    }

    public static String getStrukTime(int t) {
        CharSequence df = DateFormat.format("kk:mm", new Date(t*1000L));
        return df.toString();
    }

    public static String getDate(String t) {
        int time = strToInt(t);
        CharSequence df = DateFormat.format("dd/MM/yyyy", new Date(time*1000L));
        return df.toString();
    }

    public static String getSimpleDate(String t) {
        int time = strToInt(t);
        CharSequence df = DateFormat.format("dd/MM/yy kk:mm", new Date(time*1000L));
        return df.toString();
    }

    /**
     * Integer division by 1000 drops the milliseconds, giving whole seconds as text.
     */
    public static String getTimestampStr() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }
    
    /**
     * Takes year, zero-based month and day, and adds the current time of day; see
     * getTimestamp(int, int, int).
     */
    public static String getTimestampStr(int y, int m, int d){
    	return String.valueOf(getTimestamp(y, m, d));
    }

    /**
     * Whole seconds since the epoch, narrowed from the long millisecond clock to int.
     */
    public static int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }
    
    /**
     * Needs at least three slash-separated parts. With fewer, it returns the current timestamp, so
     * an empty or malformed string yields now rather than an error. Parts after the third are
     * ignored, and the second part becomes a zero-based month by subtracting 1.
     */
    public static int dateToTimestamp(String date){
    	int timestamp = getTimestamp();
    	String[] sparr = date.split("/");
    	if(sparr.length > 2){
    		int y = strToInt(sparr[0]);
    		int m = strToInt(sparr[1]);
    		int d = strToInt(sparr[2]);
    		return getTimestamp(d, m-1, y);
    	} else {
    		return timestamp;
    	}
    }
    
    //dd/MM/yyyy-dd/MM/yyyy
    public static int getTimestampFromDate(String date){
    	// For a range, only the text before the first '-' is used, so the start date decides the
    	// result. If that text lacks three slash parts, the current timestamp is returned.
    	int timestamp = getTimestamp();
    	String[] sparr1 = date.split("-");
    	String singleDate = date;
    	if(sparr1.length > 1){
    		singleDate = sparr1[0];
    	}
    	
    	String[] sparr = singleDate.split("/");
    	if(sparr.length > 2){
    		int y = strToInt(sparr[0]);
    		int m = strToInt(sparr[1]);
    		int d = strToInt(sparr[2]);
    		return getTimestamp(d, m-1, y);
    	} else {
    		return timestamp;
    	}
    	
    }
    
    /**
     * Builds midnight of the given date with GregorianCalendar in the default time zone, with m
     * zero-based as Calendar expects. It then adds how far into today the clock is now. Example:
     * if the time now is 10:30:00, prevTime is 37800, so the result is the given day at 10:30:00.
     */
    public static int getTimestamp(int y, int m, int d){
    	int timestamp = getTimestamp();
    	int earlyOfDay = getTimestampEarlyOfDay(timestamp);
    	int prevTime = timestamp - earlyOfDay;
    	
    	GregorianCalendar gcal = new GregorianCalendar(y, m, d);
    	return (int) (gcal.getTimeInMillis() / 1000) + prevTime;
    }
    
    /**
     * Reads the timestamp's local year, month and day as strings, then rebuilds that date at
     * 00:00:00. getMonthInt is one-based, so 1 is subtracted, and the clamp keeps a failed parse
     * (0) from becoming -1.
     */
    public static int getTimestampEarlyOfDay(int timestamp){
    	int y = getYearInt(timestamp);
    	int m = getMonthInt(timestamp)-1;
    	m = m < 0 ? 0 : m;
    	
    	int d = getDayInt(timestamp);
    	
    	GregorianCalendar gcal = new GregorianCalendar(y, m, d);
    	return (int) (gcal.getTimeInMillis() / 1000);
    }
    
    /**
     * Adds a fixed 86400 seconds to the start of the day.
     */
    public static int getTimestampEndOfDay(int timestamp){
    	int earlyOfDay = getTimestampEarlyOfDay(timestamp);
    	return earlyOfDay + (24*60*60);
    }
    
    /**
     * Two-digit hour on the 12-hour clock, with no AM/PM marker.
     */
    public static String getHour() {
        long t = Calendar.getInstance().getTimeInMillis();
        CharSequence df = DateFormat.format("hh", t);
        return df.toString();
    }

    public static String getDay() {
        long t = Calendar.getInstance().getTimeInMillis();
        CharSequence df = DateFormat.format("dd", t);
        return df.toString();
    }
    
    public static int getDayInt() {
        long t = Calendar.getInstance().getTimeInMillis();
        CharSequence df = DateFormat.format("dd", t);
        return strToInt(df.toString());
    }

    /**
     * Takes seconds like the formatters above and also uses the 12-hour clock.
     */
    public static String getHour(int t) {
        CharSequence df = DateFormat.format("hh", new Date(t*1000L));
        return df.toString();
    }

    public static String getDay(int t) {
        CharSequence df = DateFormat.format("dd", new Date(t*1000L));
        return df.toString();
    }
    
    public static int getDayInt(int t) {
        CharSequence df = DateFormat.format("dd", new Date(t*1000L));
        return strToInt(df.toString());
    }
    
    public static String getMonth() {
        long t = Calendar.getInstance().getTimeInMillis();
        CharSequence df = DateFormat.format("MM", t);
        return df.toString();
    }
    
    public static int getMonthInt() {
        long t = Calendar.getInstance().getTimeInMillis();
        CharSequence df = DateFormat.format("MM", t);
        return strToInt(df.toString());
    }
    
    /**
     * Zero-based month for Calendar fields, so "03" gives 2.
     */
    public static int getMonthIdx() {
        long t = Calendar.getInstance().getTimeInMillis();
        CharSequence df = DateFormat.format("MM", t);
        return (strToInt(df.toString()) - 1);
    }
    
    public static String getMonth(int t) {
        CharSequence df = DateFormat.format("MM", new Date(t*1000L));
        return df.toString();
    }
    
    public static int getMonthInt(int t) {
        CharSequence df = DateFormat.format("MM", new Date(t*1000L));
        return strToInt(df.toString());
    }
    
    public static int getMonthIdx(int t) {
        CharSequence df = DateFormat.format("MM", new Date(t*1000L));
        return (strToInt(df.toString()) - 1);
    }

    /**
     * Same as getMonthIdx but clamped, so a failed parse gives 0 instead of -1.
     */
    public static int getMonthIndex() {
        String idx = DateFormat.format("MM", Calendar.getInstance().getTimeInMillis()).toString();
        int idxInt = strToInt(idx) - 1;
        idxInt = idxInt < 0 ? 0 : idxInt;
        return idxInt;
    }
    
    public static String getYear() {
        long t = Calendar.getInstance().getTimeInMillis();
        CharSequence df = DateFormat.format("yyyy", t);
        return df.toString();
    }
    
    public static String getYear(int t) {
        CharSequence df = DateFormat.format("yyyy", new Date(t*1000L));
        return df.toString();
    }
    
    public static int getYearInt() {
        long t = Calendar.getInstance().getTimeInMillis();
        CharSequence df = DateFormat.format("yyyy", t);
        return strToInt(df.toString());
    }
    
    public static int getYearInt(int t) {
        CharSequence df = DateFormat.format("yyyy", new Date(t*1000L));
        return strToInt(df.toString());
    }
    
    /**
     * Keeps only digits and dots before parsing, so a sign is dropped ("-1.5" gives 1.5) and a
     * comma vanishes ("1,5" gives 15). Text with no digits, or with two dots, fails to parse,
     * prints a stack trace and returns 0.
     */
    public static float strToFloat(String val) {
		float out_float = 0f;
		try {
			out_float = Float.parseFloat( val.replaceAll("[^.0-9]+", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return out_float;
	}
    
    /**
     * Removes every character except digits and '-', so "12 kg" gives 12. Results that cannot be
     * parsed, such as "" or "1-2", or values beyond int range, print a stack trace and return 0. A
     * null argument throws NullPointerException, which is not caught here.
     */
    private static int strToInt(String val){
    	int out_int = 0;
		try {
			out_int = Integer.parseInt(val.replaceAll("[^0-9-]+", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return out_int;
    }

    /**
     * Maps a one-based month number string to a name, so "3" gives MARCH. Numbers outside 1 to 12
     * and unparsable text fall back to JANUARY, so the result never signals bad input.
     */
    public static String strToMonth(String m) {
        List<String> list = new ArrayList<String>();
        list.add("JANUARY");
        list.add("FEBRUARY");
        list.add("MARCH");
        list.add("APRIL");
        list.add("MAY");
        list.add("JUNE");
        list.add("JULY");
        list.add("AUGUST");
        list.add("SEPTEMBER");
        list.add("OCTOBER");
        list.add("NOVEMBER");
        list.add("DECEMBER");

        int iMonth = strToInt(m) - 1;
        if (iMonth >= 0 && iMonth < list.size()) {
            return list.get(iMonth);
        }
        return list.get(0);
    }

    /**
     * Same lookup over the second name list: "11" gives NOPEMBER, and anything outside 1 to 12
     * gives JANUARI.
     */
    public static String numberToBulan(String m) {
        List<String> list = new ArrayList<String>();
        list.add("JANUARI");
        list.add("FEBRUARI");
        list.add("MARET");
        list.add("APRIL");
        list.add("MEI");
        list.add("JUNI");
        list.add("JULI");
        list.add("AGUSTUS");
        list.add("SEPTEMBER");
        list.add("OKTOBER");
        list.add("NOPEMBER");
        list.add("DESEMBER");

        int iMonth = strToInt(m) - 1;
        if (iMonth >= 0 && iMonth < list.size()) {
            return list.get(iMonth);
        }
        return list.get(0);
    }

    /**
     * Reverse lookup that needs an exact, case-sensitive match with no extra spaces. "MARET" is
     * found at index 2 and gives "03". No match returns "01", the same as the first month.
     */
    public static String bulanToNumber(String m) {
        List<String> list = new ArrayList<String>();
        list.add("JANUARI");
        list.add("FEBRUARI");
        list.add("MARET");
        list.add("APRIL");
        list.add("MEI");
        list.add("JUNI");
        list.add("JULI");
        list.add("AGUSTUS");
        list.add("SEPTEMBER");
        list.add("OKTOBER");
        list.add("NOPEMBER");
        list.add("DESEMBER");

        String number = "01";
        for(int i=0; i<list.size(); i++){
            if(list.get(i).equals(m)){
                int angka = i + 1;
                number = String.valueOf(angka);
                if(number.length() < 2){ number = "0"+number; }
                break;
            }
        }
        return number;
    }

    /**
     * Returns the zero-based position of an exact match. An unknown name returns 0, which cannot
     * be told apart from JANUARI.
     */
    public static int bulanToIndex(String m) {
        List<String> list = new ArrayList<String>();
        list.add("JANUARI");
        list.add("FEBRUARI");
        list.add("MARET");
        list.add("APRIL");
        list.add("MEI");
        list.add("JUNI");
        list.add("JULI");
        list.add("AGUSTUS");
        list.add("SEPTEMBER");
        list.add("OKTOBER");
        list.add("NOPEMBER");
        list.add("DESEMBER");

        int idx = 0;
        for(int i=0; i<list.size(); i++){
            if(list.get(i).equals(m)){
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Builds a new list on each call, so callers may change it without affecting other callers.
     */
    public static List<String> bulanList() {
        List<String> list = new ArrayList<String>();
        list.add("JANUARI");
        list.add("FEBRUARI");
        list.add("MARET");
        list.add("APRIL");
        list.add("MEI");
        list.add("JUNI");
        list.add("JULI");
        list.add("AGUSTUS");
        list.add("SEPTEMBER");
        list.add("OKTOBER");
        list.add("NOPEMBER");
        list.add("DESEMBER");
        return list;
    }

    /**
     * Counts down from the current year: with current year Y and range 3 it gives Y, Y-1 and Y-2.
     * A range of 0 or less gives an empty list.
     */
    public static List<String> tahunList(int range) {
        List<String> list = new ArrayList<String>();
        int yearInt = strToInt(getYear());
        for(int i=yearInt; i>(yearInt-range); i--){
            list.add(String.valueOf(i));
        }
        return list;
    }

    /**
     * Returns the first second of the month after the given one-based month. Month "12" rolls
     * over: monthInt becomes 13, so the year is incremented and the month set to "01", since
     * Calendar.JANUARY is 0. Both branches parse "01/MM/yyyy 00:00:00" in the default time zone.
     * If parsing fails, date_end keeps its initial value, the current time.
     */
    public static int getLastTimestamp(String monthStr, String yearStr){
        int maxDate = 0;

        int monthInt = strToInt(monthStr) + 1;
        if(monthInt > 12){
            yearStr = String.valueOf(strToInt(yearStr) + 1);
            monthStr = String.valueOf(Calendar.JANUARY + 1);
            if(monthStr.length() < 2){ monthStr = "0" + monthStr; }

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
            Date date_end = new Date();
            try {
                date_end = sdf.parse("01/"+monthStr+"/"+yearStr + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            maxDate = (int) (date_end.getTime() / 1000);
        } else {
            monthStr = String.valueOf(monthInt);
            if(monthStr.length() < 2){ monthStr = "0" + monthStr; }

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
            Date date_end = new Date();
            try {
                date_end = sdf.parse("01/"+monthStr+"/"+yearStr + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            maxDate = (int) (date_end.getTime() / 1000);
        }

        return maxDate;
    }

    /**
     * Parses the first day of the given one-based month at 00:00:00, with the month normalised to
     * two digits, so "3" becomes "03". A parse failure returns the current time instead.
     */
    public static int getFirstTimestamp(String monthStr, String yearStr){
        int minDate = 0;

        monthStr = String.valueOf(strToInt(monthStr));
        if(monthStr.length() < 2){ monthStr = "0" + monthStr; }

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        Date date_start = new Date();
        try {
            date_start = sdf.parse("01/"+monthStr+"/"+yearStr + " 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        minDate = (int) (date_start.getTime() / 1000);

        return minDate;
    }
    
    /**
     * Each character is drawn independently and uniformly from 36 symbols: ten digits and 26
     * uppercase letters. A size of 0 or less yields an empty string.
     */
    public static String getRandomStringUpper(int sizeOfRandomString)
    {
        String ALLOWED_CHARACTERS ="0123456789QWERTYUIOPASDFGHJKLZXCVBNM";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Lowercase counterpart of getRandomStringUpper, also drawing from 36 symbols.
     */
    public static String getRandomStringLower(int sizeOfRandomString)
    {
        String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }
    
    /**
     * Builds a digit string and then parses it, so leading zeros drop out and size 3 gives a value
     * from 0 to 999. Size 0 parses "" and returns 0. Ten or more digits can exceed int range,
     * which strToInt also turns into 0.
     */
    public static int getRandomNumber(int sizeOfRandomString)
    {
        String ALLOWED_CHARACTERS ="0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return strToInt(sb.toString());
    }
    
    /**
     * Returns the first slash-separated part untrimmed and unchecked. Fewer than three parts gives
     * an empty string.
     */
    public static String getDayFromDMY(String date){
    	String[] sparr = date.split("/");
    	if(sparr.length > 2){
    		return sparr[0];
    	} else {
    		return "";
    	}
    }
    
    /**
     * Second part, under the same three-part rule.
     */
    public static String getMonthFromDMY(String date){
    	String[] sparr = date.split("/");
    	if(sparr.length > 2){
    		return sparr[1];
    	} else {
    		return "";
    	}
    }
    
    /**
     * Third part; any parts after it are ignored.
     */
    public static String getYearFromDMY(String date){
    	String[] sparr = date.split("/");
    	if(sparr.length > 2){
    		return sparr[2];
    	} else {
    		return "";
    	}
    }

}
