/*
 * Converts a millisecond timestamp into calendar fields by floor-dividing it into whole days and
 * time of day, then splitting the day count into 400-, 100-, 4- and 1-year Gregorian cycles.
 * divFloor supplies both the quotient and a non-negative remainder, so instants before the epoch
 * land on the previous day. The month comes from arithmetic and is checked against the table of
 * days before each month.
 */
package app.device;

public class CalendarUtil {

    /**
     * The first twelve entries are cumulative days before each month in a common year; the next
     * twelve are the same for a leap year.
     */
    private static final int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};

    /**
     * Floor division for positive b: the quotient is returned and the remainder, always 0..b-1,
     * goes in r[0]; e.g. a=-1, b=86400000 gives -1 and 86399999.
     */
    private static long divFloor(long a, long b, long[] r) {
        long q;
        if (a >= 0) {
            q = a / b;
            r[0] = a % b;
        } else {
            q = ((a + 1) / b) - 1;
            r[0] = a - (b * q);
        }
        return q;
    }

    /**
     * Slots 0..5 hold year, 0-based month, day of month, day of week (1 Sunday..7 Saturday),
     * 1-based day of year and millis of day; for 0 this traces to 1970, 0, 1, 5, 1, 0.
     */
    public static int[] toDateFields(long timeInMillis, int[] fields) {
        int[] result = new int[6];
        long[] millisOfDay = new long[1];
        long days = divFloor(timeInMillis, 86400000, millisOfDay);
        int[] dateFields;
        if (result.length < 5) {
            dateFields = new int[5];
        } else {
            dateFields = result;
        }
        // days counted from 0001-01-01
        long daysSinceYearOne = 719162 + days;
        long[] time = new long[1];
        int cycles400 = (int) divFloor(daysSinceYearOne, 146097, time);
        int cycles100 = (int) divFloor(time[0], 36524, time);
        int cycles4 = (int) divFloor(time[0], 1461, time);
        int years = (int) divFloor(time[0], 365, time);
        int year = (cycles400 * 400) + (cycles100 * 100) + (cycles4 * 4) + years;
        int dayOfYear = (int) time[0];
        // A remainder that fills a whole fourth century or fourth year can only be the last day of
        // a leap year, so day 365 is used and the cycle count already equals the year; otherwise
        // it counts completed years and is raised by one.
        if (cycles100 == 4 || years == 4) {
            dayOfYear = 365;
        } else {
            year++;
        }
        boolean isLeap = (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0);
        // From March on, days are shifted as if February had 30 days (add 2, or 1 in a leap year)
        // so that (days*12+6)/367 yields the month; e.g. common day 59 gives 61*12+6=738, month 2.
        int preceding = ((dayOfYear >= (isLeap ? 60 : 59) ? isLeap ? 1 : 2 : 0) + dayOfYear) * 12;
        int month0 = (preceding + 6) / 367;
        int dayOfMonth = (dayOfYear - daysBeforeMonth[isLeap ? month0 + 12 : month0]) + 1;
        int dayOfWeek = (int) ((2 + daysSinceYearOne) % 7);
        // % keeps the sign of a negative count, so adding 7 brings it back into 1..7.
        if (dayOfWeek < 1) {
            dayOfWeek += 7;
        }
        dateFields[0] = year;
        dateFields[1] = month0;
        dateFields[2] = dayOfMonth;
        dateFields[3] = dayOfWeek;
        dateFields[4] = dayOfYear + 1;
        result[5] = (int) millisOfDay[0];
        return result;
    }
}
