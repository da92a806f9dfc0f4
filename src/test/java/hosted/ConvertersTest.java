package hosted;

import static org.junit.Assert.*;

import com.dallelor.io.ByteToCharConverter;
import com.dallelor.io.CharToByteConverter;
import com.dallelor.io.CharToByteUTF8;
import com.dallelor.system.JANOS;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.DataOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import org.junit.Test;

public class ConvertersTest {

    @Test
    public void utf8ByNameEncodesAndDecodes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(bytes, "UTF8");
        w.write("a\u00e9\u20ac");
        w.flush();
        byte[] b = bytes.toByteArray();
        assertArrayEquals(new byte[] {'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC}, b);

        char[] chars = new char[3];
        int n = ByteToCharConverter.getConverter("UTF8").convert(b, 0, b.length, chars, 0, chars.length);
        assertEquals("a\u00e9\u20ac", new String(chars, 0, n));
    }

    @Test
    public void aDigitNameIsAnIsoName() {
        assertEquals("ISO8859_1", CharToByteConverter.getConverter("8859_1").getName());
        assertSame(ByteToCharConverter.getConverter("8859_1"), ByteToCharConverter.getConverter("ISO8859_1"));
    }

    @Test
    public void anUnknownEncodingIsRefused() {
        assertNull(CharToByteConverter.getConverter("EBCDIC"));
        assertNull(ByteToCharConverter.getConverter("EBCDIC"));
        try {
            new OutputStreamWriter(new ByteArrayOutputStream(), "EBCDIC");
            fail();
        } catch (UnsupportedEncodingException expected) {
        }
    }

    @Test
    public void bothDefaultsComeFromOneRegistryKey() {
        // the defaults are read once per VM, so this is their first use here
        assertTrue(JANOS.setRegistryString("props/file.encoding", "UTF8"));
        try {
            assertEquals("UTF8", CharToByteConverter.getDefaultConverter().getName());
            assertEquals("UTF8", ByteToCharConverter.getDefaultConverter().getName());
        } finally {
            JANOS.setRegistryString("props/file.encoding", null);
        }
    }

    @Test
    public void writeUsesModifiedUtf8WithALengthPrefix() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals(5, CharToByteUTF8.write("a\u0000", new DataOutputStream(bytes)));
        assertArrayEquals(new byte[] {0, 3, 'a', (byte) 0xC0, (byte) 0x80}, bytes.toByteArray());
    }

    @Test
    public void isoConversionOutsideTheOutputFails() throws Exception {
        char[] in = "abcd".toCharArray();
        try {
            CharToByteConverter.getConverter("ISO8859_1").convert(in, 0, 4, new byte[2], 0, 2);
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void utf8DecoderKeepsASequenceSplitBetweenCalls() throws Exception {
        ByteToCharConverter utf8 = ByteToCharConverter.getConverter("UTF8");
        byte[] euro = {(byte) 0xE2, (byte) 0x82, (byte) 0xAC, (byte) 0xC3, 'x'};
        char[] out = new char[4];
        assertEquals(0, utf8.convert(euro, 0, 2, out, 0, 4));
        assertEquals(2, utf8.convert(euro, 2, 5, out, 0, 4));
        assertEquals('\u20ac', out[0]);
        assertEquals('?', out[1]);
    }

    @Test
    public void utf8FlushDropsAPendingSequence() throws Exception {
        ByteToCharConverter utf8 = ByteToCharConverter.getConverter("UTF8");
        char[] out = new char[1];
        assertEquals(0, utf8.convert(new byte[] {(byte) 0xC3}, 0, 1, out, 0, 1));
        utf8.flush(out, 0, 0);
        assertEquals(1, utf8.convert(new byte[] {'A'}, 0, 1, out, 0, 1));
        assertEquals('A', out[0]);
    }

    @Test
    public void utf8FlushWithRoomRefusesOnlyAPendingSequence() throws Exception {
        ByteToCharConverter utf8 = ByteToCharConverter.getConverter("UTF8");
        char[] out = new char[2];
        assertEquals(1, utf8.convert(new byte[] {'A'}, 0, 1, out, 0, 2));
        assertEquals(0, utf8.flush(out, 1, 2));
        assertEquals(0, utf8.convert(new byte[] {(byte) 0xC3}, 0, 1, out, 0, 2));
        try {
            utf8.flush(out, 0, 2);
            fail();
        } catch (CharConversionException expected) {
        }
    }

    @Test
    public void utf8MaxCharCountCoversEveryCharConvertWrites() throws Exception {
        ByteToCharConverter utf8 = ByteToCharConverter.getConverter("UTF8");
        byte[][] inputs = {{(byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80, 'A', 'B'}, {(byte) 0x80, (byte) 0x80, 'A'}};
        String[] expected = {"??AB", "?A"};
        for (int i = 0; i < inputs.length; i++) {
            char[] out = new char[utf8.getMaxCharCount(inputs[i], 0, inputs[i].length)];
            utf8.flush(out, 0, 0);
            assertEquals(expected[i], new String(out, 0, utf8.convert(inputs[i], 0, inputs[i].length, out, 0, out.length)));
        }
    }
}
