package java.io;

public class OptionalDataException extends ObjectStreamException
{
	private static final long serialVersionUID=-8011121865681257820L;

    public int length; // Number of bytes of primitive data available 
    public boolean eof;  // end of stream reached 

    /**
     * Primitive data is waiting: length counts its bytes and eof is false.
     */
    OptionalDataException(int len)
    {
        super();
        length=len;
        eof=false;
    }

    /**
     * length is always 0 here.
     */
    OptionalDataException(boolean eofBoolean)
    {
        super();
        eof=eofBoolean;
        length=0;
    }
}
