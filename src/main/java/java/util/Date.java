package java.util;

import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class represents a certain point in time.
 */
public class Date implements Serializable, Cloneable {
    private static final long serialVersionUID = 7523967970034938905L;

    /**
     * This is the internal representation of this date.
     */
    private transient Calendar gCal;

    /**
     * Creates a new Date representing the current time.
     */
    public Date() {
        this(System.currentTimeMillis());
    }

    /**
     * Creates a new Date with the given date information.
     * This is deprecated, use Calendar instead.
     *
     * @param year the year minus 1900
     * @param month the month, from 0 to 11
     * @param date the day of the month, from 1 to 31
     */
    public Date(int year, int month, int date) {
        this(year, month, date, 0, 0, 0);
    }

    /**
     * Creates a new date with the given date information.
     * It is deprecated, use Calendar instead.
     *
     * @param year the year minus 1900
     * @param month the month, from 0 to 11
     * @param date the day of the month, from 1 to 31
     * @param hrs the hour, from 0 to 23
     * @param min the minutes, from 0 to 59
     */
    public Date(int year, int month, int date, int hrs, int min) {
        this(year, month, date, hrs, min, 0);
    }

    /**
     * Creates a new date with the given date information.
     * It is deprecated, use Calendar instead.
     *
     * @param year the year minus 1900
     * @param month the month, from 0 to 11
     * @param date the day of the month, from 1 to 31
     * @param hrs the hour, from 0 to 23
     * @param min the minutes, from 0 to 59
     * @param sec the number of seconds, from 0 to 59
     */
    public Date(int year, int month, int date, int hrs, int min, int sec) {
        // The year is stored relative to 1900, so 101 becomes 2001.
        gCal = new GregorianCalendar(year + 1900, month, date, hrs, min, sec);
    }

    /**
     * Creates a new Date representing the time specified
     * by the given long.
     *
     * @param date milliseconds since January 1, 1970 GMT.
     */
    public Date(long date) {
        gCal = new GregorianCalendar();
        gCal.setTimeInMillis(date);
    }

    /**
     * Creates a new date with the time described by the String.
     *
     * @param str the string to parse
     *      Time = hh:MM(:ss)(am|pm) (hh in 24 hour format if am/pm is omitted)
     *      TimeZone = GMT|UTC|EST|CST|MST|PST|EDT|CDT|MDT|PDT
     *      TimeZone offsets = +xx, +xx(:xx |), -xx(:xx |)
     *      Date String =
     *         Mon, 25 Apr 77 23:59 PDT | Monday, April 12, 2001 | 25/3/4
     */
    public Date(String str) throws IllegalArgumentException {
        gCal = new GregorianCalendar();
        gCal.setTimeInMillis(parse(str));
    }

    /**
     * Get the time in milliseconds take GMT timezone
     * @param year year minus 1900
     * @param month from 0 to 11
     * @param date day from 1 to 31
     * @param hrs hour from 0 to 23
     * @param min from 0 to 59
     * @param sec from 0 to 59
     * @return time in milliseconds
     *
     */
    public static long UTC(int year, int month, int date, int hrs, int min,
                           int sec) {
        GregorianCalendar cal =
            new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        // Clearing zeroes every field, including milliseconds, which set() below does not touch.
        cal.clear();
        cal.set(year + 1900, month, date, hrs, min, sec);
        return cal.getTimeInMillis();
    }

    /**
     * Returns true if this Date is after the specified date.
     *
     * @param date the other date
     *
     * @throws NullPointerException if date is null
     */
    public boolean after(Date date) {
        return gCal.getTimeInMillis() > date.getTime();
    }

    /**
     * Returns true if this Date is before the specified date.
     *
     * @param date the other date
     *
     * @throws NullPointerException if date is null
     */
    public boolean before(Date date) {
        return gCal.getTimeInMillis() < date.getTime();
    }

    /**
     * Clones this Date; the clone has a calendar of its own, so setting a field of one leaves
     * the other unchanged.
     *
     * @return clone of this object
     */
    public Object clone() {
        Date d;
        try {
            d = (Date) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Cannot occur, as Date implements Cloneable.
            return null;
        }
        d.gCal = (Calendar) gCal.clone();
        return d;
    }

    /**
     * Returns true if the object is an equal Date
     *
     * @param obj the other date
     *
     */
    public boolean equals(Object obj) {
        // Equality is by millisecond instant only, matching hashCode.
        return (obj != null && obj instanceof Date &&
                this.getTime() == ((Date) obj).getTime());
    }

    /**
     * Get the day of the month
     * @return the day of the month
     */
    public int getDate() {
        return gCal.get(Calendar.DATE);
    }

    /**
     * Get the day of the week
     *
     * @return the day of the week
     */
    public int getDay() {
        // Calendar numbers Sunday as 1, so this gives Sunday 0 through Saturday 6.
        return gCal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Get the hours
     *
     * @return the hour, from 0 to 23
     */
    public int getHours() {
        return gCal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Get the minutes
     *
     * @return the minutes, from 0 to 59
     */
    public int getMinutes() {
        return gCal.get(Calendar.MINUTE);
    }

    /**
     * Get the month
     * @return the month, from 0 to 11
     */
    public int getMonth() {
        return gCal.get(Calendar.MONTH);
    }

    /**
     * Get the seconds
     * @return the seconds, from 0 to 59
     */
    public int getSeconds() {
        return gCal.get(Calendar.SECOND);
    }

    /**
     * Get the time in milliseconds
     *
     * @return time in milliseconds
     */
    public long getTime() {
        return gCal.getTimeInMillis();
    }

    /**
     * Get the timezone offset
     * @return the timezone offset in minutes
     */
    public int getTimezoneOffset() {
        // The zone and DST offsets are in milliseconds east of GMT. Dividing by 60000 and negating
        // gives minutes west, so GMT+1 returns -60.
        return -((gCal.get(Calendar.ZONE_OFFSET) +
            gCal.get(Calendar.DST_OFFSET)) / 60000);
    }

    /**
     * Get the year
     * @return the year minus 1900
     */
    public int getYear() {
        return (gCal.get(Calendar.YEAR) - 1900);
    }

    /**
     * Returns the hash code for this Date
     *
     * @return the hash code
     */
    public int hashCode() {
        long timevalue = getTime();
        return (int) (timevalue ^ (timevalue >>> 32));
    }

    /**
     * Formatter for the toString() method
     *
     * @param type 1 to use locale format,
     * 2 to use GMT format specified in RFC822
     * @return the formated date
     */
    private String myFormat(int type) {
        // Type 1 uses this Date's own calendar. Type 2 formats a GMT copy and leaves gCal
        // unchanged.
        Calendar cal = gCal;
        if (type == 2) {
            cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            cal.setTimeInMillis(gCal.getTimeInMillis());
        }
        String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
        String days = "SunMonTueWedThuFriSat";
        int values[] = new int[3];
        String zoneId = cal.getTimeZone().getID();
        String timezone = (zoneId == null ? "" :
            zoneId + " ");
        // Month and weekday are scaled by 3 to index the three-letter name strings: March (2)
        // starts at offset 6.
        int month = cal.get(Calendar.MONTH) * 3;
        int weekday = (cal.get(Calendar.DAY_OF_WEEK) - 1) * 3;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        String date;
        date = months.substring(month, month + 3);

        StringBuffer str = new StringBuffer();
        values[0] = cal.get(Calendar.HOUR_OF_DAY);
        values[1] = cal.get(Calendar.MINUTE);
        values[2] = cal.get(Calendar.SECOND);

        // Type 1 yields "EEE MMM dd HH:mm:ss zzz yyyy"; type 2 yields "d MMM yyyy HH:mm:ss GMT".
        if (type == 1) {
            str.append(days.substring(weekday, weekday + 3));
        } else {
            str.append(day);
        }
        str.append(' ');
        //append date
        str.append(date);
        str.append(' ');
        if (type == 1) {
            if (day < 10) {
                str.append('0');
            }
            str.append(day);
        } else {
            str.append(year);
        }
        //append time
        str.append(' ');
        for (int i = 0; i < 3; i++) {
            if (values[i] < 10) {
                str.append('0');
            }
            str.append(values[i]);
            str.append(i >= 2 ? ' ' : ':');
        }
        if (type == 1) {
            str.append(timezone);
            str.append(year);
        } else {
            str.append("GMT");
        }
        return str.toString();
    }

    /**
     * Parses the string argument and interprets it as a date and time.
     *
     * @param str the string to be parsed
     * @return the time, in milliseconds
     * @throws IllegalArgumentException if the string cannot be parsed as a Date.
     */
    public static long parse(String str) {
        // Step 1: Cleanup the passed in string. Remove all parenthesized comments and convert to uppercase
        String cleanDate = str.toUpperCase();
        TimeZone timezone = null;
        // chars must mirror cleanDate and is rebuilt after each comment is removed.
        char[] chars = cleanDate.toCharArray();
        int ii;
        while ((ii = cleanDate.indexOf('(')) != -1) {
            int pos = ii + 1;
            int count = 1;
            // count tracks nesting depth, so "(a (b) c)" is removed as one comment.
            while (count != 0) {
                // Unbalanced parentheses
                if (pos == chars.length) {
                    throw new IllegalArgumentException();
                }
                if (chars[pos] == ')') {
                    count--;
                }
                if (chars[pos] == '(') {
                    count++;
                }
                pos++;
            }
            // A comment must not sit right after a digit or join two words
            if (ii > 0 && pos < chars.length) {
                char c1 = chars[ii - 1];
                if (c1 >= '0' && c1 <= '9') {
                    throw new IllegalArgumentException();
                }
                if (c1 >= 'A' && c1 <= 'Z') {
                    char c2 = chars[pos];
                    if (c2 >= '0' && c2 <= '9' || c2 >= 'A' && c2 <= 'Z') {
                        throw new IllegalArgumentException();
                    }
                }
            }
            // The comment is cut out with nothing left in its place.
            cleanDate = cleanDate.substring(0, ii) + cleanDate.substring(pos);
            chars = cleanDate.toCharArray();
        }
        // Step 2: Check that only characters or a valid range are included.
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            // Allowed characters are '+' to ':' except '.' (signs, comma, slash, digits, colon),
            // 'A' to 'Z', and codes from tab to space.
            if ((c < '+' || c > ':') && (c < 'A' || c > 'Z') &&
                (c < '\t' || c > ' ') || c == '.') {
                throw new IllegalArgumentException();
            }
        }

        StringTokenizer stok = new StringTokenizer(cleanDate, "\t\n\r:,/+- ");

        // Entries are 3 bytes wide, and a trailing space marks a two-letter prefix. The indices
        // are AM/PM 0-1, months 2-13, GMT/UT/UTC 14-16, standard zones 17-20 and daylight zones
        // 21-24.
        byte[] dateNames =
            "AM PM JA FE MA AP MAYJUNJULAU SE OC NO DE GMTUT UTCESTCSTMSTPSTEDTCDTMDTPDT".getBytes();

        // Step 3: Process the date and time parameters
        int year = -1;
        int month = -1;
        int day = -1;
        int hour = -1;
        int minute = -1;
        int second = -1;
        int timeOfs = -1;
        int pos = 0;
        int dateNameLen = dateNames.length / 3;
        while (stok.hasMoreTokens()) {
            String token = stok.nextToken();
            // Searching from pos finds this occurrence of the token rather than earlier identical
            // text, so the neighbouring chars are its real delimiters.
            int startptr = cleanDate.indexOf(token, pos);
            // delim starts as the token's first character, which decides number or word. For
            // numbers it is then replaced by the character after the token.
            char delim = chars[startptr];
            char prevDelim;
            if (startptr == 0) {
                prevDelim = ' ';
            } else {
                prevDelim = chars[startptr - 1];
            }
            if (delim >= '0' && delim <= '9') { // Found a number
                // A token mixing digits and letters, such as 10AM, makes parseInt throw
                // NumberFormatException, which is an IllegalArgumentException.
                ii = Integer.parseInt(token);
                int endptr = startptr + token.length();
                if (endptr < length) { // Update the delimiter for the next step
                    delim = chars[endptr];

                }
                // After '+' or '-', a number is the year if none is set yet, otherwise a GMT
                // offset. Under 24 it means hours (+5 is 5 h), and a number after its colon minutes
                // (+05:30 is 330 min); otherwise it is hhmm (+0530 is 330 min).
                if ((prevDelim == '+') || (prevDelim == '-')) {
                    if (year == -1) {
                        if (hour != -1) {
                            throw new IllegalArgumentException();
                        }
                        year = ii;
                    } else {
                        if (ii < 24) {
                            timeOfs = ii * 60 * 60000;
                            if (delim == ':' && stok.hasMoreTokens()) {
                                token = stok.nextToken();
                                timeOfs += Integer.parseInt(token) * 60000;
                                startptr = cleanDate.indexOf(token, endptr);
                            }
                        } else {
                            timeOfs = ((ii / 100 *
                                        60) + (ii % 100)) * 60000;
                        }
                        if (prevDelim == '-' && timeOfs != -1) {
                            timeOfs = -timeOfs;
                        }
                    }
                } else if (ii > 70 && prevDelim != ':' && year == -1) {
                    year = ii;
                } else if (delim == ':') {
                    if (day == -1) {
                        throw new IllegalArgumentException();
                    }
                    if (hour == -1) {
                        hour = ii;
                    } else if (minute == -1) {
                        minute = ii;
                    }
                } else if (delim == '/') {
                    // Slash-separated numbers are month then day, with the month made 0-based.
                    // 3/25/99 gives month 2, day 25, year 1999.
                    if (month == -1) {
                        month = ii - 1;
                    } else if (day == -1) {
                        day = ii;
                    }
                } else if (day == -1 && prevDelim != ':') {
                    day = ii;
                } else if (year == -1 && prevDelim != ':') {
                    year = ii;
                } else if (hour != -1) {
                    if (minute == -1) {
                        minute = ii;
                    } else if (second == -1) {
                        second = ii;
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            } else if (delim >= 'A' && delim <= 'Z') { // Must be the start of a textual entry
                int len = dateNameLen << 1;
                byte[] tokenAr = token.getBytes();
                for (ii = 0; ii < dateNameLen; ii++) {
                    // A token shorter than a name cannot match it, and must not be compared past
                    // its end.
                    if (tokenAr.length >= (dateNames[ii * 3 + 2] != ' ' ? 3 : 2) &&
                        ArrayUtils.arrayComp(tokenAr, 0, dateNames, ii * 3,
                                             dateNames[ii * 3 + 2] != ' ' ?
                                             3 : 2)) {
                        if (ii < 2) { // Found AM/PM
                            // 12 AM becomes hour 0, 1 to 11 PM add 12, and 12 PM stays 12. Hour 0,
                            // a missing hour or an hour above 12 cannot take AM/PM.
                            if (hour == 0 || hour == -1 || hour > 12) {
                                throw new IllegalArgumentException();
                            }
                            if (hour < 12) {
                                hour += 12 * ii;
                            } else if (hour == 12 && ii == 0) {
                                hour = 0;
                            }
                        } else if (ii <= 13) { // A month
                            month = ii - 2;
                        } else if (ii >= 14 && ii <= 16) { // GMT or UTC
                            timezone = TimeZone.getTimeZone("GMT");
                        } else { // One of the zones
                            // The offset in hours is 12 - ii for standard zones and 17 - ii for
                            // daylight ones: EST gives -5, EDT -4, PDT -7. Each name stands for this
                            // fixed offset, which step 4 applies like an explicit one.
                            timeOfs = ((ii >= 21 ? 17 : 12) - ii) * 60 * 60000;
                        }
                        // len records the last matching entry. Searching stops three entries past
                        // it, so a later entry can still replace an earlier match.
                        len = ii;
                    }

                    // Stop searching three entries past the last match
                    if (ii == len + 3) {
                        ii = dateNameLen;
                    }
                }
                // If above loop didn't match
                if (len == (dateNameLen << 1)) {
                    // Day names and zone abbreviations are accepted by their first two letters
                    if (token.length() <= 1 ||
                        "CD CS ED ES FR GM MD MO MS PD PS SA SU TH TU UT WE"
                            .indexOf(token.substring(0, 2)) == -1) {
                        throw new IllegalArgumentException();
                    }
                }
            }
            prevDelim = delim;
            // Continue searching after the current token
            pos = startptr + token.length();
        }

        // Step 4: Determine the parsed parameters and set the date, time and timezone accordingly
        if (year == -1 || month == -1 || day == -1 || minute > 59 ||
            second > 59) {
            throw new IllegalArgumentException();
        }
        if (hour == -1) {
            hour = 0;
        }
        if (minute == -1) {
            minute = 0;
        }
        if (second == -1) {
            second = 0;
        }
        // Two-digit years below 80 are 20xx, the rest 19xx
        if (year < 100) {
            if (year < 80) {
                year += 2000;
            } else {
                year += 1900;
            }
        }
        // An explicit +/- offset, or a zone name's, is applied to a GMT calendar. Otherwise GMT
        // (for GMT, UT and UTC), or else the default zone, is used with no further shift.
        if (timeOfs != -1) { // Timezone specified
            timezone = TimeZone.getTimeZone("GMT");
        } else {
            if (timezone == null) { // Default to current timezone
                timezone = TimeZone.getDefault();
            }
            timeOfs = 0;
        }

        GregorianCalendar cal = new GregorianCalendar(timezone);
        // The calendar starts at the current time, so leftover milliseconds must be cleared.
        cal.clear(Calendar.MILLISECOND);
        cal.set(year, month, day, hour, minute, second);
        // Local time minus the offset gives GMT: 10:00 +0200 becomes 08:00 GMT.
        return cal.getTimeInMillis() - timeOfs;
    }

    /**
     * Deserialize this object from a stream.
     *
     */
    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
        // Only the instant is serialized, so the calendar is rebuilt in the default zone.
        gCal = new GregorianCalendar();
        gCal.setTimeInMillis(ois.readLong());
    }

    /**
     * Sets the day of the month
     *
     * @param date the day of the month, from 1 to 31
     */
    public void setDate(int date) {
        gCal.set(Calendar.DATE, date);
    }

    /**
     * Sets the hours
     *
     * @param hrs hours, from 0 to 23
     */
    public void setHours(int hrs) {
        gCal.set(Calendar.HOUR_OF_DAY, hrs);
    }

    /**
     * Sets the minutes
     *
     * @param min minutes, from 0 to 59
     */
    public void setMinutes(int min) {
        gCal.set(Calendar.MINUTE, min);
    }

    /**
     * Sets the month
     *
     * @param month month, from 0 to 11
     */
    public void setMonth(int month) {
        gCal.set(Calendar.MONTH, month);
    }

    /**
     * Sets the seconds
     *
     * @param sec seconds, from 0 to 59
     */
    public void setSeconds(int sec) {
        gCal.set(Calendar.SECOND, sec);
    }

    /**
     * Sets the time
     *
     * @param date the time in milliseconds
     */
    public void setTime(long date) {
        gCal.setTimeInMillis(date);
    }

    /**
     * Sets the year
     *
     * @param year the year minus 1900 (i.e. year 2000 is 100)
     */
    public void setYear(int year) {
        gCal.set(Calendar.YEAR, year + 1900);
    }

    /**
     * Get the GMT date String
     * d MMM yyyy HH:mm:ss GMT
     * @return the date in String format
     */
    public String toGMTString() {
        return myFormat(2);
    }

    /**
     * Get the date in current local format
     * @return the date in String format
     */
    public String toLocaleString() {
        return myFormat(1);
    }

    /**
     * Get date String with format EEE MMM dd HH:mm:ss zzz yyyy
     * @return the date String
     */
    public String toString() {
        return myFormat(1);
    }

    /**
     * Serialize this object into a stream
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Writes the instant as one long, which readObject reads back.
        oos.writeLong(gCal.getTimeInMillis());
    }
}
