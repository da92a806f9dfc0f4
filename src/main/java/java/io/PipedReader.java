package java.io;

/**
 * Same ring buffer as PipedInputStream but holding chars: in is -1 when empty, and in==out means
 * full.
 */
public class PipedReader extends Reader
{
	protected static final int PIPE_SIZE=1024;

	protected char buffer[];

	PipedWriter outPipe;

	protected int in,out;

	boolean connected;

	public PipedReader()
	{
		buffer=new char[PIPE_SIZE];

		in=-1;
	}

	public PipedReader(PipedWriter pw) throws IOException
	{
		if (pw.connected)
			throw new IOException("Already Connected");

		buffer=new char[PIPE_SIZE];
	
		in=-1;
		connected=true;
		pw.connected=true;

		outPipe=pw;
		pw.inPipe=this;
	}

	public void close()
		throws IOException
	{
       	// We must lock so that the completion of the close operation is
      	// never allowed while another thread is trying to write.
		synchronized(lock)
		{
        	// Buffered chars are discarded and connected is cleared. A writer waiting on a full
        	// buffer is woken and gets its IOException.
        	in=-1;
			connected=false;
			notifyAll();
		}
	}

	public void connect(PipedWriter outPipe) throws IOException
	{
      	// We must lock so that the completion of the connect operation is
      	// never allowed while another thread is trying to write or close.
		synchronized(lock)
		{
			if (connected||outPipe.connected)
				throw new IOException("Already Connected");
			else
			{
				connected=true;
				outPipe.connected=true;
				this.outPipe=outPipe;
				outPipe.inPipe=this;
			}
		}
	}
    
	/**
	 * wait and notifyAll here act on this while holding lock, so they need lock to be this object.
	 */
	void doNotifyAll()
	{
		synchronized(lock)
		{
        	notifyAll();
		}
	}

	/**
	 * Blocks until len chars arrive or the stream ends. Returns the count read so far at end of
	 * stream, -1 if no chars were read, and 0 when len <= 0.
	 */
	public int read(char cbuf[], int off, int len) 
	throws IOException 
	{
        int readCharacter;
    
		synchronized(lock)
		{
            if (len > 0) {                
                for (int dst=0; dst < len; dst++) {
                    readCharacter = readChar();
                    if (readCharacter != -1)
                        cbuf[off + dst] = (char) readCharacter;
                    else if (dst == 0) 
                        return -1;
                    else
                        return dst;
                }
                  return len;
            } 
            else 
            	return 0;
        }
    }

    private int readChar()
		throws IOException
	{
		synchronized(lock)
		{
			// wait while the buffer is empty
			while (in<0)
			{
				if (!connected)
					throw new IOException("Stream Closed");

				// The writer has closed and the buffer is empty, so this returns end of stream.
				if (!outPipe.connected)
					return(-1);

				try
				{
					wait();
				}
				catch (InterruptedException ie)
				{
					throw new InterruptedIOException();
				}
			}

			// The mask keeps the value in 0..65535 so it cannot be mistaken for -1.
			int ret=buffer[out]&0xFFFF;

			out=(out+1)%PIPE_SIZE;

			// The last char has been taken, so the buffer is marked empty.
			if (out==in)
				in=-1;

			notifyAll();
			return(ret);
		}
	}

	/**
	 * Blocks while the buffer is full. Throws once this reader is closed.
	 */
	void receive(int ch)
		throws IOException
	{
		synchronized(lock)
		{
			// wait while the buffer is full; a closed reader takes no more chars
			while (in==out || !connected)
			{
				if (!connected)
					throw new IOException("Stream Closed");

				try
				{
					wait();
				}
				catch (InterruptedException ie)
				{
					throw new InterruptedIOException();
				}
			}

			// The first char after the buffer empties goes in at the read position.
			if (in==-1)
				in=out;

			buffer[in]=(char)ch;

			in=(in+1)%PIPE_SIZE;

			notifyAll();
		}
	}
}
