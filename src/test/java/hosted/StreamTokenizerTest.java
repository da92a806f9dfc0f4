/*
 * Checks the platform StreamTokenizer on words, numbers, quoted strings with escapes, line ends,
 * case lowering, characters above 255 and both comment styles. Each test tokenizes a short string
 * through a StringReader and compares token types and values, and words gathers the word texts for
 * the comment cases.
 */
package hosted;

import static org.junit.Assert.*;

import java.io.StreamTokenizer;
import java.io.StringReader;
import org.junit.Test;

public class StreamTokenizerTest {

    @Test
    public void wordsNumbersQuotesAndLines() throws Exception {
        // The Java escape hands the reader a backslash and a t inside the quotes, which the
        // tokenizer turns into a tab.
        StreamTokenizer t = new StreamTokenizer(new StringReader("relay 12.5 'on\\toff' +\nnext"));
        t.eolIsSignificant(true);
        assertEquals(StreamTokenizer.TT_WORD, t.nextToken());
        assertEquals("relay", t.sval);
        assertEquals(StreamTokenizer.TT_NUMBER, t.nextToken());
        assertEquals(12.5, t.nval, 0);
        // A quoted string comes back with the quote character as its type and its text in sval.
        assertEquals('\'', t.nextToken());
        assertEquals("on\toff", t.sval);
        // A plus sign is an ordinary character, so it is its own token rather than part of a
        // number.
        assertEquals('+', t.nextToken());
        assertEquals(StreamTokenizer.TT_EOL, t.nextToken());
        assertEquals(1, t.lineno());
        assertEquals(StreamTokenizer.TT_WORD, t.nextToken());
        assertEquals(StreamTokenizer.TT_EOF, t.nextToken());
    }

    @Test
    public void lowerCaseModeLowersWords() throws Exception {
        StreamTokenizer t = new StreamTokenizer(new StringReader("Relay ON"));
        // The mode applies to words read while it is on; turning it off leaves the next word as
        // written.
        t.lowerCaseMode(true);
        t.nextToken();
        assertEquals("relay", t.sval);
        t.lowerCaseMode(false);
        t.nextToken();
        assertEquals("ON", t.sval);
    }

    @Test
    public void charsAbove255AreAlphabetic() throws Exception {
        // Characters above 255 count as word characters, so they join the letters around them into
        // one word.
        StreamTokenizer t = new StreamTokenizer(new StringReader("\u014Csaka a\u0120b"));
        assertEquals(StreamTokenizer.TT_WORD, t.nextToken());
        assertEquals("\u014Csaka", t.sval);
        assertEquals(StreamTokenizer.TT_WORD, t.nextToken());
        assertEquals("a\u0120b", t.sval);
    }

    @Test
    public void commentsAreSkipped() throws Exception {
        assertEquals("ace", words("a /* b */ c\ne", false));
        assertEquals("ace", words("a\nc // d\ne", true));
    }

    @Test
    public void bothCommentStylesTogether() throws Exception {
        StreamTokenizer t = new StreamTokenizer(new StringReader("x // one\ny /* two\n */ z / w"));
        // Without this, a slash keeps its default role as a line comment start, and the lone slash
        // before w would hide w.
        t.ordinaryChar('/');
        t.slashSlashComments(true);
        t.slashStarComments(true);
        StringBuilder tokens = new StringBuilder();
        while (t.nextToken() != StreamTokenizer.TT_EOF) {
            tokens.append(t.ttype == StreamTokenizer.TT_WORD ? t.sval : String.valueOf((char) t.ttype));
        }
        // Both comments vanish, including the one spanning a line break, while the lone slash
        // stays a token.
        assertEquals("xyz/w", tokens.toString());
    }

    static String words(String text, boolean slashSlash) throws Exception {
        StreamTokenizer t = new StreamTokenizer(new StringReader(text));
        t.slashStarComments(!slashSlash);
        t.slashSlashComments(slashSlash);
        StringBuilder words = new StringBuilder();
        while (t.nextToken() != StreamTokenizer.TT_EOF) {
            // sval is null for non-word tokens and appending null adds the text null, so any
            // comment sign left as a token would break the expected string.
            words.append(t.sval);
        }
        return words.toString();
    }
}
