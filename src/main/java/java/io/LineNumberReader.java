package java.io;

/**
 * Counts line terminators seen so far; "\r\n" is treated as one terminator by remembering the
 * previous character in lastChar.
 */
public class LineNumberReader extends BufferedReader {
    int numOfLines;
    int numOfLinesAtMark;
    int lastChar;
    int lastCharAtMark;
    private char[] skipBuffer;
    
    public LineNumberReader(Reader in) {
        super(in);
    }

    public LineNumberReader(Reader in, int size) {
        super(in, size);
    }

    public int getLineNumber() {
        return numOfLines;
    }

    public void mark(int readAheadLimit) throws IOException {
	synchronized (lock) {
		// The count and the last char are saved alongside the buffer mark so reset() can restore
		// them together.
		super.mark(readAheadLimit);
		numOfLinesAtMark = numOfLines;
		lastCharAtMark = lastChar;
	}
    }

    public int read() throws IOException {
	synchronized (lock) {
		int c = super.read();
		// A '\n' right after '\r' belongs to the same terminator, so it is consumed without
		// counting another line.
		if (lastChar == '\r' && c == '\n') {
			c = super.read();
		}
		lastChar = c;
		if (c == '\r' || c == '\n') {
			numOfLines++;
			// Any terminator, '\r' or '\n', is reported to the caller as '\n'.
			return '\n';
		}
		return c;
	}
    }

    public int read(char cbuf[], int off, int len) throws IOException {
	synchronized (lock) {
		int size = super.read(cbuf, off, len);
		// At end of stream size is -1, so end is below off and the loop does not run.
		int end = off + size;
		int lastchar = lastChar;
		int lines = numOfLines;
		for (int i = off; i < end; i++) {
			char c = cbuf[i];
			// The '\n' of a "\r\n" pair is passed over so the pair counts once; the characters
			// themselves are returned unchanged.
			if (lastchar == '\r' && c == '\n') {
				lastchar = c;
				continue;
			}
			lastchar = c;
			if (c == '\r' || c == '\n') {
				lines++;
			}
		}
		lastChar = lastchar;
		numOfLines = lines;
		return size;
	}
    }

    @SuppressWarnings("deprecation")
    public String readLine() throws IOException {
	synchronized (lock) {
		String result = super.readLine();
		if (result != null) {
			numOfLines++;
		}
		// readLine consumes its own terminator, so no '\r' is left pending for the next read.
		lastChar = 0;
		return result;
	}
    }
    
    
    public void reset() throws IOException {
	synchronized (lock) {
		super.reset();
		// Rolls the line count and the last char back to their values at the last mark().
		numOfLines = numOfLinesAtMark;
		lastChar = lastCharAtMark;
	}
    }

    public void setLineNumber(int lineNumber) {
        numOfLines = lineNumber;
    }

    public long skip(long amount) throws IOException {
	synchronized (lock) {
		// The scratch buffer is created on first use and then reused for every later skip.
		if (skipBuffer == null) {
			skipBuffer = new char[64];
		}
		int skipped = 0;
		// Skips in chunks of at most 64 characters through read(), so skipped line breaks are
		// still counted.
		while (amount > skipBuffer.length) {
			int result = read(skipBuffer, 0, skipBuffer.length);
			if (result == -1) {
				return skipped;
			}
			amount -= result;
			skipped += result;
		}
		int result = read(skipBuffer, 0, (int)amount);
		// On end of stream only the characters actually skipped are reported.
		if (result == -1) {
			return skipped;
		} else {
			return skipped+result;
		}
	}
    }
}
