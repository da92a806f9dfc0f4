package java.io;

public class StringReader extends Reader {

  /**
   * The String from which to read
   */
  private String buffer;

  /**
   * The position of the next char to read
   */
  private int pos;

  /**
   * The number of characters in the buffer String
   */
  private int count;

  /**
   * The index of the mark
   */
  private int markedPos;

  /**
   * Creates a new StringReader wrapping around the given String.
   */
  public StringReader(String s) {
    buffer = s;
    count = s.length();
  }
  
  /**
   * Closes the StringReader.
   */
  public void close() {
    synchronized(lock) {
      // A negative pos marks the reader closed. The read methods and skip test it and throw.
      pos = -1;
    }
  }
  
  public void mark(int readAheadLimit) throws IOException {
    synchronized(lock) {
      // The read-ahead limit is ignored, since the whole String stays available.
      markedPos = pos;
    }
  }

  public boolean markSupported() { return true; }

  /**
   * Reads the next character of data.
   * @return the next character of data, or -1 for EOF
   */
  public int read() throws IOException {
    synchronized(lock){
      // Maps the state to a case: -1 for closed, 0 for data left, 1 for end of input.
      switch (pos < 0 ? -1 : pos < count ? 0 : 1) {
      case -1:
	throw new IOException("Stream Closed");
      case 0:
	return buffer.charAt(pos++);
      case 1:
	return -1;
      default:
	return -1;
      }
    }
  }

  
  /**
   * Reads len characters into the given char[].
   * @param buffer	The char buffer into which the data is read
   * @param start	The start offset of the data
   * @param len		The maximum number of characters to read
   * @return   the number of characters actually read, or -1 for EOF
   */
  public int read(char[] buffer, int start, int len) throws IOException {
    synchronized(lock) {
      int i = pos;
      if (i < 0) throw new IOException("Stream Closed");
      int rem = count - i;
      if (rem > 0) {
        if (rem > len) rem = len;
        this.buffer.getChars(i,i+rem,buffer,start);
        pos = i + rem;
        return rem;
      }
      return -1;
    }
  }
  
  /**
   * Returns whether the stream is ready for reading.
   */
  public boolean ready() {
    // Strings are always ready for reading.
    return true;
  }
  
  /**
   * Resets the current position to the mark.
   */
  public void reset() throws IOException {
    synchronized(lock) {
      // Also restores a closed reader if the mark is later reset. Without a mark, the position
      // goes back to 0.
      pos = markedPos;
    }
  }
  
  public long skip(long n) throws IOException {
    synchronized(lock) {
      if (n <= 0) return 0;
      int i = pos;
      if (i < 0) throw new IOException("Stream Closed");
      // pos and i are equal here, and the result never runs past count.
      long skipped = count - pos;
      if (skipped > n) skipped = n;
      pos = i + (int)skipped;
      return skipped;
    }
  }

}
