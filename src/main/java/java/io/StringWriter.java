package java.io;

/**
 * Gathers all output in a StringBuffer held in memory. close and flush do nothing, so writing
 * after close still works.
 */
public class StringWriter extends Writer {

  private StringBuffer buffer;
  
  /**
   * Creates a new StringWriter
   */
  public StringWriter() {
    buffer = new StringBuffer();
  }
  
  /**
   * Creates a new StringWriter with a StringBuffer with an initial length
   */
  public StringWriter(int len) {
    buffer = new StringBuffer(len);
  }
  
  /**
   * Closes the stream. Has no effect.
   */
  public void close() { }
  
  /**
   * Flushes the stream. Has no effect.
   */
  public void flush() { }
  
  /**
   * Returns the underlying StringBuffer.
   */
  public StringBuffer getBuffer() { return buffer; }
  
  /**
   * Returns a String representation of the underlying StringBuffer.
   */
  public String toString() { return buffer.toString(); }
  
  public void write(int c) { buffer.append((char)c); }

  public void write(String s) { buffer.append(s); }
  
  public void write(String s, int start, int len) {
    // Copied into a temporary array because StringBuffer.append takes a char range only from an
    // array.
    char[] buffer = new char[len];
    s.getChars(start,start + len,buffer,0);
    this.buffer.append(buffer,0,len);
  }

  public void write(char[] c, int start, int len) {
    buffer.append(c,start,len);
  }
  
}
