package hosted;

import static org.junit.Assert.*;

import java.util.Date;
import org.junit.Test;

public class DateTest {

    @Test
    public void fieldsParseAndUtc() {
        Date d = new Date(99, 11, 31, 23, 59, 58);
        assertEquals(99, d.getYear());
        assertEquals(11, d.getMonth());
        assertEquals(31, d.getDate());
        assertEquals(58, d.getSeconds());
        assertEquals(915148800000L, Date.UTC(99, 0, 1, 0, 0, 0));
        assertEquals(808234200000L, Date.parse("Sat, 12 Aug 1995 13:30:00 GMT"));
        assertEquals("1 Jan 1970 00:00:00 GMT", new Date(0).toGMTString());
    }

    @Test
    public void settersCarryIntoTheNextField() {
        Date d = new Date(100, 0, 31);
        d.setDate(32);
        assertEquals(1, d.getMonth());
        assertEquals(1, d.getDate());
    }

    @Test
    public void aTwoLetterWordIsComparedOnlyToNamesItCanMatch() {
        assertEquals(Date.parse("1 Jan 1999"), Date.parse("1 Jan 1999 UT"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unparsableTextIsRefused() {
        Date.parse("12 Foo 1999");
    }
}
