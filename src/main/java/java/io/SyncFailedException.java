package java.io;

/**
 * Signals thrown if the 'sync' operation fails.
 */
public class SyncFailedException extends IOException {
  
  /**
   * Fixed serialization id, so serialized forms stay compatible across builds.
   */
  private static final long serialVersionUID = -2353342684412443330L;

  /**
   * Creates a new SyncFailedException with no message
   */
  public SyncFailedException() {
    super();
  }

  /**
   * Creates a new SyncFailedException with the specified message
   */
  public SyncFailedException(String msg) {
    super(msg);
  }
  
}
