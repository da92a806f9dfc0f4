/*
 * Holds bytes written by a connected PipedOutputStream in a 1024-byte ring buffer: receive blocks
 * the writer while the buffer is full and read blocks the reader while it is empty. in is the next
 * slot to fill and is -1 when the buffer is empty, out is the next slot to read, and in==out means
 * full. Each side's connected flag decides whether a waiting call throws or returns end of stream.
 */
package java.io;

public class PipedInputStream extends InputStream 
{
	protected static final int PIPE_SIZE=1024;

	protected byte buffer[];

	PipedOutputStream outPipe;

	protected int in,out;

	boolean connected;

	static final String ALREADY_CONNECTED="Already Connected";

	public PipedInputStream()
	{
		buffer=new byte[PIPE_SIZE];

		in=-1;
	}

	public PipedInputStream(PipedOutputStream pos) throws IOException
	{
		if (pos.connected)
			throw new IOException(ALREADY_CONNECTED);

		buffer=new byte[PIPE_SIZE];
	
		in=-1;
		connected=true;
		pos.connected=true;

		outPipe=pos;
		pos.inPipe=this;
	}

	public synchronized int available()
		throws IOException
	{
		// With out=1000 and in=24 the data wraps, giving 1024-1000+24 = 48 bytes, and in==out
		// counts as a full buffer of 1024.
		if (in==-1)
			return(0);
		else
			return(out<in?in-out:PIPE_SIZE-out+in);
	}

	public void close()
		throws IOException 
	{
		closePipe(true);
	}

	synchronized void closePipe(boolean inPipe)
	{
		if (inPipe)
			connected=false;
		else
			outPipe.connected=false;

		notifyAll();
	}

	public void connect(PipedOutputStream pos) throws IOException
	{
		if (connected||pos.connected)
			throw new IOException(ALREADY_CONNECTED);
		else
		{
			connected=true;
			pos.connected=true;
			outPipe=pos;
			pos.inPipe=this;
		}
	}

	synchronized void doNotifyAll()
	{
		notifyAll();
	}

	public synchronized int read ( )
		throws IOException {
		// wait while the buffer is empty
		while (in<0)
		{
			if (!connected)
				throw new IOException("Stream Closed");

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

		int ret=buffer[out]&0xFF;

		out=(out+1)%PIPE_SIZE;

		// Reading the last byte marks the buffer empty again, so the next receive restarts filling
		// at out.
		if (out==in)
			in=-1;

		notifyAll();

		return(ret);
	}

    public synchronized int read(byte[] b, int off, int len) throws IOException{ 
     
    	return super.read(b,off,len); 
    }	

	protected synchronized void receive(int b)
		throws IOException
	{
		// wait while the buffer is full; a closed reader takes no more bytes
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

		if (in==-1)
			in=out;

		buffer[in]=(byte)b;

		in=(in+1)%PIPE_SIZE;

		notifyAll();
	}
}
