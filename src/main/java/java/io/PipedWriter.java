package java.io;

public class PipedWriter extends Writer
{
	boolean connected;

	PipedReader inPipe;

	public PipedWriter()
	{}

	public PipedWriter(PipedReader pr) throws IOException
	{
		if (pr.connected)
			throw new IOException("Already Connected");
		else
		{
			connected=true;
			pr.connected=true;

			inPipe=pr;
			pr.outPipe=this;
		}
	}

	/**
	 * Clears this writer's flag and wakes a waiting reader, which returns -1 once its buffer
	 * drains.
	 */
	public void close()
		throws IOException
	{
     	// We must lock so that the completion of the close operation is
     	// never allowed while another thread is trying to write.
        synchronized (lock) 
        {
			connected=false;
			if (inPipe != null)
				inPipe.doNotifyAll();
		}			
	}

	public void connect(PipedReader pr) throws IOException
	{
      	// We must lock so that the completion of the connect operation is
      	// never allowed while another thread is trying to write or close.
		synchronized (lock) 
		{
			if (connected||pr.connected)
				throw new IOException("Already Connected");
			else
			{
				connected=true;
				pr.connected=true;
				inPipe=pr;
				pr.outPipe=this;
			}
		}			
	}

	/**
	 * Chars are already in the reader's buffer, so this only wakes a waiting reader.
	 */
	public void flush()
		throws IOException
	{
     	// We must lock so that the completion of the flush operation is
     	// never allowed while another thread is operating on the
        // buffers.
		synchronized (lock) 
		{
			inPipe.doNotifyAll();
		}			
	}

	/**
	 * Holds lock while delivering chars one at a time. Each char may block while the reader's
	 * buffer is full.
	 */
	public void write(char cbuf[], int off, int len) 
		throws IOException
    {
      	// We must lock so that the completion of the write operation is
      	// never allowed while another thread is operating on the
      	// buffers.
		synchronized (lock) 
		{
			for (int idx=0; idx < len; idx++) 
            	writeChar(cbuf[off+idx]);
        }
	}

	private void writeChar(int c)
	    throws IOException
    {
    	// Throws if the writer is closed or was never connected.
    	if (connected)
            inPipe.receive(c);
		else
			throw new IOException("Stream Closed");
    }    
}
