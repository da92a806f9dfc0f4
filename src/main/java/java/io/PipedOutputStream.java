/*
 * Hands each written byte straight to the connected PipedInputStream's receive, which may block
 * until the reader makes room. Arrays go through OutputStream.write one byte at a time.
 */
package java.io;

public class PipedOutputStream extends OutputStream
{
	boolean connected;

	PipedInputStream inPipe;

	public PipedOutputStream()
	{}

	public PipedOutputStream(PipedInputStream pis) throws IOException
	{
		if (pis.connected)
			throw new IOException("Already Connected");
		else
		{
			connected=true;
			pis.connected=true;

			inPipe=pis;
			pis.outPipe=this;
		}
	}

	public void close()
		throws IOException
	{
		// Clears this writer's flag through the reader and wakes it, so the reader returns -1 once
		// its buffer drains.
		inPipe.closePipe(false);
	}

	public void connect(PipedInputStream pis) throws IOException
	{
		if (connected||pis.connected)
			throw new IOException("Already Connected");
		else
		{
			connected=true;
			pis.connected=true;
			inPipe=pis;
			pis.outPipe=this;
		}
	}

	public synchronized void flush() 
		throws IOException
	{
		inPipe.doNotifyAll();
	}

	public void write(int val) throws IOException
	{
		if (connected)
			inPipe.receive(val);
		else
			throw new IOException("Stream Closed");
	}

    public void write(byte b[], int iOff,int iLen) throws IOException
	{
		super.write(b, iOff, iLen);
	}
}
