/*
 * Exercises the legacy Date fields, setters, UTC and text parsing with a default zone other than
 * GMT. Years count from 1900 and months from 0, so Date(99, 11, 31) is 31 December 1999.
 */
package hosted;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.TimeZone;
import org.junit.BeforeClass;
import org.junit.Test;

public class DateTest {

    @BeforeClass
    public static void aZoneOtherThanGmt() {
        // a host in GMT would hide a zone that parse does not apply
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @Test
    public void fieldsParseAndUtc() {
        Date d = new Date(99, 11, 31, 23, 59, 58);
        assertEquals(99, d.getYear());
        assertEquals(11, d.getMonth());
        assertEquals(31, d.getDate());
        assertEquals(58, d.getSeconds());
        // 915148800000 ms is midnight UTC on 1 January 1999.
        assertEquals(915148800000L, Date.UTC(99, 0, 1, 0, 0, 0));
        assertEquals(808234200000L, Date.parse("Sat, 12 Aug 1995 13:30:00 GMT"));
        assertEquals("1 Jan 1970 00:00:00 GMT", new Date(0).toGMTString());
    }

    @Test
    public void settersCarryIntoTheNextField() {
        Date d = new Date(100, 0, 31);
        // Day 32 of January 2000 rolls over to 1 February.
        d.setDate(32);
        assertEquals(1, d.getMonth());
        assertEquals(1, d.getDate());
    }

    @Test
    public void aTwoLetterWordIsComparedOnlyToNamesItCanMatch() {
        assertEquals(Date.parse("12 Dec 2026 10:00 GMT"), Date.parse("12 Dec 2026 10:00 UT"));
    }

    @Test
    public void zoneNamesAndOffsetsAreFixed() {
        // PDT is taken as seven hours behind GMT, so 13:30 becomes 20:30 UTC.
        assertEquals(996093000000L, Date.parse("25 Jul 2001 13:30 PDT"));
        // PST stays eight hours behind even in July, so noon becomes 20:00 UTC with no summer
        // shift.
        assertEquals(994017600000L, Date.parse("1 Jul 2001 12:00 PST"));
        // Subtracting +05:30 from 10:00 gives 04:30 GMT.
        assertEquals(Date.parse("Mon, 25 Apr 1977 04:30 GMT"), Date.parse("Mon, 25 Apr 1977 10:00 +05:30"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unparsableTextIsRefused() {
        // Foo is neither a month nor a zone name, so parsing throws.
        Date.parse("12 Foo 1999");
    }
}
