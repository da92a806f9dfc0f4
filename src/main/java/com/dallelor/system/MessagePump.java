package com.dallelor.system;

/**
 * MessagePump provides the interface to the system message pump used for communication and co-ordination
 * between the system components.
 */
public class MessagePump {

   // Handle to the system message pump
   private int handle = 0;

   public MessagePump() {
   }

   public boolean open() {
      handle = openMessagePump();
      // Zero from the native open means failure.
      return(handle == 0 ? false : true);
   }

   public void close() {
      // Clear the field before closing, so a second close or finalize passes zero instead of
      // closing the same handle twice.
      int handle = this.handle;
      this.handle = 0;
      closeMessagePump(handle);
   }

   /**
    * Gets a message from the system message pump.
    * @param type is the system message type to get
    * @return the system message if type matches
    * @fapi
    */
   public SystemMsg getMessage(int type) {
      return getMessage(type, type);
   }

   /**
    * Gets a message from the system message pump.
    * @param minimumType smallest system message type to get
    * @param maximumType largest system message type to get
    * @return the system message if type matches
    * @eapi
    */
   public SystemMsg getMessage(int minimumType, int maximumType) {
      SystemMsg result = null;
      // Blocks until a message in range arrives; others are posted back, which may reorder them
      // relative to later messages.
      while (result == null) {
         result = getMessage();
         if (result.type >= minimumType && result.type <= maximumType)
            break;

         // Put messages of other types back on the pump
         this.postMessage(result);
         result = null;
      }
      return(result);
   }


   /**
    * Gets a message from the system message pump.
    * @return the system message
    * @eapi
    */
   public SystemMsg getMessage() {
      int length;
      byte m[];

      // Retry until a whole frame arrives: 24 header bytes, then the payload length read from
      // offset 20.
      do {
         do {
            m = getSystemMsg(this.handle);
         } while (m.length < 24);

         // Header layout: owner at 0, id at 4, time at 8 (8 bytes), type at 16, payload length at
         // 20, payload from 24.
         length = ArrayUtils.getInt(m, 20);

      } while (m.length < (24 + length));

      SystemMsg result = new SystemMsg();
      result.owner     = ArrayUtils.getInt(m, 0);
      result.id        = ArrayUtils.getInt(m, 4);
      result.time      = ArrayUtils.getLong(m, 8);
      result.type      = ArrayUtils.getInt(m, 16);
      result.msg       = new byte[length];

      ArrayUtils.arraycopy(m, 24, result.msg, 0, length);

      return(result);
   }

   /**
    * Puts or posts a message to the system message pump.
    * @param message is the system message to be process by the system message pump
    * @return true if the message was posted
    * @eapi
    */
   public boolean postMessage(SystemMsg message) {
      // Builds the same 24-byte header getMessage parses; for a 10-byte payload the buffer is 34
      // bytes.
      byte[] buffer = new byte[24 + message.msg.length];
      ArrayUtils.setInt(buffer, 0, message.owner);
      ArrayUtils.setInt(buffer, 4, message.id);
      ArrayUtils.setLong(buffer, 8, message.time);
      ArrayUtils.setInt(buffer, 16, message.type);
      ArrayUtils.setInt(buffer, 20, message.msg.length);
      ArrayUtils.arraycopy(message.msg, 0, buffer, 24, message.msg.length);

      return(putSystemMsg(this.handle, buffer));
   }

   protected void finalize() throws Throwable {
      // Closes before the superclass finalizer so the native pump handle is not leaked.
      this.close();
      super.finalize();
   }

   private static native int openMessagePump();
   private static native void closeMessagePump(int handle);
   private static native byte[] getSystemMsg(int handle);
   private static native boolean putSystemMsg(int handle, byte[] message);
}
