package java.io;

import com.dallelor.system.ArrayUtils;

/**
 * Splits input into words, numbers, quoted strings and single ordinary characters by looking up
 * each character's low 8 bits in a 256-entry table of class flags. One character of lookahead is
 * kept in oopsChar between calls.
 */
public class StreamTokenizer {

    /** After calling nextToken, this field will contain the type of the
     * token just read. -4 means no token has been read yet. */
    public int ttype = -4;

    /** A constant indicating non-numeric end of input has been reached. */
    public static final int TT_EOF = -1;

    /** A constant indicating end of line. */
    public static final int TT_EOL = '\n';

    /** A constant indicating that a word token has been read. */
    public static final int TT_WORD = -3;

    /** A constant indicating that a number token has been read. */
    public static final int TT_NUMBER = -2;

    /** After calling nextToken, if ttype is TT_WORD or a quote character,
     * this field will contain the string representation of the token just
     * read. */
    public String sval;

    /** If ttype is TT_NUMBER, this field will contain the numeric value of
     * the token just read. */
    public double nval;

    private byte[] tokenTable;

    /**
     * Class flags are single bits so one table entry can carry several of them, e.g. parseNumbers
     * ORs NUMBER into an entry without clearing its other flags.
     */
    private static final byte ALPHABETIC = 0x01;
    private static final byte WHITESPACE = 0x02;
    private static final byte COMMENT    = 0x04;
    private static final byte QUOTE      = 0x08;
    private static final byte NUMBER     = 0x10;
  
    /** A flag indicating whether a 'end-of-line' is significant and therefore
     * should be returned as a token by <code>nextToken()</code>. */
    private boolean newLineMode;

    /** A flag indicating whether or not a slash should be handled as the 
     * start of a comment. Should it be followed by another slash, the rest 
     * of the line will be skipped. */
    private boolean slashSlashMode;

    /** A flag indicating whether or not a slash should be handled as the
     * start of a comment. Should it be followed by a star, all subsequent
     * characters up to and including a star-slash will be skipped. */
    private boolean slashStarMode;

    /** A flag indicating whether or not an 'upper' case token should be
     * transformed to lower case. */
    private boolean lowerCaseMode;

    /** A character stream from which text will be parsed. */
    private LineNumberReader in;

    /** A flag indicating whether or not nextToken() should return the same 
     * token twice. */
    private boolean pushed;

    /**
     * Shared scratch buffer for building token text and for toString. Calling toString clears any
     * token text still held in it.
     */
    private StringBuffer buffer;

    /** A character read ahead and not yet consumed, or -1 if there is none. */
    private int oopsChar = -1;
    
    private static final String TOKEN_STR = "Token[";
    private static final String EOF_STR   = "EOF";
    private static final String EOL_STR   = "EOL";
    private static final String N_STR     = "n=";
    private static final String LINE_STR  = "], line ";

    
    /**
     * Constructor reading from an InputStream.
     */
    public StreamTokenizer(InputStream is) {
        super();
        in = new LineNumberReader(new InputStreamReader(is));
        // The table must be built before any setter runs, because commentChar and the others write
        // straight into tokenTable.
        initTable();
    }
  
    /**
     * Constructor
     */
    public StreamTokenizer(Reader r) {
        super();
        // An existing LineNumberReader is used as is, so lineno() reports that reader's own count.
        if (r instanceof LineNumberReader) {
            in = (LineNumberReader)r;
        } else {
            in = new LineNumberReader(r);
        }
        initTable();
    }
  
    /**
     * Sets the comment character to ch. 
     */
    public void commentChar(int ch) {
        synchronized(this) {
            // Values outside 0..255 are ignored; the table has only 256 entries.
            if (ch > -1 && ch < 256)
                tokenTable[ch] = COMMENT;
        }
    }

    /**
     * Whether or not to consider EOL characters as significant.
     */
    public void eolIsSignificant(boolean flag) {
        newLineMode = flag;
    }

    
    /**
     * Initialize the character type table and such.
     */
    private void initTable() {
        buffer = new StringBuffer();
        // The second argument of arrayFill is exclusive, so 'A' up to '[' covers A..Z, 'a' up to
        // '{' covers a..z, and 0 up to '!' covers every control character and the space.
        byte[] transitionTable = new byte[256];
        ArrayUtils.arrayFill(transitionTable,'A','[',ALPHABETIC);
        ArrayUtils.arrayFill(transitionTable,'a','{',ALPHABETIC);
        ArrayUtils.arrayFill(transitionTable,0,'!',WHITESPACE);
        transitionTable['/'] = COMMENT;
        transitionTable['\''] = QUOTE;
        transitionTable['\"'] = QUOTE;
        tokenTable = transitionTable;
        // Digits, '-' and '.' get the NUMBER flag here, so a fresh tokenizer parses numbers.
        parseNumbers();
    }
    
    
    /**
     * Returns the current line number.
     */
    public int lineno() {
        return in.getLineNumber();
    }

    
    /**
     * Sets the flag indicating lower case mode.
     */
    public void lowerCaseMode(boolean fl) {
        lowerCaseMode = fl;
    }

    
    /**
     * Parses the next token and returns its type.
     */
    public int nextToken() throws IOException {
        synchronized(this) {
            if (pushed) {
                pushed = false;
                return ttype;
            }
            // The reader is copied into a local so each loop pass avoids a field load.
            LineNumberReader in = this.in;
            int c,ttype;
            byte tableVal;
    
            do {
                // A character read ahead by an earlier scan or comment check is consumed before
                // the stream is read again.
                if (oopsChar != -1) {
                    c = oopsChar;
                    oopsChar = -1;
                } else {
                    c = in.read();
                }
                if (c == -1) {
                    ttype = TT_EOF;
                    return this.ttype = ttype;
                } else if (c == '\n' && newLineMode) {
                    ttype = TT_EOL;
                    return this.ttype = ttype;
                }
                ttype = c;
                tableVal = classOf(c);
                if (ttype == '/') {
                    if (slashSlashMode || slashStarMode) {
                        // The character after '/' is read ahead. If it starts no comment, it
                        // stays in oopsChar and is handed out first on the next read.
                        oopsChar = in.read();
                        if (oopsChar == '/' && slashSlashMode) {
                            /* consume until newline */
                            oopsChar = '\n';
                            tableVal = WHITESPACE;
                            in.readLine();
                        } else if (oopsChar == '*' && slashStarMode) {
                            oopsChar = -1;
                            // consume until the closing star-slash
                            for (;;) {
                                int a;
                                if (oopsChar == -1) {
                                    a = in.read();
                                } else {
                                    a = oopsChar;
                                    oopsChar = -1;
                                }
                                if (a == -1) {
                                    // A slash-star comment that never closes ends the input with
                                    // TT_EOF.
                                    ttype = TT_EOF;
                                    return this.ttype = ttype;
                                } else if (a == '*') {
                                    int b = in.read();
                                    if (b == '/') {
                                        /* skip and treat as whitespace. */
                                        tableVal = WHITESPACE;
                                        break;
                                    } else {
                                        /* continue, but save for parsing. */
                                        oopsChar = b;
                                    }
                                }
                            }
                        }
                    }
                }
                // This also runs for '/' after the slash checks above. By default '/' is marked
                // COMMENT, so a single '/' still starts a line comment.
                if ((tableVal & COMMENT) != 0) {
                    oopsChar = '\n';
                    tableVal = WHITESPACE;
                    in.readLine();
                }
            } while ((tableVal & WHITESPACE) != 0);
    
            StringBuffer buf = this.buffer;
            // The buffer is cleared before each token because it is shared with toString.
            buf.setLength(0);

            if ((tableVal & NUMBER) != 0) {
                // The first character is fed back through oopsChar so the loop below appends it
                // too. The first character that does not match is left in oopsChar for the next
                // call.
                oopsChar = ttype;
                do {
                    buf.append((char)oopsChar);
                    oopsChar = in.read();
                } while (oopsChar != -1 && (classOf(oopsChar) & NUMBER) != 0);
                String s = buf.toString();
                try {
                    // Runs such as "-" or "1.2.3" do not parse as numbers and give 0.
                    nval = new Double(s).doubleValue();
                } catch (NumberFormatException e) {
                    // A malformed number is reported as TT_NUMBER with value 0 rather than as an
                    // error.
                    nval = 0;
                }
                ttype = TT_NUMBER;
            } else if ((tableVal & ALPHABETIC) != 0) {
                oopsChar = ttype;
                do {
                    buf.append((char)oopsChar);
                    oopsChar = in.read();
                } while (oopsChar != -1 && (classOf(oopsChar) & (ALPHABETIC|NUMBER)) != 0);
                sval = lowerCaseMode ? buf.toString().toLowerCase() : buf.toString();
                ttype = TT_WORD;
            } else if ((tableVal & QUOTE) != 0) {
                /* Strings are parsed in their entirety, ignoring anything
                   other than the delimiting quote until a (second) quote is
                   found. This string can have embedded C-style backslash 
                   sequences. 
                   A newline ends the string; it is kept for the next token. */
                for (int d = in.read(); d != ttype; d = in.read()) {
                    if (d == -1) {
                        // break out of loop & caller will not know string
                        // was terminated correctly.
                        break;
                    } else if (d == '\n') {
                        // An unclosed string stops at the end of the line, and the newline is
                        // given back so it can still become TT_EOL.
                        oopsChar = '\n';
                        break;
                    } else if (d == '\\') {
                        d = in.read();
                        if (d == -1) break;
                        switch (d) {
                        // 0x7, 0xC and 0xB are the BEL, form feed and vertical tab codes. Any
                        // other escaped character, such as a quote or a backslash, is kept as
                        // itself.
                        case 'a':  d = 0x7; break;
                        case 'b':  d = '\b'; break;
                        case 'f':  d = 0xC; break;
                        case 'n':  d = '\n'; break;
                        case 'r':  d = '\r'; break;
                        case 't':  d = '\t'; break;
                        case 'v':  d = 0xB; break;
                        default:
                            break;
                        }
                    }
                    buf.append((char)d);
                }
                sval = buf.toString();
            }
            // An ordinary character is returned as its code, e.g. '+' gives 43.
            return this.ttype = ttype;
        }
    }

    /**
     * The class flags of a character: its table entry, or ALPHABETIC for a char above 255, which
     * the table does not hold.
     */
    private byte classOf(int c) {
        return (c < 256) ? tokenTable[c] : ALPHABETIC;
    }

  
    /**
     * Specify that the given character is 'ordinary' - in other words the
     * tokenizer will ignore any syntactical structure when parsing it.
     */
    public void ordinaryChar(int ch) {
        synchronized(this) {
            if (ch > -1 && ch < 256)
                tokenTable[ch] = 0;
        }
    }

    
    /**
     * Specify that the given range of characters are 'ordinary'.
     */
    public void ordinaryChars(int low, int hi) {
        tableFill(low,hi,(byte)0);
    }

    
    /**
     * Specify that the parser should parse numbers.
     */
    public void parseNumbers() {
        synchronized(this) {
            byte[] transitionTable = this.tokenTable;
            for (int i = '0'; i < ':'; i++) {
                transitionTable[i] = (byte)(transitionTable[i] | NUMBER);
            }
            // '-' and '.' are number characters, so a lone "-" becomes TT_NUMBER with value 0.
            transitionTable['-'] = (byte)(transitionTable['-'] | NUMBER);
            transitionTable['.'] = (byte)(transitionTable['.'] | NUMBER);
            this.tokenTable = transitionTable;
        }
    }

    /**
     * Causes the next call to nextToken to return the same token.
     */
    public void pushBack() {
        // Only the type is kept. sval and nval are not restored, and pushing back twice still
        // repeats the token only once.
        pushed = true;
    }

    /**
     * Specify that the parser should treat the given character as quote.
     */
    public void quoteChar(int ch) {
        synchronized(this) {
            if (ch > -1 && ch < 256)
                tokenTable[ch] = QUOTE;
    }
    }

    /**
     * Resets tokenizer "syntax" tables so that all input is considered to be
     * ordinary.
     */
    public void resetSyntax() {
        synchronized(this) {
            // This also clears the number flags set by the constructor.
            ArrayUtils.arrayFill(tokenTable,0,256,(byte)0);
        }
    }

  
    /**
     * Configures if "//" should be handled as the start of a comment. 
     * Further characters will be ignored until the end of the line has been
     * reached.
     */
    public void slashSlashComments(boolean fl) {
        slashSlashMode = fl;
    }
  
    /**
     * Configures if slash-star comments are recognized and stripped out.
     */
    public void slashStarComments(boolean flag) {
        slashStarMode = flag;
    }

  
    /**
     * Fill a range in the token table with a given value.
     */
    private void tableFill(int lowerBound, int upperBound, byte value) {
        synchronized(this) {
            if (lowerBound < 0) {
                lowerBound = 0;
            }
            if (upperBound > 255) {
                upperBound = 255;
            }
            // The upper bound is inclusive for callers, so one is added to meet arrayFill's
            // exclusive end.
            ArrayUtils.arrayFill(tokenTable,lowerBound,upperBound+1,value);
        }
    }

  
    /**
     * Returns a string representation of the last token.
     */
    public String toString() {
        synchronized(this) {
            // Uses the shared token buffer, so calling this wipes its contents.
            StringBuffer buf = this.buffer;
            buf.setLength(0);
            buf.append(TOKEN_STR);
            int ttype = this.ttype;
            if (ttype == TT_EOF) {
                buf.append(EOF_STR);
            } else if (ttype == TT_EOL) {
                buf.append(EOL_STR);
            } else if (ttype == TT_WORD) {
                buf.append(sval);
            } else if (ttype == TT_NUMBER) {
                buf.append(N_STR);
                buf.append(nval);
            } else {
                buf.append('\'');
                // A quote-delimited string also lands here, so only its quote character is shown,
                // not sval.
                buf.append((char)ttype);
                buf.append('\'');
            }
            buf.append(LINE_STR);
            buf.append(in.getLineNumber());
            return buf.toString();
        }
    }

  
    /**
     * Specify that the given range of characters are whitespace, which
     * separates tokens and is otherwise skipped.
     */
    public void whitespaceChars(int low, int hi) {
        tableFill(low,hi,WHITESPACE);
    }

    
    /**
     * Specify that the given range of characters are word characters.
     */
    public void wordChars(int low, int hi) {
        tableFill(low,hi,ALPHABETIC);
    }

}
