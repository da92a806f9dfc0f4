/*
 * Carries the exception that aborted a write, reporting it as the cause and appending its text to
 * the message when one is present.
 */
package java.io;

public class WriteAbortedException extends ObjectStreamException {
  
  private static final long serialVersionUID = -3326426625597282442L;

  /**
   * The root cause for this Exception
   */
  public Exception detail;
  
  /**
   * Creates new WriteAbortedException
   */
  public WriteAbortedException(String msg, Exception rootCause) {
    super(msg);
    detail = rootCause;
  }
  
  public Throwable getCause() {
    return detail;
  }
  
  public String getMessage() {
    if (detail == null) {
      return super.getMessage();
    } else {
      // A base message "aborted" and a detail printing as "X" give "aborted; X".
      StringBuffer buf = new StringBuffer();
      buf.append(super.getMessage());
      buf.append("; ");
      buf.append(detail.toString());
      return buf.toString();
    }
  }
  
}
